/*
 * Wraps a BleSendParam with per-attempt state: a resend counter and a status code. The UUID, data
 * and callback getters pass straight through to the param. isSendFailedOverLimit records a failed
 * send and either reports that the limit is reached or resets the status to -1 for another try.
 * Equality comes from the param, so tasks aimed at the same device and characteristic are equal
 * whatever data they carry.
 */
package com.jieli.jl_bt_ota.model.ble;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import com.jieli.jl_bt_ota.interfaces.bt.OnBleSendDataCallback;

import java.util.Objects;
import java.util.UUID;

/**
 * 发送数据任务
 */
public class BleSendTask {
    @NonNull
    private final BleSendParam sendParam;
    /**
     * Counts failed sends and starts at 0.
     */
    private int retryCount;
    /**
     * Set to -1 at construction and after each failure that is still under the limit. Callers
     * decide what other values mean.
     */
    private int status;

    public BleSendTask(@NonNull BluetoothDevice device,
                       @NonNull UUID serviceUUID,
                       @NonNull UUID characteristicUUID, @NonNull byte[] data) {
        // Uses write type 0, no callback, and the default resend limit.
        this(device, serviceUUID, characteristicUUID, 0, data, null);
    }

    public BleSendTask(@NonNull BluetoothDevice device,
                       @NonNull UUID serviceUUID,
                       @NonNull UUID characteristicUUID,
                       int writeType, @NonNull byte[] data,
                       OnBleSendDataCallback callback) {
        this(new BleSendParam(device, serviceUUID, characteristicUUID, writeType, data, BleSendParam.RE_SEND_LIMIT, callback));
    }

    public BleSendTask(@NonNull BleSendParam sendParam) {
        this.sendParam = sendParam;
        this.retryCount = 0;
        this.status = -1;
    }

    //region  get set

    public OnBleSendDataCallback getCallback() {
        return sendParam.getCallback();
    }

    @NonNull
    public UUID getCharacteristicUUID() {
        return sendParam.getCharacteristicUUID();
    }

    @NonNull
    public byte[] getData() {
        return sendParam.getData();
    }

    @NonNull
    public BluetoothDevice getDevice() {
        return sendParam.getDevice();
    }

    @NonNull
    public BleSendParam getSendParam() {
        return sendParam;
    }

    @NonNull
    public UUID getServiceUUID() {
        return sendParam.getServiceUUID();
    }

    public int getStatus() {
        return status;
    }

    public int getWriteType() {
        return sendParam.getWriteType();
    }

    public BleSendTask setCallback(OnBleSendDataCallback callback) {
        // This changes the wrapped param, so anything else holding that param sees the new
        // callback too.
        sendParam.setCallback(callback);
        return this;
    }

    public BleSendTask setStatus(int status) {
        this.status = status;
        return this;
    }

    /**
     * 判断是否重发数据次数超过最大重发数据次数
     * @return 判断结果
     */
    public boolean isSendFailedOverLimit() {
        // Adds one before the check. With the default limit of 3, the first two failures return
        // false and reset the status, and the third returns true with the status left unchanged.
        if (++retryCount >= sendParam.getRetryLimit()) {
            return true;
        }
        status = -1;
        return false;
    }
    //endregion set

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BleSendTask task = (BleSendTask) o;
        return sendParam.equals(task.sendParam);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sendParam);
    }

    @Override
    public String toString() {
        return "BleSendTask{" +
                "sendParam=" + sendParam +
                ", retryCount=" + retryCount +
                ", status=" + status +
                '}';
    }
}
