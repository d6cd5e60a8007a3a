/*
 * Runs when service discovery on a GattManager session has not finished in time. While the session
 * is still in DiscoveringServices, it either restarts discovery and re-arms this timeout through
 * the session handler, or gives up and asks the lower layer to reconnect. All of it happens under
 * the session's monitor.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.util.Log;

//
// Handles a service discovery timeout: retries discovery or requests a reconnect
//
class DiscoverTimeoutRunnable implements Runnable {
    private final GattManager session;

    DiscoverTimeoutRunnable(GattManager session) {
        this.session = session;
    }

    @Override
    public void run() {
        synchronized (session) {
            if (session.gatt != null) {
                if (session.state == GattManager.ConnectionState.DiscoveringServices) {
                    // Each timeout spends one of discoveryAttemptsLeft, and at
                    // zero a reconnect is requested from the lower layer.
                    --session.discoveryAttemptsLeft;
                    // Example: with discoveryAttemptsLeft at 3, the first two timeouts retry
                    // (leaving 2, then 1) and the third reaches 0 and reconnects.
                    if (session.discoveryAttemptsLeft > 0) {
                        Log.w("GattConnectionL2", "Reattempting to discover services");
                        session.gatt.discoverServices();
                        // The 8000 ms re-post gives each new attempt its own timeout.
                        session.handler.postDelayed(session.discoveryTimeoutTask, 8000);
                    } else {
                        Log.e("GattConnectionL2", "Can't discover services. Closing connection");
                        // Reconnect
                        session.setState(GattManager.ConnectionState.WaitForConnect);
                        session.deviceConnector.requestReconnect();
                    }
                } else {
                    Log.e("GattConnectionL2", "Discover timeout outside DiscoveringServices state");
                }
            } else {
                Log.e("GattConnectionL2", "Discover timeout  without GATT");
            }
        }
    }
}
