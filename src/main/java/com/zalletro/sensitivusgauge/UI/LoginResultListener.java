/*
 * When the sign-in dialog's button is pressed, it opens the login screen from the settings
 * fragment's host activity and expects a result back.
 */
package com.zalletro.sensitivusgauge.UI;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.zalletro.sensitivusgauge.auth.LoginActivity;

class LoginResultListener implements DialogInterface.OnClickListener {
    final TroubleShootingPreferenceListener owner;

    LoginResultListener(TroubleShootingPreferenceListener fa) {
        owner = fa;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Activity activity = owner.fragment.getActivity();
        Intent intent = new Intent(activity, LoginActivity.class);
        // The login result comes back to the host activity's onActivityResult under request code
        // 2.
        activity.startActivityForResult(intent, 2);
    }
}
