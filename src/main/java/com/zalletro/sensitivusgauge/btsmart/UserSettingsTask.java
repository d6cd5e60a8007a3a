/*
 * Asks the device to read its user settings; errors are logged and swallowed, and nothing is
 * returned to the caller.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.util.Log;

import java.io.IOException;

class UserSettingsTask implements Runnable {

    private final BikeSensorProtocol device;

    UserSettingsTask(BikeSensorProtocol device) {
        this.device = device;
    }

    @Override
    public void run() {
        try {
            device.readUserSettings();
        } catch (IOException | BleException e) {
            Log.d("GetUserSettingsTask", e.getMessage());
        }
    }
}
