/*
 * Click handler for a MaintenanceFeeActivity: it asks the app's subscription service to refresh,
 * then has the activity update its loading state.
 */
package com.zalletro.sensitivusgauge.UI;

import android.view.View;

import com.zalletro.sensitivusgauge.PowerMeterApp;
import com.zalletro.sensitivusgauge.license.SubscriptionService;

class MaintenanceFeeClickListener implements View.OnClickListener {
  final MaintenanceFeeActivity activity;

  MaintenanceFeeClickListener(MaintenanceFeeActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    SubscriptionService subscriptionService = PowerMeterApp.getSubscriptionService();
    // The service may be absent; the loading state is still updated either way.
    if (subscriptionService != null) {
      subscriptionService.refreshSubscriptions();
    }
    activity.updateLoadingState();
  }
}
