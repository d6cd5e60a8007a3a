/*
 * Wraps one BluetoothGatt connection. GattConnection does the connecting and reconnecting,
 * BleGattCallback writes its events back into the gatt, state and discovery fields here, and
 * GattListener receives characteristic and connect events. Reads, writes and notification setup
 * check the state and gatt under this object's lock, the same lock onServicesDiscovered takes, and
 * retry rejected platform calls after short sleeps. Notification setup is synchronous: it writes
 * the CCCD descriptor, then blocks on notificationWaiter until flag 32 (written) or 64
 * (disconnected) is raised, so callers of these methods block their own thread.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.zalletro.sensitivusgauge.util.EventFlags;

import java.lang.reflect.Method;
import java.util.UUID;

class GattManager {
    private final GattConnection.GattEventListener gattCallback;
    final GattConnection deviceConnector;
    final GattListener listener;
    /**
     * BleGattCallback raises 32 on a successful descriptor write and 64 on disconnect;
     * setNotificationEnabled waits on both.
     */
    final EventFlags notificationWaiter = new EventFlags();
    /**
     * Runs on the main looper; it executes the discovery retry and timeout tasks that
     * BleGattCallback posts.
     */
    final Handler handler;
    final Runnable discoveryRetryTask = new DiscoverServicesRunnable(this);
    final Runnable discoveryTimeoutTask = new DiscoverTimeoutRunnable(this);

    /**
     * Set on connect and cleared by onDisconnected without taking the lock, so methods that do not
     * hold the lock copy it into a local before using it.
     */
    BluetoothGatt gatt;
    ConnectionState state = ConnectionState.Closed;
    int discoveryAttemptsLeft;
    /**
     * Remaining discovery repeats after an empty service list; BleGattCallback sets it to 3 on
     * each connect.
     */
    int discoveryRetries;
    /**
     * Because writeCharacteristicWithRetry pre-decrements, 20 yields at most 19 write attempts.
     */
    private final int retryLimit = 20;

    /**
     * Read and write calls require Connected; DiscoveringServices follows a connect,
     * WaitForConnect follows failed discovery, and Closed is set when the connector goes idle.
     */
    enum ConnectionState {
        Closed,
        WaitForConnect,
        DiscoveringServices,
        Connected
    }

    interface GattListener {
        void onCharacteristicChanged(BluetoothGattCharacteristic characteristic);
        void onCharacteristicRead(BluetoothGattCharacteristic characteristic, boolean success);
        void onCharacteristicWritten(BluetoothGattCharacteristic characteristic, boolean success);

        void onDeviceConnected(String address);

        void onDeviceDisconnected(String address);
    }

    GattManager(Context ctx, GattListener listener) {
        this.listener = listener;
        this.handler = new Handler(ctx.getMainLooper());

        // The callback is built before the connector because GattConnection receives it in its
        // constructor.
        gattCallback = new BleGattCallback(this);

        deviceConnector = new GattConnection(ctx, gattCallback);
    }

    boolean isBonded() {
        // The local copy stops a concurrent disconnect from nulling the field between the null
        // check and getDevice().
        BluetoothGatt gatt = this.gatt;
        BluetoothDevice device;
        return gatt != null &&
                (device = gatt.getDevice()) != null &&
                (device.getBondState() == BluetoothDevice.BOND_BONDED);
    }

    public boolean isStopped() {
        return deviceConnector.isStopped();
    }

    void disconnect() {
        deviceConnector.close();
    }

    void connectDevice() {
        deviceConnector.requestReconnect();
    }

    /**
     * removeBond is called through reflection; any failure, including a missing method, is caught
     * and only logged.
     */
    void unpairDevice() {
        try {
            if (gatt != null) {
                BluetoothDevice device = gatt.getDevice();
                Log.d("GattConnectionL2", "Start unpairing from " + device.getAddress());
                Method m = device.getClass().getMethod("removeBond", (Class[]) null);
                m.invoke(device, (Object[]) null);
                Log.d("GattConnectionL2", "Unpairing finished.");
            } else {
                Log.w("GattConnectionL2", "Trying to unpair while not connected");
            }
        } catch (Exception e) {
            Log.e("GattConnectionL2", "removeBond failed", e);
        }
    }

    /**
     * Returns false when the platform rejects setValue or writeCharacteristic, which the caller
     * retries; a null gatt throws instead and ends the retry loop.
     */
    private boolean writeCharacteristicRaw(BluetoothGattCharacteristic characteristic, byte[] data) throws GattException {
        if (!characteristic.setValue(data)) {
            Log.w("GattConnectionL2", "BluetoothGattCharacteristic.setvalue() failed");
            return false;
        }
        BluetoothGatt gatt = this.gatt;
        if (gatt == null) {
            throw new GattException();
        }
        if (!gatt.writeCharacteristic(characteristic)) {
            Log.w("GattConnectionL2", "BluetoothGatt.writeCharacteristic() failed");
            return false;
        }
        return true;
    }

    /**
     * Only logs and stores the change; no listener is notified here.
     */
    void setState(ConnectionState newState) {
        if (state != newState) {
            Log.d("GattConnectionL2", "Switch state: " + state.toString() + " -> " + newState.toString());
            state = newState;
        }
    }

    void connectToAddress(String address) {
        deviceConnector.connect(address);
    }

    void releaseDevice() {
        deviceConnector.clearDeviceAddress();
    }

    /**
     * true means a read request was accepted, not that data arrived; the value comes later through
     * onCharacteristicRead.
     */
    boolean readCharacteristicSafe(BluetoothGattCharacteristic characteristic) throws GattException {
        synchronized (this) {
            if (state != ConnectionState.Connected) throw new GattException("Not connected");
            // With the pre-decrement, 4 gives three attempts: the counter goes 3, 2, 1 and then 0,
            // and 0 returns false.
            int retries = 4;
            while (--retries > 0) {
                if (gatt == null) throw new GattException();
                if (gatt.readCharacteristic(characteristic)) break;
                Log.w("GattConnectionL2", "BluetoothGatt.readCharacteristic failed");
                try {
                    Thread.sleep(10);
                } catch (InterruptedException ignored) {}
            };
            return retries > 0;
        }
    }

    /**
     * Returns null when the device has no service with that UUID, which BluetoothGatt.getService
     * does; it throws only when there is no connection.
     */
    BluetoothGattService getGattService(UUID uuid) throws GattException {
        synchronized (this) {
            if (gatt == null) throw new GattException();
            return gatt.getService(uuid);
        }
    }

    void setNotificationEnabled(BluetoothGattCharacteristic characteristic, boolean enabled) throws GattException {
        if (enabled) {
            Log.d("GattConnectionL2", "Enable notification on " + characteristic.getUuid().toString());
        }

        byte[] mode = enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;

        notificationWaiter.awaitFlags(96, 0);
        // With the pre-decrement, 5 gives four attempts; each continue or wait timeout uses one of
        // them.
        int tries = 5;
        while (--tries > 0) {
            synchronized (this) {
                // With no connection the loop simply ends, with no exception and no final error
                // log.
                if (gatt == null) {
                    break;
                }

                if (gatt.setCharacteristicNotification(characteristic, enabled)) {
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(GattUuids.CLIENT_CONFIG_DESCRIPTOR);
                    if (descriptor == null) {
                        Log.w("GattConnectionL2", "BluetoothGattCharacteristic has no CCCD descriptor");
                        break;
                    }

                    // A rejected descriptor write retries at once without waiting, because no
                    // callback will come for it.
                    if (!writeDescriptorValue(descriptor, mode)) {
                        continue;
                    }
                } else {
                    Log.w("GattConnectionL2", "BluetoothGat.setCharacteristicNotification() failed");
                    continue;
                }
            }

            // The wait happens outside the lock, so other synchronized calls and
            // onServicesDiscovered are not blocked for up to 1000 ms.
            int result = notificationWaiter.awaitFlags(32, 1000);
            // The disconnect bit is checked first, so a disconnect wins over a write reported in
            // the same wake-up.
            if ((result & 64) == 64)
                throw new GattException();
            if ((result & 32) == 32)
                break;

            Log.d("GattConnectionL2", "Retry enable notification on " + characteristic.getUuid().toString());
        }
        // tries reaches 0 only when all four attempts failed; the breaks for a null gatt or a
        // missing CCCD leave it positive and skip this log.
        if (tries <= 0)
            Log.e("GattConnectionL2", "Can't enabled notification on " + characteristic.getUuid().toString());
    }

    String getDeviceAddress() {
        return deviceConnector.getDeviceAddress();
    }

    void enableNotifications(BluetoothGattCharacteristic characteristic) throws GattException {
        setNotificationEnabled(characteristic, true);
    }

    /**
     * Returns false when the platform rejects the write, and setNotificationEnabled turns that
     * into another try; completion arrives later through onDescriptorWrite.
     */
    private boolean writeDescriptorValue(BluetoothGattDescriptor descriptor, byte[] value) throws GattException {
        if (gatt == null) {
            throw new GattException("Not connected");
        } else {
            if (!descriptor.setValue(value)) {
                Log.w("GattConnectionL2", "BluetoothGattDescriptor.setvalue() failed");
                return false;
            } else if (!gatt.writeDescriptor(descriptor)) {
                Log.w("GattConnectionL2", "BluetoothGatt.writeDescriptor() failed");
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * The lock is held across every retry, so up to 19 attempts with 50 ms sleeps, about 0.95 s,
     * block other synchronized calls.
     */
    boolean writeCharacteristicWithRetry(BluetoothGattCharacteristic characteristic, byte[] data) throws GattException {
        synchronized (this) {
            if (state != ConnectionState.Connected)
                throw new GattException("Not connected");

            int i = retryLimit;
            while (true) {
                if (--i <= 0) {
                    return false;
                } else if (writeCharacteristicRaw(characteristic, data)) {
                    return true;
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ignore) { }
                }
            }
        }
    }

}
