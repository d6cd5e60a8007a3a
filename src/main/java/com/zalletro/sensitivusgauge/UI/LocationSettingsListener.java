/*
 * Dialog click handler that ignores which dialog and button fired and hands the whole action to
 * the connect activity.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.DialogInterface;

/**
 * Leads the user to the location settings screen.
 */
class LocationSettingsListener implements DialogInterface.OnClickListener {
    final ConnectActivity activity;

    LocationSettingsListener(ConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.openLocationSettings();
    }
}
