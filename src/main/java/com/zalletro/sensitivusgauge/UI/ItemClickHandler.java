/*
 * Forwards a click on a stimulus list row to the troubleshooting state machine, passing the row
 * position as the index of the chosen button.
 */
package com.zalletro.sensitivusgauge.UI;

import android.view.View;

import com.zalletro.sensitivusgauge.UI.adapters.TroubleshootingAdapter;

/** Handles item clicks in the stimuli list */
class ItemClickHandler implements TroubleshootingAdapter.StimulusClickListener {
    final TroubleShootingActivity activity;

    ItemClickHandler(final TroubleShootingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStimulusClick(final View view, final int position) {
        activity.stateMachine.dispatchButton(position);
    }
}
