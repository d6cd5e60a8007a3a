package com.zalletro.sensitivusgauge.rawlog;

import java.io.IOException;

/**
 * Scans records and keeps the int that IntPayload decodes from the last type-24 record of at least
 * 4 bytes, reading only the first 4 bytes. A read failure keeps the previous value, and every
 * visit returns true.
 */
class ValueVisitor implements RecordReader.RecordVisitor {

    final RawLogger owner;

    private int value;

    ValueVisitor(RawLogger owner) {
        this.owner = owner;
        value = 0;
    }

    @Override
    public  boolean visit(short type, int size, RecordReader.PayloadReader payloadReader) {
        switch(type) {
            case 24:
                if (size >= 4) {
                    try {
                        value = (new IntPayload(payloadReader.readPayload(Math.min(size, 4)))).value;
                    } catch (IOException e) {
                        // ignore
                    }
                }
                break;
        }
        return true;
    }

    final int getValue() {
        return value;
    }
}
