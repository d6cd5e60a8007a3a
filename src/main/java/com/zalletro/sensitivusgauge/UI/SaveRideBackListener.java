/*
 * Back-button handler for the save-ride screen that asks for confirmation through the discard
 * dialog, giving it an ExitConfirmListener bound to this listener.
 */
package com.zalletro.sensitivusgauge.UI;

import android.view.View;

class SaveRideBackListener implements View.OnClickListener {
    final SaveRideActivity activity;

    SaveRideBackListener(SaveRideActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showDiscardDialog(new ExitConfirmListener(this));
    }
}
