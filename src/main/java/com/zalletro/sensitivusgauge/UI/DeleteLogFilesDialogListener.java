/*
 * Handles confirmation of log deletion: resets recording in the BLE service, refreshes the upload
 * summary and shows a confirmation snackbar.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.DialogInterface;
import android.support.design.widget.Snackbar;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.SnackbarHelper;
import com.zalletro.sensitivusgauge.btsmart.BLEService;

class DeleteLogFilesDialogListener implements DialogInterface.OnClickListener {
    final DeleteLogFilesPreferenceListener owner;

    DeleteLogFilesDialogListener(DeleteLogFilesPreferenceListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        BLEService.resetRecording();
        // Refreshed after the reset so the summary reflects the emptied logs.
        owner.settings.updateUploadSummary();

        // The snackbar is attached to the activity's root content view.
        SnackbarHelper.makeSnackbar(owner.settings.getActivity().findViewById(android.R.id.content), owner.settings.getActivity().getString(R.string.deleted_local_log_files), Snackbar.LENGTH_LONG).show();
    }
}
