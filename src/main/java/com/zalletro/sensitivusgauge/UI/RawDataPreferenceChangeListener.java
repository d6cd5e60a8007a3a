/*
 * Change listener for a boolean preference that refuses to turn it on while no user is signed in.
 * Enabling it without a login shows a sign-in dialog, handled by SignInPromptListener, and returns
 * false so the stored value stays unchanged. Turning it off, or turning it on while signed in, is
 * accepted.
 */
package com.zalletro.sensitivusgauge.UI;

import android.preference.Preference;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.auth.AuthPreferences;

class RawDataPreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    final SettingsActivity.SettingsFragment fragment;

    RawDataPreferenceChangeListener(SettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object o) {
        boolean allow = (boolean) o;

        if (allow && !AuthPreferences.isLoggedIn(fragment.getActivity())){
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(fragment.getActivity(), R.style.AlertDialog);
            builder.setTitle(R.string.sign_in_to_log_raw_data);
            builder.setPositiveButton(R.string.sign_in_or_register, new SignInPromptListener(this));
            builder.create().show();
            return false;
        }

        return true;
    }
}
