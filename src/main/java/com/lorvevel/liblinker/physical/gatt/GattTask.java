/*
 * Each static factory builds a task of one TaskType and fills only that type's parameter object,
 * leaving the others null, so a reader must use the getter that matches getType. The gatt handle
 * is null for CONNECT, and DISCONNECT, DISCOVER_SERVICES and READ_REMOTE_RSSI carry no parameter
 * object. Timeout and retry count can be changed after creation; the type, handle and maximum
 * retry count cannot.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.lorvevel.liblinker.model.GattLinkParam;

/**
 * One queued GATT operation of GattController, with the parameter object its type needs, a
 * timeout and a retry count.
 */
public class GattTask {

    /**
     * Only CONNECT is created without a BluetoothGatt; every other factory takes one.
     */
    public enum TaskType {
        CONNECT,
        INITIALIZE_TXRX,
        DISCONNECT,
        DISCOVER_SERVICES,
        SET_MTU,
        SET_CONNECTION_PRIORITY,
        SET_NOTIFICATION,
        WRITE_CHARACTERISTIC,
        READ_CHARACTERISTIC,
        WRITE_DESCRIPTOR,
        READ_REMOTE_RSSI
    }

    /**
     * Every task starts with this timeout until setTimeoutMs changes it.
     */
    private static final int DEFAULT_TIMEOUT_MS = 5000;
    /**
     * No setter exists, so every task's maximum stays 2.
     */
    private static final int DEFAULT_MAX_RETRY_COUNT = 2;

    private final TaskType mType;
    private final BluetoothGatt mGatt;
    private int mTimeoutMs = DEFAULT_TIMEOUT_MS;
    /**
     * Starts at 0; only setRetryCount changes it, and nothing in this class increments it.
     */
    private int mRetryCount = 0;
    private int mMaxRetryCount = DEFAULT_MAX_RETRY_COUNT;
    private ConnectParam mConnectParam;
    private GattLinkParam mGattLinkParam;
    private MtuParam mMtuParam;
    private ConnectionPriorityParam mConnectionPriorityParam;
    private NotificationParam mNotificationParam;
    private WriteCharacteristicParam mWriteCharacteristicParam;
    private ReadCharacteristicParam mReadCharacteristicParam;
    private WriteDescriptorParam mWriteDescriptorParam;

    private GattTask(TaskType type, BluetoothGatt gatt) {
        mType = type;
        mGatt = gatt;
    }

    public static GattTask createConnectTask(BluetoothDevice device, int transport) {
        // No BluetoothGatt exists before connecting, so the handle is null and the device and
        // transport travel in ConnectParam.
        GattTask task = new GattTask(TaskType.CONNECT, null);
        task.mConnectParam = new ConnectParam(device, transport);
        return task;
    }

    public static GattTask createInitTxRxTask(BluetoothGatt gatt, GattLinkParam linkParam) {
        // Keeps the whole link param, whose getters give the service, Tx and Rx UUIDs and the
        // connection priority.
        GattTask task = new GattTask(TaskType.INITIALIZE_TXRX, gatt);
        task.mGattLinkParam = linkParam;
        return task;
    }

    public static GattTask createDisconnectTask(BluetoothGatt gatt) {
        return new GattTask(TaskType.DISCONNECT, gatt);
    }

    public static GattTask createDiscoverServiceTask(BluetoothGatt gatt) {
        return new GattTask(TaskType.DISCOVER_SERVICES, gatt);
    }

    public static GattTask createReadRemoteRssiTask(BluetoothGatt gatt) {
        return new GattTask(TaskType.READ_REMOTE_RSSI, gatt);
    }

    public static GattTask createSetMtuTask(BluetoothGatt gatt, int mtu) {
        GattTask task = new GattTask(TaskType.SET_MTU, gatt);
        task.mMtuParam = new MtuParam(mtu);
        return task;
    }

    public static GattTask createSetConnectionPriorityTask(BluetoothGatt gatt, int priority) {
        GattTask task = new GattTask(TaskType.SET_CONNECTION_PRIORITY, gatt);
        task.mConnectionPriorityParam = new ConnectionPriorityParam(priority);
        return task;
    }

    public static GattTask createSetNotificationTask(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        GattTask task = new GattTask(TaskType.SET_NOTIFICATION, gatt);
        // The gatt is stored twice: as the task's handle and again inside NotificationParam.
        task.mNotificationParam = new NotificationParam(gatt, characteristic, enable);
        return task;
    }

    public static GattTask createWriteCharacteristicTask(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data) {
        GattTask task = new GattTask(TaskType.WRITE_CHARACTERISTIC, gatt);
        // The data array is stored by reference, not copied, so changing it before the task runs
        // changes what is written.
        task.mWriteCharacteristicParam = new WriteCharacteristicParam(characteristic, data);
        return task;
    }

    public static GattTask createReadCharacteristicTask(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        GattTask task = new GattTask(TaskType.READ_CHARACTERISTIC, gatt);
        task.mReadCharacteristicParam = new ReadCharacteristicParam(characteristic);
        return task;
    }

    public final TaskType getType() {
        return mType;
    }

    public final BluetoothGatt getGatt() {
        return mGatt;
    }

    public final int getTimeoutMs() {
        return mTimeoutMs;
    }

    public final void setTimeoutMs(int timeoutMs) {
        mTimeoutMs = timeoutMs;
    }

    public final int getRetryCount() {
        return mRetryCount;
    }

    /**
     * No bound check: a value above getMaxRetryCount is accepted.
     */
    public final void setRetryCount(int retryCount) {
        mRetryCount = retryCount;
    }

    public final int getMaxRetryCount() {
        return mMaxRetryCount;
    }

    /**
     * Null unless the task is CONNECT; each other parameter getter is likewise null for every type
     * but its own.
     */
    public final ConnectParam getConnectParam() {
        return mConnectParam;
    }

    public final GattLinkParam getGattLinkParam() {
        return mGattLinkParam;
    }

    public final MtuParam getMtuParam() {
        return mMtuParam;
    }

    public final ConnectionPriorityParam getConnectionPriorityParam() {
        return mConnectionPriorityParam;
    }

    public final NotificationParam getNotificationParam() {
        return mNotificationParam;
    }

    public final WriteCharacteristicParam getWriteCharacteristicParam() {
        return mWriteCharacteristicParam;
    }

    public final ReadCharacteristicParam getReadCharacteristicParam() {
        return mReadCharacteristicParam;
    }

    public final WriteDescriptorParam getWriteDescriptorParam() {
        return mWriteDescriptorParam;
    }
}
