/*
 * Click handler that dismisses the snackbar passed to its constructor whenever the attached view
 * is clicked; it also holds a reference to the owning activity.
 */
package com.zalletro.sensitivusgauge.UI;

import android.support.design.widget.Snackbar;
import android.view.View;

class SnackbarCloseListener implements View.OnClickListener {
    final BaseActivity owner;
    final Snackbar snackbar;

    SnackbarCloseListener(BaseActivity owner, Snackbar snackbar) {
        this.owner = owner;
        this.snackbar = snackbar;
    }

    @Override
    public void onClick(View v) {
        snackbar.dismiss();
    }
}
