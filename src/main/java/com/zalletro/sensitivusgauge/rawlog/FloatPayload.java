/*
 * Raw-log record of type 17 that stores a float as a 16-bit little-endian count of tenths.
 */
package com.zalletro.sensitivusgauge.rawlog;

public class FloatPayload implements Record {

    private final byte[] data;

    private FloatPayload(byte[] data) {
        this.data = data;
    }

    @Override
    public byte[] getData()  {
        return data;
    }

    @Override
    public short getType() {
        return 17;
    }

    static FloatPayload fromFloat(float f) {
        // The cast truncates toward zero, so 12.34 becomes 123, stored as bytes 0x7B and 0x00.
        int intFloat = (int) (f * 10);
        return new FloatPayload(new byte[] { (byte)intFloat, (byte)(intFloat >> 8)});
    }
}
