/*
 * Converts between Java ints and the 4-byte little-endian form used by UNTool frames and
 * UNIOCtrlDefs structs.
 */
package com.meltelin.un.tool.util;

/**
 * Byte helpers for the device protocol: every number on the wire is a little-endian int32.
 */
public class Packet {

    public static int byteArrayToInt_Little(byte[] b) {
        return byteArrayToInt_Little(b, 0);
    }

    /** Reads 4 bytes at offset; bytes past the end of the array count as 0. */
    public static int byteArrayToInt_Little(byte[] b, int offset) {
        int v = 0;
        for (int i = 0; i < 4; i++) {
            int idx = offset + i;
            // Masking with 0xFF stops sign extension, and a null array also reads as 0. For
            // example, {0x01, 0x02} reads as 0x0201, which is 513.
            int x = (b != null && idx < b.length) ? (b[idx] & 0xFF) : 0;
            v |= x << (8 * i);
        }
        return v;
    }

    public static byte[] intToByteArray_Little(int value) {
        byte[] b = new byte[4];
        intToByteArray_Little(value, b, 0);
        return b;
    }

    public static void intToByteArray_Little(int value, byte[] dst, int offset) {
        for (int i = 0; i < 4; i++) {
            // The unsigned shift writes the low byte first, so 0x12345678 becomes 78 56 34 12. dst
            // must have 4 bytes free from offset.
            dst[offset + i] = (byte) (value >>> (8 * i));
        }
    }
}
