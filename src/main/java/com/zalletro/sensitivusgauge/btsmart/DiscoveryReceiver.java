/*
 * Handles discovery broadcasts for one ScannerTask: each found device of LE-only type goes to
 * onDeviceFound with its signal strength, and the discovery-finished broadcast sets the task's
 * flag and wakes the thread waiting in run.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class DiscoveryReceiver extends BroadcastReceiver {
    final ScannerTask scanner;

    DiscoveryReceiver(ScannerTask scanner) {
        this.scanner = scanner;
    }

    @Override
    public void onReceive(Context context,
                          final Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case BluetoothDevice.ACTION_FOUND:
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Dual-mode and classic devices have other type values and are skipped.
                if (device.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                    // A missing RSSI extra reads as 0.
                    final int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                    scanner.onDeviceFound(device, rssi);
                }
                break;

            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                // notifyAll must be called while holding discoveryLock, or it throws
                // IllegalMonitorStateException.
                synchronized (scanner.discoveryLock) {
                    scanner.discoveryFinished = true;
                    scanner.discoveryLock.notifyAll();
                }
                break;
        }
    }
}
