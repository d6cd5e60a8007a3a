/*
 * Appends framed records to a file opened in append mode. Each frame is the two marker bytes, the
 * type and payload length as two little-endian bytes each, the payload, and a little-endian CRC32
 * of everything before it. A frame is therefore 10 bytes longer than its payload. Once closed, the
 * writer silently ignores writes.
 */
package com.zalletro.sensitivusgauge.rawlog;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;

class SenzFileWriter implements RecordWriter {

    static final byte[] MARKER = {(byte)0xAA, (byte)0x55};
    private FileOutputStream m_out;
    private CRC32 m_crc = new CRC32();

    SenzFileWriter(String name) throws FileNotFoundException {
        m_out = new FileOutputStream(name, true);
    }

    @Override
    public void write(Record record) throws IOException {
        if (m_out == null) {
            return;
        }
        short type = record.getType();
        byte[] payload = record.getData();
        // Lengths above 32767 would read back as negative when the reader parses the length as a
        // signed short.
        if (payload.length > 32767) {
            throw new IllegalArgumentException("Payload cannot be bigger than 32KiB");
        }

        // The CRC restarts for each frame, so every frame can be checked on its own.
        m_crc.reset();

        m_out.write(MARKER);
        m_crc.update(MARKER);

        // write(int) and CRC32.update(int) each use only the low 8 bits, so the type goes out low
        // byte first. Type 21, for example, gives 0x15 then 0x00.
        m_out.write(type);
        m_crc.update(type);
        m_out.write(type >> 8);
        m_crc.update(type >> 8);

        m_out.write(payload.length);
        m_crc.update(payload.length);
        m_out.write(payload.length >> 8);
        m_crc.update(payload.length >> 8);

        m_out.write(payload);
        m_crc.update(payload);

        long crc = m_crc.getValue();

        // save CRC little endian
        m_out.write((byte)crc);
        m_out.write((byte)(crc >> 8));
        m_out.write((byte)(crc >> 16));
        m_out.write((byte)(crc >> 24));
    }

    @Override
    public void close() {
        if (m_out != null) {
            try {
                m_out.close();
            } catch (IOException e) {
                // ignore exception
            }
            // Nulling the stream makes a second close, or a later write, a no-op.
            m_out = null;
        }
    }
}
