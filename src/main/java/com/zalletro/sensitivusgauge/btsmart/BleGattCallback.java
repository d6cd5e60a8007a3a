/*
 * Receives GattConnection events and applies them to GattManager's shared fields: the gatt handle,
 * the connection state and the discovery retry counter. Connect schedules discovery and a timeout
 * on GattManager's handler, and a discovery result cancels the timeout and either reaches
 * Connected, retries or asks the connector to reconnect. Flag 32 on notificationWaiter marks a
 * successful descriptor write and flag 64 a disconnect; GattManager.setNotificationEnabled blocks
 * on these flags. Characteristic events are passed on to the GattListener.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

/**
 * Bridges connector events into GattManager and drives its state: connect, then service
 * discovery, then Connected.
 */
class BleGattCallback implements GattConnection.GattEventListener {
    final GattManager connection;

    BleGattCallback(GattManager connection) {
        this.connection = connection;
    }

    @Override
    public void onConnected(BluetoothGatt gatt) {
        Log.d("GattConnectionL2", "Connect success. Start discovery");

        // The handle is stored before discovery starts, because onServicesDiscovered reads
        // services through connection.gatt.
        connection.gatt = gatt;
        connection.discoveryAttemptsLeft = 1;
        // These counters are reset on every connect, so a reconnect gets a fresh set of three
        // empty-result retries.
        connection.discoveryRetries = 3;
        connection.setState(GattManager.ConnectionState.DiscoveringServices);

        // discoveryRetryTask runs after 200 ms and discoveryTimeoutTask after 8000 ms; a discovery
        // result removes the pending timeout.
        connection.handler.postDelayed(connection.discoveryRetryTask, 200);
        connection.handler.postDelayed(connection.discoveryTimeoutTask, 8000);
    }

    @Override
    public void onDisconnected(BluetoothGatt gatt) {
        // The state is not changed here, and the listener is told only if Connected had been
        // reached, so a drop during discovery is not reported as a disconnect.
        connection.gatt = null;
        if (connection.state == GattManager.ConnectionState.Connected) {
            connection.listener.onDeviceDisconnected(gatt.getDevice().getAddress());
        }
        // Raising 64 wakes a pending setNotificationEnabled wait, which then throws GattException
        // instead of waiting out its 1 s timeout.
        connection.notificationWaiter.raiseFlags(64);
    }

    @Override
    public void onIdle() {
        connection.setState(GattManager.ConnectionState.Closed);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Same lock as the synchronized GattManager operations, so none of them runs halfway
        // through a state change.
        synchronized (connection) {
            // The timeout is removed first so it cannot fire after a result has already been
            // handled.
            connection.handler.removeCallbacks(connection.discoveryTimeoutTask);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.d("GattConnectionL2", "Services discovered");
                int serviceCount = 0;

                for (BluetoothGattService service : connection.gatt.getServices()) {
                    Log.i("GattConnectionL2", "Got service: " + service.getUuid().toString());
                    ++serviceCount;
                }
                // Services are only counted to check for an empty list; the listener is told about
                // the device only once at least one service was found.
                if (serviceCount > 0) {
                    connection.setState(GattManager.ConnectionState.Connected);
                    String address = gatt.getDevice().getAddress();
                    connection.listener.onDeviceConnected(address);
                } else if (connection.discoveryRetries > 0) {
                    Log.w("GattConnectionL2", "Service discovery fail. Retrying");
                    --connection.discoveryRetries;
                    connection.handler.postDelayed(connection.discoveryRetryTask, 200);
                    connection.handler.postDelayed(connection.discoveryTimeoutTask, 8000);
                } else {
                    Log.e("GattConnectionL2", "Service discovery fail. Gave up");
                    // Once retries run out, the state drops to WaitForConnect and the connector is
                    // asked to reconnect.
                    connection.setState(GattManager.ConnectionState.WaitForConnect);
                    connection.deviceConnector.requestReconnect();
                }
            } else {
                // A non-success status is not retried and goes straight to a reconnect request.
                Log.d("GattConnectionL2", "Service discovery fail");
                connection.setState(GattManager.ConnectionState.WaitForConnect);
                connection.deviceConnector.requestReconnect();
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        connection.listener.onCharacteristicChanged(characteristic);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Failed reads are still forwarded with success false, so the listener is always told when
        // a requested read ends.
        boolean success = status == BluetoothGatt.GATT_SUCCESS;
        if (!success)
            Log.w("GattConnectionL2", "characteristicRead failed for " + characteristic.getUuid().toString());
        connection.listener.onCharacteristicRead(characteristic, success);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        boolean success = status == BluetoothGatt.GATT_SUCCESS;
        if (!success)
            Log.w("GattConnectionL2", "characteristicWrite failed for " + characteristic.getUuid().toString());
        connection.listener.onCharacteristicWritten(characteristic, success);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Only a successful write raises flag 32; a failure is only logged, so
        // setNotificationEnabled waits out its 1 s and tries again.
        if (status == BluetoothGatt.GATT_SUCCESS)
            connection.notificationWaiter.raiseFlags(32);
        else
            Log.w("GattConnectionL2", "descriptorWrite failed for " + descriptor.getUuid().toString());
    }
}
