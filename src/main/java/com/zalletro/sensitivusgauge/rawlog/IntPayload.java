/*
 * Raw-log record of type 24 holding one int, which converts to and from four little-endian bytes.
 */
package com.zalletro.sensitivusgauge.rawlog;

public class IntPayload implements Record {

    final int value;

    public IntPayload(int value) {
        this.value = value;
    }

    @Override
    public byte[] getData()  {
        // Low byte first: 0x01020304 becomes 04, 03, 02, 01.
        byte[] data = new byte[4];
        data[0] = (byte)value;
        data[1] = (byte)(value >> 8);
        data[2] = (byte)(value >> 16);
        data[3] = (byte)(value >> 24);
        return data;
    }

    @Override
    public short getType() {
        return 24;
    }

    public IntPayload(byte[] data) {
        // Only the first four bytes are read, and any extra bytes are ignored.
        if (data.length < 4) {
            throw new IllegalArgumentException("data must be at least PAYLOAD_MINIMUM_SIZE bytes long");
        }
        // create int little endian
        value = (((int)data[0] & 255))
                | (((int)data[1] & 255) << 8)
                | (((int)data[2] & 255) << 16)
                | (((int)data[3] & 255) << 24);
    }
}
