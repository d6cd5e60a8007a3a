/*
 * Runs the part of connection setup that has to block on command replies, on its own thread after
 * the callback adapter has found the services. It enables reply notifications and sends three
 * commands: the bootloader query, then the bootloader version, then the application version. The
 * replies set the owner's mode and version-dependent flags. In bootloader mode all sensor and
 * battery characteristic references are dropped. Otherwise the battery level is subscribed to and
 * read. The task then marks the owner connected, raises an event flag, notifies the listener and
 * clears the retry counter. A GATT failure is only logged. Any other failure is reported on the
 * main thread and followed by a reconnect.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.util.Log;

import com.zalletro.sensitivusgauge.PowerMeterApp;
import com.zalletro.sensitivusgauge.util.HexUtil;
import com.zalletro.sensitivusgauge.util.Version;

class ServiceDiscoveryTask implements Runnable {

    final BikeSensorProtocol owner;

    ServiceDiscoveryTask(BikeSensorProtocol owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            byte[] data;

            // enable indications for reply characteristic
            if (owner.replyCharacteristic != null) {
                // Reply notifications must be on before the first command, because replies arrive
                // through changes to this characteristic.
                owner.gattManager.enableNotifications(owner.replyCharacteristic);
            }
            // Ask whether the target is running the bootloader
            data = owner.sendSimpleCommand((byte) 13);
            // The reply must carry at least the status byte at index 1. A missing or short reply
            // aborts setup through the generic exception path, which reconnects.
            if (data == null || data.length < 2)
                throw new ServiceIOException("No reply or bad reply on CMD_IS_IN_BOOTLOADER");
            // A zero in byte 1 means the bootloader is running, as the log line below reports.
            owner.inBootloader = (data[1] == 0);
            Log.i("BikeSensorProtocol", owner.inBootloader ? "Target is running bootloader" : "Target is running application");

            // Bit value 1 of an optional third byte marks the alternate address. It is only logged
            // here.
            boolean alternateAddress = data.length >= 3 && (data[2] & 1) != 0;
            if (alternateAddress)
                Log.i("BikeSensorProtocol", "Target at alternate address");

            // Get bootloader version
            data = owner.sendSimpleCommand((byte) 1);
            if (data == null || data.length < 4)
                throw new ServiceIOException("No reply or bad reply on SG_CMD_GET_BOOTLOADER_VERSION");
            // Major and minor are reply bytes 2 and 3, read as unsigned, so a byte 0xC8 gives 200
            // rather than -56.
            owner.bootloaderVersion = new Version(HexUtil.toUnsigned(data[2]), HexUtil.toUnsigned(data[3]));

            // Get application version
            data = owner.sendSimpleCommand((byte) 4);
            if (data == null || data.length < 4)
                throw new ServiceIOException("No reply or bad reply on SG_CMD_GET_APPLICATION_VERSION");
            // halfBalanceScale, set in the lines below, holds from application 1.38 on: 1.40 and
            // 2.0 give true, 1.37 gives false. Bit value 2 of an optional fifth byte forces it
            // true for any version.
            owner.applicationVersion = new Version(HexUtil.toUnsigned(data[2]), HexUtil.toUnsigned(data[3]));

            // Set internal data based on reported version
            owner.halfBalanceScale = owner.applicationVersion.getMajor() > 1 ||
                    (owner.applicationVersion.getMajor() == 1 && owner.applicationVersion.getMinor() >= 38);

            // use extended data if available
            if (data.length >= 5 && (data[4] & 2) != 0)
                owner.halfBalanceScale = true;

            // Needs bootloader 0.5 or later and application 0.11+, 1.5+ or any 2.x. For example,
            // bootloader 0.5 with application 0.30 gives true. The result is only logged.
            boolean alternateSupported = (owner.bootloaderVersion.getMajor() > 0 || owner.bootloaderVersion.getMinor() >= 5) &&
                    ((owner.applicationVersion.getMajor() == 0 && owner.applicationVersion.getMinor() >= 11) ||
                     (owner.applicationVersion.getMajor() == 1 && owner.applicationVersion.getMinor() >= 5) ||
                      (owner.applicationVersion.getMajor() >= 2));

            // True for application 0.22+, 1.11+ or 2.x and later. Application 1.10 gives false,
            // 1.11 gives true.
            owner.notifyPending = (owner.applicationVersion.getMajor() >= 2 ||
                                   (owner.applicationVersion.getMajor() == 1 && owner.applicationVersion.getMinor() >= 11) ||
                                   (owner.applicationVersion.getMajor() == 0 && owner.applicationVersion.getMinor() >= 22));

            Log.d("BikeSensorProtocol", "Application version " + owner.applicationVersion.toString() +
                    "  Bootloader is " + owner.bootloaderVersion.toString());
            Log.d("BikeSensorProtocol", alternateSupported ? "Alternate address supported" : "Alternate address not supported");

            // If in the bootloader, try nothing else
            if (owner.inBootloader) {
                if (owner.batteryCharacteristic != null) {
                    Log.w("BikeSensorProtocol", "Battery service reported in bootloader mode");
                }
                // Set references to null to prevent any attempts to use
                owner.sensorCharacteristicF = null;
                // With the battery reference nulled too, both battery steps below are skipped in
                // bootloader mode.
                owner.sensorCharacteristicG = null;
                owner.cadenceMeasurement = null;
                owner.cscFeature = null;
                owner.powerMeasurement = null;
                owner.powerFeatureCharacteristic = null;
                owner.crankCharacteristic = null;
                owner.torqueCharacteristic = null;
                owner.batteryCharacteristic = null;
            }

            // Subscribe to and read the battery level
            if (owner.batteryCharacteristic != null) {
                Log.d("BikeSensorProtocol", "Reading battery level");
                owner.gattManager.enableNotifications(owner.batteryCharacteristic);
                // The battery read happens before the state becomes Connected, so the value is in
                // place when the listener is told.
                owner.waitForRead(owner.batteryCharacteristic);
            }

            // The state is set and flag bit 16 raised before the listener call, so code woken by
            // the flag already sees Connected.
            owner.setConnectionState(BikeSensorProtocol.ConnectionState.Connected);
            owner.eventWaiter.raiseFlags(16);
            owner.listener.onConnected(owner.gattManager.getDeviceAddress(), owner.inBootloader);

            // Successfully connected - reset the retry counter
            owner.resetCount = 0;

            // Process the initial battery level
            if (owner.batteryCharacteristic != null) {
                // The initial battery value is processed only after the listener has been told of
                // the connection.
                owner.readBatteryLevel();
            }
        } catch (GattException ignore) {
            // A GATT failure here comes from the link dropping. The disconnect callback already
            // resets state, so only a log entry is added.
            Log.w("BikeSensorProtocol", "Connect procedure aborted due to disconnect");
        } catch (Exception e) {
            // The error is reported through the main-thread handler, then the state is reset and a
            // new connection attempt is started.
            PowerMeterApp.getMainHandler().post(new ErrorReporter(this, e));

            owner.setConnectionState(BikeSensorProtocol.ConnectionState.Disconnected);
            owner.gattManager.connectDevice();
        }
    }
}
