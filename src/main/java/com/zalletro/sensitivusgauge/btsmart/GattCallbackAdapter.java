/*
 * Turns the GATT link's connect, disconnect, write, read and change events into state changes and
 * calls on the owning BikeSensorProtocol. Connect and disconnect handling lock this adapter, so
 * one cannot run while the other is partway through. A disconnect clears the owner's cached device
 * state and wakes any thread blocked on replies. A connect either hands the remaining setup to the
 * owner's discovery task on a new thread or retries a limited number of times. Write, read and
 * change events raise flags on the owner's event waiter or route values to the owner's handlers
 * and listener.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.zalletro.sensitivusgauge.PowerMeterApp;
import com.zalletro.sensitivusgauge.R;

class GattCallbackAdapter implements GattManager.GattListener {

    final BikeSensorProtocol owner;

    GattCallbackAdapter(BikeSensorProtocol owner) {
        this.owner = owner;
    }

    @Override
    public void onDeviceDisconnected(String deviceAddress) {
        // Locking this adapter keeps a late connect callback from interleaving with the reset
        // below.
        synchronized (this) {
            owner.clearCharacteristics();
            owner.setConnectionState(BikeSensorProtocol.ConnectionState.Disconnected);
            // Raising flag bit 32 wakes code that waits on the event waiter, so it does not block
            // on a device that is gone.
            owner.eventWaiter.raiseFlags(32);
            owner.bootloaderVersion = null;
            owner.applicationVersion = null;
            owner.tripStatus = null;
            // The listener hears about lost version information only if some was present, so
            // repeated disconnects do not send repeated null reports.
            if (owner.versionInformation != null) {
                owner.versionInformation = null;
                owner.listener.onVersionInformation(null);
            }
            owner.batteryLevel = 0;
            owner.cscFeatures = 0;
            owner.powerFeatures = 0;
            owner.notifyPending = false;

            owner.factorySettings = null;

            // Each reply slot is nulled and waiters on the array are woken while its lock is held.
            // A thread waiting for a command reply therefore wakes up and sees no reply, rather
            // than waiting forever.
            synchronized(owner.replyBuffers) {
                for (int i = 0; i < owner.replyBuffers.length; i++) {
                    owner.replyBuffers[i] = null;
                }
                owner.replyBuffers.notifyAll();
            }

            // The listener is told last, after all cached state has been reset.
            owner.listener.onDisconnected(deviceAddress);
        }
    }

    @Override
    public void onDeviceConnected(String deviceAddress) {
        synchronized (this) {
            // serviceDiscoveryTask sends commands and waits for replies, so it runs off this callback
            // thread.
            if (owner.discoverCharacteristics()) {
                owner.setConnectionState(BikeSensorProtocol.ConnectionState.ConnectingServices);

                // Use a thread to handle the remaining connection duties
                (new Thread(owner.serviceDiscoveryTask)).start();
            } else {
                // A successful discovery task sets this counter back to 0. From there, the first
                // and second failed discoveries make it 1 and 2 and trigger a reconnect. The third
                // makes it 3 and takes the permanent-failure branch.
                owner.resetCount++;

                if (owner.resetCount < 3) {
                    Log.w("BikeSensorProtocol", "Target has not SG service");
                    owner.setConnectionState(BikeSensorProtocol.ConnectionState.Disconnected);
                    owner.gattManager.connectDevice();
                }
                else {
                    Log.e("BikeSensorProtocol", "Target has not SG service. Fail permanent.");
                    owner.setConnectionState(BikeSensorProtocol.ConnectionState.Disconnected);
                    owner.gattManager.releaseDevice();
                    owner.listener.onConnectFailed(R.string.incompatible_power_meter);
                    PowerMeterApp.reportException(new Exception("Target has not SG service. Fail permanent."));
                }
            }
        }
    }

    @Override
    public void onCharacteristicWritten(BluetoothGattCharacteristic characteristic, boolean success) {
        // Only a successful write to the data characteristic raises flag bit 1. A failed write is
        // logged but raises nothing, so nothing wakes a waiter for that write.
        if (characteristic == owner.dataCharacteristic) {
            if (success) {
                owner.eventWaiter.raiseFlags(1);
            } else {
                Log.d("BikeSensorProtocol", "Error event on data characteristic");
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        // Characteristics are matched by reference against the owner's cached objects. A field
        // nulled in bootloader mode therefore never matches, and its change falls through to the
        // unknown-change log.
        if (characteristic == owner.replyCharacteristic) {
            // Handle command replies
            owner.dispatchNotification(owner.replyCharacteristic.getValue());
        } else if (characteristic == owner.cadenceMeasurement) {
            owner.handleCadenceMeasurement();
        } else if (characteristic == owner.powerMeasurement) {
            owner.handlePowerMeasurement();
        } else if (characteristic == owner.sensorCharacteristicF) {
            owner.listener.onData(owner.sensorCharacteristicF.getValue());
        } else if (characteristic == owner.sensorCharacteristicG) {
            owner.listener.onRawBytes(owner.sensorCharacteristicG.getValue());
        } else if (characteristic == owner.batteryCharacteristic) {
            owner.readBatteryLevel();
        } else {
            Log.w("BikeSensorProtocol", "Unknown change: " + characteristic.getUuid().toString());
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, boolean success) {
        if (success) {
            // Any successful read raises flag bit 8, whatever the characteristic, and a failed
            // read raises nothing.
            owner.eventWaiter.raiseFlags(8);
        }
    }
}
