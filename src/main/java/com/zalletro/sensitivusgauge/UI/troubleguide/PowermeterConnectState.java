package com.zalletro.sensitivusgauge.UI.troubleguide;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.UI.statemachine.State;
import com.zalletro.sensitivusgauge.UI.statemachine.StateContext;
import com.zalletro.sensitivusgauge.btsmart.BLEService;

/**
 * This state waits for a connection to the powermeter. If no powermeter is connected, the code
 * shows the name of the remembered device it waits for, or moves to the pairing state if no
 * device is remembered.
 * <p>
 * Once powermeter is connected, code stores its address and name in the report, and the state
 * machine transitions to the next state.
 */

public class PowermeterConnectState extends GuideBase {
    /**
     * The same action is checked in onBroadcast, so the two strings must stay identical.
     */
    private final IntentFilter connectedFilter = new IntentFilter("com.zalletro.action.connect.connected");
    private final State pairState;
    private final State connectedState;

    public PowermeterConnectState(State pairState, State connectedState) {
        this.pairState = pairState;
        this.connectedState = connectedState;
    }

    private void updateDeviceInfo() {
        BLEService bleService = BLEService.getInstance();
        if (bleService != null && report != null) {
            // Stored lowercase. SubscriptionCheckState looks up subscriptions with this address.
            report.address = bleService.getDeviceAddress();
            if (report.address != null)
                report.address = report.address.toLowerCase();
            report.name = bleService.getDeviceName();
        }
        // Moves on even when the service or report is missing, which leaves the device fields
        // unset.
        if (context != null) {
            context.setState(connectedState);
        }
    }

    @Override
    public void onBroadcast(Intent intent) {
        super.onBroadcast(intent);
        if ("com.zalletro.action.connect.connected".equals(intent.getAction())) {
            if (context != null)
                updateDeviceInfo();
        }
    }

    @Override
    public IntentFilter getIntentFilter() {
        return connectedFilter;
    }

    @Override
    public void attach(StateContext context) {
        super.attach(context);

        BLEService bleService = BLEService.getInstance();
        // When not connected, wait for the connected broadcast if a device is remembered;
        // otherwise go to pairing.
        if (bleService == null || !bleService.isConnected()) {

            final Context ctx = context.getContext();

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
            String deviceName = sharedPreferences.getString("BluetoothDeviceName", null);
            if (deviceName != null) {
                context.showText(ctx.getString(R.string.troubleguide_wait_connect_to, deviceName));
                // Stays in this state. The registered filter delivers the connected broadcast
                // later.
                return;
            }
            StateContext machine = context;

            machine.setState(pairState);
        } else {
            // Already connected, so record the device and move on from inside attach.
            updateDeviceInfo();
        }
    }
}
