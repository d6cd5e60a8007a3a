/*
 * Asks for confirmation before deleting local log files; the deletion itself happens in the dialog
 * listener.
 */
package com.zalletro.sensitivusgauge.UI;

import android.preference.Preference;

import com.zalletro.sensitivusgauge.R;

class DeleteLogFilesPreferenceListener implements Preference.OnPreferenceClickListener {
    final SettingsActivity.SettingsFragment settings;

    DeleteLogFilesPreferenceListener(SettingsActivity.SettingsFragment settings) {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(settings.getActivity(), R.style.AlertDialog);
        builder.setTitle(R.string.delete_log_files);
        // Only a positive button is set, so the dialog is left without choosing by dismissing it.
        builder.setPositiveButton(R.string.yes, new DeleteLogFilesDialogListener(this));
        builder.create().show();

        // Returning false leaves the click unconsumed for any default preference handling.
        return false;
    }
}
