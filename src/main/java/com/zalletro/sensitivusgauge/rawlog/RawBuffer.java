/*
 * Collects raw bytes into a fixed-size array and hands them out as a type-27 record.
 */
package com.zalletro.sensitivusgauge.rawlog;

public class RawBuffer implements Record {

    private final byte[] buffer;
    private int length;

    RawBuffer(int size) {
        length = 0;
        buffer = new byte[size];
    }

    /**
     * All-or-nothing: if the bytes don't fit, nothing is copied and false is returned.
     */
    boolean append(final byte[] data) {
        if (length + data.length > buffer.length) {
            return false;
        }
        for (final byte b : data) {
            buffer[length++] = b;
        }
        return true;
    }

    public void clear() {
        length = 0;
    }

    @Override
    public byte[] getData() {
        // When the buffer is full, the backing array itself is returned, so it must be written
        // before clear and append reuse it. Otherwise a trimmed copy is made.
        if (length == buffer.length) {
            return buffer;
        }
        byte[] result = new byte[length];
        System.arraycopy(buffer, 0, result, 0, length);
        return result;
    }

    boolean hasData() {
        return length > 0;
    }

    @Override
    public short getType() {
        return 27;
    }
}
