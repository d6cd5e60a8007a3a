/*
 * Builds Snackbars tinted with the theme background colour, from either a CharSequence or a string
 * resource id. The caller must still call show().
 */
package com.zalletro.sensitivusgauge;

import android.support.design.widget.Snackbar;
import android.view.View;

public class SnackbarHelper {
    public static Snackbar makeSnackbar(View view, CharSequence text, int duration) {
        Snackbar sn = Snackbar.make(view, text, duration);
        sn.getView().setBackgroundColor(view.getResources().getColor(R.color.themeBackGround));
        return sn;
    }

    public static Snackbar makeSnackbar(View view, int resId, int duration) {
        Snackbar sn = Snackbar.make(view, resId, duration);
        sn.getView().setBackgroundColor(view.getResources().getColor(R.color.themeBackGround));
        return sn;
    }
}
