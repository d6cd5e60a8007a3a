package com.zalletro.sensitivusgauge.rawlog;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads chunks of a 2-byte marker, little-endian type and length, payload and a 4-byte CRC; the
 * CRC is skipped, never checked.
 */
class SenzFileReader implements RecordReader {

    private final String m_path;

    SenzFileReader(String path) {
        m_path = path;
    }

    @Override
    public void readRecords(RecordVisitor receiver) throws IOException {
        FileInputStream str = new FileInputStream(m_path);
        FilePayloadReader payloadReader = new FilePayloadReader(this, str);

        try {
            // wrap a data byte buffer around the array
            ByteBuffer bb = ByteBuffer.allocate(6);
            // bb wraps this same array, so bytes read into chunk_header are what getShort sees.
            byte[] chunk_header = bb.array();
            bb.order(ByteOrder.LITTLE_ENDIAN);

            // do not read payload after header but send the payload reader to visitor
            while (str.read(chunk_header) == chunk_header.length) {
                // check the marker
                if (chunk_header[0] != SenzFileWriter.MARKER[0] || chunk_header[1] != SenzFileWriter.MARKER[1]) {
                    throw new IOException("Invalid chunk marker in SenzFile");
                }

                short type = bb.getShort(2);
                // Read as a signed short; the writer caps payloads at 32767 so it stays
                // non-negative.
                short length = bb.getShort(4);

                // Whatever is left in this count after the visit is skipped along with the CRC.
                payloadReader.remaining = length;

                // the visitor stops reading by returning false
                if (!receiver.visit(type, length, payloadReader)) {
                    break;
                }
                // skip the payload left unread and the CRC
                str.skip(payloadReader.remaining + 4);
            }
        }
        finally {
            try { str.close(); } catch (IOException ignored) { }
        }
    }
}
