/*
 * Base for guide pages that need both a bound subscription service and a connected BLE sensor
 * before doing their work. The intent filter is built once in the constructor from
 * addFilterActions, so subclasses add broadcast actions by overriding that method. The subclass's
 * onConnected is reached from three places: attach, onServiceBound and the connected broadcast.
 * Each one checks for a connection and, where it applies, a bound service first. When there is no
 * connection, or on a disconnect broadcast, the page shows a waiting message naming the saved
 * device.
 */
package com.zalletro.sensitivusgauge.UI.troubleguide;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zalletro.sensitivusgauge.R;
import com.zalletro.sensitivusgauge.UI.statemachine.StateContext;
import com.zalletro.sensitivusgauge.btsmart.BLEService;

public abstract class ConnectCheckPage extends SubscriptionServiceGuide {

    private final IntentFilter filter;

    ConnectCheckPage() {
        filter = new IntentFilter();
        // addFilterActions runs inside this constructor, before any subclass constructor body, so
        // an override must not rely on subclass fields being assigned.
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
     * Covers a sensor that was already connected before the service was bound, since attach and
     * the connected broadcast skip onConnected while service is null.
     */
    @Override
    protected final void onServiceBound() {
        if (isConnected())
            onConnected();
        else
            showWaitingForDevice();
    }

    abstract void onConnected();

    public boolean isConnected() {
        BLEService service = BLEService.getInstance();
        return service != null && service.isConnected();
    }

    void onDisconnected() {
        showWaitingForDevice();
    }

    private void showWaitingForDevice() {
        if (context != null) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context.getContext());
            // The device name saved under BluetoothDeviceName fills the format argument of the
            // waiting message.
            String savedName = pref.getString("BluetoothDeviceName", null);
            context.showText(context.getContext().getString(R.string.troubleguide_wait_connect_to, savedName));
        }
    }

    @Override
    public void attach(StateContext context) {
        super.attach(context);

        // There are three cases here: with no connection the page waits, with a connection and a
        // bound service it proceeds, and with a connection but no service it shows empty text and
        // leaves onConnected to onServiceBound.
        if (! isConnected())
            showWaitingForDevice();
        else if (service != null)
            onConnected();
        else
            context.showText("");
    }

    @Override
    public void onBroadcast(Intent intent) {
        super.onBroadcast(intent);

        String action = intent.getAction();
        // Without a context nothing can be shown or changed, so the broadcast is ignored after
        // super has handled it.
        if (context == null || action == null)
            return;

        switch (action) {
            case "com.zalletro.action.connect.connected":
                // A connected event that arrives before binding is ignored here, and
                // onServiceBound picks up the connection later.
                if (service != null)
                    onConnected();
                break;

            case "com.zalletro.action.connect.disconnected":
                onDisconnected();
                break;
        }
    }
}
