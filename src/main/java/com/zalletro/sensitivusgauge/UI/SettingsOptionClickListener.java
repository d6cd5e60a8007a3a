/*
 * Preference click handler that resets the NetworkManager singleton's download timer on each
 * click. Returning false leaves the preference's default click handling in place.
 */
package com.zalletro.sensitivusgauge.UI;

import android.preference.Preference;

import com.zalletro.sensitivusgauge.NetworkManager;

class SettingsOptionClickListener implements Preference.OnPreferenceClickListener {
    final SettingsActivity.SettingsFragment fragment;

    SettingsOptionClickListener(SettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        NetworkManager.getInstance().resetDownloadTimer();
        return false;
    }
}
