/*
 * Dialog click listener for the save-ride screen whose onClick takes no action for any button.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.DialogInterface;

class NoOpDialogListener implements DialogInterface.OnClickListener {
    final SaveRideActivity activity;

    NoOpDialogListener(SaveRideActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

    }
}
