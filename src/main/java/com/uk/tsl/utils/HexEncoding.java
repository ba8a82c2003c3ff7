/*
 * Converts between byte arrays and hex text, one pair of digits per byte. Input may be in either
 * case, and output is always upper case. Both methods are static and keep no state.
 */
package com.uk.tsl.utils;

/**
 * Conversion between bytes and hexadecimal text, two digits a byte with no separators
 */
public final class HexEncoding {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexEncoding() {
    }

    /**
     * @param hex text of hex digit pairs, either case
     * @return the bytes the text gives
     * @throws IllegalArgumentException if the text is not whole pairs of hex digits
     */
    public static byte[] stringToBytes(String hex) {
        // Odd-length text is rejected before any bytes are allocated.
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Hex text must have an even number of digits: " + hex);
        }
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            // Character.digit returns -1 for a character that is not a hex digit, so this test
            // catches bad digits in either position.
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex digit pair in: " + hex);
            }
            // "A5" gives (10 << 4) | 5 = 165, which is stored as the signed byte -91.
            result[i] = (byte) ((high << 4) | low);
        }
        return result;
    }

    /**
     * @param data the bytes to write
     * @return two upper case hex digits for each byte
     */
    public static String bytesToString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // Masking removes the sign extension: for -91, b >> 4 is -6, and -6 & 0x0f is 10,
            // which gives 'A'; b & 0x0f is 5, so the output is "A5".
            sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
        }
        return sb.toString();
    }
}
