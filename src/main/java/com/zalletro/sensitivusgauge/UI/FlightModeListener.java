/*
 * Reacts to any dialog button click by passing the flight-mode action string to the dashboard's
 * sendServiceAction.
 */
package com.zalletro.sensitivusgauge.UI;

import android.content.DialogInterface;

class FlightModeListener implements DialogInterface.OnClickListener {
    final DashboardActivity dashboard;

    FlightModeListener(DashboardActivity dba) {
        dashboard = dba;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dashboard.sendServiceAction("com.zalletro.power.flight_mode");
    }
}
