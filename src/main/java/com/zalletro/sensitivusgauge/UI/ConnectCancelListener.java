package com.zalletro.sensitivusgauge.UI;

import android.content.DialogInterface;

/**
 * Leads the user to the location settings screen.
 */
class ConnectCancelListener implements DialogInterface.OnClickListener {
    final ConnectActivity activity;

    ConnectCancelListener(ConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.openLocationSettings();
    }
}
