/*
 * Preference click handler that calls advanceBackdoor on the settings fragment for each click. It
 * returns false, so the preference's default click handling still runs.
 */
package com.zalletro.sensitivusgauge.UI;

import android.preference.Preference;

class SettingsActionClickListener implements Preference.OnPreferenceClickListener {
    final SettingsActivity.SettingsFragment fragment;

    SettingsActionClickListener(SettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        fragment.advanceBackdoor();
        return false;
    }
}
