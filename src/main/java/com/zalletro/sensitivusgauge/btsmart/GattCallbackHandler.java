/*
 * Receives GATT callbacks for handles created with owner.gattCallback and passes on only those
 * whose gatt is the same object as owner.gatt, so events from a closed or replaced handle are
 * dropped. Data and service callbacks go straight to owner.listener. Connection-state changes do
 * not reach the listener; they update the connecting, connectFailed and linkUp flags under
 * owner.lock and post a state-machine run.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

//
// Bluetooth internal events handling
//
class GattCallbackHandler extends BluetoothGattCallback {
    private final GattConnection owner;

    GattCallbackHandler(GattConnection owner) {
        this.owner = owner;
    }


    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // This is a reference comparison: after closeGatt, owner.gatt is null and no longer
        // matches the old handle.
        if (owner.gatt == gatt)
            owner.listener.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        if (owner.gatt == gatt)
            owner.listener.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (owner.gatt == gatt)
            owner.listener.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        boolean statechange = false;
        synchronized (owner.lock) {
            // A callback for a foreign handle only logs and leaves statechange false, so no run is
            // posted.
            if (owner.gatt == gatt) {
                statechange = true;
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTED:
                        // Either status ends connecting; WaitForConnect then reads connectFailed
                        // to choose between Connected and a reconnect.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            Log.d("GattConnectionL1", "onConnectionStateChange(STATE_CONNECTED, SUCCESS)");
                            owner.connecting = false;
                            owner.connectFailed = false;
                        } else {
                            Log.d("GattConnectionL1", "onConnectionStateChange(STATE_CONNECTED, FAIL)");
                            owner.connecting = false;
                            owner.connectFailed = true;
                        }
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            Log.d("GattConnectionL1", "onConnectionStateChange(STATE_DISCONNECTED, SUCCESS)");
                        } else {
                            Log.d("GattConnectionL1", "onConnectionStateChange(STATE_DISCONNECTED, FAIL)");
                        }
                        owner.connecting = false;
                        // linkUp is cleared whatever the status; Connected, Disconnecting and
                        // WaitForConnect react to it.
                        owner.linkUp = false;
                        break;
                    default:
                        // Other states, such as STATE_CONNECTING, change no flag and post no run.
                        statechange = false;
                        Log.w("GattConnectionL1", "Unknown BluetoothGatt state: " + newState);
                        break;
                }
            } else {
                Log.w("GattConnectionL1", "Unknown GATT");
            }
            // The post only queues the runnable on the handler; when it runs, it takes the same
            // lock.
            if (statechange)
                owner.postStateRun();
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        if (owner.gatt == gatt)
            owner.listener.onDescriptorWrite(gatt, descriptor, status);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        if (owner.gatt == gatt)
            owner.listener.onServicesDiscovered(gatt, status);
    }
}
