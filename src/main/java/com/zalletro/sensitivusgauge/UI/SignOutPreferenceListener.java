/*
 * Acts on a click of the sign-out preference. When signed in, it asks for confirmation in a dialog
 * whose yes button hands off to SignOutConfirmListener; otherwise it opens the login screen.
 */
package com.zalletro.sensitivusgauge.UI;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.auth.AuthPreferences;
import com.zalletro.sensitivusgauge.auth.LoginActivity;

class SignOutPreferenceListener implements Preference.OnPreferenceClickListener {
    final SettingsActivity.SettingsFragment fragment;

    SignOutPreferenceListener(SettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Activity activity = fragment.getActivity();
        if (AuthPreferences.isLoggedIn(activity)) {
            android.support.v7.app.AlertDialog.Builder ab = new android.support.v7.app.AlertDialog.Builder(activity, R.style.AlertDialog);
            ab.setTitle(R.string.sign_out_from_your_account);
            // The dialog has only a yes button; it gets this listener and the activity as the
            // context used for signing out.
            ab.setPositiveButton(R.string.yes, new SignOutConfirmListener(this, activity));
            android.support.v7.app.AlertDialog ad = ab.create();
            ad.show();
        } else {
            Intent intent = new Intent(activity, LoginActivity.class);
            // Started without a request code, so no result comes back here.
            activity.startActivity(intent);
        }
        // Returning false reports the click as not handled, leaving the preference's default click
        // behaviour in place.
        return false;
    }
}
