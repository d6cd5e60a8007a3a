package com.zalletro.sensitivusgauge.UI;

import android.content.DialogInterface;

class DashboardTaskListener implements DialogInterface.OnClickListener {
    final DashboardActivity dashboard;

    DashboardTaskListener(DashboardActivity dba) {
        dashboard = dba;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dashboard.openPrivacyPolicy();
    }
}
