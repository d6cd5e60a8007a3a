/*
 * Converts bytes to lowercase hex text, and signed bytes to values from 0 to 255.
 */
package com.zalletro.sensitivusgauge.util;

public class HexUtil {

    protected static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public static String toHex(byte[] data)
    {
        if (data.length == 0) {
            return "";
        }
        final char[] chars = new char[data.length * 2];
        for (int j = 0; j < data.length; j++) {
            // Masking turns the signed byte into 0..255, e.g. -1 becomes 255 and yields the
            // characters 'f','f'.
            final int v = data[j] & 0xFF;
            chars[j * 2] = HEX_DIGITS[v >>> 4];
            chars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(chars);
    }

    public static int toUnsigned(final byte b) {
        // Same range shift as the mask in toHex, e.g. -128 gives 128.
        return b < 0 ? 256 + b : b;
    }
}
