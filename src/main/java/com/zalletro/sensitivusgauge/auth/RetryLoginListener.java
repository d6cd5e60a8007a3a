/*
 * Positive-button handler for promptSignIn's dialog. It starts LoginActivity for a result with the
 * caller's request code, so the caller's onActivityResult gets RESULT_OK after a successful
 * sign-in.
 */
package com.zalletro.sensitivusgauge.auth;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

class RetryLoginListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final int requestCode;

    RetryLoginListener(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), requestCode);
    }
}
