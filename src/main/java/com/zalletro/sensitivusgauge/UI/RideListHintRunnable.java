/*
 * Deferred task that shows the ride list hint unless the user preference says otherwise.
 */
package com.zalletro.sensitivusgauge.UI;

import com.zalletro.sensitivusgauge.R;

class RideListHintRunnable implements Runnable {
    final DashboardActivity activity;

    RideListHintRunnable(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.showViewIfNotPreferred(R.id.rideListHint, "pref_hint_ride_list");
    }
}
