package com.zalletro.sensitivusgauge.btsmart;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import com.zalletro.sensitivusgauge.PowerMeterApp;
import com.zalletro.sensitivusgauge.R;

/**
 * Maps GATT callbacks onto owner state and eventWaiter bits: 1 on write, 8 on read, 32 on
 * disconnect.
 */
class GattCallbackAdapter implements GattManager.GattListener {

    final BikeSensorProtocol owner;

    GattCallbackAdapter(BikeSensorProtocol owner) {
        this.owner = owner;
    }

    @Override
    public void onDeviceDisconnected(String deviceAddress) {
        // Synchronizing on this adapter keeps connect and disconnect handling from interleaving.
        synchronized (this) {
            owner.clearCharacteristics();
            owner.setState(BikeSensorProtocol.ConnectionState.Disconnected);
            owner.eventWaiter.signal(32);
            owner.bootloaderVersion = null;
            owner.applicationVersion = null;
            owner.tripStatus = null;
            // Listener hears the null version only when one had been reported.
            if (owner.versionInformation != null) {
                owner.versionInformation = null;
                owner.listener.onVersionInformation(null);
            }
            owner.protocolVersion = 0;
            owner.secondaryFeatures = 0;
            owner.featureFlags = 0;
            owner.notifyPending = false;

            owner.readProtocolVersion = null;

            // notifyAll wakes any thread waiting on replyBuffers so it sees the cleared slots
            // instead of waiting on.
            synchronized(owner.replyBuffers) {
                for (int i = 0; i < owner.replyBuffers.length; i++) {
                    owner.replyBuffers[i] = null;
                }
                owner.replyBuffers.notifyAll();
            }

            owner.listener.onDisconnected(deviceAddress);
        }
    }

    @Override
    public void onDeviceConnected(String deviceAddress) {
        synchronized (this) {
            // connectTask sends commands and waits for replies, so it runs off this callback
            // thread.
            if (owner.discoverCharacteristics()) {
                owner.setState(BikeSensorProtocol.ConnectionState.ConnectingServices);

                // Use a thread to handle the remaining connection duties
                (new Thread(owner.connectTask)).start();
            } else {
                // Attempts 1 and 2 reconnect; the third releases the device and reports an error.
                // ServiceDiscoveryTask resets the count after success.
                owner.resetCount++;

                if (owner.resetCount < 3) {
                    Log.w("BikeSensorProtocol", "Target has not SG service");
                    owner.setState(BikeSensorProtocol.ConnectionState.Disconnected);
                    owner.gattManager.connectDevice();
                }
                else {
                    Log.e("BikeSensorProtocol", "Target has not SG service. Fail permanent.");
                    owner.setState(BikeSensorProtocol.ConnectionState.Disconnected);
                    owner.gattManager.releaseDevice();
                    owner.listener.onErrorMessage(R.string.incompatible_power_meter);
                    PowerMeterApp.reportException(new Exception("Target has not SG service. Fail permanent."));
                }
            }
        }
    }

    @Override
    public void onCharacteristicWritten(BluetoothGattCharacteristic characteristic, boolean success) {
        // A failed write is only logged, so nothing waiting on bit 1 is woken by it.
        if (characteristic == owner.dataCharacteristic) {
            if (success) {
                owner.eventWaiter.signal(1);
            } else {
                Log.d("BikeSensorProtocol", "Error event on data characteristic");
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        // Matched by identity; characteristics nulled in bootloader mode or on disconnect never
        // match and fall through to the warning.
        if (characteristic == owner.replyCharacteristic) {
            // Handle command replies
            owner.dispatchNotification(owner.replyCharacteristic.getValue());
        } else if (characteristic == owner.cadenceMeasurement) {
            owner.handleCscMeasurement();
        } else if (characteristic == owner.powerMeasurement) {
            owner.sendPowerMeasurement();
        } else if (characteristic == owner.primarySensorCharacteristic) {
            owner.listener.onPrimarySensorData(owner.primarySensorCharacteristic.getValue());
        } else if (characteristic == owner.secondarySensorCharacteristic) {
            owner.listener.onSecondarySensorData(owner.secondarySensorCharacteristic.getValue());
        } else if (characteristic == owner.batteryCharacteristic) {
            owner.handleBatteryLevel();
        } else {
            Log.w("BikeSensorProtocol", "Unknown change: " + characteristic.getUuid().toString());
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGattCharacteristic characteristic, boolean success) {
        // Failed reads raise no signal.
        if (success) {
            owner.eventWaiter.signal(8);
        }
    }
}
