/*
 * Runs one Bluetooth discovery and reports devices whose names match any of the given regular
 * expressions. If a connection is open, run first disconnects it and polls each second until it
 * reports stopped. It then registers DiscoveryReceiver, starts discovery and blocks on
 * discoveryLock until the receiver flags the end. The finally block unregisters the receiver,
 * reports the stop and reconnects to the remembered address. seenAddresses is cleared at the start
 * of each run, so each address is reported at most once per run.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import java.util.HashSet;

class ScannerTask implements Runnable {
    /**
     * A name matches when String.matches accepts the whole name against at least one of these
     * patterns.
     */
    private final String[] namePatterns;
    final Object discoveryLock = new Object();
    /** Set under discoveryLock by DiscoveryReceiver. */
    boolean discoveryFinished;
    private final ScannerCallback callback;
    private final HashSet<String> seenAddresses = new HashSet<>();
    private final BroadcastReceiver receiver = new DiscoveryReceiver(this);
    /**
     * May be null, in which case run neither disconnects nor reconnects.
     */
    DeviceConnection connection;
    private final Context context;
    /**
     * Set only inside run, so cancelScan does nothing if it is called before run has fetched the
     * adapter.
     */
    BluetoothAdapter adapter;

    ScannerTask(DeviceConnection connection, Context context, ScannerCallback callback, String[] namePatterns) {
        this.callback = callback;
        this.context = context;
        this.connection = connection;
        this.namePatterns = namePatterns;
    }

    private void registerReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(receiver, filter);
    }

    private void unregisterReceiver() {
        context.unregisterReceiver(receiver);
    }

    @Override public void run() {
        String toConnect = null;

        seenAddresses.clear();

        callback.onScanStarted();

        // Remembers the connected device's address so the finally block can reconnect to it after the
        // scan.
        if (connection != null) {
            toConnect = connection.getDeviceAddress();
            Log.w("ScannerTask", "Disconnect from " + toConnect);
            connection.disconnect();
            do {
                sleep(1000);
                Log.d("ScannerTask", "Scanner waiting for discovery stop");
            } while (!connection.isStopped());
        }

        boolean registered = false;
        try {
            final BluetoothManager manager =
                    (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager == null) {
                // Early returns still run the finally block, so the stop is reported and the
                // earlier connection is restored; registered stays false, so no unregister is
                // attempted.
                return;
            }
            adapter = manager.getAdapter();
            if (adapter == null) {
                return;
            }
            registerReceiver();
            registered = true;
            boolean started = adapter.startDiscovery();

            try {
                synchronized (discoveryLock) {
                    // Blocks until DiscoveryReceiver has seen ACTION_DISCOVERY_FINISHED, even when
                    // it came before this wait; a discovery that did not start sends none. An
                    // interrupt is only logged and falls through to cleanup.
                    while (started && !discoveryFinished) {
                        discoveryLock.wait();
                    }
                }
            } catch (InterruptedException e) {
                Log.e("ScannerTask", e.getMessage());
            }
        } finally {
            Log.w("ScannerTask", "Stopped scanning");
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is why this flag is checked.
            if (registered) {
                unregisterReceiver();
            }
            callback.onScanStopped();
            if (toConnect != null) {
                Log.w("ScannerTask", "Reconnecting to " + toConnect);
                sleep(500);
                connection.connect(toConnect);
            }
        }
    }

    private boolean matchesNamePattern(String value) {
        for (String pattern:namePatterns) {
            // String.matches anchors the pattern to the whole name: the pattern Gauge.* matches
            // Gauge-12, but the pattern Gauge does not.
            if (value.matches(pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called from DiscoveryReceiver for each LE device found during discovery.
     */
    final void onDeviceFound(BluetoothDevice device, int rssi) {
        String address = device.getAddress();
        if (seenAddresses.contains(address)) {
            // skip devices that were already reported
            return;
        }

        final String name = device.getName();
        if (name == null) {
            // we are interested in named devices only
            return;
        }

        if (!matchesNamePattern(name)) {
            return;
        }

        // The address is recorded only after the name matches, so a device first seen without a
        // name can still be reported when a later broadcast carries its name.
        seenAddresses.add(address);
        callback.onDeviceMatched(device);
    }

    private void sleep(long p) {
        // Interrupts are swallowed, so an interrupted poll loop keeps waiting for the connection
        // to stop.
        try {
            Thread.sleep(p);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Meant to be called from another thread while run waits; cancelDiscovery leads the system to
     * send the discovery-finished broadcast, which releases that wait.
     */
    void cancelScan() {
        if (adapter != null) {
            Log.w("ScannerTask", "Cancel Discovery");
            adapter.cancelDiscovery();
        }
    }

    interface ScannerCallback {
        void onScanStarted();

        void onDeviceMatched(BluetoothDevice device);

        void onScanStopped();
    }
}
