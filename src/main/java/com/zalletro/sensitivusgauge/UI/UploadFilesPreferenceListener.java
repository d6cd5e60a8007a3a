/*
 * Starts an upload of pending log files when there are any and reports the outcome in a snackbar.
 */
package com.zalletro.sensitivusgauge.UI;

import android.preference.Preference;
import android.support.design.widget.Snackbar;

import com.zalletro.sensitivusgauge.NetworkManager;
import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.SnackbarHelper;
import com.zalletro.sensitivusgauge.json.UploadDir;

class UploadFilesPreferenceListener implements Preference.OnPreferenceClickListener {
    final SettingsActivity.SettingsFragment settings;

    UploadFilesPreferenceListener(SettingsActivity.SettingsFragment settings) {
        this.settings = settings;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // With nothing pending, the timer is left alone and the user is told there is nothing to
        // upload.
        if (UploadDir.countPending() > 0) {
            // Resetting the network manager's upload timer is how this click triggers an upload.
            NetworkManager.getInstance().resetUploadTimer();
            SnackbarHelper.makeSnackbar(settings.getActivity().findViewById(android.R.id.content), R.string.uploading_files, Snackbar.LENGTH_LONG).show();
        } else {
            SnackbarHelper.makeSnackbar(settings.getActivity().findViewById(android.R.id.content), R.string.no_uploads_pending, Snackbar.LENGTH_LONG).show();
        }
        // The click is left unconsumed for default preference handling.
        return false;
    }
}
