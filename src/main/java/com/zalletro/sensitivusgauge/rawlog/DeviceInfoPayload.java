/*
 * Builds a raw-log record of type 23 holding three strings, each encoded with the platform default
 * charset and followed by two zero bytes. For example, "1.0", "A" and "7" give 3+1+1 bytes of text
 * plus 6 terminator bytes, 11 in all.
 */
package com.zalletro.sensitivusgauge.rawlog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DeviceInfoPayload implements Record {

    private final byte[] data;

    public DeviceInfoPayload(String firmwareVersion, String deviceName, String deviceSerialNumber) {
        final byte[] fv = firmwareVersion.getBytes();
        final byte[] dn = deviceName.getBytes();
        final byte[] dsn = deviceSerialNumber.getBytes();
        ByteBuffer buffer = ByteBuffer.allocate(fv.length + dn.length + dsn.length + 6)
                .order(ByteOrder.LITTLE_ENDIAN);
        // The byte order does not matter for a zero short. The buffer is sized exactly, so array()
        // returns only the record bytes.
        buffer
                .put(fv).putShort((short)0)
                .put(dn).putShort((short)0)
                .put(dsn).putShort((short)0);
        data = buffer.array();
    }

    @Override
    public byte[] getData()  {
        return data;
    }

    @Override
    public short getType() {
        return 23;
    }
}
