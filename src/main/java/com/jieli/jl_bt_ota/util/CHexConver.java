package com.jieli.jl_bt_ota.util;

import android.bluetooth.BluetoothAdapter;

/**
 * 十六进制与字节转换
 */
public class CHexConver {

    /**
     * @return "01 AB FF" for {1, -85, -1}; "" for null or empty
     */
    public static String byte2HexStr(byte[] data) {
        if (data == null || data.length == 0) return "";
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (byte b : data) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** The byte read unsigned, 0 to 255. */
    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    /** The low 16 bits, big-endian. */
    public static byte[] int2byte2(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static boolean checkBluetoothAddress(String address) {
        return BluetoothAdapter.checkBluetoothAddress(address);
    }
}
