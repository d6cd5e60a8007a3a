/*
 * Advances the connection one step per run: each call takes owner.lock, switches on owner.state,
 * and then changes state, schedules its next run through postStateRun or postStateRunDelayed, or
 * waits for AdapterEventReceiver or GattCallbackHandler to post one. The usual path is Stopped,
 * WaitAdapterEnabled, WaitDiscoverStart, Discovering, WaitDiscoverStop, WaitForConnect, Connected;
 * a recently connected address goes through ConnectPredelay instead of the discovery states.
 * Failures, adapter loss and new connect requests fall back to WaitAdapterEnabled, and a cleared
 * address leads to Stopped with onIdle.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

//
// Connection state machine
//
class ConnectStateMachine implements Runnable {
    private final GattConnection owner;

    ConnectStateMachine(GattConnection owner) {
        this.owner = owner;
    }

    /**
     * Clearing owner.gatt makes GattCallbackHandler drop late callbacks from the closed handle,
     * since it compares each callback's gatt with owner.gatt.
     */
    private void closeGatt() {
        if (owner.gatt != null) {
            Log.d("GattConnectionL1", "Dispose gatt");
            owner.gatt.close();
            owner.gatt = null;
        }
    }

    /**
     * The flags are reset first, so WaitForConnect starts from connecting and linkUp true and
     * connectFailed false until onConnectionStateChange changes them. When connect() returns
     * false, the new handle is closed and cleared before throwing, so no half-open handle stays in
     * owner.gatt.
     */
    private void connectGatt() throws GattConnection.GattConnectException {
        owner.connecting = true;
        owner.linkUp = true;
        owner.connectFailed = false;

        if (owner.deviceAddress == null)
            throw owner.new GattConnectException("Can't connect to null address");

        BluetoothDevice dev = owner.bluetoothAdapter.getRemoteDevice(owner.deviceAddress);
        owner.gatt = dev.connectGatt(owner.context, false, owner.gattCallback);
        if (!owner.gatt.connect()) {
            owner.gatt.close();
            owner.gatt = null;
            throw owner.new GattConnectException("connectGatt failed");
        }
    }

    /**
     * The three discovery flags are set even if the call fails; the start time and the 8000 ms
     * delayed run are set only on success, and that run lets Discovering apply its 8000 ms limit
     * even when no broadcast arrives.
     */
    private void startDiscovery() throws GattConnection.GattConnectException {
        owner.deviceSearching = true;
        owner.discoveryPending = true;
        owner.discoveryRunning = true;
        if (!owner.bluetoothAdapter.startDiscovery())
            throw owner.new GattConnectException("startDiscovery failed");

        Log.d("GattConnectionL1", "Started discovery");
        owner.discoveryStartTime = System.currentTimeMillis();
        owner.postStateRunDelayed(8000L);
    }

    @Override
    public void run() {
        // The whole step holds owner.lock, so flag writes from the receiver and GATT callbacks
        // wait until it finishes; the listener callbacks below are also invoked with this lock
        // held.
        synchronized (owner.lock) {
            switch (owner.state) {
                case Stopped:
                    // With no address nothing is posted; connect() posts the next run.
                    if (owner.deviceAddress != null) {
                        owner.setState(GattConnection.ConnectState.WaitAdapterEnabled);
                        owner.postStateRun();
                    }
                    break;
                case WaitAdapterEnabled:
                    if (owner.deviceAddress == null) {
                        owner.setState(GattConnection.ConnectState.Stopped);
                        owner.listener.onIdle();
                    } else if (owner.adapterEnabled) {
                        // The request is consumed here, so it restarts the cycle once and later
                        // states no longer see it. While the adapter is off, nothing is posted;
                        // the ACTION_STATE_CHANGED broadcast wakes the machine.
                        owner.connectRequested = false;
                        try {
                            // Example: an address recorded three hours ago is under the four-hour
                            // limit and goes to ConnectPredelay; one recorded five hours ago goes
                            // through discovery.
                            if (owner.isRecentlyConnected(owner.deviceAddress)) {
                                // Recently connected: skip discovery and connect after a short delay
                                owner.setState(GattConnection.ConnectState.ConnectPredelay);
                                owner.postStateRunDelayed(1000L);
                            } else {
                                startDiscovery();
                                owner.setState(GattConnection.ConnectState.WaitDiscoverStart);
                            }
                        } catch (GattConnection.GattConnectException e) {
                            Log.e("GattConnectionL1", "in WaitAdapterEnabled: " + e.getMessage());
                            // startDiscovery failed: the state stays WaitAdapterEnabled and the
                            // step is retried after one second.
                            owner.postStateRunDelayed(1000L);
                        }
                    }
                    break;
                case ConnectPredelay:
                    // A cleared address takes priority; with the adapter off the state is kept and
                    // the next ACTION_STATE_CHANGED post resumes it.
                    if (owner.deviceAddress == null) {
                        owner.setState(GattConnection.ConnectState.Stopped);
                        owner.listener.onIdle();
                    } else if (owner.adapterEnabled) {
                        try {
                            connectGatt();
                            owner.setState(GattConnection.ConnectState.WaitForConnect);
                        } catch (GattConnection.GattConnectException e) {
                            // Failed ? Ok, we are going to retry discovery from enabled state
                            owner.setState(GattConnection.ConnectState.WaitAdapterEnabled);
                            owner.postStateRunDelayed(1000L);
                        }
                    }
                    break;
                case WaitDiscoverStart:
                    // Polling isDiscovering covers a missed ACTION_DISCOVERY_STARTED broadcast.
                    if (owner.bluetoothAdapter.isDiscovering())
                        owner.discoveryPending = false;
                    if (owner.discoveryPending) {
                        if (!owner.adapterEnabled) {
                            owner.setState(GattConnection.ConnectState.WaitAdapterEnabled);
                            owner.postStateRun();
                        } else {
                            // Example: a run 1500 ms after the start that is still pending waits
                            // one more second; at 2500 ms the 2000 ms limit is passed, discovery
                            // is cancelled and the cycle restarts.
                            if (System.currentTimeMillis() - owner.discoveryStartTime > 2_000) {
                                // startDiscovery is not supposed to block for so long.
                                // Probably it has failed
                                Log.w("GattConnectionL1", "Discover start fail");
                                owner.bluetoothAdapter.cancelDiscovery();
                                owner.setState(GattConnection.ConnectState.WaitAdapterEnabled);
                                owner.postStateRun();
                            } else {
                                // wait some more
                                owner.postStateRunDelayed(1000L);
                            }
                        }
                    } else {
                        // No post: the next run comes from a matching ACTION_FOUND,
                        // ACTION_DISCOVERY_FINISHED or the 8000 ms run scheduled by
                        // startDiscovery.
                        owner.setState(GattConnection.ConnectState.Discovering);
                    }
                    break;
                case Discovering:
                    if (!owner.bluetoothAdapter.isDiscovering())
                        owner.discoveryRunning = false;

                    if (!owner.adapterEnabled) {
                        owner.setState(GattConnection.ConnectState.WaitAdapterEnabled);
                        owner.postStateRun();
                    } else if (owner.connectRequested
                            || !owner.deviceSearching
                            || owner.deviceAddress == null
                            || (System.currentTimeMillis() - owner.discoveryStartTime) > 8000L) {
                        // Discovery stops early on a new request, once the device was found, when
                        // the address is cleared, or after 8000 ms; for example, a run 8001 ms
                        // after the start cancels it.
                        owner.bluetoothAdapter.cancelDiscovery();
                        // No post here: ACTION_DISCOVERY_FINISHED triggers the next run

                        owner.setState(GattConnection.ConnectState.WaitDiscoverStop);
                    } else if (!owner.discoveryRunning) {
                        // Discovery already ended, so no further broadcast will come and the run
                        // is posted directly.
                        owner.setState(GattConnection.ConnectState.WaitDiscoverStop);
                        owner.postStateRun();
                    } else {
                        owner.postStateRunDelayed(1000L);
                    }
                    break;
                case WaitDiscoverStop:
                    if (!owner.bluetoothAdapter.isDiscovering())
                        owner.discoveryRunning = false;

                    if (!owner.adapterEnabled) {
                        owner.setState(GattConnection.ConnectState.WaitAdapterEnabled);
                        owner.postStateRun();
                    } else if (!owner.discoveryRunning) {
                        if (owner.connectRequested) {
                            // We need to start another discovery round
                            // Restart from WaitAdapterEnabled
                            owner.setState(GattConnection.ConnectState.WaitAdapterEnabled);
                            owner.postStateRun();
                        } else if (owner.deviceAddress == null) {
                            owner.setState(GattConnection.ConnectState.Stopped);
                            owner.listener.onIdle();
                        } else {
                            if (!owner.deviceSearching) {
                                // Device was found during discovery: remember it
                                owner.recordConnectTime(owner.deviceAddress);
                            }
                            // The connect is attempted even when the device was not seen in
                            // discovery; only a found device is recorded as recent.
                            try {
                                connectGatt();
                                owner.setState(GattConnection.ConnectState.WaitForConnect);
                            } catch (GattConnection.GattConnectException e) {
                                Log.e("GattConnectionL1", "in WaitDiscoverStop: " + e.getMessage());
                                owner.setState(GattConnection.ConnectState.WaitAdapterEnabled);
                                owner.postStateRun();
                            }
                        }
                    } else {
                        owner.postStateRunDelayed(1000L);
                    }
                    break;
                case WaitForConnect:
                    // A new request, a cleared address or adapter loss drops the pending
                    // connection and restarts from WaitAdapterEnabled, which clears
                    // connectRequested once the adapter is on.
                    if (!owner.adapterEnabled || owner.connectRequested || owner.deviceAddress == null) {
                        closeGatt();
                        // resume normal procedure
                        owner.setState(GattConnection.ConnectState.WaitAdapterEnabled);
                        owner.postStateRun();
                    } else if (!owner.linkUp) {
                        // Attempt again not using discovery
                        closeGatt();
                        // linkUp false means STATE_DISCONNECTED arrived for this handle; the
                        // handle is replaced and the state is kept.
                        try {
                            connectGatt();
                            owner.setState(GattConnection.ConnectState.WaitForConnect);
                        } catch (GattConnection.GattConnectException e) {
                            Log.e("GattConnectionL1", "in WaitForConnect: " + e.getMessage());
                            owner.setState(GattConnection.ConnectState.WaitAdapterEnabled);
                            owner.postStateRun();
                        }
                    } else if (!owner.connecting) {
                        // connecting false means a STATE_CONNECTED callback arrived, and
                        // connectFailed tells whether its status failed. A failure reconnects
                        // while staying in WaitForConnect; while connecting is still true, nothing
                        // is posted and the GATT callback drives the next run.
                        if (owner.connectFailed) {
                            closeGatt();
                            try {
                                connectGatt();
                            } catch (GattConnection.GattConnectException e) {
                                Log.e("GattConnectionL1", "in WaitForConnect: " + e.getMessage());
                                owner.setState(GattConnection.ConnectState.WaitAdapterEnabled);
                                owner.postStateRun();
                            }
                        } else {
                            owner.setState(GattConnection.ConnectState.Connected);
                            owner.listener.onConnected(owner.gatt);
                        }
                    }
                    break;
                case Connected:
                    // Adapter loss tells the listener and closes the handle directly instead of
                    // going through Disconnecting.
                    if (!owner.adapterEnabled) {
                        owner.listener.onDisconnected(owner.gatt);
                        closeGatt();
                        owner.setState(GattConnection.ConnectState.WaitAdapterEnabled);
                        owner.postStateRun();
                    } else if (owner.connectRequested || owner.deviceAddress == null) {
                        // Disconnecting then waits for STATE_DISCONNECTED to clear linkUp;
                        // connectRequested stays set, so WaitAdapterEnabled starts a new round, or
                        // Stopped follows if the address was cleared.
                        if (owner.gatt != null) {
                            owner.setState(GattConnection.ConnectState.Disconnecting);
                            owner.gatt.disconnect();
                        } else {
                            // GATT is already gone
                            // Go WaitAdapterEnabled after all, see what is going to happen
                            Log.d("GattConnectionL1", "GATT already gone. See what to do next");
                            owner.setState(GattConnection.ConnectState.WaitAdapterEnabled);
                            owner.postStateRun();
                        }
                    } else if (!owner.linkUp) {
                        // The link dropped: reconnection starts from WaitAdapterEnabled, which may
                        // skip discovery for a recent address.
                        owner.listener.onDisconnected(owner.gatt);
                        closeGatt();
                        owner.setState(GattConnection.ConnectState.WaitAdapterEnabled);
                        owner.postStateRun();
                    }
                    break;
                case Disconnecting:
                    // While still linked with the adapter on, nothing is posted and the disconnect
                    // callback triggers the next run.
                    if (!owner.adapterEnabled || !owner.linkUp) {
                        owner.listener.onDisconnected(owner.gatt);
                        closeGatt();
                        owner.setState(GattConnection.ConnectState.WaitAdapterEnabled);
                        owner.postStateRun();
                    }
                    break;
            }
        }
    }
}
