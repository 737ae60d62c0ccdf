/*
 * Converts between strings, their UTF-8 bytes and upper-case hex text with two characters per
 * byte, in both directions.
 */
package com.pax.nebula.util;

import java.nio.charset.StandardCharsets;

/**
 * Conversions for param.txt, which holds the hex of the UTF-8 JSON.
 */
public class ConvertUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private ConvertUtils() {
    }

    public static byte[] string2Bytes(String str) {
        return str.getBytes(StandardCharsets.UTF_8);
    }

    public static String bytes2String(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static String bytes2HexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The high nibble comes first, and the mask after the shift drops sign bits, so byte
            // -1 gives "FF" rather than a negative index.
            sb.append(HEX_DIGITS[(b >> 4) & 0x0F]).append(HEX_DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * The inverse of bytes2HexString; either case is read.
     */
    public static byte[] hexString2Bytes(String hex) {
        // Integer halving drops a trailing odd character, and a pair that is not hex throws
        // NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
