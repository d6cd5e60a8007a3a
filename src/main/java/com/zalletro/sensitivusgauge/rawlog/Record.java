package com.zalletro.sensitivusgauge.rawlog;

/**
 * Record is smallest unit of saved data. It has an integer type and array of bytes with payload
 */
public interface Record {

    /**
     * Binary data represented by this record. Can't be null
     */
    byte[] getData();

    /**
     * Record type.
     */
    short getType();
}
