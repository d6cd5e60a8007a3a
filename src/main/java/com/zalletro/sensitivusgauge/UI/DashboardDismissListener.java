/*
 * Closes the dialog it is attached to when any of its buttons is clicked, whatever the button
 * index.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.DialogInterface;

class DashboardDismissListener implements DialogInterface.OnClickListener {
    final DashboardActivity dashboard;

    DashboardDismissListener(DashboardActivity dba) {
        dashboard = dba;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
