/*
 * Dialog button handler that starts an asynchronous licence check on DashboardActivity's
 * SubscriptionService, read once into a local. When no service is present, the click does nothing.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.DialogInterface;

import com.zalletro.sensitivusgauge.license.SubscriptionService;

class SubscriptionRestoreListener implements DialogInterface.OnClickListener {
    final DashboardActivity activity;

    SubscriptionRestoreListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SubscriptionService service = activity.subscriptionService;

        if (service != null) {
            service.checkLicenceAsync();
        }
    }
}
