package com.lorvevel.libutils;

public class ContentConcatenater {

    /** a followed by b in a new array. */
    public static byte[] concatenateByteArrays(byte[] a, byte[] b) {
        byte[] out = new byte[a.length + b.length];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }
}
