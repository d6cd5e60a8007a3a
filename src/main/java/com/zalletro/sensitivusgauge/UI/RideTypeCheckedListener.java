/*
 * Checked-state handler for SaveRideActivity's ride-type toggle buttons. Each change restyles the
 * button: checked gets tag_button_checked with white text, and unchecked gets tag_button with
 * black text. Casual-commute and recovery form one group, and training and ftp20 form another.
 * Checking a button in one group unchecks both buttons of the other group through uncheckToggle.
 */
package com.zalletro.sensitivusgauge.UI;

import android.graphics.Color;
import android.widget.CompoundButton;

import com.zalletro.sensitivusgauge.R;

class RideTypeCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final SaveRideActivity activity;

    RideTypeCheckedListener(SaveRideActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        compoundButton.setBackground(activity.getResources().getDrawable(checked ? R.drawable.tag_button_checked : R.drawable.tag_button));
        compoundButton.setTextColor(checked ? Color.WHITE : Color.BLACK);

        // Unchecking only restyles the button and never touches the other buttons.
        if (!checked) {
            return;
        }

        switch (compoundButton.getId()) {
            case R.id.casualCommuteButton:
            case R.id.recoveryRideButton:
                activity.uncheckToggle(R.id.ftp20Button);
                activity.uncheckToggle(R.id.trainingRideButton);
                break;

            case R.id.trainingRideButton:
            case R.id.ftp20Button:
                activity.uncheckToggle(R.id.casualCommuteButton);
                activity.uncheckToggle(R.id.recoveryRideButton);
                break;
        }
    }
}
