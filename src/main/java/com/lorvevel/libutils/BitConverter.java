package com.lorvevel.libutils;

/**
 * Values to little-endian bytes and bytes to a hex string without separators.
 */
public class BitConverter {

    public static byte[] GetBytes(int value) {
        return Converter.intToBytes(value);
    }

    public static byte[] GetBytes(short value) {
        return Converter.shortToBytes(value);
    }

    public static String ToString(byte[] bytes) {
        return Converter.byte2HexStr(bytes);
    }
}
