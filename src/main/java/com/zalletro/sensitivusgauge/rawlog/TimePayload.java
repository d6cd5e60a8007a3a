/*
 * Raw-log record of type 21 that holds a wall-clock time as eight little-endian bytes of epoch
 * milliseconds.
 */
package com.zalletro.sensitivusgauge.rawlog;

import java.util.Calendar;

public class TimePayload implements Record {

    private final byte[] data;

    private TimePayload(byte[] data) {
        this.data = data;
    }

    @Override
    public byte[] getData()  {
        return data;
    }

    @Override
    public short getType() {
        return 21;
    }

    private static TimePayload fromMillis(long millis) {
        // little endian
        byte[] bdata = new byte[8];
        // Each pass stores the low byte, then shifts it out. After eight passes all 64 bits are
        // stored, least significant first.
        for (int i = 0; i < bdata.length; i++) {
            bdata[i] = (byte)millis;
            millis = millis >> 8;
        }
        return new TimePayload(bdata);
    }

    static TimePayload now() {
        return fromMillis(Calendar.getInstance().getTimeInMillis());
    }
}
