/*
 * Turns system Bluetooth broadcasts into flag updates on the GattConnection it was built with,
 * then posts a state-machine run so ConnectStateMachine reacts. Each flag write happens under
 * owner.lock, and the post is made after the lock is released. Adapter on/off sets adapterEnabled,
 * discovery start and finish clear discoveryPending and discoveryRunning, and a found LE device
 * whose address matches deviceAddress clears deviceSearching.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

//
// Receiver subclass for device and adapter events
//
class AdapterEventReceiver extends BroadcastReceiver {
    private final GattConnection owner;

    AdapterEventReceiver(GattConnection owner) {
        this.owner = owner;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String act = intent.getAction();
        if (act == null)
            return;

        switch (act) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // A missing extra yields ERROR, which is not STATE_ON, so the adapter counts as
                // disabled; so does every transitional state such as STATE_TURNING_ON.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                synchronized (owner.lock) {
                    owner.adapterEnabled = state == BluetoothAdapter.STATE_ON;
                }
                owner.postStateRun();
                break;

            case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                Log.i("GattConnectionL1", "ACTION_DISCOVERY_STARTED");
                synchronized (owner.lock) {
                    owner.discoveryPending = false;
                }
                owner.postStateRun();
                break;

            case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                Log.i("GattConnectionL1", "ACTION_DISCOVERY_FINISHED");
                synchronized (owner.lock) {
                    owner.discoveryRunning = false;
                }
                owner.postStateRun();
                break;

            case BluetoothDevice.ACTION_FOUND:
                if (owner.deviceSearching) {
                    BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // Only devices reporting DEVICE_TYPE_LE are checked; dual-mode or classic
                    // results are skipped even if their address matches.
                    if (dev.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                        String addr = dev.getAddress();
                        boolean gotit;
                        synchronized (owner.lock) {
                            gotit = (addr != null && addr.equals(owner.deviceAddress));
                            if (gotit) {
                                Log.d("GattConnectionL1", "Got the device we are looking for");
                                owner.deviceSearching = false;
                            }
                        }
                        // A run is posted only on a match, so unrelated scan results do not wake
                        // the state machine.
                        if (gotit)
                            owner.postStateRun();
                    }
                }
                break;
        }

    }


}
