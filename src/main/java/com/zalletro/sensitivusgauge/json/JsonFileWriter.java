/*
 * Streams one JSON object into a randomly named ".json.tmp" file in the upload directory, then on
 * close renames it to the final ".json" name and broadcasts a local "com.zalletro.upload.created"
 * intent if the rename succeeds. Callers chain property, array and object writes; each write uses
 * the hasElements flag to decide whether a comma comes first, and opening a container clears it.
 * indentLevel tracks nesting depth in steps of two spaces, so every begin call must be matched by
 * its end call before close.
 */
package com.zalletro.sensitivusgauge.json;

import android.content.Intent;
import android.util.Base64;

import com.zalletro.sensitivusgauge.PowerMeterApp;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

public class JsonFileWriter implements Closeable {

    private final static byte[] OBJECT_START = "{".getBytes();
    private final static byte[] OBJECT_END   = "}".getBytes();
    private final static byte[] ARRAY_END    = "]".getBytes();
    private final static byte[] COMMA        = ",".getBytes();
    private final static byte[] COMMA_SPACE  = ", ".getBytes();
    private final static byte[] NEWLINE      = "\n".getBytes();
    /**
     * Thirty-two spaces; writeIndent writes them in chunks, so any indentation depth works without
     * a longer array.
     */
    private final static byte[] INDENT_SPACES = "                                ".getBytes();
    private final static byte[] QUOTE        = "\"".getBytes();


    private int indentLevel = 0;
    /**
     * A single flag rather than a stack: after a nested container ends it is set true, which makes
     * the next sibling get a comma.
     */
    private boolean hasElements = false;
    private final OutputStream out;
    private final String filePath;
    private final String tempFilePath;
    private final String uuid;

    private static String escape(String str) {
        String escaped = null;
        int startNoEscape = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c < 0x20 || c == '\"' || c == '\\') {
                if (escaped == null) escaped = "";
                if (i != startNoEscape)
                    escaped += str.substring(startNoEscape, i);
                if (c == '\r')
                    escaped += "\\r";
                else if (c == '\n')
                    escaped += "\\n";
                else if (c < 0x20)
                    escaped += String.format("\\u%04x", (int)c);
                else if (c == '\"')
                    escaped += "\\\"";
                else if (c == '\\')
                    escaped += "\\\\";
                startNoEscape = i + 1;
            }
        }
        if (escaped != null) {
            return startNoEscape < str.length() ?
                    escaped + str.substring(startNoEscape, str.length()) :
                    escaped;
        }

        return str;
    }

    /**
     * Creates the temp file and writes the opening brace, then indents to level 2 so top-level
     * properties sit two spaces in.
     */
    public JsonFileWriter() throws IOException {
        uuid = UUID.randomUUID().toString();
        filePath = UploadDir.getUploadDir() + "/" + uuid + ".json";
        tempFilePath = filePath + ".tmp";

        out = new FileOutputStream(tempFilePath);
        out.write(OBJECT_START);
        indent();
    }

    private void outdent() {
        indentLevel -= 2;
    }

    private void indent() {
        indentLevel += 2;
    }

    private void writeIndent() throws IOException {
        out.write(NEWLINE);
        // With indentLevel 70 this writes 32, then 32, then 6 spaces.
        for (int remaining = indentLevel; remaining > 0;) {
            int len = remaining < INDENT_SPACES.length ? remaining : INDENT_SPACES.length;
            out.write(INDENT_SPACES, 0, len);
            remaining -= len;
        }
    }

    public JsonFileWriter writeStringProperty(String propertyName, String value) throws IOException {
        if (hasElements) {
            out.write(COMMA);
        }
        writeIndent();
        // getBytes uses the platform default charset, so non-ASCII text is encoded in that
        // charset.
        String str = String.format("\"%s\" : \"%s\"", escape(propertyName), escape(value));
        out.write(str.getBytes());
        hasElements = true;

        return this;
    }

    public JsonFileWriter writeIntProperty(String propertyName, int value) throws IOException {
        if (hasElements) {
            out.write(COMMA);
        }
        writeIndent();
        // The number is placed inside quotes, so it comes out as a JSON string, unlike writeInt,
        // which writes a bare number.
        String str = String.format(
                Locale.getDefault(),
                "\"%s\" : \"%d\"",
                escape(propertyName),
                value
        );
        out.write(str.getBytes());
        hasElements = true;

        return this;
    }

    /**
     * Formats in GMT with a literal Z suffix, e.g. 2000-01-02T03:04:05.006Z.
     */
    private final static SimpleDateFormat ISO_DATE_FORMAT =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    static {
        ISO_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public JsonFileWriter writeDateProperty(String propertyName, Date date) throws IOException {
        return writeStringProperty(propertyName, ISO_DATE_FORMAT.format(date));
    }

    public JsonFileWriter writeStreamProperty(String propertyName, InputStream data) throws IOException {
        if (hasElements) {
            out.write(COMMA);
        }
        writeIndent();
        String str = String.format("\"%s\" : \"", escape(propertyName));
        out.write(str.getBytes());
        hasElements = true;

        // 12 KiB is 12288 bytes, a multiple of 3, so each full chunk encodes to 16384 base64
        // characters with no padding. Consecutive chunks therefore join into one valid base64
        // string; only the last, partial chunk can carry padding.
        final byte[] buf = new byte[12 * 1024];
        for (;;) {
            int count = 0;
            int readCount;
            // Keeps reading until the buffer is full, so a short read mid-stream does not split
            // the base64 output at a non-multiple of 3. A read returning 0 or -1 ends filling.
            while (count < buf.length) {
                readCount = data.read(buf, count, buf.length - count);
                if (readCount <= 0) break;

                count += readCount;
            }

            if (count > 0) {
                byte[] base64 = Base64.encode(buf, 0, count,
                    count == buf.length ? Base64.NO_WRAP | Base64.NO_PADDING : Base64.NO_WRAP);
                out.write(base64);
            }

            // A partial buffer means the stream ended. If the data length is an exact multiple of
            // 12288, one more pass reads 0 bytes and exits here. An empty stream yields "".
            if (count < buf.length) break;
        }

        out.write(QUOTE);

        return this;
    }

    public JsonFileWriter beginArray(String propertyName) throws IOException {
        if (hasElements) {
            out.write(COMMA);
        }
        writeIndent();
        String str = String.format("\"%s\" : [", escape(propertyName));
        out.write(str.getBytes());
        // Cleared so the first array element is written without a leading comma.
        hasElements = false;
        indent();

        return this;
    }

    public JsonFileWriter beginAnonymousObject() throws IOException {
        if (hasElements) {
            out.write(COMMA);
        }
        writeIndent();
        out.write("{".getBytes());
        hasElements = false;
        indent();

        return this;
    }

    public JsonFileWriter endArray() throws IOException {
        // No newline is written before the bracket, so ] follows the last element on the same
        // line.
        outdent();
        out.write(ARRAY_END);
        hasElements = true;

        return this;
    }

    public JsonFileWriter beginObject(String propertyName) throws IOException {
        if (hasElements) {
            out.write(COMMA);
        }
        writeIndent();
        String str = String.format("\"%s\" : {", escape(propertyName));
        out.write(str.getBytes());
        hasElements = false;
        indent();

        return this;
    }

    public JsonFileWriter endObject() throws IOException {
        outdent();
        // The newline is written after outdent, so the closing brace lines up with the line that
        // opened the object.
        writeIndent();
        out.write(OBJECT_END);
        hasElements = true;

        return this;
    }

    public JsonFileWriter writeString(String value) throws IOException {
        if (hasElements) {
            // Array elements go on one line separated by ", ", with no newline or indentation.
            out.write(COMMA_SPACE);
        }
        String str = String.format("\"%s\"", escape(value));
        out.write(str.getBytes());

        hasElements = true;
        return this;
    }

    public JsonFileWriter writeInt(int value) throws IOException {
        if (hasElements) {
            out.write(COMMA_SPACE);
        }
        String str = Integer.toString(value);
        out.write(str.getBytes());

        hasElements = true;
        return this;
    }

    @Override
    public void close() throws IOException {
        // The finally block closes the stream even if the final write fails; the exception then
        // propagates and the rename below is skipped.
        try {
            outdent();
            writeIndent();
            out.write(OBJECT_END);
        } finally {
            out.close();
        }

        File tempFile = new File(tempFilePath);
        // The rename happens only after the stream is closed, so the .json name appears only for a
        // finished file. If renameTo returns false, no broadcast is sent and the .tmp file
        // remains.
        if (tempFile.renameTo(new File(filePath))) {
            Intent createdIntent = new Intent("com.zalletro.upload.created");
            LocalBroadcastManager
                .getInstance(PowerMeterApp.getAppContext())
                .sendBroadcast(createdIntent);
        }
    }

    /**
     * The uuid is also the base name of the output file.
     */
    public String getUuid() {
        return uuid;
    }
}
