/*
 * Preference click handler that passes the clicked preference to the fragment's openUrl. It
 * returns false, so default click handling is not suppressed.
 */
package com.zalletro.sensitivusgauge.UI;

import android.preference.Preference;

class SettingsPreferenceClickListener implements Preference.OnPreferenceClickListener {
    final SettingsActivity.SettingsFragment fragment;

    SettingsPreferenceClickListener(SettingsActivity.SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        fragment.openUrl(preference);
        return false;
    }
}
