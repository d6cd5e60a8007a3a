/*
 * Broadcast receiver that turns processing and subscription broadcasts into snackbars,
 * loading-state updates and list refreshes on its MaintenanceFeeActivity.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalletro.sensitivusgauge.R;

class MaintenanceFeeReceiver extends BroadcastReceiver {
  final MaintenanceFeeActivity activity;

  MaintenanceFeeReceiver(MaintenanceFeeActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    // Intents without an action are ignored.
    if (action == null) {
      return;
    }
    switch (action) {
      case "com.zalletro.processing.completed":
        // Completion falls through into the started case, so both events update the loading state
        // and refresh the list, but only a completion can add the server-failure snackbar.
        if (intent.hasExtra("com.zalletro.server_fail")) {
          activity.showSnackbar(R.string.server_com_fail);
        }
        // FALLTHROUGH
      case "com.zalletro.processing.started":
        activity.updateLoadingState();
        activity.refreshList();
        break;

      case "com.zalletro.subscription.made_permanent":
        activity.showSnackbar(R.string.unlocked_power_meter);
        break;

      default:
        break;
    }
  }
}
