/*
 * Waits for the sensor connection and the bound service, then reads the connection status from
 * BLEService, stores it in the report as the initial license status and moves to nextPage. If no
 * status is available yet, the page stays put. It tries again whenever a
 * subscription-status-changed broadcast arrives, an action it adds to the inherited filter.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

import android.content.Intent;
import android.content.IntentFilter;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.UI.statemachine.State;
import com.zalletro.sensitivusgauge.btsmart.BLEService;
import com.zalletro.sensitivusgauge.btsmart.BikeSensorProtocol;

public class MaintenancePage extends ConnectCheckPage {

    private final State nextPage;

    public MaintenancePage(State nextPage) {
        this.nextPage = nextPage;
    }

    private void readLicenseStatus() {
        BikeSensorProtocol.TripStatus status = BLEService.getConnectionStatus();
        // A null status leaves the page showing its message until the status-changed broadcast
        // triggers another read.
        if (status == null)
            return;

        // The status is stored before the state changes, because SettingsSavePage later reads
        // initialLicenseStatus from the report.
        if (report != null)
            report.initialLicenseStatus = status;

        if (context != null) {
            context.setState(nextPage);
        }
    }

    @Override
    void addFilterActions(IntentFilter filter) {
        super.addFilterActions(filter);
        filter.addAction("com.zalletro.subscripotionstatus.changed");
    }

    @Override
    void onConnected() {
        if (context != null) {
            context.showTextResource(R.string.troubleguide_get_maintenance_from_pm);
            readLicenseStatus();
        }
    }

    @Override
    public void onBroadcast(Intent intent) {
        super.onBroadcast(intent);
        String action = intent.getAction();
        // Calling equals on the constant also handles a null action.
        if ("com.zalletro.subscripotionstatus.changed".equals(action))
            readLicenseStatus();
    }

}
