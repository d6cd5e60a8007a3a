/*
 * Wraps the raw data logger for a BLE service. Every call into the logger is synchronized on the
 * logger itself. Location updates are requested only while the service is connected and recording
 * is on; the component recomputes this need after connect, disconnect and recording changes. It
 * also collects the hardware types seen during a recording. These are kept in preferences in
 * Arrays.toString form, such as "[3, 7]", so they survive restarts. They are passed to the upload
 * and cleared after an upload succeeds. A local broadcast receiver adds new hardware types when
 * device info changes.
 */
package com.zalletro.sensitivusgauge.metrics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.zalletro.sensitivusgauge.PowerMeterApp;
import com.zalletro.sensitivusgauge.btsmart.BLEService;
import com.zalletro.sensitivusgauge.btsmart.DeviceVersionInformation;
import com.zalletro.sensitivusgauge.btsmart.SensorInput;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class RawCollectComponent
{
    private boolean locating;
    private final LocationListener locationListener;
    final com.zalletro.sensitivusgauge.rawlog.RawLogger collector;
    /**
     * Location updates are asked for at most every 4 seconds and only after at least 20 meters of
     * movement.
     */
    private final long locationIntervalMs = 4 * 1000;
    private final float locationMinDistance = 20; // meters.
    final BLEService service;
    private final LocationManager locationManager;
    private final BroadcastReceiver receiver;
    /**
     * Hardware types seen during the current recording, with no duplicates; null means none
     * recorded.
     */
    private int[] recordedHardwareIds;

    private void clearRecordedIds() {
        recordedHardwareIds = null;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(service);
        SharedPreferences.Editor spe = sp.edit();
        try {
            spe.remove("meta_pref_recorded_hardware_ids");
        } finally {
            spe.apply();
        }
    }

    private void loadRecordedIds() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(service);
        String ids = sp.getString("meta_pref_recorded_hardware_ids", null);
        if (ids == null)
            recordedHardwareIds = null;
        else
            recordedHardwareIds = parseIdList(ids);
    }

    private void updateLocationSubscription() {
        BLEService bleService = BLEService.getInstance();
        boolean wantLocation =
                bleService != null &&
                        bleService.isConnected() &&
                        collector.isEnabled();
        // Acts only when the wanted state differs from the current one, so repeated calls do not
        // request updates again.
        if (wantLocation != locating) {
            try {
                if (wantLocation) {
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                    criteria.setCostAllowed(false);
                    // With false as the second argument, providers that are now disabled are also
                    // considered.
                    String provider = locationManager.getBestProvider(criteria, false);
                    if (provider == null)
                        throw new Exception("Can't find suitable provider");
                    locationManager.requestLocationUpdates(
                            provider,
                            locationIntervalMs,
                            locationMinDistance,
                            locationListener,
                            Looper.getMainLooper());
                } else
                    locationManager.removeUpdates(locationListener);
            } catch (SecurityException e) {
                Log.w("RawCollectComponent", "Can't subscribe to location information updates:" + e.getMessage());
            } catch (Exception e) {
                Log.w("RawCollectComponent", "Can't subscribe to location information updates: " + e.getMessage());
            }
            // locating follows wantLocation even when the request threw, so the call is not
            // repeated until the wanted state changes.
            locating = wantLocation;
        }
    }

    public RawCollectComponent(BLEService service) {
        this.locating = false;
        this.locationListener = new RawLocationListener(this);

        this.service = service;
        this.locationManager = (LocationManager) this.service.getSystemService(Context.LOCATION_SERVICE);
        // Makes sure the raw folder exists as a directory; a plain file with that name is deleted
        // and replaced by the folder.
        File rawPath = new File(service.getFilesDir() + "/raw");
        if (!rawPath.exists())
            rawPath.mkdir();
        else {
            if (!rawPath.isDirectory()) {
                rawPath.delete();
                rawPath.mkdir();
            }
        }
        // Restores the hardware types of a recording that was not uploaded before the last
        // shutdown.
        loadRecordedIds();
        this.collector = new com.zalletro.sensitivusgauge.rawlog.RawLogger(service, this.service.getFilesDir() + "/raw/current.szdat");
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalletro.update.infochanged");
        receiver = new VersionInfoReceiver(this);
        // The receiver stays registered until unregisterReceiver is called.
        LocalBroadcastManager.getInstance(this.service).registerReceiver(receiver, filter);
    }

    public void onConnected() {
        synchronized (this.collector) {
            this.collector.onConnected();
        }
        // request version info which will be used as metadata for the recording.
        if (collector.isEnabled()) {
            Intent intent = new Intent(service, BLEService.class);
            // Sent only while recording, because the version info is needed only as recording
            // metadata.
            intent.setAction("com.zalletro.versions.get");
            service.startService(intent);
        }
        updateLocationSubscription();
    }

    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(service).unregisterReceiver(receiver);
    }

    public void onDisconnect() {
        synchronized (this.collector) {
            // Stops the logger on disconnect; location updates then end because the service is no
            // longer connected.
            this.collector.stop();
        }
        updateLocationSubscription();
    }

    public void writeRawData(byte[] data) {
        synchronized (this.collector) {
            this.collector.onRawData(data);
        }
    }

    public void flush() {
        synchronized (this.collector) {
            collector.reset();
        }
    }

    public boolean isRecording() {
        synchronized (this.collector) {
            return this.collector.hasLogFile();
        }
    }

    /**
     * Returns the upload result, or null on IOException. On failure the recorded hardware types
     * are kept, so they still go with a later upload.
     */
    public String finishFile(String comment, int tags) {
        String result;
        synchronized (this.collector) {
            try {
                result = collector.upload(comment, tags, this.recordedHardwareIds);
                // The types are cleared only after a successful upload, so the next recording
                // starts with an empty list.
                clearRecordedIds();
            } catch (IOException e) {
                Log.w("RawCollectComponent", "mZwattCollector.release failed: " + e.getMessage());
                PowerMeterApp.reportException(e);
                return null;
            }
        }
        return result;
    }

    public void setRecording(boolean value) {
        synchronized (this.collector) {
            this.collector.setEnabled(value);
        }
        if (value) {
            // If version info is already known, its hardware type is recorded now; otherwise
            // VersionInfoReceiver records it when the info arrives.
            DeviceVersionInformation info = service.getVersionInformation();
            if (info != null)
                recordHardwareId(info.hardwareType);
        }
        updateLocationSubscription();
        BLEService.sendNotificationChange(
                "RawCollectComponent",
                (value ? 0x40000000 : 0));
    }

    /**
     * Adds a hardware type once; a type already in the list is ignored. The array grows by one and
     * is saved. For example, [3] plus 7 gives [3, 7], saved as "[3, 7]".
     */
    void recordHardwareId(int hardwareType) {
        if (recordedHardwareIds != null) {
            for (int id : recordedHardwareIds) {
                if (id == hardwareType)
                    return;
            }
        }

        if (recordedHardwareIds != null) {
            int[] ids = new int[recordedHardwareIds.length + 1];
            System.arraycopy(recordedHardwareIds, 0, ids, 0, recordedHardwareIds.length);
            ids[recordedHardwareIds.length] = hardwareType;
            recordedHardwareIds = ids;
        } else
            recordedHardwareIds = new int[]{hardwareType};

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(service);
        SharedPreferences.Editor spe = sp.edit();
        try {
            spe.putString("meta_pref_recorded_hardware_ids", Arrays.toString(recordedHardwareIds));
        } finally {
            spe.apply();
        }
    }

    /**
     * Reverses the Arrays.toString format: "[3, 7]" loses its brackets and becomes "3, 7", which
     * splits on ", " into {3, 7}.
     */
    private static int[] parseIdList(String idString) {
        int[] result;
        idString = idString.replace("[", "").replace("]", "");
        String[] strings = idString.split(", ");
        result = new int[strings.length];
        for (int ii = 0; ii < result.length; ii++) {
            result[ii] = Integer.parseInt(strings[ii]);
        }
        return result;
    }

    public void recordSensorInput(SensorInput input) {
        synchronized (this.collector) {
            this.collector.writeTemperature(input);
        }
    }

    public void writeZwattData(byte[] data) {
        synchronized (this.collector) {
            this.collector.addRawData(data);
        }
    }

}
