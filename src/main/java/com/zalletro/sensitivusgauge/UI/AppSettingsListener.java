/*
 * Dialog button handler that forwards the click to its ConnectActivity, which opens the app's
 * settings through openAppSettings.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.DialogInterface;

class AppSettingsListener implements DialogInterface.OnClickListener {
    final ConnectActivity activity;

    AppSettingsListener(ConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.openAppSettings();
    }
}
