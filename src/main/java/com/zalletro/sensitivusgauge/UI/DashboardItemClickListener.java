/*
 * Passes drawer item clicks to the dashboard activity as a menu position.
 */
package com.zalletro.sensitivusgauge.UI;

import android.view.View;
import android.widget.AdapterView;

class DashboardItemClickListener implements AdapterView.OnItemClickListener {
    final DashboardActivity activity;

    DashboardItemClickListener(DashboardActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the position is passed on; the row id and view are dropped.
        activity.onMenuItemSelected(position);
    }
}
