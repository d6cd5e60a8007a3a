/*
 * Finishes signing out once the user confirms: it signs out through LoginActivity with the stored
 * context, unchecks raw logging in the settings fragment, then shows a long snackbar on the
 * activity's content view.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.Snackbar;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.SnackbarHelper;
import com.zalletro.sensitivusgauge.auth.LoginActivity;

class SignOutConfirmListener implements DialogInterface.OnClickListener {
    final SignOutPreferenceListener owner;
    final Context context;

    SignOutConfirmListener(SignOutPreferenceListener ba, Context ctx) {
        owner = ba;
        context = ctx;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LoginActivity.signOut(context);
        // Raw logging is switched off as part of signing out, before the confirmation snackbar
        // appears.
        owner.fragment.setRawLoggingChecked(false);
        SnackbarHelper.makeSnackbar(owner.fragment.getActivity().findViewById(android.R.id.content), R.string.signed_out, Snackbar.LENGTH_LONG).show();
    }
}
