/*
 * Writes a short array of testbed parameters to the device, passing 0 as the first argument, and
 * then hands the same array to TestbedParamsCallback.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.util.Log;

import java.io.IOException;

public class SetTestbedParamsTask implements Runnable {
    private final TestbedParamsCallback callback;
    private final DeviceConnection connection;
    private final short[] params;

    SetTestbedParamsTask(DeviceConnection connection, short[] params, TestbedParamsCallback callback) {
        this.connection = connection;
        this.callback = callback;
        this.params = params;
    }

    @Override
    public void run() {
        try {
            connection.setTestbedParams(0, params);
            callback.onTestbedParams(params);
        } catch (IOException | BleException e) {
            // On an IO or BLE error the callback is skipped and only a debug-level log line is
            // written, so a caller hears only of success.
            Log.d("SetTestbedParamsTask", "Error getting testbed data: " + e.getMessage());
        }
    }

    public interface TestbedParamsCallback {
        void onTestbedParams(short[] params);
    }
}
