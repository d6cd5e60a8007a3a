/*
 * Handles the positive button of the factory-settings confirm dialog. It parses the fragment's
 * fields and, if every field parses, asks BLEService to write the values. It then disables both
 * buttons and marks a set as pending until the fragment gets the set-completed broadcast.
 */
package com.zalletro.sensitivusgauge;

import android.content.DialogInterface;

import com.zalletro.sensitivusgauge.btsmart.BLEService;
import com.zalletro.sensitivusgauge.btsmart.FactorySettings;

class ConfirmSetListener implements DialogInterface.OnClickListener {
  final FactorySettingsFragment fragment;

  ConfirmSetListener(FactorySettingsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    FactorySettings settings = fragment.readSettings();
    // readSettings returns null on any parse failure; nothing is sent then, though the dialog is
    // already dismissed.
    if (settings != null) {
      BLEService.requestSetFactorySettings(fragment.getActivity(), settings);
      fragment.readSettingsButton.setEnabled(false);
      fragment.setSettingsButton.setEnabled(false);
      fragment.awaitingSetResult = true;
    }
  }
}
