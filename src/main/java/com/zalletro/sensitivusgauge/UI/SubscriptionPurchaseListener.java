/*
 * Dialog button handler that submits the chosen Subscription's id with the connected device's
 * address to DashboardActivity's SubscriptionService. Nothing is submitted unless both
 * subscription service and bleService are non-null, because the address comes from bleService.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.DialogInterface;

import com.zalletro.sensitivusgauge.license.model.Subscription;

class SubscriptionPurchaseListener implements DialogInterface.OnClickListener {
    final Subscription product;
    final DashboardActivity activity;

    SubscriptionPurchaseListener(DashboardActivity activity, Subscription product) {
        this.activity = activity;
        this.product = product;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (activity.subscriptionService == null || activity.bleService == null) {
            return;
        }

        activity.subscriptionService.submitChoice(product.getSubscriptionId(), activity.bleService.getDeviceAddress());
    }
}
