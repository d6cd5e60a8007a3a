/*
 * Wraps a string as a type-25 record in the platform default charset; a null string throws
 * NullPointerException.
 */
package com.zalletro.sensitivusgauge.rawlog;

@SuppressWarnings("unused")
public class TextRecord implements Record {
    private final byte[] data;

    public TextRecord(final String text) {
        this.data = text.getBytes();
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public short getType() {
        return 25;
    }
}
