/*
 * Base for guide pages that wait only for the BLE sensor to connect, without binding any service.
 * Like the check page, it builds its intent filter in the constructor through the overridable
 * addFilterActions. attach calls onConnected at once if the sensor already reports a connection,
 * and otherwise shows a waiting message naming the saved device. After that, connected and
 * disconnected broadcasts call onConnected or show the waiting message again, so onConnected can
 * run more than once.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.UI.statemachine.StateContext;
import com.zalletro.sensitivusgauge.btsmart.BLEService;

public abstract class ConnectWaitPage extends GuideBase {

    private final IntentFilter filter;

    /**
     * addFilterActions is called from here before the subclass constructor body runs, so overrides
     * should only add actions.
     */
    ConnectWaitPage() {
        filter = new IntentFilter();
        addFilterActions(filter);
    }

    void addFilterActions(IntentFilter filter) {
        filter.addAction("com.zalletro.action.connect.connected");
        filter.addAction("com.zalletro.action.connect.disconnected");
    }

    @Override
    public final IntentFilter getIntentFilter() {
        return filter;
    }

    /**
     * The BLEService instance is looked up on every call, and a missing instance counts as not
     * connected.
     */
    public boolean isConnected() {
        BLEService service = BLEService.getInstance();
        return service != null && service.isConnected();
    }

    // Called once the sensor is connected
    abstract void onConnected();

    void showWaitingForDevice() {
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getContext());
            String savedName = pref.getString("BluetoothDeviceName", null);
            context.showText(context.getContext().getString(R.string.troubleguide_wait_connect_to, savedName));
        }
    }

    @Override
    public void attach(StateContext context) {
        super.attach(context);

        if (isConnected()) {
            onConnected();
        }
        else {
            // This builds the same waiting text as showWaitingForDevice, but uses the context
            // passed in rather than the stored field.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getContext());
            String savedName = pref.getString("BluetoothDeviceName", null);
            context.showText(context.getContext().getString(R.string.troubleguide_wait_connect_to, savedName));
        }
    }

    @Override
    public void onBroadcast(Intent intent) {
        super.onBroadcast(intent);

        // A null action or a missing context ends handling after super.onBroadcast.
        String action = intent.getAction();
        if (context == null || action == null)
            return;

        // Every connected broadcast calls onConnected again, even if it already ran from attach.
        switch (action) {
            case "com.zalletro.action.connect.connected":
                onConnected();
                break;

            case "com.zalletro.action.connect.disconnected":
                showWaitingForDevice();
                break;
        }
    }
}
