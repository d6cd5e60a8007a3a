/*
 * Dialog button handler that first discards the recording with BLEService.resetRecording, then
 * leaves the screen through SaveRideActivity.backPressedDirect.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.DialogInterface;

import com.zalletro.sensitivusgauge.btsmart.BLEService;

class SaveRideDiscardListener implements DialogInterface.OnClickListener {
    final SaveRideActivity activity;

    SaveRideDiscardListener(SaveRideActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BLEService.resetRecording();
        activity.backPressedDirect();
    }
}
