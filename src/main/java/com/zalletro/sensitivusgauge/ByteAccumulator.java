/*
 * Collects byte chunks in arrival order and joins them into one array on demand. append stores its
 * own copy of the first length bytes, so the caller may reuse its buffer right away. size sums the
 * chunk lengths, and toByteArray copies the chunks back to back into an array of that size.
 */
package com.zalletro.sensitivusgauge;

import java.util.LinkedList;
import java.util.List;

public class ByteAccumulator {
    private List<byte[]> chunks = new LinkedList<>();

    /**
     * Throws when length is larger than the source; a length of 0 stores an empty chunk that adds
     * nothing to the result.
     */
    private byte[] copyPrefix(byte[] what, int length) {
        if (length > what.length) {
            throw new IllegalArgumentException("Requested length is greater than the source");
        }
        byte[] result = new byte[length];
        System.arraycopy(what, 0, result, 0, length);
        return result;
    }

    public void append(byte[] what, int length) {
        chunks.add(copyPrefix(what, length));
    }

    private static void copyInto(byte[] where, int offset, byte[] what) {
        for (byte i : what) {
            where[offset++] = i;
        }
    }

    /**
     * Example: chunks of 3 and 2 bytes give a 5-byte array, with the second chunk starting at
     * offset 3.
     */
    public byte[] toByteArray() {
        byte[] result = new byte[size()];
        int offset = 0;
        for (byte[] i : chunks) {
            copyInto(result, offset, i);
            offset += i.length;
        }
        return result;
    }

    public int size() {
        int size = 0;
        for (byte[] i : chunks) {
            size += i.length;
        }
        return size;
    }
}
