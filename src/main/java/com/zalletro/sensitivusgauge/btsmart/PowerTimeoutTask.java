/*
 * Sends one sleep-timeout value to the device unchanged; failures are only logged, so the caller
 * is not told whether it took effect.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.util.Log;

import java.io.IOException;

class PowerTimeoutTask implements Runnable {

    private final BikeSensorProtocol device;
    private final int timeout;

    PowerTimeoutTask(BikeSensorProtocol device, int timeout) {
        this.device = device;
        this.timeout = timeout;
    }

    @Override
    public void run() {
        try {
            device.setSleepTimeout(timeout);
        } catch (IOException | BleException e) {
            Log.e("PowerTimeoutChange", e.getMessage());
        }
    }
}
