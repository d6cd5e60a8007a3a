package com.zalletro.sensitivusgauge.UI;

import android.content.DialogInterface;

import com.zalletro.sensitivusgauge.btsmart.BLEService;

class ExitConfirmListener implements DialogInterface.OnClickListener {
    final SaveRideBackListener saveListener;

    ExitConfirmListener(SaveRideBackListener saveListener) {
        this.saveListener = saveListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // On confirm the recording and the ride timer are reset before the save screen closes.
        BLEService.resetRecording();
        BLEService.resetRideTimer();
        saveListener.activity.finish();
    }
}
