/*
 * Click handler that opens the sign-in prompt through LoginActivity.promptSignIn, passing its
 * maintenance-fee activity and the value 1.
 */
package com.zalletro.sensitivusgauge.UI;

import android.view.View;

import com.zalletro.sensitivusgauge.auth.LoginActivity;

class LoginClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        LoginActivity.promptSignIn(activity, 1);
    }

    final MaintenanceFeeActivity activity;

    LoginClickListener(MaintenanceFeeActivity activity) {
        this.activity = activity;
    }
}
