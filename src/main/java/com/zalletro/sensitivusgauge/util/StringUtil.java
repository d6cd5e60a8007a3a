package com.zalletro.sensitivusgauge.util;

public final class StringUtil {
    /**
     * Checks if an array of strings contains a certain string. Any null values are ignored.
     *
     * @param haystack A list of items to search
     * @param needle   The string to search
     * @return true if the needle is found, false otherwise
     */
    public static boolean containsString(String[] haystack, String needle) {
        // A null haystack throws; a null needle never matches.
        for (String item: haystack) {
            if (item != null && item.equals(needle)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts an encoded byte array into a string. The data is slightly scrambled.
     *
     * The first two bytes encode a 16 bit start value that will be used to generate the
     * scrambling values. An LFSR with the polynomial 0xE613 generates the individual
     * scrambling bytes which will be XOR'ed to the remaining bytes.
     *
     * @param data The data buffer.
     * @return A string, decoded from the data buffer.
     */
    public static String bytesToXorString(byte[] data) {
        // Low byte comes from data[0] and high byte from data[1]; data must hold at least two
        // bytes.
        int scrambler = (data[0] & 0xff) | (data[1] << 8);
        char[] chars = new char[data.length - 2];
        for (int i = 2; i < data.length; ++i) {
            // The key advances before each byte, so even the first output uses a stepped key.
            scrambler = advanceKey(scrambler);
            // Only the low 8 bits of the key are applied, giving one char per input byte.
            chars[i - 2] = (char)((data[i] ^ scrambler) & 0xff);
        }
        return new String(chars);
    }

    /**
     * One LFSR step: fold in the polynomial when bit 15 is set, then shift left.
     */
    private static int advanceKey(int key) {
        if ((key & 0x8000) != 0) {
            key ^= 0xE613;
        }
        return key << 1;
    }
}
