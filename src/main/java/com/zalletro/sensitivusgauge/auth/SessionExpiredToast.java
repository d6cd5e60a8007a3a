/*
 * Shows a short session-expired toast. LoginCallback posts it through runOnUiThread so it appears
 * on the UI thread, whatever thread the failure callback runs on.
 */
package com.zalletro.sensitivusgauge.auth;

import android.widget.Toast;

class SessionExpiredToast implements Runnable {
    final LoginCallback callback;

    SessionExpiredToast(LoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        Toast.makeText(callback.activity, "Session Expired, please Log In", Toast.LENGTH_SHORT).show();
    }
}
