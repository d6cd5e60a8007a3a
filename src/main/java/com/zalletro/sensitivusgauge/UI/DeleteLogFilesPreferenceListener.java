package com.zalletro.sensitivusgauge.UI;

import android.preference.Preference;

import com.zalletro.sensitivusgauge.R;

/**
 * Always asks for confirmation; the reset runs only from the dialog's yes button.
 */
class DeleteLogFilesPreferenceListener implements Preference.OnPreferenceClickListener {
    final SettingsActivity.SettingsFragment settings;

    DeleteLogFilesPreferenceListener(SettingsActivity.SettingsFragment settings) {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        android.support.v7.app.n.a_2 builder = new android.support.v7.app.n.a_2(settings.getActivity(), R.style.AlertDialog);
        builder.b(R.string.delete_log_files);
        builder.c(R.string.yes, new DeleteLogFilesDialogListener(this));
        builder.a().show();

        // Returning false leaves the default click handling in place.
        return false;
    }
}
