/*
 * Writes factory settings to the device and runs the optional onDone only after
 * saveFactorySettings returns without an IO or BLE error.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.util.Log;

import java.io.IOException;

class SetFactorySettingsTask implements Runnable {
    private final FactorySettings settings;
    private final DeviceConnection connection;
    private Runnable onDone;

    SetFactorySettingsTask(DeviceConnection connection, FactorySettings settings, Runnable onDone) {
        this.connection = connection;
        this.settings = settings;
        this.onDone = onDone;
    }

    @Override
    public void run() {
        try {
            connection.saveFactorySettings(settings);
            if (onDone != null) {
                onDone.run();
            }
        } catch (IOException|BleException e) {
            // Failures are only logged and onDone is skipped, so a caller that waits on it gets no
            // signal.
            Log.e("SetFactorySettingsTask", e.getMessage());
        }
    }
}
