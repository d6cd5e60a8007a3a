/*
 * Asks the device to read its factory settings; failures are logged and swallowed, so the caller
 * of run learns nothing either way.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.util.Log;

import java.io.IOException;

class FactorySettingsTask implements Runnable {
    private final BikeSensorProtocol device;

    FactorySettingsTask(BikeSensorProtocol device) {
        this.device = device;
    }

    @Override
    public void run() {
        try {
            device.readFactorySettings();
        } catch (IOException | BleException e) {
            Log.e("GetFactorySettingsTask", "ioGetFactorySettings failed: " + e.getMessage());
        }
    }
}
