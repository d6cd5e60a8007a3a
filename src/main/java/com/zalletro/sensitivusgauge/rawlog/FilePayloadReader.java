/*
 * Reads record payload bytes straight from the file stream, limited by a count of bytes remaining
 * in the current record.
 */
package com.zalletro.sensitivusgauge.rawlog;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

class FilePayloadReader implements RecordReader.PayloadReader {

    final SenzFileReader owner;
    final FileInputStream stream;
    int remaining;

    FilePayloadReader(SenzFileReader owner, FileInputStream stream) {
        this.owner = owner;
        this.stream = stream;
    }

    @Override
    public byte[] readPayload(int size) throws IOException {
        // remaining starts at zero, so any positive read fails until it is set. Each successful
        // read lowers it by the size read.
        if (size > remaining) {
            throw new IOException("Read beyond end of payload");
        }
        final byte[] result = new byte[size];
        // A payload cut short throws EOFException rather than coming back zero-filled.
        new DataInputStream(stream).readFully(result);
        remaining -= size;
        return result;
    }
}
