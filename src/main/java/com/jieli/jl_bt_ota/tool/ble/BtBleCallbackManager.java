/*
 * Fans Bluetooth LE events out to OnBtBleListener instances through the inherited dispatch. Each
 * public on* method wraps its arguments in a lambda, and that lambda calls a private static
 * notify* helper which invokes the matching listener method. The GATT-shaped methods mirror
 * BluetoothGattCallback, including the Android 13 overloads that carry a value array.
 * onBleConnection and onSwitchBleDevice carry device-level events with no GATT handle. The class
 * holds no state of its own, so how listeners are stored and on which thread they run is decided
 * by BaseCallbackHelper.dispatch.
 */
package com.jieli.jl_bt_ota.tool.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.jieli.jl_bt_ota.interfaces.bt.OnBtBleListener;
import com.jieli.jl_bt_ota.tool.callback.BaseCallbackHelper;

/**
 * 蓝牙回调管理类
 */
public class BtBleCallbackManager extends BaseCallbackHelper<OnBtBleListener> {

    /**
     * Device-level connection result, separate from the GATT onConnectionStateChange; status is
     * passed through unchanged.
     */
    public void onBleConnection(BluetoothDevice device, int status) {
        dispatch(listener -> notifyBleConnection(device, status, listener));
    }

    /**
     * Older form with no value array, so listeners must take the new bytes from the characteristic
     * itself.
     */
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        dispatch(listener -> notifyCharacteristicChanged(gatt, characteristic, listener));
    }

    /**
     * Older read callback without a value array; the byte[] overload below serves the Android 13
     * form.
     */
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        dispatch(listener -> notifyCharacteristicRead(gatt, characteristic, status, listener));
    }

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        dispatch(listener -> notifyCharacteristicWrite(gatt, characteristic, status, listener));
    }

    /**
     * status and newState are forwarded untouched, so reading them as GATT results or profile
     * states is left to each listener.
     */
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        dispatch(listener -> notifyConnectionStateChange(gatt, status, newState, listener));
    }

    /**
     * Connection parameter update; on the listener side this arrives as
     * onConnectionUpdatedCallback, so the method names differ across this bridge.
     */
    public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
        dispatch(listener -> notifyConnectionUpdated(gatt, interval, latency, timeout, status, listener));
    }

    /**
     * Android 13 (API 33) variant that receives the notified bytes directly. Which
     * onCharacteristicChanged form a listener sees depends on which overload the caller invokes
     * here.
     */
    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        dispatch(listener -> notifyCharacteristicChangedWithValue(gatt, characteristic, value, listener));
    }

    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        dispatch(listener -> notifyDescriptorRead(gatt, descriptor, status, listener));
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        dispatch(listener -> notifyCharacteristicReadWithValue(gatt, characteristic, value, status, listener));
    }

    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value) {
        dispatch(listener -> notifyDescriptorReadWithValue(gatt, descriptor, status, value, listener));
    }

    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        dispatch(listener -> notifyDescriptorWrite(gatt, descriptor, status, listener));
    }

    /**
     * mtu and status are forwarded as reported; no size bookkeeping happens here.
     */
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        dispatch(listener -> notifyMtuChanged(gatt, mtu, status, listener));
    }
    /**
     * PHY callbacks exist only from Android 8.0 (API 26), so both PHY methods carry this
     * annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        dispatch(listener -> notifyPhyRead(gatt, txPhy, rxPhy, status, listener));
    }
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
        dispatch(listener -> notifyPhyUpdate(gatt, txPhy, rxPhy, status, listener));
    }

    /**
     * Nothing from discovery is cached here; only listeners reached by this dispatch see the
     * event.
     */
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        dispatch(listener -> notifyServicesDiscovered(gatt, status, listener));
    }

    /**
     * Carries only a device, with no GATT handle or status.
     */
    public void onSwitchBleDevice(BluetoothDevice device) {
        dispatch(listener -> notifySwitchBleDevice(device, listener));
    }

    /**
     * Each static helper uses nothing but its parameters, so every dispatched lambda is a fixed
     * call carrying one event's arguments.
     */
    private static void notifyBleConnection(BluetoothDevice device, int status, OnBtBleListener listener) {
        listener.onBleConnection(device, status);
    }

    private static void notifySwitchBleDevice(BluetoothDevice device, OnBtBleListener listener) {
        listener.onSwitchBleDevice(device);
    }

    private static void notifyCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, OnBtBleListener listener) {
        listener.onCharacteristicChanged(gatt, characteristic);
    }

    private static void notifyCharacteristicChangedWithValue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value,
                                                            OnBtBleListener listener) {
        listener.onCharacteristicChanged(gatt, characteristic, value);
    }

    private static void notifyCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, OnBtBleListener listener) {
        listener.onCharacteristicRead(gatt, characteristic, status);
    }

    private static void notifyCharacteristicReadWithValue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status,
                                                         OnBtBleListener listener) {
        listener.onCharacteristicRead(gatt, characteristic, value, status);
    }

    private static void notifyCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status, OnBtBleListener listener) {
        listener.onCharacteristicWrite(gatt, characteristic, status);
    }

    private static void notifyConnectionStateChange(BluetoothGatt gatt, int status, int newState, OnBtBleListener listener) {
        listener.onConnectionStateChange(gatt, status, newState);
    }

    private static void notifyDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, OnBtBleListener listener) {
        listener.onDescriptorRead(gatt, descriptor, status);
    }

    private static void notifyDescriptorReadWithValue(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, byte[] value,
                                                     OnBtBleListener listener) {
        listener.onDescriptorRead(gatt, descriptor, status, value);
    }

    private static void notifyDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status, OnBtBleListener listener) {
        listener.onDescriptorWrite(gatt, descriptor, status);
    }

    private static void notifyMtuChanged(BluetoothGatt gatt, int mtu, int status, OnBtBleListener listener) {
        listener.onMtuChanged(gatt, mtu, status);
    }

    /**
     * The only helper whose target listener method has a different name from the event it bridges.
     */
    private static void notifyConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status, OnBtBleListener listener) {
        listener.onConnectionUpdatedCallback(gatt, interval, latency, timeout, status);
    }

    private static void notifyPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status, OnBtBleListener listener) {
        listener.onPhyRead(gatt, txPhy, rxPhy, status);
    }

    private static void notifyPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status, OnBtBleListener listener) {
        listener.onPhyUpdate(gatt, txPhy, rxPhy, status);
    }

    private static void notifyServicesDiscovered(BluetoothGatt gatt, int status, OnBtBleListener listener) {
        listener.onServicesDiscovered(gatt, status);
    }

}
