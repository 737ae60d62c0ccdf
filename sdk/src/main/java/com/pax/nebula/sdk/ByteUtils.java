/*
 * Static byte-array helpers: null-aware equality, two-digit hex encoding in lowercase or
 * uppercase, and joining two arrays. The class holds no state and cannot be instantiated, so every
 * method is called statically.
 */
package com.pax.nebula.sdk;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ByteUtils {

    private ByteUtils() {

    }

    /**
     * Returns false if either array is null, so two null arrays are not equal; otherwise it
     * compares length and contents.
     */
    public static boolean checkEqual(byte[] b1, byte[] b2) {
        if (b1 == null || b2 == null) {
            return false;
        } else {
            return Arrays.equals(b1, b2);
        }
    }

    /**
     * Each byte is masked to 0-255 and padded to two lowercase digits, so {0x0A, (byte) 0xFF}
     * gives "0aff"; a null array throws.
     */
    public static String byte2Hex(byte[] b) {
        StringBuilder buffer = new StringBuilder();
        for (byte value : b) {
            String temp = Integer.toHexString(value & 0xFF);
            if (temp.length() == 1) {
                buffer.append("0");
            }
            buffer.append(temp);
        }
        return buffer.toString();
    }

    /**
     * When bt2 is null the same bt1 reference is returned, not a copy; otherwise the result is a
     * new array holding bt1 then bt2.
     */
    public static byte[] byteMerger(byte[] bt1, byte[] bt2) {
        if (bt2 == null) {
            return bt1;
        }
        if (bt1 == null) {
            return new byte[0];
        }
        byte[] bt3 = new byte[bt1.length + bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;

    }

    /**
     * Uppercase digit table indexed by a nibble value from 0 to 15.
     */
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};


    /**
     * 将长度为length的指定byte[]转换成BCD格式的字符串输出
     */
    @NotNull
    public static String bcd2Str(@Nullable byte[] b, int length) {
        // Each byte gives its high nibble and then its low nibble as uppercase digits, so {0x12,
        // (byte) 0xAB} gives "12AB"; length must not exceed b.length or the indexing throws.
        if (b == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
            sb.append(HEX_DIGITS[b[i] & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * 将指定的byte[]转换成BCD格式的字符串输出
     */
    @NotNull
    public static String bcd2Str(@Nullable byte[] bcd) {
        if (bcd == null) {
            return "";
        }
        return bcd2Str(bcd, bcd.length);
    }
}
