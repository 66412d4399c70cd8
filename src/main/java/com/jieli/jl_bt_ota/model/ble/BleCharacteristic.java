/*
 * Describes one GATT characteristic needed for a connection: its service and characteristic UUIDs,
 * a mask of required properties, an enable flag, and retry bookkeeping. Identity depends only on
 * the two UUIDs, so entries with the same UUIDs count as equal even when their properties or retry
 * state differ. isOverLimit both records an attempt and checks it against the limit.
 */
package com.jieli.jl_bt_ota.model.ble;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jieli.jl_bt_ota.util.UuidUtil;

import java.util.UUID;

/**
 * Ble特征信息
 */
public class BleCharacteristic {
    /**
     * Default retry limit, used by the three-argument constructor.
     */
    private static final int RETRY_LIMIT = 2;
    @NonNull
    private final UUID serviceUUID;
    @NonNull
    private final UUID characteristicUUID;
    /**
     * Bit mask of property flags, checked by hasProperty.
     */
    private final int requiredProperty;//(BluetoothGattCharacteristic.PROPERTY_READ | PROPERTY_WRITE)
    private final int retryLimit;
    private int retryCount; //失败重试次数
    private boolean enable;

    public BleCharacteristic(@NonNull UUID serviceUUID, @NonNull UUID characteristicUUID, int requiredProperty) {
        this(serviceUUID, characteristicUUID, requiredProperty, RETRY_LIMIT);
    }

    public BleCharacteristic(@NonNull UUID serviceUUID,
                             @NonNull UUID characteristicUUID,
                             int requiredProperty,
                             int retryLimit) {
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
        this.requiredProperty = requiredProperty;
        this.retryLimit = retryLimit;
        // New instances start enabled; only setEnable changes this.
        this.enable = true;
    }

    //region   get set

    @NonNull
    public UUID getServiceUUID() {
        return serviceUUID;
    }

    @NonNull
    public UUID getCharacteristicUUID() {
        return characteristicUUID;
    }

    public int getRequiredProperty() {
        return requiredProperty;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Setting this to 0 is the only way to restart the count that isOverLimit builds up.
     */
    public BleCharacteristic setRetryCount(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public int getRetryLimit() {
        return retryLimit;
    }

    public boolean isEnable() {
        return enable;
    }

    public BleCharacteristic setEnable(boolean enable) {
        this.enable = enable;
        return this;
    }

    //endregion set

    /**
     * 判断是否具有某个特征属性
     * @param property 特征属性
     * @return 判断结果
     */
    public boolean hasProperty(int property) {
        // Returns true only if every bit in property is set. With a mask of
        // WRITE_NO_RESPONSE|NOTIFY, asking for NOTIFY gives true, while NOTIFY|READ gives false.
        // Asking for 0 always gives true.
        return (this.requiredProperty & property) == property;
    }

    /**
     * 判断是否失败重试次数超过最大失败重试次数限制
     * @return 判断结果
     */
    public boolean isOverLimit() {
        // Each call adds one before the check, so call it once per failure. With the default limit
        // of 2, the third call is the first to return true.
        retryCount++;
        return retryCount > retryLimit;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (!(obj instanceof BleCharacteristic)) return false;
        BleCharacteristic bleCharacteristic = (BleCharacteristic) obj;
        // Only the UUIDs are compared; properties, the enable flag and the retry state are
        // ignored.
        return this.serviceUUID.equals(bleCharacteristic.getServiceUUID())
                && this.characteristicUUID.equals(bleCharacteristic.getCharacteristicUUID());
    }

    @Override
    public int hashCode() {
        // Built from the same two UUIDs as equals, so equal objects share a hash.
        return this.serviceUUID.hashCode() + this.characteristicUUID.hashCode();
    }

    @Override
    public String toString() {
        return "BleCharacteristic{" +
                "serviceUUID=" + UuidUtil.read16BitUUID(serviceUUID) +
                ", characteristicUUID=" + UuidUtil.read16BitUUID(characteristicUUID) +
                ", requiredProperty=" + requiredProperty +
                ", retryLimit=" + retryLimit +
                ", retryCount=" + retryCount +
                ", enable=" + enable +
                '}';
    }
}
