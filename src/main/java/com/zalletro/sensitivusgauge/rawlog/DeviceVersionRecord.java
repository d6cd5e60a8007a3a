/*
 * Packs a connected device's address and version details into a 34-byte little-endian record of
 * type 20. fromDevice returns null when the device is absent, disconnected or has no version
 * information, and otherwise hands off to fromVersionInfo. fromVersionInfo parses the
 * colon-separated address and writes the fields in a fixed order. The finished byte array is kept
 * as the record's payload.
 */
package com.zalletro.sensitivusgauge.rawlog;

import com.zalletro.sensitivusgauge.DeviceInfo;
import com.zalletro.sensitivusgauge.btsmart.DeviceVersionInformation;
import com.zalletro.sensitivusgauge.util.Version;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DeviceVersionRecord implements Record {

    private final byte[] data;

    private DeviceVersionRecord(byte[] data) {
        this.data = data;
    }

    /**
     * Expects exactly six colon-separated hex segments, for example "0A:1B:2C:3D:4E:FF". "FF"
     * parses to 255, and the byte cast stores it as -1 with the same bit pattern. A segment that
     * isn't hex throws NumberFormatException from parseInt.
     */
    private static byte[] parseAddress(final String address) {
        String[] segments = address.split(":");
        if (segments.length != 6) {
            throw new IllegalArgumentException("Incorrectly formatted address: " + address);
        }
        byte[] result = new byte[6];
        for (int i = 0; i < 6; i++) {
            int value = Integer.parseInt(segments[i], 16);
            if (value < Byte.MIN_VALUE || value > 255 ) {
                throw new IllegalArgumentException("Hex integer out of range");
            }
            result[i] = (byte)value;
        }
        return result;
    }

    @Override
    public byte[] getData() {
        // The stored array itself is returned, so callers share it.
        return data;
    }

    static DeviceVersionRecord fromDevice(DeviceInfo device) {
        if (device == null) {
            return null;
        }
        if (!device.isConnected()) {
            return null;
        }
        DeviceVersionInformation vi = device.getVersionInformation();
        if (vi == null) {
            return null;
        }
        return fromVersionInfo(vi, device.getDeviceAddress());
    }

    @SuppressWarnings("WeakerAccess,unused")
    static DeviceVersionRecord fromVersionInfo(DeviceVersionInformation vi, final String address) {
        Version applicationVersion = vi.applicationVersion;
        Version bootLoaderVersion = vi.bootloaderVersion;
        byte[] addressBytes = parseAddress(address);

        // The layout is 6 address bytes, then application major and minor, bootloader major and
        // minor, client code, hardware type and hardware revision as 4-byte ints, so 6 + 8 + 8 +
        // 12 = 34 bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(
                6 +
                        4 * 2 +
                        4 * 2 +
                        4 * 3
        );
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(addressBytes);
        // A missing version still takes its 8 bytes, written as zeros, so every later field keeps
        // its offset.
        if (applicationVersion != null) {
            byteBuffer.putInt(applicationVersion.getMajor());
            byteBuffer.putInt(applicationVersion.getMinor());
        } else {
            byteBuffer.putInt(0);
            byteBuffer.putInt(0);
        }
        if (bootLoaderVersion != null) {
            byteBuffer.putInt(bootLoaderVersion.getMajor());
            byteBuffer.putInt(bootLoaderVersion.getMinor());
        } else {
            byteBuffer.putInt(0);
            byteBuffer.putInt(0);
        }
        byteBuffer.putInt(vi.clientCode);
        byteBuffer.putInt(vi.hardwareType);
        byteBuffer.putInt(vi.hardwareRevision);

        return new DeviceVersionRecord(byteBuffer.array());
    }

    @Override
    public short getType() {
        return 20;
    }
}
