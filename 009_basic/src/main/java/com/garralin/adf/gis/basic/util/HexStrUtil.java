/*
 * Converts byte arrays to uppercase hexadecimal text and back, with two characters per byte and
 * the high nibble first.
 */
package com.garralin.adf.gis.basic.util;

public class HexStrUtil {
    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    public static String bytesToHexStr(byte[] bytes) {
        return new String(bytesToHexChars(bytes));
    }

    public static char[] bytesToHexChars(byte[] bytes) {
        int nLen = bytes.length;
        char[] buf = new char[nLen << 1];
        int outPos = 0;
        for(int i = 0; i < nLen; i++) {
            // Masking with 0xF0 before the unsigned shift keeps negative bytes in range. For
            // example, the byte -1 (0xFF) gives 0xF0 >>> 4 = 15, which is 'F'.
            buf[outPos++] = hexDigits[(0xF0 & bytes[i]) >>> 4];
            buf[outPos++] = hexDigits[0x0F & bytes[i]];
        }
        return buf;
    }

    public static byte[] hexStrToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        int len = hex.length();
        byte[] result = new byte[len >> 1];
        int outPos = 0;
        int i = 0;
        while (i < len) {
            // Each pair of characters forms one byte. Character.digit accepts upper and lower
            // case, so "0A" and "0a" both give 0 << 4 | 10 = 10.
            int f = Character.digit(hex.charAt(i++), 16) << 4;
            f = f | Character.digit(hex.charAt(i++), 16);
            result[outPos++] = (byte) (f & 0xff);
        }
        return result;
    }
}
