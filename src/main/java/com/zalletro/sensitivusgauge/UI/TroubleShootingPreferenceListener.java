/*
 * Acts on a click of the troubleshooting preference. A signed-in user is taken to the
 * troubleshooting screen; anyone else gets a dialog whose button leads to sign-in through
 * LoginResultListener.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.Intent;
import android.preference.Preference;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.auth.AuthPreferences;

class TroubleShootingPreferenceListener implements Preference.OnPreferenceClickListener {
    final SettingsActivity.SettingsFragment fragment;

    TroubleShootingPreferenceListener(SettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (AuthPreferences.isLoggedIn(fragment.getActivity())) {
            Intent intent = new Intent(fragment.getActivity(), TroubleShootingActivity.class);
            fragment.startActivity(intent);
            // The settings activity finishes right after starting the troubleshooting screen, so
            // it does not stay underneath it.
            fragment.getActivity().finish();
        } else {
            android.support.v7.app.AlertDialog.Builder ab = new android.support.v7.app.AlertDialog.Builder(fragment.getActivity(),
                    R.style.AlertDialog);
            ab.setTitle(R.string.sign_in_to_trouble_shoot);
            // The listener gets this object so it can reach the fragment's activity when starting
            // the login.
            ab.setPositiveButton(R.string.sign_in_or_register, new LoginResultListener(this));
            android.support.v7.app.AlertDialog ad = ab.create();
            ad.show();
        }
        // Returning false reports the click as not handled, leaving the preference's default click
        // behaviour in place.
        return false;
    }
}
