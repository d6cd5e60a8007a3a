/*
 * Asks the GattManager session's current GATT handle to start service discovery, holding the
 * session's monitor for the whole retry loop.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.util.Log;

//
// Starts service discovery, retrying a few times on failure
//
class DiscoverServicesRunnable implements Runnable {
    private final GattManager session;

    DiscoverServicesRunnable(GattManager session) {
        this.session = session;
    }

    @Override
    public void run() {
        synchronized (session) {
            if (session.gatt != null) {
                Log.d("GattConnectionL2", "mGatt.discoverServices()");
                // There are up to 10 calls, each failure followed by a 50 ms sleep, so ten
                // failures hold the monitor about 500 ms; the loop exits at the first call that
                // returns true.
                int attempt = 10;
                while (attempt > 0) {
                    if (!session.gatt.discoverServices()) {
                        Log.e("GattConnectionL2", "Gatt.discoverServices() failed");
                    } else {
                        break;
                    }
                    --attempt;
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        // not a big deal
                    }
                }
            } else {
                Log.e("GattConnectionL2", "mDiscoverServicesRunnable without GATT ");
            }
        }
    }
}
