/*
 * Holds the shared state of one Bluetooth LE connection, guarded by lock. ConnectStateMachine runs
 * on the Handler created here, while AdapterEventReceiver and GattCallbackHandler write flags and
 * post runs. Callers start with connect(address); requestReconnect forces a new round, and
 * clearDeviceAddress lets the machine wind down to Stopped and onIdle. close() releases the handle
 * and unregisters the receiver.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.io.Closeable;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

//
// GattConnection class implements Bluetooth Smart module connection routines
// Protocol layer includes connecting, disconnecting and reconnection
//
class GattConnection implements Closeable {
    // Owner cares about this
    interface GattEventListener {
        void onIdle();
        void onConnected(BluetoothGatt gatt);
        void onDisconnected(BluetoothGatt gatt);
        void onServicesDiscovered(BluetoothGatt gatt, int status);
        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
        void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
    }

    enum ConnectState {
        Stopped,
        WaitAdapterEnabled,
        WaitDiscoverStart,
        Discovering,
        WaitDiscoverStop,
        ConnectPredelay,
        WaitForConnect,
        Connected,
        Disconnecting
    }

    /**
     * Maps an address to its last connect time in milliseconds; written when discovery finds the
     * device, and read to skip discovery for four hours.
     */
    private final Map<String, Long> recentConnects = new LinkedHashMap<>();
    private final Runnable stateRunnable = new ConnectStateMachine(this);
    private final BroadcastReceiver adapterReceiver = new AdapterEventReceiver(this);
    final BluetoothGattCallback gattCallback = new GattCallbackHandler(this);

    private final Handler handler;

    /**
     * Guards the fields below; ConnectStateMachine holds it for each whole step.
     */
    final Object lock = new Object();

    final Context context;
    final BluetoothAdapter bluetoothAdapter;
    final GattEventListener listener;

    BluetoothGatt gatt;
    String deviceAddress;

    ConnectState state = ConnectState.Stopped;
    boolean adapterEnabled;
    /**
     * discoveryPending is cleared once discovery is seen running, discoveryRunning when it ends,
     * and deviceSearching when the wanted address is found.
     */
    boolean discoveryPending;
    boolean discoveryRunning;
    boolean deviceSearching;
    long discoveryStartTime;
    /**
     * Each connectGatt sets linkUp and connecting; STATE_DISCONNECTED clears linkUp, every
     * connection-state callback clears connecting, and connectFailed records a failed
     * STATE_CONNECTED.
     */
    boolean linkUp;
    boolean connecting;
    boolean connectFailed;
    /**
     * Set by connect and requestReconnect, and cleared only in WaitAdapterEnabled once the adapter
     * is on.
     */
    boolean connectRequested;

    class GattConnectException extends Exception {
        GattConnectException(String msg) {
            super(msg);
        }
    }


    GattConnection(Context context, GattEventListener listener) {
        // Init a void (unconnected) manager
        this.context = context;
        this.listener = listener;
        // The no-argument Handler binds to the constructing thread's Looper, so every
        // state-machine run executes on that thread.
        handler = new Handler();

        //
        // register events
        //
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(adapterReceiver, filter);

        BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Without an adapter, connect() does nothing, so deviceAddress stays null and the machine
        // stays Stopped.
        bluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        if (bluetoothAdapter != null) {
            adapterEnabled = bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
        } else {
            Log.e("GattConnectionL1", "This target has no bluetooth adapter");
        }
    }


    @Override
    public void close() {
        // teardown
        synchronized (lock) {
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
                gatt = null;
                deviceAddress = null;
                Log.d("GattConnectionL1", "Close()");
            }
            context.unregisterReceiver(adapterReceiver);
        }
    }

    final void postStateRun() {handler.post(stateRunnable);}

    /**
     * With the address gone, the machine leaves its waiting states, disconnects first when
     * Connected, and ends in Stopped with onIdle.
     */
    void clearDeviceAddress() {
        synchronized (lock) {
            deviceAddress = null;
        }
        postStateRun();
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public boolean isStopped() {
        return state == ConnectState.Stopped;
    }

    void requestReconnect() {
        synchronized (lock) {
            connectRequested = true;
        }
        postStateRun();
    }

    // Returns true if device at this address seems to have been connected to recently
    final boolean isRecentlyConnected(String address) {
        // 60*60*4*1000 = 14,400,000 ms, four hours; an address never recorded returns false.
        final long DISCOVERY_SKIP_TIME = 60L * 60 * 4 * 1000;
        return recentConnects.containsKey(address) && (System.currentTimeMillis()-recentConnects.get(address)) < DISCOVERY_SKIP_TIME;
    }

    final void recordConnectTime(String address) {
        recentConnects.put(address, System.currentTimeMillis());
    }

    final void postStateRunDelayed(long millis) {handler.postDelayed(stateRunnable, millis);}

    //
    // Initiates the procedure of connecting to the device at specified bluetooth address
    // Guaranteed to return promptly.
    // If connection fails (times out, or physical link is dropped)
    // procedure is reattempted until disconnection is issued
    //
    void connect(String deviceAddress) {
        if (bluetoothAdapter != null) {
            // Only the enable prompt is shown; the request below is still recorded, and the
            // machine waits in WaitAdapterEnabled until the adapter turns on.
            // FLAG_ACTIVITY_NEW_TASK is required when context is not an Activity.
            if (!adapterEnabled) {
                final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(enableBtIntent);
            }

            synchronized (lock) {
                this.deviceAddress = deviceAddress;
                // connectRequested makes a machine in Discovering, WaitForConnect or Connected
                // drop its current attempt and start over with the new address.
                connectRequested = true;
            }

            postStateRun();
        }
    }

    final void setState(ConnectState newstate) {
        // Only a real change is logged and stored; the callers in ConnectStateMachine hold lock.
        if (state != newstate) {
            Log.d("GattConnectionL1", String.format(Locale.getDefault(),"Switch state: %s -> %s", state.toString(), newstate.toString()));
            state = newstate;
        }
    }

}
