/*
 * Tracks one remote BLE device: its BluetoothDevice, its connection settings, its GATT handle, the
 * usable payload size, its connection state and an in-use flag. setConnection ties the state to
 * the counters: STATE_CONNECTED clears both this retry count and the settings' count, while any
 * other state clears the in-use flag. Equality depends only on the BluetoothDevice.
 */
package com.jieli.jl_bt_ota.model.ble;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jieli.jl_bt_ota.util.BluetoothUtil;

/**
 * Ble设备
 */
public class BleDevice {
    /**
     * Default retry limit, used by the two-argument constructor.
     */
    private static final int RETRY_LIMIT = 2;
    @NonNull
    private final BluetoothDevice device;
    @NonNull
    private final BleConnectParam connectParam;
    private final int retryLimit;
    private int retryCount;
    private BluetoothGatt bluetoothGatt;
    /**
     * Holds 20 until setBleMtu is called.
     */
    private int bleMtu = 20; // 默认最小
    private int connection = BluetoothProfile.STATE_DISCONNECTED; //BluetoothProfile 的连接状态
    private boolean isUsing;

    public BleDevice(@NonNull BluetoothDevice device, @NonNull BleConnectParam connectParam) {
        this(device, connectParam, RETRY_LIMIT);
    }

    public BleDevice(@NonNull BluetoothDevice device,
                     @NonNull BleConnectParam connectParam,
                     int retryLimit) {
        this.device = device;
        this.connectParam = connectParam;
        this.retryLimit = retryLimit;
        // The retry count lives in the shared settings object, so building a device resets it for
        // every holder of the same BleConnectParam.
        this.connectParam.resetRetryCount();
    }

    //region get set

    public int getBleMtu() {
        return bleMtu;
    }

    public BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    @NonNull
    public BleConnectParam getConnectParam() {
        return connectParam;
    }

    public int getConnection() {
        return connection;
    }

    @NonNull
    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getRetryLimit() {
        return retryLimit;
    }

    public boolean isConnectATT() {
        // True only when the configured transport is BR/EDR; with the default LE transport it is
        // false.
        return connectParam.getTransport() == BluetoothDevice.TRANSPORT_BREDR;
    }

    public boolean isUsing() {
        return isUsing;
    }

    @SuppressLint("Range")
    public BleDevice setBleMtu(@IntRange(from = 20, to = 509) int bleMtu) {
        // Values of 128 or more are reduced by 6, so 509 becomes 503 while 100 is stored as is.
        // The range annotation is not enforced at run time, so values outside 20..509 are stored
        // too.
        if (bleMtu >= 128) {
            bleMtu = bleMtu - 6;
        }
        this.bleMtu = bleMtu;
        return this;
    }

    public BleDevice setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
        return this;
    }

    public BleDevice setConnection(int connection) {
        this.connection = connection;
        // Only STATE_CONNECTED resets the counters. Every other state, including connecting,
        // clears isUsing.
        if (connection == BluetoothProfile.STATE_CONNECTED) {
            retryCount = 0;
            connectParam.resetRetryCount();
        } else {
            setUsing(false);
        }
        return this;
    }

    public BleDevice setUsing(boolean using) {
        isUsing = using;
        return this;
    }

    //endregion set

    /**
     * 判断是否连接成功
     * @return 判断结果
     */
    public boolean isConnected() {
        // Both the connected state and a GATT handle are required, so calling setConnection alone
        // is not enough.
        return connection == BluetoothProfile.STATE_CONNECTED
                && bluetoothGatt != null;
    }

    /**
     * 判断是否失败重试次数超过最大失败重试次数限制
     * @return 判断结果
     */
    public boolean isOverRetryLimit() {
        // Unlike BleCharacteristic, this uses >=, so with the default limit of 2 the second call
        // already returns true.
        retryCount++;
        return retryCount >= retryLimit;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof BleDevice)) return false;
        BleDevice bleDevice = (BleDevice) obj;
        // Two instances for the same BluetoothDevice are equal even if their settings or state
        // differ.
        return this.device.equals(bleDevice.device);
    }

    @Override
    public int hashCode() {
        return this.device.hashCode();
    }

    @Override
    public String toString() {
        return "BleDevice{" +
                "device=" + device +
                ", \nconnectParam=" + connectParam +
                ", \nbluetoothGatt=" + bluetoothGatt +
                ", bleMtu=" + bleMtu +
                ", connection=" + BluetoothUtil.printBtConnectionState(connection) +
                ", isUsing=" + isUsing +
                '}';
    }
}
