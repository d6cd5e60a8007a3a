/*
 * Handles a tap on a firmware row in the update dialog. The tap is ignored while disconnected.
 * Choosing the version already installed shows a Snackbar and leaves the dialog open. Any other
 * choice is reported to the listener before the dialog is dismissed.
 */
package com.zalletro.sensitivusgauge;

import android.content.DialogInterface;
import android.support.design.widget.Snackbar;

import com.zalletro.sensitivusgauge.util.Version;

class FirmwareChoiceListener implements DialogInterface.OnClickListener {

    final SelectFirmwareUpdateFragment fragment;
    final UpdateInfo[] updates;
    final Version currentVersion;

    FirmwareChoiceListener(SelectFirmwareUpdateFragment fragment, UpdateInfo[] updates, Version version) {
        this.fragment = fragment;
        this.updates = updates;
        this.currentVersion = version;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        try {
            // Returning here leaves the dialog open and marks no selection.
            if (!fragment.connected)
                return;
            UpdateInfo update = updates[which];
            // Only major and minor are compared. For example, update 2.3 against current 2.3
            // counts as the same version whatever else differs.
            if (update.getFirmwareMajor() == currentVersion.getMajor() && update.getFirmwareMinor() == currentVersion.getMinor()) {
                SnackbarHelper.makeSnackbar(fragment.getActivity().findViewById(R.id.dashboardLayout),
                        "Already using that version", Snackbar.LENGTH_LONG).show();
            } else {
                fragment.listener.onUpdateSelected(fragment, update);
                // Set before dismissal so the fragment's onDestroy does not also report a
                // cancellation.
                fragment.selectionMade = true;
                dialogInterface.dismiss();
            }
        } catch (Exception e) {
            // Ignore
        }
    }
}
