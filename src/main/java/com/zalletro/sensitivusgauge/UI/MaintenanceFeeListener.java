package com.zalletro.sensitivusgauge.UI;

import com.zalletro.sensitivusgauge.UI.adapters.AssignListener;
import com.zalletro.sensitivusgauge.license.model.Subscription;

/**
 * Passes a row's assign tap to the activity, which checks it and asks for confirmation.
 */
class MaintenanceFeeListener implements AssignListener {
    final MaintenanceFeeActivity activity;

    MaintenanceFeeListener(MaintenanceFeeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAssign(Subscription subscription) {
        activity.assignSubscription(subscription);
    }
}
