/*
 * Passes each GATT event to every listener registered under a string key. Registering a second
 * listener under an existing key replaces the first. Because the map is a ConcurrentHashMap,
 * listeners can be added or removed from another thread while an event is being delivered; the
 * weakly consistent iterator never throws ConcurrentModificationException, though a listener added
 * mid-loop may or may not get that event. Delivery follows the map's iteration order, not
 * registration order.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import java.util.concurrent.ConcurrentHashMap;

/**
 * GattController's listeners by key; each event goes to all of them.
 */
class GattListenerMgr {
    private final ConcurrentHashMap<String, GattListener> mListeners = new ConcurrentHashMap<>();

    public final void addListener(String key, GattListener listener) {
        // put replaces any listener already under key; a null key or listener throws
        // NullPointerException.
        mListeners.put(key, listener);
    }

    public final void removeListener(String key) {
        // Removing a key that is not present does nothing.
        mListeners.remove(key);
    }

    public final void clearListener() {
        mListeners.clear();
    }

    /**
     * No catch surrounds any of these loops, so an exception from one listener stops delivery to
     * the listeners after it.
     */
    public final void onGattCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        for (GattListener l : mListeners.values()) l.onGattCharacteristicChanged(gatt, characteristic);
    }

    public final void onGattNotificationStateChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean state, int status) {
        for (GattListener l : mListeners.values()) l.onGattNotificationStateChanged(gatt, characteristic, state, status);
    }

    public final void onGattConnected(BluetoothGatt gatt) {
        for (GattListener l : mListeners.values()) l.onGattConnected(gatt);
    }

    public final void onGattDisconnected(BluetoothGatt gatt) {
        for (GattListener l : mListeners.values()) l.onGattDisconnected(gatt);
    }

    public final void onGattFailed(BluetoothGatt gatt, String task, int error) {
        for (GattListener l : mListeners.values()) l.onGattFailed(gatt, task, error);
    }

    public final void onGattReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        for (GattListener l : mListeners.values()) l.onGattReadRemoteRssi(gatt, rssi, status);
    }

    public final void onGattServicesDiscovered(BluetoothGatt gatt, int status) {
        for (GattListener l : mListeners.values()) l.onGattServicesDiscovered(gatt, status);
    }

    public final void onGattMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        for (GattListener l : mListeners.values()) l.onGattMtuChanged(gatt, mtu, status);
    }

    public final void onGattTaskTimeout(BluetoothGatt gatt, String task, int error) {
        for (GattListener l : mListeners.values()) l.onGattTaskTimeout(gatt, task, error);
    }

    public final void onGattTxRxInitialized(BluetoothGatt gatt) {
        for (GattListener l : mListeners.values()) l.onGattTxRxInitialized(gatt);
    }

    public final void onGattWaitingReady() {
        for (GattListener l : mListeners.values()) l.onGattWaitingReady();
    }

    public final void onGattReadyToReconnect(String address) {
        for (GattListener l : mListeners.values()) l.onGattReadyToReconnect(address);
    }
}
