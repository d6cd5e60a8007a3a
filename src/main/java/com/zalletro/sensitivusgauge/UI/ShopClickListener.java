package com.zalletro.sensitivusgauge.UI;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the registration page that showNoSubscriptionMessage picked for the power meter; nothing
 * happens while none is known.
 */
class ShopClickListener implements View.OnClickListener {
    final MaintenanceFeeActivity activity;

    ShopClickListener(MaintenanceFeeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.registrationUrl != null) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.registrationUrl)));
        }
    }
}
