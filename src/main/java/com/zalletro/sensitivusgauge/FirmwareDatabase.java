/*
 * Syncs stored firmware updates with a CouchDB view on the IntentService worker thread, then sends
 * one local broadcast with the result. fetchUpdates first deletes stored updates the server no
 * longer marks as accepted. It then refreshes metadata for known ones and downloads firmware.sev
 * for new accepted ones, returning only the newly added entries. onHandleIntent scans those new
 * entries against the powermeter settings last stored in preferences to decide whether to set the
 * notify flag.
 */
package com.zalletro.sensitivusgauge;

import android.support.v4.content.LocalBroadcastManager;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalletro.sensitivusgauge.data.CouchDbClient;
import com.zalletro.sensitivusgauge.data.Release;
import com.zalletro.sensitivusgauge.data.ReleaseResponse;
import com.zalletro.sensitivusgauge.data.ViewRow;
import com.zalletro.sensitivusgauge.util.StringUtil;

import java.io.IOException;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Worker thread task for downloading information about firmware updates.
 */
public class FirmwareDatabase extends IntentService {

    public static final byte[] urlKey = new byte[] {
            (byte)0x9a, (byte)0x98, (byte)0x7a, (byte)0x76, (byte)0x70, (byte)0x78, (byte) 0x45, (byte)0x56,
            (byte)0xd1, (byte)0xd3, (byte)0x9c, (byte)0xb4, (byte)0x82, (byte)0x2c, (byte)0xf3, (byte)0x6b,
            (byte)0x5f, (byte)0x1e, (byte)0xbf, (byte)0xf1, (byte)0x72, (byte)0x78, (byte) 0x36, (byte)0x75,
            (byte)0x65, (byte)0x5f, (byte)0x78, (byte)0x97, (byte)0x71, (byte)0x9d, (byte)0x42, (byte)0xc4
    };

    public FirmwareDatabase() {
        // The name given to super names the IntentService worker thread.
        super("Firmware download");
    }

    /**
     * Built once when the class loads, from the setting sensitivusgauge.firmware_url when it is
     * set, else from urlKey. Every request path is appended to this base.
     */
    static final String firmwareUrl = (System.getProperty("sensitivusgauge.firmware_url") != null
            ? System.getProperty("sensitivusgauge.firmware_url") : StringUtil.bytesToXorString(urlKey)) + "/firmware2";

    /**
     * Returns the accepted flag of the first row whose id matches. Rows with a null id are
     * skipped, and an id absent from the response gives false.
     */
    private static boolean hasAcceptedRelease(ReleaseResponse response, String id) {
        for (ViewRow<Release> row: response.rows) {
            Release r = row.value;
            if (r.id != null && r.id.equals(id))
                return r.isAccepted();
        }
        return false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action do nothing and send no broadcast.
        if ("com.zalletro.firmware.download".equals(intent.getAction())) {
            boolean notify = false;
            // Created outside the try so the broadcast is still sent when the sync throws, just
            // without the success and notify extras.
            Intent broadcastIntent = new Intent("com.zalletro.firmware.downloaded");
            try {
                UpdateInfo[] updates = fetchUpdates();
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                // -1 marks a setting never stored, and each check below is skipped for such a
                // value. With no stored device, any non-beta update listing Zwatt sets notify.
                int modelCode = settings.getInt("pref_last_powermeter_client_code", -1);
                int hwType = settings.getInt("pref_last_powermeter_hardware_type", -1);
                int hwVersion = settings.getInt("pref_last_powermeter_hardware_revision", -1);
                // updates holds only entries added in this run, so firmware already stored never
                // sets notify.
                for (UpdateInfo info: updates) {
                    // Beta updates never set notify.
                    if (!info.isBeta()) {
                        String[] models = info.getModels();
                        // A null model list counts as incompatible. Otherwise the list must
                        // contain the exact string Zwatt.
                        boolean compatible = models != null;
                        if (compatible) {
                            compatible = false;
                            for (String model : models) {
                                if ("Zwatt".equals(model)) {
                                    compatible = true;
                                    break;
                                }
                            }
                        }
                        if (compatible) {
                            if (modelCode == -1 || info.supportsClientCode(modelCode)) {
                                // Both hardware values must be known for isCompatible to run. For
                                // example, hwType 2 with hwVersion -1 leaves compatible true from
                                // the model check.
                                if (hwType != -1 && hwVersion != -1)
                                    compatible = info.isCompatible(hwType, hwVersion);
                                if (compatible) {
                                    notify = true;
                                    // One fitting update is enough, so the scan stops.
                                    break;
                                }
                            }
                        }
                    }
                }
                broadcastIntent.putExtra("com.zalletro.firmware.success", true);
                broadcastIntent.putExtra("com.zalletro.firmware.notify", notify);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
        }
    }

    private UpdateInfo[] fetchUpdates() throws Exception {
        LinkedList<UpdateInfo> list = new LinkedList<>();
        CouchDbClient client = new CouchDbClient(firmwareUrl);
        // A null result means the body could not be parsed. It is turned into an IOException so
        // onHandleIntent sends the broadcast without the success extra.
        ReleaseResponse response = client.fetchJson("/_design/updates/_view/updates-view",
                ReleaseResponse.class);
        Log.i(TAG, "Checking for updates");
        if (response == null) {
            Log.w(TAG, "Bad formatted response from sever");
            throw new IOException("Bad formatted response from sever");
        }

        // The ids are read once, before any deletion, and the later loop checks membership against
        // this same snapshot.
        String [] ids = LocalDatabase.getUpdateIds();
        for (String id: ids) {
            if (!hasAcceptedRelease(response, id)) {
                Log.i(TAG, "Remove update " + id);
                // UUID.fromString throws IllegalArgumentException for an id not in UUID form,
                // which ends the whole sync in onHandleIntent's catch.
                LocalDatabase.deleteUpdate(UUID.fromString(id));
            }
        }

        for (ViewRow<Release> row: response.rows) {
            Release r = row.value;
            if (!r.isAccepted()) {
                Log.d(TAG, "Not on any accepted channel " + r.id);
            } else if (StringUtil.containsString(ids, r.id)) {
                if (!LocalDatabase.isRevisionCurrent(r)) {
                    Log.i(TAG, "Updating " + r.id);
                    LocalDatabase.saveUpdateInfo(r);
                } else {
                    Log.i(TAG, "Skipping " + r.id + " (already got it)");
                }
            } else {
                Log.i(TAG, "Download update " + r.id);
                // For a new accepted id the image is fetched from firmwareUrl plus
                // /<id>/firmware.sev. An exception here skips the remaining rows, but earlier
                // deletions and saves stay.
                byte[] bytes = client.fetchBytes("/" + r.id + "/firmware.sev");
                Log.i(TAG, "Downloaded " + bytes.length + " bytes");
                list.add(LocalDatabase.addUpdate(bytes, r));
            }
        }

        // The list is filled in row order, so the array follows the view's order.
        UpdateInfo[] updates = new UpdateInfo[list.size()];
        list.toArray(updates);
        return updates;
    }

    private static final String TAG = "FirmwareDB";
}
