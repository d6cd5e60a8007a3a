/*
 * readRecords hands each record's type and size to a visitor, which pulls payload bytes through
 * the given PayloadReader.
 */
package com.zalletro.sensitivusgauge.rawlog;

import java.io.IOException;

public interface RecordReader {

    void readRecords(RecordVisitor visitor) throws IOException;

    interface RecordVisitor {
        boolean visit(short type, int size, PayloadReader payloadReader);
    }

    interface PayloadReader {
        byte[] readPayload(int size) throws IOException;
    }
}
