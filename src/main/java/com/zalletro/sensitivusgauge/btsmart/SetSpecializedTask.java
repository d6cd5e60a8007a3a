package com.zalletro.sensitivusgauge.btsmart;

import java.io.IOException;

/**
 * Sends the specialize command with the subscription category and minimum firmware version.
 */
public class SetSpecializedTask implements Runnable {
    private final byte first;
    private final DeviceConnection connection;
    final SpecializedCallback callback;
    private final byte second;
    private final byte third;
    private static final byte[] PADDING = new byte[] {(byte)0xff, (byte)0xff, (byte)0xff};

    SetSpecializedTask(DeviceConnection connection, SpecializedCallback callback, byte subscriptionCategory, byte minimumFirmwareMajor, byte minimumFirmwareMinor) {
        this.first = subscriptionCategory;
        this.connection = connection;
        this.callback = callback;
        this.second = minimumFirmwareMajor;
        this.third = minimumFirmwareMinor;
    }

    @Override
    public void run() {
        try {
            connection.specialize(first, second, third);
            // Reports the values only once the device has taken them.
            callback.onSpecialized(first, second, third);
        } catch (IOException|BleException|IllegalArgumentException ignored) {
        }
    }

    interface SpecializedCallback {
        void onSpecialized(byte subscriptionCategory, byte minimumFirmwareMajor, byte minimumFirmwareMinor);
    }
}
