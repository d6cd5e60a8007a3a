/*
 * Dialog button handler whose only effect is to dismiss its dialog; it also holds the
 * ConnectActivity it was created for.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.DialogInterface;

class ConnectErrorDismissListener implements DialogInterface.OnClickListener {
    final ConnectActivity activity;

    ConnectErrorDismissListener(ConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
