/*
 * Dialog click handler that sends the dashboard to the shop page in whatever app handles a view
 * intent.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.zalletro.sensitivusgauge.R;

/**
 * Opens the shop, where a subscription is bought, in the browser.
 */
class GoToShopListener implements DialogInterface.OnClickListener {
    final DashboardActivity dashboard;

    GoToShopListener(DashboardActivity dashboard) {
        this.dashboard = dashboard;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The address is read from resources on every click, so it follows the string for the
        // current configuration.
        dashboard.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(dashboard.getString(R.string.zwatt_register_url))));
    }
}
