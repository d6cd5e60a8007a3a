/*
 * Dialog click handler that submits a product choice for a subscription: on any button it fetches
 * the app's SubscriptionService and calls submitChoice with the subscription's id and the stored
 * product id.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.DialogInterface;

import com.zalletro.sensitivusgauge.PowerMeterApp;
import com.zalletro.sensitivusgauge.license.SubscriptionService;
import com.zalletro.sensitivusgauge.license.model.Subscription;

class MaintenanceFeeConfirmListener implements DialogInterface.OnClickListener {
    final MaintenanceFeeActivity feeActivity;
    final Subscription           license;
    final String                 productId;

    MaintenanceFeeConfirmListener(MaintenanceFeeActivity activity, Subscription license, String productId) {
        this.feeActivity = activity;
        this.license = license;
        this.productId = productId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SubscriptionService service = PowerMeterApp.getSubscriptionService();
        // When no service is available the click does nothing and no error is shown.
        if (service != null) {
            service.submitChoice(license.getSubscriptionId(), productId);
        }
    }
}
