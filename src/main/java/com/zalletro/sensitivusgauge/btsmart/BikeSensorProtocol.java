/*
 * Drives a Bluetooth LE bike power sensor through a command/reply protocol on its own service, and
 * also reads the standard cycling power, speed and cadence, and battery characteristics.
 * discoverCharacteristics fills the characteristic fields. Commands then go through
 * sendCommandRaw, which writes to the command characteristic and blocks until dispatchNotification
 * stores a notification with the same first byte in replyBuffers. dispatchNotification also routes
 * sensor-input, force, torque and memory-chunk notifications to handlers, and turns data ACK/NAK
 * notifications into eventWaiter flags that writeData waits on during bulk transfers. Decoded
 * results go to the SensorListener; version, factory and trip data are cached in fields, and
 * commands that change factory or trip data drop or replace those caches.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.zalletro.sensitivusgauge.util.EventFlags;
import com.zalletro.sensitivusgauge.util.HexUtil;
import com.zalletro.sensitivusgauge.util.ProgressListener;
import com.zalletro.sensitivusgauge.util.Version;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;

public class BikeSensorProtocol implements DeviceConnection {

    
    private final String logTag = "BikeSensorProtocol";

    private DeviceUserSettings userSettings;
    FactorySettings factorySettings;
    DeviceVersionInformation versionInformation;
    TripStatus tripStatus;
    /**
     * Last percentage read from the battery characteristic; it keeps its previous value when a
     * read fails.
     */
    int batteryLevel;
    boolean inBootloader;
    Version bootloaderVersion;
    Version applicationVersion;
    /**
     * When set, handlePowerMeasurement halves the raw pedal balance byte before clamping it to
     * 0..100.
     */
    boolean halfBalanceScale;
    int resetCount;
    /**
     * Cached feature bit fields for cycling power and CSC. Zero means not read yet, so
     * setMeasurementEnabled reads them again for as long as they stay zero.
     */
    int powerFeatures;
    int cscFeatures;

    private ConnectionState connectionState = ConnectionState.Disconnected;
    /**
     * Shared by the power-measurement and CSC cadence paths, so both feed the same revolution
     * history; setMeasurementEnabled(false) resets it.
     */
    private RotationRateCalculator cadenceCalculator = new RotationRateCalculator(1024, 65536, 65536);
    private BluetoothGattCharacteristic commandCharacteristic = null;
    BluetoothGattCharacteristic replyCharacteristic = null;
    BluetoothGattCharacteristic dataCharacteristic = null;
    BluetoothGattCharacteristic sensorCharacteristicF = null;
    BluetoothGattCharacteristic sensorCharacteristicG = null;
    BluetoothGattCharacteristic cadenceMeasurement = null;
    BluetoothGattCharacteristic cscFeature = null;
    BluetoothGattCharacteristic powerMeasurement = null;
    BluetoothGattCharacteristic powerFeatureCharacteristic = null;
    BluetoothGattCharacteristic crankCharacteristic = null;
    BluetoothGattCharacteristic torqueCharacteristic = null;
    BluetoothGattCharacteristic batteryCharacteristic = null;
    /**
     * Bit flags raised from notifications and callbacks and awaited by blocking calls.
     * dispatchNotification raises 2 for a data ACK and 4 for a NAK, writeData waits on 1 after
     * each chunk, waitForConnect waits on 16, and waitForRead treats 0x20 in its result as a GATT
     * failure.
     */
    final EventFlags eventWaiter = new EventFlags();
    final SensorListener listener;
    Runnable serviceDiscoveryTask = new ServiceDiscoveryTask(this);

    /**
     * State of the single memory read in flight. readMemory sets it, handleMemoryChunk fills it
     * block by block, and it is nulled when the last block arrives or the request fails; a new
     * readMemory replaces any earlier one.
     */
    private MemoryReadCallback memoryReadCallback;
    private byte[] memoryBuffer;
    private boolean[] memoryBlockReceived;

    /**
     * One slot per reply code 0..80, holding the latest notification whose first byte is that
     * code. The array is also the monitor: dispatchNotification stores and notifies under its
     * lock, and waitForReply takes and clears slots under the same lock.
     */
    final byte[][] replyBuffers = new byte[81][];

    final GattManager gattManager;
    private final GattManager.GattListener gattCallback = new GattCallbackAdapter(this);

    boolean notifyPending;

    
    interface SensorListener {
        void onDisconnected(String address);
        void onMeasurement(Bundle data);
        void onData(byte[] data);
        void onSensorInput(SensorInput input);
        void onForces(float[] forces);
        void onConnected(String address, boolean inBootloader);
        void onTripStatus(TripStatus status);
        void onBatteryLevel(int percent);
        void onConnectFailed(int messageResource);
        void onRawBytes(byte[] data);
        void onUserSettings(DeviceUserSettings settings);
        void onVersionInformation(DeviceVersionInformation information);
        void onFactorySettings(FactorySettings settings);
    }

    public interface MemoryReadCallback {
        void onReadData(byte[] data);
        void onReadComplete();
    }

    public static class TripStatus {
        public boolean hasValidTripLicence;
        public boolean hasPermanentLicence;
        public int remainingTrips;
    }

    /**
     * sendCommandRaw accepts both ConnectingServices and Connected, so commands can run while
     * services are still being set up; writeData and setNotifications require Connected.
     */
    enum ConnectionState {
        Disconnected,
        ConnectingServices,
        Connected
    }

    /**
     * Sends command 45 with the timeout as a 16-bit little-endian value: 300 seconds goes out as
     * 45, 0x2C, 0x01. As with the other commands here, the second reply byte is a status that must
     * be zero.
     */
    void setSleepTimeout(int timeoutSeconds) throws BleException, IOException {
        if (timeoutSeconds <1 || timeoutSeconds > 65535)
            throw new IllegalArgumentException("Timeout must be between 1 and 65535 seconds");

        byte[] cmd = new byte[3];
        cmd[0] = 45;
        cmd[1] = (byte)timeoutSeconds;
        cmd[2] = (byte)(timeoutSeconds>>8);

        byte[] reply = sendCommand(cmd);
        if (reply == null) {
            throw new IOException("No answer to SG_CMD_SET_SLEEP_TIMEOUT");
        }

        if (reply.length < 2) {
            throw new IOException("Invalid reply to SG_CMD_SET_SLEEP_TIMEOUT");
        }

        if (reply[1] != 0) {
            throw new IOException("SG_CMD_SET_SLEEP_TIMEOUT failed");
        }
    }

    BikeSensorProtocol(Context context, SensorListener delegate) {
        this.listener = delegate;
        this.gattManager = new GattManager(context, gattCallback);
     }

    /**
     * Reads the uint8 battery percentage and reports it. Any exception, such as a missing
     * characteristic or value, is swallowed, so batteryLevel and the listener stay unchanged.
     */
    final void readBatteryLevel() {
        try {
            batteryLevel = batteryCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
            listener.onBatteryLevel(batteryLevel);
        } catch (Exception ex) {
            // Ignore
        }
    }

    /**
     * Decodes a standard Cycling Power Measurement: 16-bit flags, then signed 16-bit power
     * (negative values are reported as 0), then the optional fields in flag order. Only balance
     * (bit 0) and crank revolution data (bit 5) are used. Accumulated torque (bit 2, 2 bytes) and
     * wheel data (bit 4, 6 bytes) are skipped by advancing the offset, which keeps the crank data
     * at the right position.
     */
    final void handlePowerMeasurement() {
        Bundle data = new Bundle();
        int flags = powerMeasurement.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        int offset = 2;
        int power = powerMeasurement.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, offset);
        offset += 2;
        data.putInt("com.zalletro.data.power", power < 0 ? 0 : power);
        if ((flags & 0x01) != 0) {
            int balance = powerMeasurement.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
            // Example: raw 180 with halfBalanceScale gives 90; raw 210 without it is clamped to
            // 100.
            if (halfBalanceScale)
                balance /= 2;
            if (balance > 100)
                balance = 100;
            else if (balance < 0)
                balance = 0;
            data.putInt("com.zalletro.data.balance", balance);
            offset += 1;
        }
        // Skip optional fields that are not used
        if ((flags & 0x04) != 0)
            offset += 2;
        if ((flags & 0x10) != 0)
            offset += 6;
        // Crank data is a 16-bit cumulative revolution count followed by a 16-bit event time.
        // Cadence is added to the bundle only once the calculator reports a valid rate, so an
        // early sample can carry power alone.
        if ((flags & 0x20) != 0) {
            int revolutions = powerMeasurement.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
            int eventTime = powerMeasurement.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset + 2);
            cadenceCalculator.update(eventTime, revolutions);
            if (cadenceCalculator.isRateValid())
                data.putInt("com.zalletro.data.cadence", cadenceCalculator.getRate());
        }
        listener.onMeasurement(data);
    }

    /**
     * Decodes a CSC Measurement: a flags byte, 6 bytes of wheel data when bit 0 is set (skipped),
     * then crank revolutions and event time when bit 1 is set. Both crank values are read as
     * signed shorts and fed to the calculator that the power path also uses. A bundle is sent only
     * when a valid cadence exists.
     */
    final void handleCadenceMeasurement() {
        ByteBuffer buf = ByteBuffer.wrap(cadenceMeasurement.getValue());
        buf.order(ByteOrder.LITTLE_ENDIAN);
        byte flags = buf.get();
        if ((flags & 0x01) != 0)
            buf.position(buf.position() + 6);
        if ((flags & 0x02) != 0) {
            short revolutions = buf.getShort();
            short eventTime = buf.getShort();
            cadenceCalculator.update(eventTime, revolutions);
            if (cadenceCalculator.isRateValid()) {
                int cadence = cadenceCalculator.getRate();
                Bundle data = new Bundle();
                data.putInt("com.zalletro.data.cadence", cadence);
                listener.onMeasurement(data);
            }
        }
    }

    void closeGatt() {
        gattManager.disconnect();
    }

    void unpairDevice() {
        gattManager.unpairDevice();
    }

    /**
     * Drops every discovered handle. discoverCharacteristics calls this when a lookup throws, so
     * old and new characteristics are never mixed.
     */
    void clearCharacteristics() {
        commandCharacteristic = null;
        replyCharacteristic = null;
        dataCharacteristic = null;
        sensorCharacteristicF = null;
        sensorCharacteristicG = null;
        cadenceMeasurement = null;
        cscFeature = null;
        powerMeasurement = null;
        powerFeatureCharacteristic = null;
        crankCharacteristic = null;
        torqueCharacteristic = null;
        batteryCharacteristic = null;
    }

    /**
     * Looks up four services and their characteristics. A missing service leaves its fields as
     * they were and does not fail discovery. The method returns false only when a GattException is
     * thrown, after all fields are cleared.
     */
    boolean discoverCharacteristics() {
        BluetoothGattService srv;
        try {
            srv = gattManager.getGattService(GattUuids.SENSOR_SERVICE);
            if (srv != null) {
                commandCharacteristic = srv.getCharacteristic(GattUuids.COMMAND_CHARACTERISTIC);
                dataCharacteristic = srv.getCharacteristic(GattUuids.DATA_CHARACTERISTIC);
                sensorCharacteristicF = srv.getCharacteristic(GattUuids.SENSOR_F_CHARACTERISTIC);
                sensorCharacteristicG = srv.getCharacteristic(GattUuids.SENSOR_G_CHARACTERISTIC);

                replyCharacteristic = srv.getCharacteristic(GattUuids.REPLY_CHARACTERISTIC);
                // Sensors without a separate reply characteristic send replies on the command
                // characteristic, so that handle is reused for both.
                if (replyCharacteristic == null) {
                    Log.d(logTag, "Using command characteristic as reply characteristic");
                    replyCharacteristic = commandCharacteristic;
                }
            }
            srv = gattManager.getGattService(GattUuids.CYCLING_SPEED_CADENCE_SERVICE);
            if (srv != null) {
                cadenceMeasurement = srv.getCharacteristic(GattUuids.CSC_MEASUREMENT);
                cscFeature = srv.getCharacteristic(GattUuids.CSC_FEATURE);
            }

            srv = gattManager.getGattService(GattUuids.CYCLING_POWER_SERVICE);
            if (srv != null) {
                powerMeasurement = srv.getCharacteristic(GattUuids.CYCLING_POWER_MEASUREMENT);
                powerFeatureCharacteristic = srv.getCharacteristic(GattUuids.CYCLING_POWER_FEATURE);
                crankCharacteristic = srv.getCharacteristic(GattUuids.CYCLING_POWER_VECTOR);
                torqueCharacteristic = srv.getCharacteristic(GattUuids.CYCLING_POWER_VECTOR);
            }

            srv = gattManager.getGattService(GattUuids.BATTERY_SERVICE);
            if (srv != null) {
                batteryCharacteristic = srv.getCharacteristic(GattUuids.BATTERY_LEVEL_CHARACTERISTIC);
            }
        } catch (GattException ex) {
            clearCharacteristics();
            return false;
        }
        Log.d(logTag, "Got the services");
        return true;
    }

    /**
     * Command 0x23 with a 2 s timeout per attempt. The reply holds a status byte, a 16-bit sample
     * count at offset 2 and four 32-bit sums. Each result is its sum divided by the count, rounded
     * to the nearest value by adding half the count first: a sum of 1001 over 4 samples gives
     * (1001 + 2) / 4 = 250.
     */
    @SuppressWarnings("unused")
    int[] readAdc() throws BleException, IOException {
        // SG_CMD_READ_ADC
        byte[] reply = sendCommandByte((byte)0x23, 2000);

        if (reply == null) {
            throw new IOException("No reply on SG_CMD_READ_ADC");
        }

        if (reply.length < 20) {
            throw new IOException("Reply on SG_CMD_READ_ADC is too short");
        }

        if (reply[1] != 0) {
            throw new IOException("Reply on SG_CMD_READ_ADC has error code " + reply[1]);
        }

        int[] result = new int[4];

        ByteBuffer buf = ByteBuffer.wrap(reply);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.position(2);
        short samplesCount = buf.getShort();
        for (int i = 0; i< result.length; i++)
        {
            result[i] = (buf.getInt() + (samplesCount/2))/samplesCount;
        }

        return result;
    }

    /**
     * Returns at once if inBootloader is already false. Otherwise it sends command 0x0C and waits
     * for the reconnect, up to three times; if the device still reports bootloader mode at the
     * fourth check, it throws. waitForConnect can end the loop earlier by throwing after 30 s
     * without a reconnect.
     */
    void ensureApplicationMode(ProgressListener listener) throws BleException, IOException {
        Log.i(logTag, "Switch to application");
        eventWaiter.awaitFlags(48, 0);

        int retries = 3;
        while (isInBootloader()) {
            if (retries-- == 0)
                throw new IOException("Unable to change to Application mode");
            sendSimpleCommand((byte)0x0C);
            waitForConnect(listener);
        }
    
        Log.i(logTag, "In application");
    }

    /**
     * Repeats command 0x22 and a reconnect wait until the device reports bootloader mode, with no
     * limit on attempts. Only a failed reconnect wait, after 30 s, ends it with an exception.
     */
    void switchToBootloader(ProgressListener listener) throws BleException, IOException {
        Log.i(logTag, "Switch to bootloader");
        eventWaiter.awaitFlags(48, 0);

        while (!isInBootloader()) {
            sendSimpleCommand((byte)0x22);
            waitForConnect(listener);
        }

        Log.i(logTag, "In bootloader");
    }

    /**
     * A single attempt: sends 0x0C and waits for a reconnect without checking which mode the
     * device came back in. ensureApplicationMode is the variant that checks the mode.
     */
    void switchToApplication(ProgressListener listener) throws BleException, IOException {
        Log.i(logTag, "Switch to application");
        eventWaiter.awaitFlags(48, 0);

        sendSimpleCommand((byte)0x0C);
        waitForConnect(listener);
    }

    /**
     * Returns the reply after its two header bytes. A reply of two bytes or fewer is rejected as
     * too short before the status byte is checked.
     */
    public byte[] getChallenge() throws BleException, IOException {
        byte[] reply = sendSimpleCommand((byte)0x34);
        if (reply == null)
            throw new IOException("No reply on SG_CMD_GET_CHALLENGE");

        int length = reply.length - 2;
        if (length <= 0)
            throw new IOException("Reply on SG_CMD_GET_CHALLENGE is too short");

        if (reply[1] != 0)
            throw new IOException("Reply on SG_CMD_GET_CHALLENGE error code " + reply[1]);

        byte[] result = new byte[length];
        System.arraycopy(reply, 2, result, 0, length);
        return result;
    }

    /**
     * Queries the device once per instance; later calls return the cached object without
     * contacting the device or calling the listener. The bootloader and application versions are
     * copied from the fields at that first call, so they must already be set to appear in the
     * result.
     */
    DeviceVersionInformation readVersionInformation() throws BleException, IOException {
        if (versionInformation == null) {
            DeviceVersionInformation information = new DeviceVersionInformation();
            information.bootloaderVersion = bootloaderVersion;
            information.applicationVersion = applicationVersion;
            byte[] reply = sendSimpleCommand((byte) 8);
            if (reply == null || reply.length < 6)
                throw new IOException("No valid reply on SG_CMD_GET_HWINFO");

            information.hardwareType = reply[2];
            information.hardwareRevision = reply[3];
            // The client code is 16-bit little-endian: bytes 0x34, 0x12 give 0x1234 (4660).
            information.clientCode = reply[4] & 0xFF | (reply[5] & 0xFF) << 8;
            // Shorter replies stop after byte 5; the four later fields are then set to -1 to mark
            // them absent.
            if (reply.length >= 10) {
                information.subscriptionCategory = reply[6];
                information.firmwareMinimumMajor = reply[7];
                information.firmwareMinimumMinor = reply[8];
                information.reserved = reply[9];
            } else {
                information.subscriptionCategory = -1;
                information.firmwareMinimumMajor = -1;
                information.firmwareMinimumMinor = -1;
                information.reserved = -1;
            }
            versionInformation = information;
            listener.onVersionInformation(versionInformation);
        }
        return versionInformation;
    }

    /**
     * Command 43 returns the settings stored on the device, laid out as saveUserSettings writes
     * them. Unlike the cached reads, every call queries the device, replaces userSettings and
     * notifies the listener.
     */
    void readUserSettings() throws BleException, IOException {
        byte[] reply = sendSimpleCommand((byte) 43);
        if (reply == null)
            throw new IOException("No answer to SG_CMD_SET_POWER_CALIBRATION_1");

        if (reply.length < 2)
            throw new IOException("Invalid reply to SG_CMD_SET_POWER_CALIBRATION_1");

        if (reply[1] != 0)
            throw new IOException("SG_CMD_SET_POWER_CALIBRATION_1 failed");

        ByteBuffer buf = ByteBuffer.wrap(reply);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.position(2);
        DeviceUserSettings settings = new DeviceUserSettings();
        // The offset is stored in tenths, so a raw -25 becomes -2.5. Layout after the status byte:
        // 16-bit offset, mode byte, sensor averaging byte, 32-bit flags.
        settings.offset = buf.getShort() / 10f;
        settings.mode = buf.get();
        settings.sensorAveraging = buf.get();
        settings.flags = buf.getInt();
        userSettings = settings;
        listener.onUserSettings(userSettings);
    }

    /**
     * Does nothing unless fully Connected, and toggles only those of the F and G sensor
     * characteristics that discovery found.
     */
    void setNotifications(boolean enable) throws GattException {
        if (!isConnected())
            return;

        if (sensorCharacteristicF != null) {
            gattManager.setNotificationEnabled(sensorCharacteristicF, enable);
        }

        if (sensorCharacteristicG != null) {
            gattManager.setNotificationEnabled(sensorCharacteristicG, enable);
        }
    }

    public boolean isConnected() {
        return connectionState == ConnectionState.Connected;
    }

    public boolean isInBootloader() {
        return inBootloader;
    }

    /**
     * Sends a record number 0..127 as the argument of command 47. The reply echoes the number at
     * byte 2, which is read as unsigned and must match the request; the 16 record bytes at offsets
     * 3..18 are returned.
     */
    byte[] getAnomalyRecord(int anomalyNumber) throws BleException, IOException {
        if (anomalyNumber < 0 || anomalyNumber > 127)
            throw new IllegalArgumentException("Anomaly record number must be between 0 and 127");

        byte[] command = {47, (byte)anomalyNumber};
        byte[] reply = sendCommand(command);
        if (reply == null)
            throw new IOException("No reply on SG_CMD_GET_ANOMALY_RECORD");

        if (reply.length < 19)
            throw new IOException("Reply on SG_CMD_GET_ANOMALY_RECORD is too short");

        if (reply[1] != 0)
            throw new IOException("Reply on SG_CMD_GET_ANOMALY_RECORD has error code " + reply[1]);

        int currentIndex;
        // Example: a byte of 0x85 reads as -123 and becomes 133, which can never equal an accepted
        // request, so it is reported as a mismatch.
        if(reply[2] >= 0){
            currentIndex= reply[2];
        }else{
            currentIndex= reply[2] + 256;
        }

        if (currentIndex != anomalyNumber)
            throw new IOException(String.format(Locale.ENGLISH, "SG_CMD_GET_ANOMALY_RECORD returned record number %d when %d was requested", currentIndex, anomalyNumber));

        return Arrays.copyOfRange(reply, 3, 19);
    }

    /**
     * Status 0xFF is checked before the length and means the device has no anomaly support; the
     * count then reads as 0 instead of failing. Otherwise byte 2 is the unsigned count, 0..255.
     */
    int readAnomalyRecordCount() throws BleException, IOException {
        byte[] reply = sendSimpleCommand((byte)46);
        if (reply == null)
            throw new IOException("No reply on SG_CMD_GET_ANOMALY_RECORD_COUNT");

        if (reply.length > 1 && reply[1] == (byte)0xFF) {
            Log.w(logTag, "Anomaly functions are not supported by this device");
            return 0;
        }

        if (reply.length < 3)
            throw new IOException("Reply on SG_CMD_GET_ANOMALY_RECORD_COUNT is too short");

        if (reply[1]!= 0)
            throw new IOException("Reply on SG_CMD_GET_ANOMALY_RECORD_COUNT has error code "+reply[1]);

        return HexUtil.toUnsigned(reply[2]);
    }

    void eraseAnomalyRecords() throws BleException, IOException {
        byte[] reply = sendSimpleCommand((byte)48);
        if (reply == null)
            throw new IOException("No reply on SG_CMD_ERASE_ANOMALY_RECORDS");

        if (reply.length < 2)
            throw new IOException("Reply on SG_CMD_ERASE_ANOMALY_RECORDS is too short");

        if (reply[1] != 0)
            throw new IOException("Reply on SG_CMD_ERASE_ANOMALY_RECORDS has error code " + reply[1]);
    }

    public void connect(String address) {
        resetCount = 0;
        gattManager.connectToAddress(address);
    }

    public void disconnect() {
        gattManager.releaseDevice();
    }

    boolean isBonded() {
        return gattManager.isBonded();
    }

    public boolean isStopped() {
        return gattManager.isStopped();
    }

    /**
     * Logs and stores only real transitions. After a switch to Disconnected, a thread in
     * waitForReply throws GattException once it wakes without a reply.
     */
    void setConnectionState(ConnectionState newState) {
        if (connectionState != newState) {
            Log.d(logTag, "Switch state: " + connectionState.toString() + " -> " + newState.toString());
            connectionState = newState;
        }
    }

    /**
     * A chunk carries 'E', an address-extension byte, a 16-bit block number of which only the low
     * 12 bits are kept, then up to 16 data bytes for offset block*16 of the pending buffer.
     * Example: a 40-byte read has 3 blocks, and block 2 copies min(16, 40 - 32) = 8 bytes.
     */
    private void handleMemoryChunk(byte[] bytes) {
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.position(1);
        int chunkAddressExtension = buf.get();
        int chunkAddress = buf.getShort() & 0x0FFF;
        // Extended addresses are ignored
        if (chunkAddressExtension != 0)
            return;

        byte[] theBuffer = memoryBuffer;
        if (theBuffer == null) {
            // No read in progress
            return;
        }
        try {
            // The last block fills only what is left of the requested length. A block number
            // beyond the buffer makes the copy or the flag write throw IndexOutOfBoundsException.
            // The catch below drops that chunk.
            buf.get(theBuffer, chunkAddress * 16, Math.min(16, theBuffer.length - chunkAddress * 16));
            memoryBlockReceived[chunkAddress] = true;

            // Completion is judged only when the highest block number arrives. If an earlier block
            // is still missing, the callback gets onReadComplete with no data; if all are present,
            // it gets onReadData with the buffer. The read state is cleared before the callback
            // runs, so a readMemory started inside the callback is not wiped afterwards.
            if (memoryBlockReceived.length == chunkAddress+1) {
                boolean complete = true;
                for (boolean entry : memoryBlockReceived) {
                    if (!entry) {
                        complete = false;
                        break;
                    }
                }

                MemoryReadCallback callback = memoryReadCallback;
                memoryReadCallback = null;
                memoryBuffer = null;
                memoryBlockReceived = null;
                if (callback != null) {
                    if (!complete) {
                        callback.onReadComplete();
                    } else {
                        callback.onReadData(theBuffer);
                    }
                }
            }
        } catch (IndexOutOfBoundsException ex) {
            // Ignore
        }
    }

    /**
     * Routes by the first byte: 'B' sensor input, 'C' torque effectiveness, 'D' force samples, and
     * 'A' a data ACK (status 0, flag 2) or NAK (flag 4). The 'E' case has no break, so after
     * handleMemoryChunk a memory chunk is also stored in replyBuffers. Other codes below 81 are
     * stored there for waitForReply, and all waiters are woken.
     */
    final void dispatchNotification(byte[] bytes) {
        switch(bytes[0]) {
            case 'B':
                handleSensorInput(bytes);
                break;
            case 'C':
                handleTorqueEffectiveness(bytes);
                break;
    
            case 'D':
                handleForceSamples(bytes);
                break;
    
            case 'A':
                if (bytes[1] == 0) {
                    eventWaiter.raiseFlags(2);
                } else {
                    eventWaiter.raiseFlags(4);
                }
    
                break;
            case 'E':
                handleMemoryChunk(bytes);
            default:
                if (bytes[0] < replyBuffers.length) {
                    synchronized (replyBuffers) {
                        replyBuffers[bytes[0]] = bytes;
                        replyBuffers.notifyAll();
                    }
                }
                break;
        }
    }

    /**
     * Only notifications with status 0 are decoded. The layout is five little-endian shorts at
     * offsets 2..11 (battery, gauge1, gauge3, torque, reference), three acceleration bytes at
     * 12..14, then an optional temperature byte and optional gauge2 and gauge4 shorts. A
     * temperature of -128 marks a notification without one.
     */
    private void handleSensorInput(byte[] bytes) {
        if (bytes[1] == 0) {
            SensorInput input = new SensorInput();

            ByteBuffer buf = ByteBuffer.wrap(bytes);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.position(2);
            input.battery = buf.getShort();
            input.gauge1 = buf.getShort();
            input.gauge3 = buf.getShort();
            // The torque is in 1/64 units, so 1600 becomes 25.0.
            input.torque = buf.getShort()/64f;
            input.gaugeRef = buf.getShort();
            input.accelX = buf.get();
            input.accelY = buf.get();
            input.accelZ = buf.get();
            if (buf.position() >= bytes.length) {
                // No temperature byte in the reply
                input.temperature = -128;
            } else {
                // We have a temperature byte
                input.temperature = buf.get();

                if (buf.position() < bytes.length) {
                    input.gauge2 = buf.getShort();
                    input.gauge4 = buf.getShort();
                }
            }
            listener.onSensorInput(input);
        }
    }

    /**
     * Takes the stored reply for this code and clears its slot, so each reply is consumed once. It
     * waits on replyBuffers until a deadline based on elapsedRealtime, recomputing the remaining
     * time after every wake-up, and returns null at the deadline.
     */
    private byte[] waitForReply(byte replyCommand, int timeoutMs) throws GattException {
        long end = SystemClock.elapsedRealtime() + timeoutMs;
        synchronized (replyBuffers) {
            do {
                byte[] reply = replyBuffers[0xFF & replyCommand];
                if (reply != null) {
                    replyBuffers[0xFF & replyCommand] = null;
                    return reply;
                }

                long time = end - SystemClock.elapsedRealtime();
                if (time <= 0)
                    return null;

                try {
                    replyBuffers.wait(time);
                } catch (InterruptedException ex) {
                    Log.e(logTag, "InterruptedException while waiting for command reply");
                }
            } while (connectionState != ConnectionState.Disconnected);
            throw new GattException();
        }
    }

    /**
     * Drops any stale reply so that the next wait sees only an answer to the command about to be
     * sent.
     */
    private void clearReply(byte replyCommand) {
        synchronized (replyBuffers) {
            replyBuffers[0xFF & replyCommand] = null;
        }
    }

    /**
     * The common path for every command. It checks state and characteristics, clears any stale
     * reply for the command code, then writes and waits up to three times. A reply is matched only
     * by its first byte equalling the command's first byte. It returns null after three timeouts,
     * or after the first timeout if the state is not Connected, so during ConnectingServices only
     * one attempt is made. With the 2000 ms default this is at most about 6 s.
     */
    private byte[] sendCommandRaw(byte[] bytes, int timeoutMs) throws BleException, IOException {
        if (connectionState != ConnectionState.Connected && connectionState != ConnectionState.ConnectingServices)
            throw new GattException("Not connected. State is " + connectionState.toString());

        if (commandCharacteristic == null || replyCharacteristic == null)
            throw new BleException("SG commands are not supported by this sensor");

        eventWaiter.awaitFlags(32, 0);

        clearReply(bytes[0]);

        for (int nRetry = 3; nRetry > 0; nRetry--) {

            // Write the command chunk
            // We clone the bytes because otherwise the array can be changed before the system
            // can actually send it
            byte[] sendCommand = bytes.clone();
            if (!gattManager.writeCharacteristicWithRetry(commandCharacteristic, sendCommand)) {
                throw new IOException("Unable to enqueue command");
            }

            // Compares the clone with the original only to log a change in the first byte of the
            // array that was handed to the write.
            if (bytes[0] != sendCommand[0]) {
                Log.w(logTag, "writeCharacteristicAsync before " + bytes[0] + " after " + sendCommand[0]);
            }

            byte[] reply = waitForReply(bytes[0], timeoutMs);
            if (reply != null)
                return reply;
            if (!isConnected())
                break;

            Log.w(logTag, "No reply on command "+bytes[0]);
        }

        Log.w(logTag, "Gave up on command");
        return null;
    }

    /**
     * A single-byte command with a caller-chosen timeout, used for commands slower than the
     * default: zero calibration uses 5000 ms and write image 10000 ms.
     */
    private byte[] sendCommandByte(byte command, int timeoutMs) throws BleException, IOException {
        byte[] bytes = { command };
        return sendCommandRaw(bytes, timeoutMs);
    }

    /**
     * Uses 2000 ms per attempt, and sendCommandRaw makes up to three attempts.
     */
    private byte[] sendCommand(byte[] bytes) throws BleException, IOException {
        return sendCommandRaw(bytes, 2000);
    }

    byte[] sendSimpleCommand(byte commandID) throws BleException, IOException {
        byte[] bytes = {commandID};
        return sendCommand(bytes);
    }

    /**
     * Starts an asynchronous read and blocks up to 2000 ms for flag 8 or 32. A result of zero is a
     * timeout, and 0x20 in the result becomes a GattException. On success, setMeasurementEnabled
     * reads the value straight from the characteristic.
     */
    void waitForRead(BluetoothGattCharacteristic characteristic) throws IOException {
        if (!gattManager.readCharacteristicSafe(characteristic))
            throw new IOException("Can't read characteristic");
        int flags = eventWaiter.awaitFlags(40, 2000);
        if (flags == 0)
            throw new IOException("Timeout reading from device");
        if ((flags & 0x20) == 0x20)
            throw new GattException();
    }

    /**
     * Polls flag 16 in one-second waits for up to 30 s. A progress listener, if given, receives
     * 10, 20 and so on up to 100, one step per elapsed second. After 100 is reached it is not
     * called again, because the value no longer changes.
     */
    private void waitForConnect(ProgressListener progress) throws IOException {
        Log.d(logTag, "Waiting for connect");
        boolean connected = false;
        int elapsed = 0;
        int lastProgressValue = 0;
        while (!connected && elapsed < 30000 ) {

            int flags = eventWaiter.awaitFlags(16, 1*1000);
            if (flags != 0) {
                connected = true;
                break;
            }
            elapsed += 1000;
            if (progress != null) {
                // There is no real progress while reconnecting,
                // so report a fake value that grows by 10 every second
                int progressValue = lastProgressValue+10;
                if (progressValue > 100)
                    progressValue = 100;
                if (lastProgressValue != progressValue) {
                    lastProgressValue = progressValue;
                    progress.onProgress(progressValue);
                }
            }
        }
        if (!connected) {
            Log.e(logTag, "Failed to reconnect");
            throw new IOException("Failed to reconnect");
        }
    }

    /**
     * Sends data[offset..offset+length) as command 51 in chunks of up to 16 bytes, each prefixed
     * with the low byte of its offset in data, so offsets above 255 wrap. Example: offset 0 and
     * length 40 send 16 bytes at 0, 16 at 16, then 8 at 32. A failed chunk stops the loop, with
     * the earlier chunks already sent.
     */
    public void writeLongArg(byte[] data, int offset, int length) throws BleException, IOException {
        byte[] command = null;
        while (length > 0) {
            int chunkLength = length < 16 ? length : 16;
            // The command array is allocated for the first chunk and again only for a shorter
            // final chunk, since its length must equal the chunk length plus 2.
            if (command == null || command.length != chunkLength + 2) {
                command = new byte[chunkLength + 2];
                command[0] = 51;
            }
            command[1] = (byte)offset;
            System.arraycopy(data, offset, command, 2, chunkLength);

            byte[] response = sendCommand(command);
            if (response == null) {
                throw new IOException("No reply on SG_CMD_SET_LONG_ARG");
            }

            if (response.length < 2) {
                throw new IOException("Reply on SG_CMD_SET_LONG_ARG is too short");
            }

            if (response[1] != 0) {
                throw new IOException("Reply on SG_CMD_SET_LONG_ARG error code "+response[1]);
            }

            offset += chunkLength;
            length -= chunkLength;
        }
    }

    /**
     * Builds an 18-byte command: 59, the instance as one byte, then up to eight little-endian
     * shorts; fewer than eight leave zero padding. The catch rethrows everything unchanged, so
     * callers see the original exception type.
     */
    public void setTestbedParams(int instance, short[] params) throws BleException, IOException {
        try {
            ByteBuffer paramBuffer = ByteBuffer.allocate(18);
            paramBuffer.order(ByteOrder.LITTLE_ENDIAN);
            paramBuffer.put((byte)59).put((byte)instance);
            for (short param : params)
                paramBuffer.putShort(param);

            byte[] reply = sendCommand(paramBuffer.array());
            if (reply == null || reply.length < 2) {
                throw new ServiceIOException("No reply or bad reply on SG_CMD_SET_TESTBED_PARAMS");
            }

            if (reply[1] != 0) {
                throw new IOException("SG_CMD_SET_TESTBED_PARAMS error " + reply[1]);
            }

        } catch (Throwable ex) {
            // Checked exceptions are passed through unchanged.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Command 60 with the instance. The 19-byte reply holds the status, eight shorts at offsets
     * 2..17, and the echoed instance at 18, which must equal the byte that was sent.
     */
    short[] getTestbedParams(int instance) throws BleException, IOException {
        try {
            byte[] paramData = new byte[]{60, (byte) instance};

            byte[] reply = sendCommand(paramData);
            if (reply == null || reply.length < 19) {
                throw new ServiceIOException("No reply or bad reply on SG_CMD_GET_TESTBED_PARAMS");
            }

            if (reply[1] != 0) {
                throw new IOException("SG_CMD_GET_TESTBED_PARAMS error " + reply[1]);
            }

            if (reply[18] != paramData[1])
                throw new IOException("SG_CMD_GET_TESTBED_PARAMS return incorrect instance number");

            ByteBuffer paramBuffer = ByteBuffer.wrap(reply);
            paramBuffer.order(ByteOrder.LITTLE_ENDIAN);
            paramBuffer.position(2);

            short[] params = new short[8];
            for (int n = 0; n < params.length; n++)
                params[n] = paramBuffer.getShort();

            return params;
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    // Rethrows any exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is erased at run time, so nothing is checked and the
        // original Throwable propagates whether it is checked or not; the RuntimeException return
        // type only lets callers write throw sneakyThrow(ex).
        throw (T) thrown;
    }

    /**
     * Streams data through the data characteristic in 16-byte chunks, waiting up to 2000 ms for
     * flag 1 after each write. After every tenth chunk, and after the last one, it waits for an
     * ACK (flag 2) or NAK (flag 4) notification. Example: 170 bytes are ten full chunks and one of
     * 10, with ACK waits at offsets 160 and 170.
     */
    void writeData(byte[] data, ProgressListener progressListener) throws BleException, IOException {
        int dataOffset = 0;
        int nextAck = 10;
        byte[] chunk = new byte[16];

        if (dataCharacteristic == null)
            throw new BleException("Device has no data characteristic");

        if (connectionState != ConnectionState.Connected)
            throw new GattException("Not connected. State is " + connectionState.toString());

        Log.d(logTag, "Send " + data.length + " bytes");

        eventWaiter.awaitFlags(1, 0);
    
        int lastReportedProgress = 0;
        while (dataOffset < data.length) {

            int chunkLength = 16;
            if (data.length - dataOffset < chunkLength)
                chunkLength = data.length - dataOffset;
            if (chunk.length != chunkLength)
                chunk = new byte[chunkLength];
            copyChunk(data, dataOffset, chunk);
            if (!gattManager.writeCharacteristicWithRetry(dataCharacteristic, chunk)) {
                throw new IOException("Can't enqueue write data");
            }            

            int flags = eventWaiter.awaitFlags(1, 2000);
            if (flags == 0)
                throw new IOException("Timeout writing data");

            dataOffset += chunkLength;

            // See if we need to wait for a DATA_ACK notification
            if (--nextAck == 0 || dataOffset == data.length) {
                // NAK is tested first, so it wins even if the ACK flag is also set in the same
                // result; the counter then restarts at ten chunks.
                flags = eventWaiter.awaitFlags(6, 2000);
                if ((flags & 4) != 0)
                    throw new IOException("Data NAK");
                if ((flags & 2) == 0)
                    throw new IOException("Timeout waiting for data acknowledge at offset " + dataOffset);
                nextAck = 10;
            }

            // Progress is the integer percentage of bytes sent and is reported only when it
            // changes: at offset 160 of 170 it is 94.
            if (progressListener != null) {
                int progress = (dataOffset * 100) / data.length;
                if (lastReportedProgress != progress) {
                    progressListener.onProgress(progress);
                    lastReportedProgress = progress;
                }
            }
        }
    }

    /**
     * Copies at most target.length bytes and stops at the end of data; writeData sizes the target
     * so the two limits agree.
     */
    private static void copyChunk(byte[] data, int fromOffset, byte[] target) {
        int bytesToCopy = target.length;
        if (bytesToCopy > data.length - fromOffset)
            bytesToCopy = data.length - fromOffset;
        System.arraycopy(data, fromOffset, target, 0, bytesToCopy);
    }

    /**
     * Command 49; only the status byte of the reply is used.
     */
    void enterFlightMode() throws BleException, IOException {
        byte[] reply = sendSimpleCommand((byte)49);
        if (reply == null)
            throw new IOException("No reply on SG_CMD_ENTER_FLIGHT_MODE");

        if (reply.length < 2)
            throw new IOException("Reply on SG_CMD_ENTER_FLIGHT_MODE is too short");

        if (reply[1] != 0)
            throw new IOException("Reply on SG_CMD_ENTER_FLIGHT_MODE has error code " + reply[1]);
    }

    /**
     * The two public wrappers share sendTripsPermanent and differ only in the command code: 54
     * here and 61 for sendBootSignature.
     */
    public void extendTrips(byte[] bootSignature, int signatureOffset) throws BleException, IOException {
        sendTripsPermanent((byte)54, bootSignature, signatureOffset);
    }

    public void sendBootSignature(byte[] bootSignature, int signatureOffset) throws BleException, IOException {
        sendTripsPermanent((byte)61, bootSignature, signatureOffset);
    }

    /**
     * The command is the code, the signature offset as one byte, then the signature bytes from
     * that offset to the end; a null signature sends only the two header bytes. Success clears
     * tripStatus, so the next readTripStatus asks the device again.
     */
    private void sendTripsPermanent(byte permanentCommand, byte[] bootSignature, int signatureOffset) throws BleException, IOException {
        if (bootSignature == null && signatureOffset != 0)
            throw new IllegalArgumentException("If signature is null, signatureOffset must be zero");

        int nBytes = 0;
        if (bootSignature != null)
            nBytes = bootSignature.length - signatureOffset;
        byte[] bootCommand = new byte[2 + nBytes];
        bootCommand[0] = permanentCommand;
        bootCommand[1] = (byte)signatureOffset;
        if (bootSignature != null)
            System.arraycopy(bootSignature, signatureOffset, bootCommand, 2, nBytes);

        byte[] reply = sendCommand(bootCommand);
        if (reply == null)
            throw new IOException("No reply on SG_CMD_TRIPS_(un)PERMANENT");

        if (reply.length < 2)
            throw new IOException("Reply on SG_CMD_TRIPS_(un)PERMANENT is too short");

        if (reply[1] != 0)
            throw new IOException("Reply on SG_CMD_TRIPS_(un)PERMANENT error code " + reply[1]);

        tripStatus = null;
    }

    /**
     * Command 53 with a sub-command byte and the offset byte before the signature tail. A
     * successful reply carries trip flags at byte 2 (bit 0 valid trip licence, bit 1 permanent
     * licence) and the remaining trips at byte 3 as a signed byte. The new status is cached and
     * sent to the listener.
     */
    public void sendTripsExtend(int permanentCommand, byte[] bootSignature, int signatureOffset) throws BleException, IOException {
        if (bootSignature == null && signatureOffset != 0)
            throw new IllegalArgumentException("If signature is null, signatureOffset must be zero");

        int nBytes = 0;
        if (bootSignature != null)
            nBytes = bootSignature.length - signatureOffset;
        byte[] bootCommand = new byte[3 + nBytes];
        bootCommand[0] = 53;
        bootCommand[1] = (byte)permanentCommand;
        bootCommand[2] = (byte)signatureOffset;
        if (bootSignature != null)
            System.arraycopy(bootSignature, signatureOffset, bootCommand, 3, nBytes);

        byte[] reply = sendCommand(bootCommand);
        if (reply == null)
            throw new IOException("No reply on SG_CMD_TRIPS_EXTEND");

        if (reply.length < 2)
            throw new IOException("Reply on SG_CMD_TRIPS_EXTEND is too short");

        if (reply[1] != 0)
            throw new IOException("Reply on SG_CMD_TRIPS_EXTEND error code " + reply[1]);

        if (reply.length < 4)
            throw new IOException("Reply on SG_CMD_TRIPS_EXTEND(success) is too short");

        int tripFlags = HexUtil.toUnsigned(reply[2]);

        TripStatus status = new TripStatus();
        status.remainingTrips = reply[3];
        status.hasValidTripLicence = (tripFlags & 0x01) != 0;
        status.hasPermanentLicence = (tripFlags & 0x02) != 0;
        tripStatus = status;
        listener.onTripStatus(tripStatus);
    }

    /**
     * Status 0xFF means the command is unsupported and is reported as a BleException, not an
     * IOException. The reply has an unsigned sample count at byte 2, one skipped byte, and three
     * 32-bit sums at 4..15; each axis is sum / count / 8192, so a sum of 81920 over 10 samples
     * gives 1.0.
     */
    float[] readAccelerometer() throws BleException, IOException {
        // SG_CMD_READ_LAST_ACC
        byte[] reply = sendSimpleCommand((byte)0x38);

        if (reply == null) {
            throw new IOException("No reply on SG_CMD_READ_LAST_ACC");
        }

        if (reply.length < 2)
            throw new IOException("Reply on SG_CMD_READ_LAST_ACC is too short");
        
        if (reply[1] == (byte)0xFF)
            throw new BleException("SG_CMD_READ_LAST_ACC is not supported");
            
        if (reply.length < 16)
            throw new IOException("Reply on SG_CMD_READ_LAST_ACC is too short");

        ByteBuffer buf = ByteBuffer.wrap(reply);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.position(2);
        int sampleCount = HexUtil.toUnsigned(buf.get());
        buf.position(buf.position()+1);
        float[] result = new float[3];
        result[0] = (float)buf.getInt() / sampleCount / 8192f;
        result[1] = (float)buf.getInt() / sampleCount / 8192f;
        result[2] = (float)buf.getInt() / sampleCount / 8192f;
        return result;
    }

    int getBatteryLevel() {
        return batteryLevel;
    }

    public String getDeviceAddress() {
        return gattManager.getDeviceAddress();
    }

    /**
     * Command 50; returns the six bytes at reply offsets 2..7 in the order received.
     */
    @SuppressWarnings("unused")
    public byte[] readAddress() throws BleException, IOException {
        byte[] reply = sendSimpleCommand((byte)50);
        if (reply == null)
            throw new IOException("No reply on SG_CMD_GET_ADDRESS");

        if (reply.length < 8)
            throw new IOException("Reply on SG_CMD_GET_ADDRESS is too short");

        if (reply[1] != 0)
            throw new IOException("Reply on SG_CMD_GET_ADDRESS error code " + reply[1]);

        byte[] address = new byte[6];
        System.arraycopy(reply, 2, address, 0, 6);
        return address;
    }

    /**
     * Announces the blob length, at most 1024, as a 16-bit little-endian argument to command 9,
     * then streams the blob with writeData without progress reporting. Example: 300 bytes are
     * announced as 9, 0x2C, 0x01.
     */
    void writeImageInfo(byte[] imageInfo) throws BleException, IOException {
        if (imageInfo.length > 1024)
            throw new IllegalArgumentException("Application info blob too big");

        byte[] command = {9, (byte)imageInfo.length, (byte)(imageInfo.length >> 8)};
        byte[] reply = sendCommand(command);
        if (reply == null)
            throw new IOException("WRITE_IMAGE_INFO timeout");

        if (reply.length < 2)
            throw new IOException("Invalid reply to WRITE_IMAGE_INFO");

        if (reply[1] != 0)
            throw new IOException("WRITE_IMAGE_INFO error " + reply[1]);

        writeData(imageInfo, null);
    }

    /**
     * Command 0x0A gets 10 s per attempt before the image is streamed with progress; writeData
     * then also requires the Connected state.
     */
    void writeImage(byte[] image, ProgressListener listener) throws BleException, IOException {
        byte[] reply = sendCommandByte((byte)0x0A, 10000);
        if (reply == null)
            throw new IOException("WRITE_IMAGE timeout");

        if (reply.length < 2)
            throw new IOException("Invalid reply to WRITE_IMAGE");

        if (reply[1] != 0)
            throw new IOException("WRITE_IMAGE_INFO error " + reply[1]);

        writeData(image, listener);
    }

    /**
     * Sends the 32-bit mask as four little-endian bytes after code 32: 0x00010203 goes out as 03
     * 02 01 00.
     */
    void enableIndications(int indicationMask) throws BleException, IOException {
        byte[] command = {32, (byte)indicationMask, (byte)(indicationMask >> 8), (byte)(indicationMask >> 16), (byte)(indicationMask >> 24)};
        byte[] reply = sendCommand(command);
        if (reply == null)
            throw new IOException("No answer to SG_CMD_ENABLE_INDICATIONS");

        if (reply.length < 2)
            throw new IOException("Invalid reply to SG_CMD_ENABLE_INDICATIONS");

        if (reply[1] != 0)
            throw new IOException("SG_CMD_ENABLE_INDICATIONS failed");
    }

    /**
     * Command 80 is the code, a zero extension byte, the block count as 16-bit little-endian, and
     * the low 32 bits of the address. The block count rounds up, so 40 bytes give 3 blocks. The
     * buffer, block flags and callback are set before sending so that chunks arriving during the
     * wait are kept; a failure clears them and rethrows. The data arrive later through
     * handleMemoryChunk and are not returned.
     */
    @SuppressWarnings("unused")
    void readMemory(long address, int length, MemoryReadCallback notifyCallback) throws BleException, IOException {
        short blockCount = (short)((length + 15)/16);
        ByteBuffer buf = ByteBuffer.allocate(8);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put((byte)80).put((byte)0).putShort(blockCount).putInt((int)address);

        memoryBuffer = new byte[length];
        memoryBlockReceived = new boolean[blockCount];
        memoryReadCallback = notifyCallback;

        try {
            byte[] reply = sendCommand(buf.array());
            if (reply == null || reply.length < 2) {
                throw new ServiceIOException("No reply or bad reply on SG_CMD_MEMORY_READ");
            }

            if (reply[1] != 0) {
                throw new IOException("SG_CMD_MEMORY_READ error " + reply[1]);
            }
        } catch (Exception ex) {
            memoryBuffer = null;
            memoryBlockReceived = null;
            memoryReadCallback = null;
            throw ex;
        }
    }

    /**
     * Command 0x3E carries the three arguments followed by a constant 0xFF byte; only the status
     * byte of the reply is checked.
     */
    public void specialize(byte subscriptionCategory, byte minimumFirmwareMajor, byte minimumFirmwareMinor) throws BleException, IOException {
        // SG_CMD_SPECIALIZE
        byte[] command = { (byte)0x3E, subscriptionCategory, minimumFirmwareMajor, minimumFirmwareMinor, (byte)0xFF };
        byte[] reply = sendCommand(command);
        if (reply == null || reply.length < 2)
            throw new ServiceIOException("No reply or bad reply on SG_CMD_SPECIALIZE");

        if (reply[1] != 0)
            throw new IOException("SG_CMD_SPECIALIZE error " + reply[1]);
    }

    TripStatus getTripStatus() {
        return tripStatus;
    }

    FactorySettings getFactorySettings() {
        return factorySettings;
    }

    /**
     * Needs at least 4 bytes. With exactly 4, both values count as valid; otherwise byte 4 holds
     * validity bits (bit 1 smoothness, bit 0 effectiveness). The values are read from
     * replyCharacteristic at offsets 2 and 3, not from bytes, and halved: raw 150 gives 75.0.
     */
    private void handleTorqueEffectiveness(byte[] bytes) {
        if (bytes.length < 4)
            return;
        int valid = 0x03;
        if (bytes.length >= 5)
            valid = replyCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0x04);
        Bundle data = new Bundle();
        if ((valid & 0x02) != 0)
            data.putFloat("com.zalletro.data.pedal_smoothness", replyCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0x02) / 2f);
        if ((valid & 0x01) != 0)
            data.putFloat("com.zalletro.data.torque_effectiveness", replyCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0x03) / 2f);

        listener.onMeasurement(data);
    }

    /**
     * Each force is a 32-bit value after two header bytes, read from replyCharacteristic. The
     * count is (length - 2) / 4, so 14 bytes yield 3 forces. Each is mapped to sqrt(raw) / 16, so
     * 65536 gives 16.0, and raw values of zero or below give 0.
     */
    private void handleForceSamples(byte[] bytes) {
        if (bytes.length < 6)
            return;

        float[] forces = new float[(bytes.length-2)/4];
        for (int nForce = 0; nForce < forces.length; nForce++) {
            int rawForce = replyCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0x02 + nForce*4);
            if (rawForce > 0) {
                forces[nForce] = (float)Math.sqrt(rawForce) / 16;
            } else {
                forces[nForce] = 0;
            }
        }
        listener.onForces(forces);
    }

    /**
     * Reads three calibration replies only when nothing is cached, but calls the listener on every
     * call, cached or not. The first two replies share a layout: 32-bit A at 2, 16-bit B at 6, two
     * skipped bytes, 32-bit C at 10 (14 bytes minimum), then optional Z values. factorySettings is
     * assigned only at the end, so a failure at any step leaves it null.
     */
    void readFactorySettings() throws BleException, IOException {
        if (factorySettings == null) {
            FactorySettings result = new FactorySettings();
            byte[] reply = sendSimpleCommand((byte) 0x24);
            if (reply == null)
                throw new IOException("No answer to SG_CMD_GET_POWER_CALIBRATION_1");

            if (reply.length < 14)
                throw new IOException("Invalid reply to SG_CMD_GET_POWER_CALIBRATION_1");

            if (reply[1] != 0)
                throw new IOException("SG_CMD_GET_POWER_CALIBRATION_1 failed");

            ByteBuffer buf = ByteBuffer.wrap(reply);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.position(2);
            result.A1 = buf.getInt();
            result.B1 = buf.getShort();
            buf.position(buf.position() + 2);
            result.C1 = buf.getInt();
            // Extra calibration values are optional; read them only if present
            if (buf.hasRemaining())
                result.Z1 = buf.getInt();
            else
                result.Z1 = 0;
            if (buf.hasRemaining())
                result.Z3 = buf.getShort();
            else
                result.Z3 = 0;

            reply = sendSimpleCommand((byte) 0x25);
            if (reply == null)
                throw new IOException("No answer to SG_CMD_GET_POWER_CALIBRATION_2");

            if (reply.length < 14)
                throw new IOException("Invalid reply to SG_CMD_GET_POWER_CALIBRATION_2");

            if (reply[1] != 0)
                throw new IOException("SG_CMD_GET_POWER_CALIBRATION_2 failed");

            buf = ByteBuffer.wrap(reply);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.position(2);
            result.A2 = buf.getInt();
            result.B2 = buf.getShort();
            buf.position(buf.position() + 2);
            result.C2 = buf.getInt();
            // Extra calibration values are optional; read them only if present
            if (buf.hasRemaining())
                result.Z2 = buf.getInt();
            else
                result.Z2 = 0;
            if (buf.hasRemaining())
                result.Z4 = buf.getShort();
            else
                result.Z4 = 0;

            reply = sendSimpleCommand((byte) 0x26);
            if (reply == null)
                throw new IOException("No answer to SG_CMD_GET_AUXILIARY_CALIBRATION");

            if (reply.length < 10)
                throw new IOException("Invalid reply to SG_CMD_GET_POWER_CALIBRATION_2");

            if (reply[1] != 0)
                throw new IOException("SG_CMD_GET_POWER_CALIBRATION_2 failed");

            // The auxiliary reply holds two 32-bit values at offsets 2 and 6, hence the 10-byte
            // minimum.
            buf = ByteBuffer.wrap(reply);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.position(2);
            result.vbatFactor = buf.getInt();
            result.temperatureOffset = buf.getInt();

            factorySettings = result;
        }
        listener.onFactorySettings(factorySettings);
    }

    /**
     * Asks the device only when no status is cached; the trip commands clear or replace that
     * cache. The listener is notified only after a fresh read.
     */
    void readTripStatus() throws BleException, IOException {
        if (tripStatus==null) {
            byte[] reply = sendSimpleCommand((byte)0x37);
            if (reply == null)
                throw new IOException("No reply on SG_CMD_TRIPS_GET_STATUS");

            if (reply.length < 4)
                throw new IOException("Reply on SG_CMD_TRIPS_GET_STATUS is too short");

            if (reply[1] != 0)
                throw new IOException("Reply on SG_CMD_TRIPS_GET_STATUS error code " + reply[1]);

            int tripFlags = HexUtil.toUnsigned(reply[2]);

            TripStatus status = new TripStatus();
            status.remainingTrips = reply[3];
            status.hasValidTripLicence = (tripFlags & 0x01) != 0;
            status.hasPermanentLicence = (tripFlags & 0x02) != 0;
            tripStatus = status;
            listener.onTripStatus(tripStatus);
        }
    }

    /**
     * Enabling reads the power feature bits (bit 3 means crank data in the power measurement) and,
     * when there is no crank data, the CSC feature bits. Power notifications are turned on
     * whenever available, CSC cadence notifications only when the power data lacks crank data, so
     * cadence comes from one source. A failed read counts as zero features and is retried on the
     * next enable.
     */
    void setMeasurementEnabled(boolean enabled) throws GattException {
        if (enabled) {
            boolean hasCrankData = false;
            try {
                if (powerFeatures == 0 && powerFeatureCharacteristic != null) {
                    // Read the power feature from the characteristic
                    waitForRead(powerFeatureCharacteristic);
                    powerFeatures = powerFeatureCharacteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                }
            } catch (IOException ex) {
                powerFeatures = 0;
            }
            hasCrankData = (powerFeatures & 0x08) != 0;
            if (!hasCrankData && cscFeature != null) {
                try {
                    if (cscFeatures == 0) {
                        // Read the secondary features
                        waitForRead(cscFeature);
                        cscFeatures = cscFeature.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                    }
                } catch (IOException ex) {
                    // Unable to read the value
                    cscFeatures = 0;
                }
            }
            if (powerMeasurement != null)
                gattManager.setNotificationEnabled(powerMeasurement, true);
            if (cscFeature != null && !hasCrankData)
                gattManager.setNotificationEnabled(cadenceMeasurement, true);
        } else {
            // Disabling recomputes hasCrankData from the cached bits to switch off the same
            // notifications that enabling turned on, then resets the shared cadence calculator.
            boolean hasCrankData = (powerFeatures & 0x08) != 0;
            if (powerMeasurement != null)
                gattManager.setNotificationEnabled(powerMeasurement, false);
            if (cscFeature != null && !hasCrankData)
                gattManager.setNotificationEnabled(cadenceMeasurement, false);
            cadenceCalculator.reset();
        }
    }

    /**
     * Command 0x0B; a non-zero status is reported as a checksum failure.
     */
    void checkImage() throws BleException, IOException {
        byte[] reply = sendSimpleCommand((byte)0x0B);
        if (reply == null)
            throw new IOException("No answer to CHECK_IMAGE");

        if (reply.length < 2)
            throw new IOException("Invalid reply to CHECK_IMAGE");

        if (reply[1] != 0)
            throw new IOException("Image checksum fail");
    }

    /**
     * Command 0x21 with 5 s per attempt. If factory settings were cached, they are dropped and
     * read again, which also notifies the listener; if none were cached, nothing is read.
     */
    int calibrateZero() throws BleException, IOException {
        byte[] reply = sendCommandByte((byte)0x21, 5000);
        if (reply == null)
            throw new IOException("No answer to SG_CMD_ZERO_CALIBRATION");

        if (reply.length < 4)
            throw new IOException("Invalid reply to SG_CMD_ZERO_CALIBRATION");

        if (reply[1] != 0)
            throw new IOException("SG_CMD_ZERO_CALIBRATION failed");

        if (factorySettings != null) {
            factorySettings = null;
            readFactorySettings();
        }

        // The result is a signed 16-bit little-endian value: reply[3] is sign-extended by the
        // shift, so bytes 0x10, 0xFF give -240.
        int lsb = reply[2] & 0xFF;
        int msb = reply[3] <<8;
        return msb | lsb;
    }

    /**
     * Builds a 9-byte command: 0x2C, offset, mode, sensor averaging and 32-bit flags, the layout
     * readUserSettings decodes. The offset is clamped to ±50 and scaled by 10, truncating toward
     * zero: 2.57 becomes 25 and -3.14 becomes -31. The cache and listener get the caller's object
     * only after the device accepts it.
     */
    public void saveUserSettings(DeviceUserSettings pendingSettings) throws BleException, IOException {

        ByteBuffer buf = ByteBuffer.allocate(9);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.position(0);
        buf.put((byte) 0x2C); // SG_CMD_SET_USER_SETTINGS
        float offset = pendingSettings.offset;
        if (offset > 50)
            offset = 50;
        else if (offset < -50)
            offset = -50;
        // The offset is signed and has a resolution of 0.1
        buf.putShort((short) ((int) (offset * 10)));
        buf.put(pendingSettings.mode);
        buf.put(pendingSettings.sensorAveraging);
        buf.putInt(pendingSettings.flags);

        byte[] reply = sendCommand(buf.array());
        if (reply == null)
            throw new IOException("No answer to SG_CMD_SET_USER_SETTINGS");

        if (reply.length < 2)
            throw new IOException("Invalid reply to SG_CMD_SET_USER_SETTINGS");

        if (reply[1]!= 0)
            throw new IOException("SG_CMD_SET_USER_SETTINGS failed");

        userSettings = pendingSettings;
        listener.onUserSettings(userSettings);
    }

    /**
     * Sends four commands in order: calibration set 1 (0x27), set 2 (0x28), auxiliary values
     * (0x29), then 0x2A to save. Each set is 13 bytes: the code plus A, B and C as 32-bit
     * little-endian values. factorySettings and the listener change only when all four succeed.
     */
    public void saveFactorySettings(FactorySettings settings) throws BleException, IOException {

        byte[] buffer1 = new byte[13];
        ByteBuffer buf = ByteBuffer.wrap(buffer1);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put((byte) 0x27);
        // First set of calibration values
        buf.putInt(settings.A1);
        buf.putInt(settings.B1);
        buf.putInt(settings.C1);
        // Send the data to the device
        byte[] reply = sendCommand(buffer1);
        if (reply == null)
            throw new IOException("No answer to SG_CMD_SET_POWER_CALIBRATION_1");

        if (reply.length < 2)
            throw new IOException("Invalid reply to SG_CMD_SET_POWER_CALIBRATION_1");

        if (reply[1]!= 0)
            throw new IOException("SG_CMD_SET_POWER_CALIBRATION_1 failed");

        // Second set of calibration values
        buf.position(0);
        // buffer1 is rewound and all 13 bytes are rewritten, so nothing from set 1 is left in the
        // second command.
        buf.put((byte) 0x28);
        buf.putInt(settings.A2);
        buf.putInt(settings.B2);
        buf.putInt(settings.C2);
        // Send the data to the device
        reply = sendCommand(buffer1);
        if (reply == null)
            throw new IOException("No answer to SG_CMD_SET_POWER_CALIBRATION_2");

        if (reply.length < 2)
            throw new IOException("Invalid reply to SG_CMD_SET_POWER_CALIBRATION_2");

        if (reply[1]!= 0)
            throw new IOException("SG_CMD_SET_POWER_CALIBRATION_2 failed");

        // Auxiliary calibration values
        byte[] buffer2 = new byte[3 + 4 + 4];
        buf = ByteBuffer.wrap(buffer2);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put((byte) 0x29);
        buf.putShort((short)3);
        // Calibration values
        buf.putInt(settings.vbatFactor);
        buf.putInt(settings.temperatureOffset);

        // Send the data to the device
        reply = sendCommand(buffer2);
        if (reply == null)
            throw new IOException("No answer to SG_CMD_SET_AUXILIARY_CALIBRATION");

        if (reply.length < 2)
            throw new IOException("Invalid reply to SG_CMD_SET_AUXILIARY_CALIBRATION");

        if (reply[1]!= 0)
            throw new IOException("SG_CMD_SET_AUXILIARY_CALIBRATION failed");

        // Save the factory calibration
        reply = sendCommandByte((byte)0x2A, 2000);
        if (reply == null)
            throw new IOException("No answer to SG_CMD_SAVE_FACTORY_CALIBRATION");

        if (reply.length < 2)
            throw new IOException("Invalid reply to SG_CMD_SAVE_FACTORY_CALIBRATION");

        if (reply[1]!= 0)
            throw new IOException("SG_CMD_SAVE_FACTORY_CALIBRATION failed");

        factorySettings = settings;
        listener.onFactorySettings(factorySettings);
    }

    /**
     * Requires exactly 32 entries, each within the signed 16-bit range. They are sent as four 0x39
     * commands of eight entries each. A failure stops at that batch, with the earlier batches
     * already sent.
     */
    public void writeCompensationTable(int[] offsets) throws BleException, IOException {
        if (offsets.length != 32) {
            throw new IllegalArgumentException("Table Entries are null or incorrect length");
        }
        for (int val : offsets) {
            if (val < -32768 || val > 32767)
                throw new IllegalArgumentException("Invalid table value. Must be in range -32768 to 32767");
        }

        byte[] command = new byte[2+16];
        command[0] = 0x39; // SG_CMD_SET_COMPENSATION
        // command[1] is both the loop counter and the start index sent (0, 8, 16, 24). Each entry
        // goes out little-endian, so -2 is written as 0xFE, 0xFF.
        for (command[1] = 0; command[1] < offsets.length; command[1] += 8) {
            for (int n = 0; n < 8; n++) {
                int val = offsets[command[1] + n];
                command[2 + n * 2] = (byte) (val);
                command[3 + n * 2] = (byte) (val >> 8);
            }
            byte[] reply = sendCommand(command);
            if (reply == null || reply.length < 2)
                throw new IOException("Too short answer to SG_CMD_SET_COMPENSATION");

            if (reply[0] != 0x39)
                throw new IOException("Incorrect answer to SG_CMD_SET_COMPENSATION");

            if (reply[1]!= 0)
                throw new IOException("Error reply to SG_CMD_SET_COMPENSATION");
        }
    }
}
