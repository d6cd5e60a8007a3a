/*
 * Handles the dialog button that sends the user to sign in: it dismisses the dialog, then opens
 * the login screen from the dashboard.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.DialogInterface;
import android.content.Intent;

import com.zalletro.sensitivusgauge.auth.LoginActivity;

class LoginRedirectListener implements DialogInterface.OnClickListener {
    final DashboardActivity dashboard;

    LoginRedirectListener(DashboardActivity dba){
        dashboard = dba;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent(dashboard, LoginActivity.class);
        // The login result comes back to the dashboard's onActivityResult under request code 1.
        dashboard.startActivityForResult(intent, 1);
    }
}
