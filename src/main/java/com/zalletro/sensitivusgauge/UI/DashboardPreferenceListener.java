/*
 * Reacts to three shared-preference keys by refreshing the matching part of the dashboard:
 * recording state, device name or keep-screen-on.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.SharedPreferences;

class DashboardPreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    final DashboardActivity activity;

    DashboardPreferenceListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any other key is ignored.
        switch (key) {
            case "raw_logging":
                activity.updateRecordingState();
                break;
            case "BluetoothDeviceName":
                activity.updateDeviceName();
                break;
            case "pref_ftp20_keep_display_on":
                activity.applyKeepScreenOn();
                break;
        }
    }
}
