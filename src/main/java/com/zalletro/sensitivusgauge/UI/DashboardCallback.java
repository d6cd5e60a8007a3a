/*
 * Holds the dashboard activity for a Callback that declares nothing more.
 */
package com.zalletro.sensitivusgauge.UI;

class DashboardCallback implements Callback {
    final DashboardActivity activity;

    DashboardCallback(DashboardActivity activity) {
        this.activity = activity;
    }
}
