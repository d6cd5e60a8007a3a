/*
 * Dialog button handler that restarts the firmware update by calling startFirmwareUpdate on its
 * DashboardActivity when the button is pressed.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.DialogInterface;

class DashboardRetryListener implements DialogInterface.OnClickListener {
    final DashboardActivity activity;

    DashboardRetryListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startFirmwareUpdate();
    }
}
