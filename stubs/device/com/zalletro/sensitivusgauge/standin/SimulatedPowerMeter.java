// Stand-in for the power meter: a simulated BLE device on Robolectric's Bluetooth shadows. It
// answers the app's own GATT calls (services, CCCD writes, reads, command writes) from a state it
// keeps, and sends the live data that its caller sets. Compiled with the tests and the start.
// It holds no trip licence and no key: the signed licence commands are refused.
package com.zalletro.sensitivusgauge.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

public class SimulatedPowerMeter implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    static final String BASE = "-990A-11E5-8994-FEFF819CDC9F";
    static final UUID SG_SERVICE = UUID.fromString("00000001" + BASE);
    static final UUID COMMAND = UUID.fromString("00000010" + BASE);
    static final UUID SENSOR_F = UUID.fromString("00000011" + BASE);
    static final UUID SENSOR_G = UUID.fromString("00000012" + BASE);
    static final UUID DATA = UUID.fromString("00000013" + BASE);
    static final UUID REPLY = UUID.fromString("00000014" + BASE);
    static final UUID CCCD = uuid16(0x2902);

    public final String address;
    public final String name;

    // The device's state. Every reply is computed from it.
    public volatile boolean bootloader;
    public volatile boolean asleep;
    public int bootloaderMajor = 0, bootloaderMinor = 7;
    public int applicationMajor = 1, applicationMinor = 40;
    public int hardwareType = 71, hardwareRevision = 2, clientCode = 5;
    public byte subscriptionCategory = 0, firmwareMinimumMajor = 1, firmwareMinimumMinor = 20;
    public int battery = 87;
    public int zeroValue = 0;
    /** A1, B1, C1, Z1, Z3, A2, B2, C2, Z2, Z4, battery factor, temperature offset; as saved. */
    public final int[] calibration = {1000, 20, 300, 4000, 5, 1100, 21, 310, 4100, 6, 512, -3};
    private final int[] pendingCalibration = calibration.clone();
    public short offsetTenths;
    public byte mode, sensorAveraging;
    public int userFlags;
    public int sleepTimeout = 600;
    public int indicationMask;
    public final List<byte[]> anomalies = Collections.synchronizedList(new ArrayList<>());
    public final byte[] memory = new byte[4096];
    public final int[] compensation = new int[32];
    public final short[][] testbedParams = new short[4][8];
    /** Readings that the 'B' indication and the ADC command report. */
    public short gauge1 = 2010, gauge2 = 2020, gauge3 = 2030, gauge4 = 2040, gaugeRef = 2048;
    public short batteryMillivolts = 3950;
    public byte temperature = 21, accelX = 0, accelY = 35, accelZ = -40;
    public float torque = 1.5f;
    /** Hex of every command received, in order. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());

    private final byte[] longArgument = new byte[64];
    private final ByteArrayOutputStream imageInfo = new ByteArrayOutputStream();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private ByteArrayOutputStream dataTarget;
    private boolean imageChecked;
    private final Set<UUID> notifying = Collections.synchronizedSet(new HashSet<>());
    private final Handler main = new Handler(Looper.getMainLooper());

    private volatile BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic reply, sensorF, sensorG, powerMeasurement, batteryLevel;
    private int sequence;

    /**
     * Puts the meter in range: the adapter's device for this address gets the name, the LE type
     * and this simulation for its GATT connections.
     */
    public SimulatedPowerMeter(String address, String name) {
        this.address = address;
        this.name = name;
        for (int i = 0; i < memory.length; i++) {
            memory[i] = (byte) (i * 7 + 3);
        }
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setGattConnectionInterceptor(this);
    }

    public BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        notifying.clear();
        dataTarget = null;
        if (!asleep) {
            BluetoothGattService sg = new BluetoothGattService(SG_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            sg.addCharacteristic(characteristic(COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE, null));
            sg.addCharacteristic(characteristic(DATA, BluetoothGattCharacteristic.PROPERTY_WRITE, null));
            reply = characteristic(REPLY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
            sg.addCharacteristic(reply);
            shadow.allowCharacteristicNotification(reply);
            if (!bootloader) {
                sensorF = characteristic(SENSOR_F, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
                sensorG = characteristic(SENSOR_G, BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
                sg.addCharacteristic(sensorF);
                sg.addCharacteristic(sensorG);
                shadow.allowCharacteristicNotification(sensorF);
                shadow.allowCharacteristicNotification(sensorG);

                BluetoothGattService power = new BluetoothGattService(uuid16(0x1818), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                powerMeasurement = characteristic(uuid16(0x2A63), BluetoothGattCharacteristic.PROPERTY_NOTIFY, null);
                power.addCharacteristic(powerMeasurement);
                // Feature bit 3: crank revolution data, so the app needs no CSC service.
                power.addCharacteristic(characteristic(uuid16(0x2A65), BluetoothGattCharacteristic.PROPERTY_READ, new byte[] {9, 0, 0, 0}));
                power.addCharacteristic(characteristic(uuid16(0x2A64), BluetoothGattCharacteristic.PROPERTY_NOTIFY, null));
                power.addCharacteristic(characteristic(uuid16(0x2A66), BluetoothGattCharacteristic.PROPERTY_WRITE, null));
                shadow.allowCharacteristicNotification(powerMeasurement);

                BluetoothGattService batteryService = new BluetoothGattService(uuid16(0x180F), BluetoothGattService.SERVICE_TYPE_PRIMARY);
                batteryLevel = characteristic(uuid16(0x2A19),
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY, new byte[] {(byte) battery});
                batteryService.addCharacteristic(batteryLevel);
                shadow.allowCharacteristicNotification(batteryLevel);
                shadow.addDiscoverableService(power);
                shadow.addDiscoverableService(batteryService);
            }
            shadow.addDiscoverableService(sg);
        }
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Radio());
        gatt = newGatt;
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties, byte[] value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        if (value != null) {
            c.setValue(value);
        }
        return c;
    }

    static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805F9B34FB", id));
    }

    public boolean isConnected() {
        BluetoothGatt g = gatt;
        return g != null && shadowOf(g).isConnected();
    }

    /** A Cycling Power measurement: watts, L/R balance in percent, crank revolutions and time. */
    public void sendPower(int watts, int balancePercent, int crankRevolutions, int crankTime) {
        ByteBuffer b = le(9).putShort((short) 0x21).putShort((short) watts).put((byte) (balancePercent * 2))
                .putShort((short) crankRevolutions).putShort((short) crankTime);
        notify(powerMeasurement, b.array());
    }

    public void sendBattery(int percent) {
        battery = percent;
        notify(batteryLevel, new byte[] {(byte) percent});
    }

    /** The 'B' indication, sent only while the app's mask asks for it; 'C' below likewise. */
    public void sendSensorInput() {
        if ((indicationMask & 1) != 0) {
            notify(reply, le(20).put((byte) 'B').put((byte) 0).putShort(batteryMillivolts).putShort(gauge1).putShort(gauge3)
                    .putShort((short) (torque * 64)).putShort(gaugeRef).put(accelX).put(accelY).put(accelZ).put(temperature)
                    .putShort(gauge2).putShort(gauge4).array());
        }
    }

    public void sendPedalling(int smoothnessPercent, int effectivenessPercent) {
        if ((indicationMask & 2) != 0) {
            notify(reply, new byte[] {'C', 0, (byte) (smoothnessPercent * 2), (byte) (effectivenessPercent * 2), 3});
        }
    }

    /** The 'D' indication while the app's mask asks for it: a 2-byte header, then one raw force per gauge. */
    public void sendForces(int... raw) {
        if ((indicationMask & 4) != 0) {
            ByteBuffer b = le(2 + 4 * raw.length).put((byte) 'D').put((byte) 0);
            for (int r : raw) {
                b.putInt(r);
            }
            notify(reply, b.array());
        }
    }

    /** One packet of each raw stream while the app listens: opaque bytes on F, samples on G. */
    public void sendRawStreams(int samples) {
        if (notifying.contains(SENSOR_F)) {
            notify(sensorF, new byte[] {(byte) sequence, 1, 2, 3, 4, 5, 6, 7, 8});
        }
        if (notifying.contains(SENSOR_G)) {
            ByteBuffer b = le(1 + 4 * samples);
            b.put((byte) (sequence + samples - 1));
            for (int i = 0; i < samples; i++) {
                b.putShort((short) (1000 + sequence + i)).put((byte) 1).put((byte) 2);
            }
            notify(sensorG, b.array());
        }
        sequence = (sequence + samples) & 0xFF;
    }

    private void notify(BluetoothGattCharacteristic c, byte[] value) {
        BluetoothGatt g = gatt;
        if (c == null || g == null || !isConnected()) {
            return;
        }
        c.setValue(value);
        app.onCharacteristicChanged(g, c);
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] status(int op, int status) {
        return new byte[] {(byte) op, (byte) status};
    }

    /** The reply to one command, or null for none. */
    byte[] answer(byte[] c) {
        int op = c[0] & 0xFF;
        ByteBuffer in = ByteBuffer.wrap(c).order(ByteOrder.LITTLE_ENDIAN);
        switch (op) {
            case 0x0D:
                return bootloader ? new byte[] {0x0D, 0, 0} : status(op, 1);
            case 0x01:
                return new byte[] {1, 0, (byte) bootloaderMajor, (byte) bootloaderMinor};
            case 0x04:
                return new byte[] {4, 0, (byte) applicationMajor, (byte) applicationMinor};
            case 0x08:
                return new byte[] {8, 0, (byte) hardwareType, (byte) hardwareRevision, (byte) clientCode, (byte) (clientCode >> 8),
                        subscriptionCategory, firmwareMinimumMajor, firmwareMinimumMinor, 0};
            case 0x09:
                imageInfo.reset();
                dataTarget = imageInfo;
                return status(op, bootloader ? 0 : 2);
            case 0x0A:
                image.reset();
                dataTarget = image;
                imageChecked = false;
                return status(op, bootloader ? 0 : 2);
            case 0x0B:
                imageChecked = bootloader && imageIsValid();
                return status(op, imageChecked ? 0 : 1);
            case 0x0C:
                if (imageChecked) {
                    install();
                }
                switchMode(false);
                return status(op, 0);
            case 0x22:
                switchMode(true);
                return status(op, 0);
            case 0x20:
                indicationMask = in.getInt(1);
                return status(op, 0);
            case 0x21:
                zeroValue = gaugeRef - (gauge1 + gauge2 + gauge3 + gauge4) / 4;
                return le(4).put((byte) op).put((byte) 0).putShort((short) zeroValue).array();
            case 0x23: {
                ByteBuffer b = le(20).put((byte) op).put((byte) 0).putShort((short) 16);
                for (short g : new short[] {gauge1, gauge2, gauge3, gauge4}) {
                    b.putInt(g * 16);
                }
                return b.array();
            }
            case 0x24:
            case 0x25: {
                int s = op == 0x24 ? 0 : 5;
                return le(20).put((byte) op).put((byte) 0).putInt(calibration[s]).putShort((short) calibration[s + 1]).putShort((short) 0)
                        .putInt(calibration[s + 2]).putInt(calibration[s + 3]).putShort((short) calibration[s + 4]).array();
            }
            case 0x26:
                return le(10).put((byte) op).put((byte) 0).putInt(calibration[10]).putInt(calibration[11]).array();
            case 0x27:
            case 0x28: {
                int s = op == 0x27 ? 0 : 5;
                pendingCalibration[s] = in.getInt(1);
                pendingCalibration[s + 1] = (short) in.getInt(5);
                pendingCalibration[s + 2] = in.getInt(9);
                return status(op, 0);
            }
            case 0x29:
                pendingCalibration[10] = in.getInt(3);
                pendingCalibration[11] = in.getInt(7);
                return status(op, 0);
            case 0x2A:
                System.arraycopy(pendingCalibration, 0, calibration, 0, calibration.length);
                return status(op, 0);
            case 0x2B:
                return le(10).put((byte) op).put((byte) 0).putShort(offsetTenths).put(mode).put(sensorAveraging).putInt(userFlags).array();
            case 0x2C:
                offsetTenths = in.getShort(1);
                mode = c[3];
                sensorAveraging = c[4];
                userFlags = in.getInt(5);
                return status(op, 0);
            case 0x2D:
                sleepTimeout = in.getShort(1) & 0xFFFF;
                return status(op, 0);
            case 0x2E:
                return new byte[] {(byte) op, 0, (byte) anomalies.size()};
            case 0x2F: {
                int index = c[1] & 0xFF;
                if (index >= anomalies.size()) {
                    return status(op, 1);
                }
                ByteBuffer b = ByteBuffer.allocate(19).put((byte) op).put((byte) 0).put((byte) index).put(anomalies.get(index));
                return b.array();
            }
            case 0x30:
                anomalies.clear();
                return status(op, 0);
            case 0x31:
                asleep = true;
                main.postDelayed(this::dropLink, 100);
                return status(op, 0);
            case 0x32: {
                ByteBuffer b = ByteBuffer.allocate(8).put((byte) op).put((byte) 0);
                for (String part : address.split(":")) {
                    b.put((byte) Integer.parseInt(part, 16));
                }
                return b.array();
            }
            case 0x33:
                System.arraycopy(c, 2, longArgument, c[1] & 0xFF, Math.min(c.length - 2, longArgument.length - (c[1] & 0xFF)));
                return status(op, 0);
            case 0x34: {
                ByteBuffer b = le(10).put((byte) op).put((byte) 0).putLong(System.nanoTime());
                return b.array();
            }
            case 0x35:
            case 0x36:
            case 0x3D:
                // No key to check the signature with: the licence commands are refused.
                return status(op, 3);
            case 0x37:
                return new byte[] {(byte) op, 0, 0, 0};
            case 0x38:
                return le(16).put((byte) op).put((byte) 0).put((byte) 8).put((byte) 0)
                        .putInt(accelX * 8 * 8192 / 64).putInt(accelY * 8 * 8192 / 64).putInt(accelZ * 8 * 8192 / 64).array();
            case 0x39:
                for (int i = 0; i < 8; i++) {
                    compensation[(c[1] & 0xFF) + i] = in.getShort(2 + 2 * i);
                }
                return status(op, 0);
            case 0x3B:
                for (int i = 0; i < 8; i++) {
                    testbedParams[c[1] & 3][i] = in.getShort(2 + 2 * i);
                }
                return status(op, 0);
            case 0x3C: {
                ByteBuffer b = le(19).put((byte) op).put((byte) 0);
                for (short p : testbedParams[c[1] & 3]) {
                    b.putShort(p);
                }
                return b.put(c[1]).array();
            }
            case 0x3E:
                subscriptionCategory = c[1];
                firmwareMinimumMajor = c[2];
                firmwareMinimumMinor = c[3];
                return status(op, 0);
            case 0x50: {
                int blocks = in.getShort(2) & 0xFFFF;
                int base = in.getInt(4);
                main.post(() -> sendMemory(base, blocks));
                return status(op, base >= 0 && base + blocks * 16 <= memory.length ? 0 : 1);
            }
            default:
                return status(op, 0xFF);
        }
    }

    private void sendMemory(int base, int blocks) {
        for (int block = 0; block < blocks && base + block * 16 + 16 <= memory.length; block++) {
            ByteBuffer b = le(20).put((byte) 'E').put((byte) 0).putShort((short) block);
            b.put(memory, base + block * 16, 16);
            notify(reply, b.array());
        }
    }

    /**
     * The image info is the .sev header from byte 8: type at 40, version at 43 and 44, image size
     * at 48, and the CRC32 of the image at 52.
     */
    private boolean imageIsValid() {
        byte[] info = imageInfo.toByteArray();
        byte[] data = image.toByteArray();
        if (info.length < 56) {
            return false;
        }
        ByteBuffer header = ByteBuffer.wrap(info).order(ByteOrder.LITTLE_ENDIAN);
        int size = header.getInt(48);
        if (size <= 0 || data.length < size) {
            return false;
        }
        CRC32 crc = new CRC32();
        crc.update(data, 0, size);
        return (int) crc.getValue() == header.getInt(52);
    }

    private void install() {
        byte[] info = imageInfo.toByteArray();
        if (info[40] == 1) {
            applicationMajor = info[43] & 0xFF;
            applicationMinor = info[44] & 0xFF;
        } else {
            bootloaderMajor = info[43] & 0xFF;
            bootloaderMinor = info[44] & 0xFF;
        }
    }

    /** After the reply the device restarts in the other mode: the link drops, it comes back. */
    private void switchMode(boolean toBootloader) {
        main.postDelayed(() -> {
            bootloader = toBootloader;
            dropLink();
        }, 100);
    }

    private void dropLink() {
        BluetoothGatt g = gatt;
        if (g != null) {
            shadowOf(g).notifyDisconnection(address);
        }
    }

    /** Switched off, or out of range: the link drops and nothing answers until wake(). */
    public void switchOff() {
        asleep = true;
        main.post(this::dropLink);
    }

    /** Back on the charger after flight mode: it answers again on the next connection. */
    public void wake() {
        asleep = false;
    }

    private void onWrite(BluetoothGattCharacteristic c) {
        byte[] value = c.getValue();
        if (COMMAND.equals(c.getUuid())) {
            commands.add(hex(value));
            byte[] answer = answer(value);
            if (answer != null) {
                notify(reply, answer);
            }
        } else if (DATA.equals(c.getUuid())) {
            if (dataTarget != null) {
                dataTarget.write(value, 0, value.length);
            }
            notify(reply, new byte[] {'A', 0});
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02X", b));
        }
        return s.toString();
    }

    /** Sits in front of the app's callback: forwards every event and answers each write. */
    private class Radio extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (java.util.Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
                notifying.remove(d.getCharacteristic().getUuid());
            } else {
                notifying.add(d.getCharacteristic().getUuid());
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            app.onCharacteristicChanged(g, c);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicWrite(g, c, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onWrite(c);
            }
        }
    }
}
