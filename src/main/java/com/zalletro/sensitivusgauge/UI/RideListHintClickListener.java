/*
 * Handles a tap on the ride-list hint by opening the ride list activity by class name, setting the
 * pref_hint_ride_list flag and hiding the hint view.
 */
package com.zalletro.sensitivusgauge.UI;

import android.view.View;

import com.zalletro.sensitivusgauge.PrefsHelper;
import com.zalletro.sensitivusgauge.R;

class RideListHintClickListener implements View.OnClickListener {
    final DashboardActivity dashboard;

    RideListHintClickListener(DashboardActivity dba) {
        dashboard = dba;
    }

    @Override
    public void onClick(View v) {
        dashboard.startActivityByName("com.zalletro.sensitivusgauge.UI.RideListActivity");
        // The flag is set only after the launch request is made.
        PrefsHelper.setFlag(dashboard, "pref_hint_ride_list");
        dashboard.hideView(R.id.rideListHint);
    }
}
