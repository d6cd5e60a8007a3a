/*
 * Writes two records to a file in the Robolectric app's files directory and checks the first chunk
 * byte by byte, including its CRC. It then reads both records back through the reader's callback,
 * taking at most two payload bytes from each.
 */
package com.zalletro.sensitivusgauge.rawlog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The raw log's chunk format: what the writer appends, the reader gives back, CRC included. */
@RunWith(RobolectricTestRunner.class)
public class SenzFileTest {

    @Test
    public void chunksRoundTripAndCarryTheirCrc() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "t.szdat");
        SenzFileWriter writer = new SenzFileWriter(file.getPath());
        writer.write(new TextRecord("hello"));
        writer.write(new IntPayload(300));
        writer.close();

        byte[] bytes = Files.readAllBytes(file.toPath());
        // marker, type 25, length 5, payload, then the CRC of all that
        assertArrayEquals(new byte[] {(byte) 0xAA, 0x55, 25, 0, 5, 0, 'h', 'e', 'l', 'l', 'o'},
                java.util.Arrays.copyOf(bytes, 11));
        // The CRC covers the 11 bytes before it: marker, type, length and payload. It is compared
        // with bytes 11 to 14, put together low byte first.
        CRC32 crc = new CRC32();
        crc.update(bytes, 0, 11);
        assertEquals(crc.getValue(), (bytes[11] & 0xFFL) | (bytes[12] & 0xFFL) << 8
                | (bytes[13] & 0xFFL) << 16 | (bytes[14] & 0xFFL) << 24);

        List<String> seen = new ArrayList<>();
        new SenzFileReader(file.getPath()).readRecords((type, size, reader) -> {
            try {
                // ISO-8859-1 turns each byte into the character of the same value, so raw payload
                // bytes survive as characters.
                seen.add(type + ":" + new String(reader.readPayload(Math.min(size, 2)), "ISO-8859-1"));
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
            // Returns true for every record, so both records get recorded.
            return true;
        });
        // IntPayload(300) is record type 24. 300 is 0x012C, and its first two bytes are 44 (0x2C)
        // then 1, which shows the low byte is stored first.
        assertEquals(List.of("25:he", "24:" + (char) 44 + (char) 1), seen);
    }
}
