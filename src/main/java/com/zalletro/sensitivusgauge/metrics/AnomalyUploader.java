/*
 * Writes a batch of anomaly byte records as one JSON document through JsonFileWriter. The document
 * holds an upload type tag, the current time, the hardware address, and then an array with each
 * record as an uppercase hex string. If the writer was created, the finally block closes it
 * whether or not writing succeeded. The caller sees no error from any IOException.
 */
package com.zalletro.sensitivusgauge.metrics;

import com.zalletro.sensitivusgauge.json.JsonFileWriter;

import java.io.IOException;
import java.util.Date;

public class AnomalyUploader
{
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Turns each byte into two uppercase hex digits, high nibble first; for example, {0x0A, (byte)
     * 0xFF} gives "0AFF", and an empty array gives "".
     */
    private static String toHex(byte[] data) {
        char[] hexChars = new char[data.length * 2];
        for (int j = 0; j < data.length; j++) {
            // The mask turns a negative byte into 0..255, so that v >>> 4 stays within 0..15 and
            // is a valid index into HEX_DIGITS.
            int v = data[j] & 0xFF;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Writes the anomalies as hex strings.
     * @param anomalies list of anomalies
     */
    public static void uploadAnomalies(String hardwareAddress, byte[][] anomalies)
    {
        JsonFileWriter fileWriter = null;
        try
        {
            fileWriter = new JsonFileWriter();
            fileWriter.writeStringProperty("uploadType", "anomalies");
            fileWriter.writeDateProperty("UploadDateTime", new Date());
            fileWriter.writeStringProperty("hardwareAddress", hardwareAddress);
            fileWriter.beginArray("anomalies");
            for (byte[] anomaly : anomalies)
                fileWriter.writeString(toHex(anomaly));
            fileWriter.endArray();
        } catch (IOException e) {
            // A write failure ends the call quietly; the finally block still closes whatever the
            // writer has.
            return;
        } finally {
            try {
                if (fileWriter != null)
                    fileWriter.close();
            }
            catch (IOException e)
            {
                // don't worry an exception when we close cleanly.
            }
        }
    }
}
