/*
 * Runs one step of a trouble guide that drops and re-establishes the Bluetooth link to the
 * powermeter, then records the refreshed licence status in the shared report. attach sets the
 * internal state to disconnecting and binds the subscription service. Once the service is bound,
 * onServiceBound either asks BLEService to disconnect or, when no link exists, reconnects at once.
 * Broadcasts then move the state forward: a connected broadcast sets processing, and a processing
 * broadcast reads the connection status, asking for it once more if it is not ready, before the
 * guide hands over to next.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalletro.sensitivusgauge.PowerMeterApp;
import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.UI.statemachine.State;
import com.zalletro.sensitivusgauge.UI.statemachine.StateContext;
import com.zalletro.sensitivusgauge.btsmart.BLEService;

/*
  ConnectionGuide: resets powermeter connection
  input: nothing required
  output: report fields related to connection
*/
public class ConnectionGuide extends SubscriptionServiceGuide {
    /**
     * Matches the four BLEService broadcasts that onBroadcast reacts to.
     */
    private final IntentFilter filter;
    private final State next;
    /**
     * Progress marker read by reconnect and by the processing branch of onBroadcast; every attach
     * resets it to disconnecting.
     */
    private ConnectState state;

    //internal state of the guide
    private enum ConnectState {
        disconnecting, connecting, processing, getStatus, done,
    }

    public ConnectionGuide(State next) {
        filter = new IntentFilter();
        filter.addAction("com.zalletro.action.connect.disconnected");
        filter.addAction("com.zalletro.action.connect.connected");
        filter.addAction("com.zalletro.processing.started");
        filter.addAction("com.zalletro.processing.completed");
        this.next = next;
    }

    private boolean isServiceConnected() {
        BLEService theService = BLEService.getInstance();
        return theService != null && theService.isConnected();
    }

    /*
      Connects again to the last used powermeter once it has been disconnected
     */
    final void reconnect() {
        // Runs only from the disconnecting state, so a second call after the state has moved to
        // connecting sends no second connect request.
        if (state != ConnectState.disconnecting || context == null) {
            return;
        }

        state = ConnectState.connecting;

        Context ctx = context.getContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Both values come from the default preferences and are null when nothing was saved;
        // requestConnect receives them unchanged.
        String deviceAddress = pref.getString("BluetoothDeviceAddress", null);
        String deviceName = pref.getString("BluetoothDeviceName", null);
        BLEService.requestConnect(ctx, deviceAddress, deviceName);

        context.showTextResource(R.string.troubleguide_resetting);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return filter;
    }

    @Override
    protected void onServiceBound() {
        if (context != null) {
            // With no live link there is nothing to wait for, so reconnect runs at once instead of
            // waiting for a disconnected broadcast.
            if (isServiceConnected()) {
                context.showTextResource(R.string.troubleguide_disconnecting);
                BLEService.requestDisconnect(context.getContext());
            } else {
                reconnect();
            }
        }
    }

    @Override
    public void attach(StateContext context) {
        state = ConnectState.disconnecting;
        super.attach(context);
    }

    @Override
    public void onBroadcast(Intent intent) {

        super.onBroadcast(intent);
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case "com.zalletro.action.connect.connected":
                if (context != null) {
                    context.showTextResource(R.string.troubleguide_reading_maintenance_fee_status);
                    state = ConnectState.processing;
                }
                break;
            case "com.zalletro.action.connect.disconnected":
                if (context != null) {
                    // Posts a StepRunnable to the main handler with a 2000 ms delay rather than
                    // acting inside the broadcast.
                    PowerMeterApp.getMainHandler().postDelayed(new StepRunnable(this), 2000);
                }
                break;
            case "com.zalletro.processing.started":
            case "com.zalletro.processing.completed":

                // The server failure extra is noted only on the completed broadcast, and before
                // the context check, so it is recorded even when no context is attached.
                if ("com.zalletro.processing.completed".equals(action) && report != null && intent.hasExtra("com.zalletro.server_fail")) {
                    report.events.add("Server fail on reconnect");
                }

                if (context == null) {
                    break;
                }

                // Without a report there is nowhere to store the status, so the guide skips
                // straight to next.
                if (report == null) {
                    context.setState(next);
                    break;
                }

                // Processing broadcasts that arrive in any other state, such as disconnecting or
                // connecting, fall through and are ignored.
                if (state == ConnectState.processing) {
                    report.refreshedLicenseStatus = BLEService.getConnectionStatus();

                    if (report.refreshedLicenseStatus != null) {
                        report.afterFormattedLicenseStatus = service.getLicenceStatusText(report.refreshedLicenseStatus);
                        context.setState(next);
                    } else {
                        //the status is not ready yet, request it
                        state = ConnectState.getStatus;
                        BLEService.requestSubscriptionStatus(context.getContext());
                    }
                } else if (state == ConnectState.getStatus) {
                    // This is the second read, after requestSubscriptionStatus; the guide moves to
                    // next whether or not a status arrived.
                    report.refreshedLicenseStatus = BLEService.getConnectionStatus();

                    if (report.refreshedLicenseStatus != null) {
                        report.afterFormattedLicenseStatus = service.getLicenceStatusText(report.refreshedLicenseStatus);

                        //con status is ready now
                        if (report.initialLicenseStatus != null) {
                            // This counts as a fix only when trips went from exactly 0 to more
                            // than 0: 0 then 5 sets fixedSomething, while 2 then 5 records
                            // nothing.
                            if (report.initialLicenseStatus.remainingTrips == 0 && report.refreshedLicenseStatus.remainingTrips > 0) {
                                report.fixedSomething = true;
                                report.events.add("Remaining trips updated");
                            }
                        }
                    }
                    context.setState(next);
                }
                break;
        }
    }
}
