/*
 * Dialog button handler for RawDataPreferenceChangeListener's prompt that starts LoginActivity for
 * a result, with request code 1, from the fragment's host activity. The result goes to that
 * activity's onActivityResult.
 */
package com.zalletro.sensitivusgauge.UI;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.zalletro.sensitivusgauge.auth.LoginActivity;

class SignInPromptListener implements DialogInterface.OnClickListener {
    final RawDataPreferenceChangeListener listener;

    SignInPromptListener(RawDataPreferenceChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Activity activity = listener.fragment.getActivity();
        Intent signInIntent = new Intent(activity, LoginActivity.class);
        activity.startActivityForResult(signInIntent, 1);
    }
}
