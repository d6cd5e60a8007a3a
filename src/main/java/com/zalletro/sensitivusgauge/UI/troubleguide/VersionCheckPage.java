/*
 * Waits for the sensor to connect, then reads its version information from the BLEService
 * instance, stores it in the report and branches. A clientCode of 5 leads to currentPage, and any
 * other value leads to outdatedPage. If the information is not available yet, the page stays on
 * the reading message. It retries on each version-info-changed broadcast, an action it adds to the
 * inherited filter.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

import android.content.Intent;
import android.content.IntentFilter;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.UI.statemachine.State;
import com.zalletro.sensitivusgauge.btsmart.BLEService;
import com.zalletro.sensitivusgauge.btsmart.DeviceVersionInformation;

public class VersionCheckPage extends ConnectWaitPage {

    private final State currentPage;
    private final State outdatedPage;

    public VersionCheckPage(State currentPage, State outdatedPage) {
        this.currentPage = currentPage;
        this.outdatedPage = outdatedPage;
    }

    /**
     * Returns quietly when the service or the information is absent, leaving a later broadcast to
     * try again.
     */
    private void readVersionInfo() {
        BLEService srv = BLEService.getInstance();
        if (srv == null)
            return;

        DeviceVersionInformation info = srv.getVersionInformation();
        if (info == null)
            return;

        // The information is stored before branching, because SubscriptionBranchPage later reads
        // it from the report.
        if (report != null)
            report.deviceVersionInformation = info;

        if (context != null) {
            // For example, a clientCode of 4 or 6 both lead to outdatedPage; only an exact 5
            // counts as current.
            if (info.clientCode == 5)
                context.setState(currentPage);
            else
                context.setState(outdatedPage);
        }
    }

    @Override
    void addFilterActions(IntentFilter filter) {
        super.addFilterActions(filter);
        filter.addAction("com.zalletro.update.infochanged");
    }

    @Override
    void onConnected() {
        if (context != null) {
            context.showTextResource(R.string.troubleguide_read_firmware_version);
        }
        // Called even without a context, so the report can still receive the version information.
        readVersionInfo();
    }

    @Override
    public void onBroadcast(Intent intent) {
        // super handles the connect and disconnect actions, so a connected broadcast has already
        // reached readVersionInfo through onConnected.
        super.onBroadcast(intent);

        String action = intent.getAction();
        if ("com.zalletro.update.infochanged".equals(action)) {
            readVersionInfo();
        }
    }
}
