/*
 * Snackbar action handler that dismisses the snackbar it was built for; ConnectReceiver passes
 * itself and that snackbar when it creates the OK action.
 */
package com.zalletro.sensitivusgauge.UI;

import android.support.design.widget.Snackbar;
import android.view.View;

class ConnectSnackbarDismissListener implements View.OnClickListener {
    final ConnectReceiver receiver;
    final Snackbar snackbar;

    ConnectSnackbarDismissListener(ConnectReceiver receiver, Snackbar snackbar) {
        this.receiver = receiver;
        this.snackbar = snackbar;
    }

    @Override
    public void onClick(View view) {
        snackbar.dismiss();
    }
}
