/*
 * Saves DeviceUserSettings to the device and, once saveUserSettings returns, reports the same
 * settings object through UserSettingsCallback.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.util.Log;

import java.io.IOException;

class SetUserSettingsTask implements Runnable {
    private final UserSettingsCallback callback;
    private final DeviceUserSettings settings;
    private final DeviceConnection connection;

    SetUserSettingsTask(DeviceConnection connection, UserSettingsCallback callback, DeviceUserSettings settings) {
        this.connection = connection;
        this.callback = callback;
        this.settings = settings;
    }

    @Override
    public void run() {
        try {
            connection.saveUserSettings(settings);
            callback.onSettingsApplied(settings);
        } catch (IOException|BleException e) {
            // IO and BLE errors are logged as errors and the callback is skipped, so a caller
            // hears only of success.
            Log.e("SetUserSettingsTask", e.getMessage());
        }
    }

    interface UserSettingsCallback {
        void onSettingsApplied(DeviceUserSettings settings);
    }
}
