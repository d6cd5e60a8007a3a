/*
 * Fetches testbed parameters from the device with argument 0 and passes them to the listener on
 * the thread that runs the task.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.util.Log;

import java.io.IOException;

class TestbedParamsTask implements Runnable {

    public interface TestbedParamsListener {
        void onParamsReceived(short[] testbedParams);
    }

    private final BikeSensorProtocol device;
    private final TestbedParamsListener listener;

    TestbedParamsTask(BikeSensorProtocol device, TestbedParamsListener listener) {
        this.device = device;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            short[] params = device.getTestbedParams(0);
            // The listener is called only after a successful read; on failure it is never called
            // and the error is only logged.
            listener.onParamsReceived(params);
        } catch (IOException | BleException e) {
            Log.d("GetTestbedParamsTask", "Error getting testbed data: " + e.getMessage());
        }
    }
}
