/*
 * Forwards the menu adapter's "any item checked" signal to the dashboard activity, which sets the
 * menu dot from it.
 */
package com.zalletro.sensitivusgauge.UI;

class DashboardAdapterListener implements MenuAdapter.OnAnyCheckedListener {
    final DashboardActivity activity;

    DashboardAdapterListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnyChecked(boolean anyChecked) {
        activity.setMenuDotted(anyChecked);
    }
}
