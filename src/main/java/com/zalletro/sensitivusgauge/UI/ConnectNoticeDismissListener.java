/*
 * Dialog button handler that dismisses the dialog it belongs to and keeps a reference to the
 * ConnectActivity that created it.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.DialogInterface;

class ConnectNoticeDismissListener implements DialogInterface.OnClickListener {
    final ConnectActivity activity;

    ConnectNoticeDismissListener(ConnectActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
