/*
 * Preference click handler that calls PrefsHelper.hideRideListHint and confirms with a long
 * showing_hints snackbar on the activity's content view. It returns false, so default click
 * handling still runs.
 */
package com.zalletro.sensitivusgauge.UI;

import android.preference.Preference;
import android.support.design.widget.Snackbar;

import com.zalletro.sensitivusgauge.PrefsHelper;
import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.SnackbarHelper;

class ShowHintsClickListener implements Preference.OnPreferenceClickListener {
    final SettingsActivity.SettingsFragment fragment;
    final Preference preference;

    ShowHintsClickListener(SettingsActivity.SettingsFragment fragment, Preference preference) {
        this.fragment = fragment;
        this.preference = preference;
    }

    @Override
    public boolean onPreferenceClick(Preference pref) {
        // Uses the preference stored at construction for the context, not the clicked pref
        // argument.
        PrefsHelper.hideRideListHint(this.preference.getContext());

        Snackbar sb = SnackbarHelper.makeSnackbar(
                fragment.getActivity().findViewById(android.R.id.content),
                R.string.showing_hints,
                Snackbar.LENGTH_LONG);

        sb.show();
        return false;
    }
}
