/*
 * Sends the device a subscription category and a minimum firmware major and minor version through
 * DeviceConnection.specialize, then passes the same three bytes to SpecializedCallback.
 */
package com.zalletro.sensitivusgauge.btsmart;

import java.io.IOException;

public class SetSpecializedTask implements Runnable {
    private final byte subscriptionCategory;
    private final DeviceConnection connection;
    final SpecializedCallback callback;
    private final byte minimumFirmwareMajor;
    private final byte minimumFirmwareMinor;
    private static final byte[] PADDING = new byte[] {(byte)0xff, (byte)0xff, (byte)0xff};

    /**
     * The three bytes are stored as given; no range check is made here.
     */
    SetSpecializedTask(DeviceConnection connection, SpecializedCallback callback, byte subscriptionCategory, byte minimumFirmwareMajor, byte minimumFirmwareMinor) {
        this.subscriptionCategory = subscriptionCategory;
        this.connection = connection;
        this.callback = callback;
        this.minimumFirmwareMajor = minimumFirmwareMajor;
        this.minimumFirmwareMinor = minimumFirmwareMinor;
    }

    @Override
    public void run() {
        // IllegalArgumentException is caught along with IO and BLE errors, and all three end the
        // task silently: there is no callback and no log.
        try {
            connection.specialize(subscriptionCategory, minimumFirmwareMajor, minimumFirmwareMinor);
            // Reports the values only once the device has taken them.
            callback.onSpecialized(subscriptionCategory, minimumFirmwareMajor, minimumFirmwareMinor);
        } catch (IOException|BleException|IllegalArgumentException ignored) {
        }
    }

    /**
     * Called on the task's thread, and only after specialize has returned normally.
     */
    interface SpecializedCallback {
        void onSpecialized(byte subscriptionCategory, byte minimumFirmwareMajor, byte minimumFirmwareMinor);
    }
}
