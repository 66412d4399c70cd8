/*
 * Static helpers for Bluetooth checks and log text: feature and adapter checks, address
 * comparison, readable strings for devices, transports and connection states, a dump of GATT
 * services, and a GATT cache refresh through reflection. Reads of device name, type or bond state
 * first go through CommonUtil.checkHasConnectPermission and are skipped when it says no.
 */
package com.jieli.jl_bt_ota.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;

/**
 * 蓝牙工具
 */
public class BluetoothUtil {
    private static final String TAG = "BluetoothUtil";

    public static boolean hasBle(Context context) {
        // A null context gives false instead of throwing.
        return context != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isBluetoothEnable() {
        // getDefaultAdapter returns null on hardware without Bluetooth, which counts as disabled
        // here.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static boolean deviceEquals(BluetoothDevice a, BluetoothDevice b) {
        // Devices match by address only; if either is null the result is false, even when both are
        // null.
        return a != null && b != null && a.getAddress().equals(b.getAddress());
    }

    public static String printBtDeviceInfo(Context context, BluetoothDevice device) {
        return printBtDeviceInfo(context, device, false);
    }

    /**
     * "name(address)"; with detail, the type and bond state too. The name needs the connect permission.
     */
    @SuppressLint("MissingPermission")
    public static String printBtDeviceInfo(Context context, BluetoothDevice device, boolean detail) {
        if (device == null) return "null";
        // Without the permission the name stays null, so the text reads "null(" followed by the
        // address and ")".
        String name = CommonUtil.checkHasConnectPermission(context) ? device.getName() : null;
        String info = name + "(" + device.getAddress() + ")";
        // Type and bond state are added only when detail is asked for and the permission is held.
        if (detail && CommonUtil.checkHasConnectPermission(context)) {
            info += ", type = " + device.getType() + ", bondState = " + device.getBondState();
        }
        return info;
    }

    public static void printBleGattServices(Context context, BluetoothDevice device, BluetoothGatt gatt, int status) {
        // A null gatt logs nothing.
        if (gatt == null) return;
        StringBuilder sb = new StringBuilder();
        // Builds one line per service and, indented two spaces, one line per characteristic with
        // its properties bit mask; the text is built even while JL_Log is switched off.
        for (BluetoothGattService service : gatt.getServices()) {
            sb.append("service : ").append(UuidUtil.read16BitUUID(service.getUuid())).append('\n');
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                sb.append("  characteristic : ").append(UuidUtil.read16BitUUID(characteristic.getUuid()))
                        .append(", properties = ").append(characteristic.getProperties()).append('\n');
            }
        }
        JL_Log.d(TAG, "printBleGattServices", printBtDeviceInfo(context, device) + ", status = " + status + "\n" + sb);
    }

    public static String printTransport(int transport) {
        switch (transport) {
            case BluetoothDevice.TRANSPORT_AUTO:
                return "TRANSPORT_AUTO";
            case BluetoothDevice.TRANSPORT_BREDR:
                return "TRANSPORT_BREDR";
            case BluetoothDevice.TRANSPORT_LE:
                return "TRANSPORT_LE";
            default:
                // Values outside the three transports print with their number, for example
                // "UNKNOWN(5)".
                return "UNKNOWN(" + transport + ")";
        }
    }

    public static String printBtConnectionState(int state) {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            default:
                // An unknown state such as 7 prints as "UNKNOWN(7)".
                return "UNKNOWN(" + state + ")";
        }
    }

    /**
     * Clears the stack's GATT cache of the device through BluetoothGatt's hidden refresh().
     */
    public static boolean refreshBleDeviceCache(Context context, BluetoothGatt gatt) {
        // Returns false without trying when gatt is null or the connect permission is missing.
        if (gatt == null || !CommonUtil.checkHasConnectPermission(context)) return false;
        try {
            // refresh is looked up by name at run time because it is not public API. A missing
            // method, a failed call, or a null result unboxed by the cast all end in the catch and
            // give false.
            Method refresh = gatt.getClass().getMethod("refresh");
            return (Boolean) refresh.invoke(gatt);
        } catch (Exception e) {
            JL_Log.w(TAG, "refreshBleDeviceCache", "exception : " + e);
            return false;
        }
    }
}
