/*
 * Dialog button handler that resets BLEService's recording, then finishes SaveRideActivity
 * directly instead of going through backPressedDirect.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.DialogInterface;

import com.zalletro.sensitivusgauge.btsmart.BLEService;

class SaveRideExitListener implements DialogInterface.OnClickListener {
    final SaveRideActivity activity;

    SaveRideExitListener(SaveRideActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BLEService.resetRecording();
        activity.finish();
    }
}
