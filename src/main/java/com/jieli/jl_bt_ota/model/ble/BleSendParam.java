/*
 * Describes one write to a GATT characteristic: the target device, the service and characteristic
 * UUIDs, the write type, the payload, the resend limit and an optional result callback. Every
 * field except the callback is final. Equality and hash use only the device and the two UUIDs, so
 * two writes of different data to the same characteristic compare equal.
 */
package com.jieli.jl_bt_ota.model.ble;

import android.bluetooth.BluetoothDevice;

import androidx.annotation.NonNull;

import com.jieli.jl_bt_ota.interfaces.bt.OnBleSendDataCallback;
import com.jieli.jl_bt_ota.util.CHexConver;
import com.jieli.jl_bt_ota.util.UuidUtil;

import java.util.Objects;
import java.util.UUID;

/**
 * Ble发送数据参数
*/
public class BleSendParam {
    /**
     * Default resend limit, used by constructors that take no limit and by BleSendTask.
     */
    public final static int RE_SEND_LIMIT = 3;
    @NonNull
    private final BluetoothDevice device;
    @NonNull
    private final UUID serviceUUID;
    @NonNull
    private final UUID characteristicUUID;
    //写类型
    //WRITE_TYPE_DEFAULT = 2;    写类型 默认(默认使用有响应的写)
    //WRITE_TYPE_NO_RESPONSE = 1;写类型 无响应 （不关心写结果）
    //WRITE_TYPE_SIGNED = 4;     写类型 带签名
    private final int writeType;
    @NonNull
    private final byte[] data;
    private final int retryLimit; //重发次数限制
    private OnBleSendDataCallback callback;//发送结果回调接口

    public BleSendParam(@NonNull BluetoothDevice device,
                        @NonNull UUID serviceUUID,
                        @NonNull UUID characteristicUUID, @NonNull byte[] data) {
        // Chains through the constructor below, so the write type stays 0 and no callback is set.
        this(device, serviceUUID, characteristicUUID, data, RE_SEND_LIMIT, null);
    }

    public BleSendParam(@NonNull BluetoothDevice device,
                        @NonNull UUID serviceUUID,
                        @NonNull UUID characteristicUUID, @NonNull byte[] data,
                        OnBleSendDataCallback callback) {
        // Uses write type 0 and the default resend limit.
        this(device, serviceUUID, characteristicUUID, 0, data, RE_SEND_LIMIT, callback);
    }

    public BleSendParam(@NonNull BluetoothDevice device,
                        @NonNull UUID serviceUUID,
                        @NonNull UUID characteristicUUID, @NonNull byte[] data,
                        int retryLimit, OnBleSendDataCallback callback) {
        this(device, serviceUUID, characteristicUUID, 0, data, retryLimit, callback);
    }

    public BleSendParam(@NonNull BluetoothDevice device,
                        @NonNull UUID serviceUUID,
                        @NonNull UUID characteristicUUID,
                        int writeType, @NonNull byte[] data,
                        int retryLimit, OnBleSendDataCallback callback) {
        this.device = device;
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
        this.writeType = writeType;
        this.data = data;
        this.retryLimit = retryLimit;
        // The callback may be null; it is the only field that can change after construction.
        setCallback(callback);
    }

    //region get set

    public OnBleSendDataCallback getCallback() {
        return callback;
    }

    @NonNull
    public UUID getCharacteristicUUID() {
        return characteristicUUID;
    }

    @NonNull
    public byte[] getData() {
        return data;
    }

    @NonNull
    public BluetoothDevice getDevice() {
        return device;
    }

    public int getRetryLimit() {
        return retryLimit;
    }

    @NonNull
    public UUID getServiceUUID() {
        return serviceUUID;
    }

    public int getWriteType() {
        return writeType;
    }

    public BleSendParam setCallback(OnBleSendDataCallback callback) {
        this.callback = callback;
        return this;
    }

    //end region set

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The getClass check means an instance never equals an instance of a subclass.
        if (o == null || getClass() != o.getClass()) return false;
        BleSendParam that = (BleSendParam) o;
        return device.equals(that.device)
                && serviceUUID.equals(that.serviceUUID)
                && characteristicUUID.equals(that.characteristicUUID);
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal params share a hash.
        return Objects.hash(device, serviceUUID, characteristicUUID);
    }

    @Override
    public String toString() {
        return "BleSendParam{" +
                "device=" + device +
                ", serviceUUID=" + UuidUtil.read16BitUUID(serviceUUID) +
                ", characteristicUUID=" + UuidUtil.read16BitUUID(characteristicUUID) +
                ", writeType=" + writeType +
                ", data=" + CHexConver.byte2HexStr(data) +
                ", retryLimit=" + retryLimit +
                ", callback=" + callback +
                '}';
    }
}
