/*
 * Dialog click handler that asks the dashboard to open its privacy policy, whichever button was
 * pressed.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.DialogInterface;

class PrivacyPolicyListener implements DialogInterface.OnClickListener {
    final DashboardActivity dashboard;

    PrivacyPolicyListener(DashboardActivity dba) {
        dashboard = dba;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dashboard.openPrivacyPolicy();
    }
}
