/*
 * Turns parallel low-byte, high-byte and sample arrays into a type-19 record of 4 bytes per slot:
 * the low byte, the high byte, then the sample little-endian.
 */
package com.zalletro.sensitivusgauge.rawlog;

public class SampleRecord implements Record {

    private final byte[] data;

    private SampleRecord(byte[] data) {
        this.data = data;
    }

    static SampleRecord fromSamples(final byte[] lowBytes, final byte[] highBytes, final short[] samples) {
        if (lowBytes == null || highBytes == null || samples == null) {
            throw new NullPointerException("Arguments can't be null");
        }
        // Null arrays throw NullPointerException and unequal lengths throw
        // IllegalArgumentException. A 256-slot frame yields 1024 bytes. The byte order differs
        // from incoming packets, where the sample comes first.
        if (lowBytes.length != highBytes.length || highBytes.length != samples.length) {
            throw new IllegalArgumentException("Length of arrays must match");
        }

        byte[] data = new byte[4 * lowBytes.length];
        int i = 0;
        for (int j = 0; j < lowBytes.length; j++) {
            data[i++] = lowBytes[j];
            data[i++] = highBytes[j];
            data[i++] = (byte)samples[j];
            data[i++] = (byte)(samples[j] >> 8);
        }
        return new SampleRecord(data);
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public short getType() {
        return 19;
    }
}
