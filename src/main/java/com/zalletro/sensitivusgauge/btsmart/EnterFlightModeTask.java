/*
 * Sends the flight-mode command once on the running thread. It reports true if the command
 * returned, or false after logging if it threw IOException or BleException.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.util.Log;

import java.io.IOException;

class EnterFlightModeTask implements Runnable {

    interface FlightModeCallback {
        void onResult(boolean success);
    }
    private final FlightModeCallback callback;
    private final BikeSensorProtocol device;

    EnterFlightModeTask(BikeSensorProtocol device, FlightModeCallback callback) {
        this.device = device;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            device.enterFlightMode();
            callback.onResult(true);
        } catch (IOException | BleException e) {
            // Only IOException and BleException land here; any other exception leaves run without
            // calling the callback.
            Log.e("EnterFlightModeTask", e.getMessage());
            e.printStackTrace();
            callback.onResult(false);
        }
    }
}
