/*
 * Turns sensor protocol callbacks into service state and broadcasts: each method copies incoming
 * values into fields of the shared BLEService, hands them to its collectors, and sends a broadcast
 * intent. Connect and disconnect reset readings and cached settings, notify rawCollector,
 * ftpTracker, rideStats and rideTimer, and announce the change unless a firmware update holds
 * updating. Connecting to a device outside the bootloader also queues an anomaly drain and the
 * first pending memory read. Version information is compared with values saved in the default
 * shared preferences, which are rewritten when any of them differs.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.zalletro.sensitivusgauge.LocalDatabase;
import com.zalletro.sensitivusgauge.license.model.ReadRequest;
import com.zalletro.sensitivusgauge.util.Version;

class BleServiceEvents implements BikeSensorProtocol.SensorListener {
    /**
     * Each callback here reads or writes fields of this shared service directly.
     */
    final BLEService service;

    BleServiceEvents(BLEService service) {
        this.service = service;
    }

    /**
     * Handles a disconnect. Cached settings and version info are dropped, and all live
     * readings are zeroed so the next connection starts from nothing.
     */
    @Override
    public void onDisconnected(String address) {
        // These are cleared on every disconnect, even during an update, so settings from the
        // previous device are never served; onUserSettings and onVersionInformation fill them
        // again.
        service.userSettings = null;
        service.versionInfo = null;
        // While updating is set (during a firmware update), the disconnect broadcast is held
        // back. UpdateEvents replays this callback when the update ends.
        if (!service.updating) {
            service.broadcastString("com.zalletro.action.connect.disconnected", "BTLE_ADDRESS", address);
        }

        // The collectors hear of the disconnect whether or not updating is set; only the broadcast
        // is held back.
        service.rawCollector.onDisconnect();
        service.ftpTracker.onDisconnect();
        service.rideStats.onDisconnect();
        service.rideTimer.onDisconnect();
        service.batteryLevel = 0;
        service.cadence = 0;
        service.power = 0;
        service.balance = 0;
        service.pedalSmoothness = 0;
        service.torqueEffectiveness = 0;
    }

    @Override
    public void onRawBytes(byte[] bytes) {
        // Raw frames and data frames (see onData) go to separate writers on the same collector.
        service.rawCollector.writeRawData(bytes);
    }

    @Override
    public void onConnectFailed(int messageResource) {
        // The extra carries a string resource id rather than text, so receivers look up the
        // message themselves.
        service.broadcastInt("com.zalletro.action.connect.failed_permanent", "extra.fail.string_resource", messageResource);
    }

    @Override
    public void onConnected(String address, boolean inBootloader) {
        // Same rule as onDisconnected: no connect broadcast or queued reads while an update holds
        // updating.
        if (!service.updating) {
            // The notification mask starts at 0 for each new connection and is reset before
            // updateStatusFlags runs and before the connected broadcast goes out.
            service.notificationMask = 0;
            service.updateStatusFlags();
            service.broadcastIntent(new Intent("com.zalletro.action.connect.connected").putExtra("BTLE_ADDRESS", address).putExtra("BTLE_NAME", service.deviceName));
            // A device in its bootloader still gets the connected broadcast, but no drain or
            // memory reads.
            if (!inBootloader) {
                // The anomaly drain is queued unless one still waits in the queue; TaskQueueRunner
                // clears drainPending when the drain starts.
                if (!service.drainPending) {
                    service.enqueueCommand(new DrainAnomalyTask(service.bleConnection, service.drainListener, service.taskQueue));
                }
                service.drainPending = true;
                // readRequests is rebuilt from the database on each connect, so requests matched
                // for a previous device don't carry over.
                service.readRequests.clear();
                for (ReadRequest readRequest : LocalDatabase.getReadMemoryRequests(true)) {
                    // A request is kept only with a positive length, a positive base address and
                    // an id; for example, base address 0 or length 0 is logged as malformed and
                    // skipped.
                    if (readRequest.getLength() > 0 && readRequest.getBaseAddress() > 0 && readRequest.getRequestId() != null) {
                        String forAddress = readRequest.getAddress();
                        // A null address means the request applies to any device; otherwise upper-
                        // and lower-case forms of the connected address both match.
                        if (forAddress == null || forAddress.equalsIgnoreCase(address)) {
                            service.readRequests.add(readRequest);
                        }
                    } else {
                        Log.w("SGBLEService", "Ignoring special request. Malformed.");
                    }
                }

                if (!service.readRequests.isEmpty()) {
                    Log.d("SGBLEService", "Enquing memory read");
                    // Only the first request is queued here. The rest stay in readRequests.
                    service.enqueueCommand(new MemoryReadTask(service.bleConnection, service.readRequests.get(0), service.memoryReadListener));
                }
            }
        }

        // Unlike the broadcast and the queued reads, the collectors get onConnected even while
        // updating is set.
        service.rawCollector.onConnected();
        service.ftpTracker.onConnected();
        service.rideStats.onConnected();
        service.rideTimer.onConnected();
    }

    @Override
    public void onSensorInput(SensorInput sensorInput) {
        service.broadcastParcelable("com.zalletro.action.sensors", "sensors", sensorInput);
        service.rawCollector.recordSensorInput(sensorInput);
    }

    @Override
    public void onMeasurement(Bundle data) {
        // One intent collects whichever readings the bundle holds; it is broadcast even when no
        // known key is present, carrying only its action.
        Intent intent = new Intent("com.zalletro.action.bikedata");
        if (data.containsKey("com.zalletro.data.cadence")) {
            // The value read under each data key is stored in the service field named here.
            // onDisconnected zeroes them all.
            service.cadence = data.getInt("com.zalletro.data.cadence");
            intent.putExtra("cadence", service.cadence);
        }

        if (data.containsKey("com.zalletro.data.power")) {
            service.power = data.getInt("com.zalletro.data.power");
            intent.putExtra("instantaneous_power", service.power);
            // Only the power reading feeds the FTP tracker and ride statistics.
            service.ftpTracker.recordSample(service.power);
            service.rideStats.addSample(service.power);
        }

        if (data.containsKey("com.zalletro.data.pedal_smoothness")) {
            // Pedal smoothness and torque effectiveness are read as floats, the other readings as
            // ints, and the extra names differ from the data keys.
            service.pedalSmoothness = data.getFloat("com.zalletro.data.pedal_smoothness");
            intent.putExtra("pedal smoothness", service.pedalSmoothness);
        }

        if (data.containsKey("com.zalletro.data.torque_effectiveness")) {
            service.torqueEffectiveness = data.getFloat("com.zalletro.data.torque_effectiveness");
            intent.putExtra("torque effectiveness", service.torqueEffectiveness);
        }

        if (data.containsKey("com.zalletro.data.balance")) {
            service.balance = data.getInt("com.zalletro.data.balance");
            intent.putExtra("LR balance", service.balance);
        }

        service.broadcastIntent(intent);
    }

    @Override
    public void onData(byte[] bytes) {
        service.rawCollector.writeZwattData(bytes);
    }

    @Override
    public void onBatteryLevel(int value) {
        // The value is the battery percent, kept for getBatteryLevel and broadcast.
        service.batteryLevel = value;
        service.broadcastInt("com.zalletro.action.battery", "com.zalletro.extra.battery_percent", value);
    }

    @Override
    public void onForces(float[] deviations) {
        // The deviations array is passed on unchanged as a float array extra.
        service.broadcastFloats("com.zalletro.action.sensors.deviation", "com.zalletro.extra.deviation", deviations);
    }

    @Override
    public void onVersionInformation(DeviceVersionInformation versionInformation) {
        // This is stored before the null check, so a null value clears the cached info and is
        // still broadcast at the end.
        service.versionInfo = versionInformation;
        if (versionInformation != null) {
            // Subscription support is true only for client code 5; a change to or from 5 counts as
            // a difference below.
            boolean supportsSubscription = versionInformation.clientCode == 5;
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(service);
            boolean wasSubscription = sharedPreferences.getBoolean("pref_last_powermeter_support_subscription", false);
            int lastType = sharedPreferences.getInt("pref_last_powermeter_hardware_type", -1);
            int lastRev = sharedPreferences.getInt("pref_last_powermeter_hardware_revision", -1);
            int lastClientCode = sharedPreferences.getInt("pref_last_powermeter_client_code", -1);
            String lastFirmware = sharedPreferences.getString("pref_last_powermeter_firmware_version", null);
            // The default 16777215 lies outside the values minMajor and minMinor can take (-1 or 0
            // to 255), so with nothing saved the comparison always finds a change.
            int lastFwMajor = sharedPreferences.getInt("pref_last_powermeter_min_firmware_version_major", 16777215);
            int lastFwMinor = sharedPreferences.getInt("pref_last_powermeter_min_firmware_version_minor", 16777215);
            Version applicationVersion = versionInformation.applicationVersion;
            // A null applicationVersion never counts as a firmware change by itself; otherwise a
            // missing or different saved string does.
            boolean firmwarechanged = applicationVersion != null && (lastFirmware == null || !applicationVersion.toString().equals(lastFirmware));
            // -1 is kept as it is; any other value is masked to 0..255, so -2 becomes 254.
            int minMajor = versionInformation.firmwareMinimumMajor == -1 ? -1 : versionInformation.firmwareMinimumMajor & 0xff;
            int minMinor = versionInformation.firmwareMinimumMinor == -1 ? -1 : versionInformation.firmwareMinimumMinor & 0xff;

            // The preferences are written only when at least one value differs, so reconnecting an
            // unchanged device causes no write.
            if (wasSubscription != supportsSubscription || lastType != versionInformation.hardwareType || lastRev != versionInformation.hardwareRevision
                    || lastClientCode != versionInformation.clientCode || lastFwMajor != minMajor || lastFwMinor != minMinor || firmwarechanged) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean("pref_last_powermeter_support_subscription", supportsSubscription);
                // Hardware type, revision and client code are saved masked to 0..255.
                editor.putInt("pref_last_powermeter_hardware_type", versionInformation.hardwareType & 0xff);
                editor.putInt("pref_last_powermeter_hardware_revision", versionInformation.hardwareRevision & 0xff);
                editor.putInt("pref_last_powermeter_client_code", versionInformation.clientCode & 0xff);
                // A null version is saved as null, which reads back the same as the getString
                // default above.
                editor.putString("pref_last_powermeter_firmware_version", applicationVersion != null ? applicationVersion.toString() : null);
                editor.putInt("pref_last_powermeter_min_firmware_version_major", minMajor);
                editor.putInt("pref_last_powermeter_min_firmware_version_minor", minMinor);
                // apply() commits asynchronously, but later reads through the same
                // SharedPreferences already see the new values.
                editor.apply();
            }
        }

        // This broadcast goes out whether or not versionInformation is null.
        service.broadcastParcelable("com.zalletro.update.infochanged", "versioninformation", versionInformation);
    }

    @Override
    public void onFactorySettings(FactorySettings factorySettings) {
        service.broadcastParcelable("com.zalletro.factorysetttings.got", "factorysettings", factorySettings);
    }

    @Override
    public void onUserSettings(DeviceUserSettings userSettings) {
        // Cached for later reads from the service until onDisconnected clears it.
        service.userSettings = userSettings;
        service.broadcastParcelable("com.zalletro.usersettings.changed", "com.zalletro.extra.usersettings", userSettings);
    }

    @Override
    public void onTripStatus(BikeSensorProtocol.TripStatus status) {
        // Each trip status field goes into its own extra on one broadcast.
        Intent msg = new Intent("com.zalletro.subscripotionstatus.changed");
        msg.putExtra("com.zalletro.extra.remaining_trips", status.remainingTrips);
        msg.putExtra("com.zalletro.extra.valid_license", status.hasValidTripLicence);
        msg.putExtra("com.zalletro.extra.is_permanent", status.hasPermanentLicence);
        service.broadcastIntent(msg);
    }
}
