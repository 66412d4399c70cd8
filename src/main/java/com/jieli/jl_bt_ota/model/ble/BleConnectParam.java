/*
 * Holds the settings for connecting to a BLE device: timeout, reconnect flag, MTU request, PHY,
 * transport, retry limit and delay, and the characteristics to use. The constructor fills the list
 * with a write-without-response characteristic and a notify characteristic under
 * BluetoothConstant.UUID_SERVICE. canRetry counts attempts against retryLimit, and resetRetryCount
 * starts the count over. Setters return this so calls can be chained.
 */
package com.jieli.jl_bt_ota.model.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;

import androidx.annotation.NonNull;

import com.jieli.jl_bt_ota.constant.BluetoothConstant;

import java.util.ArrayList;
import java.util.List;

/**
 * 连接Ble参数
 */
public class BleConnectParam {
    /**
     * The getter returns this live list, so callers can add or remove entries. isValid then checks
     * what the list holds.
     */
    private final List<BleCharacteristic> bleCharacteristicList; //特征列表
    private final long timeout; //连接超时时间
    private boolean reconnect; //是否重连连接
    private boolean isNeedChangeBleMtu; //是否需要改变Mtu
    private int requestMtu; //Ble 通讯包大小
    private int preferredPhy;
    private int transport;
    private int retryLimit; //失败重试次数限制
    private long retryDelay; //失败重试时间间隔
    /**
     * Starts at 0 and rises on each canRetry call; the constructor never sets it.
     */
    private int retryCount; //失败重试次数

    public BleConnectParam() {
        // Uses a default timeout of 40000.
        this(40000);
    }

    public BleConnectParam(long timeout) {
        this.timeout = timeout;
        this.reconnect = true;
        bleCharacteristicList = new ArrayList<>();
        // These two default entries let a fresh instance pass isValid: there are two entries and
        // one of them can be written.
        bleCharacteristicList.add(new BleCharacteristic(BluetoothConstant.UUID_SERVICE,
                BluetoothConstant.UUID_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        bleCharacteristicList.add(new BleCharacteristic(BluetoothConstant.UUID_SERVICE,
                BluetoothConstant.UUID_NOTIFICATION,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY));
        isNeedChangeBleMtu = true;
        // The default request of 509 matches the upper bound that BleDevice.setBleMtu declares.
        requestMtu = 509;
        preferredPhy = 1;
        // With LE as the default transport, BleDevice.isConnectATT returns false unless this is
        // changed to BR/EDR.
        transport = BluetoothDevice.TRANSPORT_LE;
        // With a limit of 1, one retry is allowed, spaced 2000 apart.
        this.retryLimit = 1;
        this.retryDelay = 2000;//2s
    }

    @NonNull
    public List<BleCharacteristic> getBleCharacteristicList() {
        return bleCharacteristicList;
    }

    /**
     *  获取拥有某个特征的Ble特征列表
     * @param property 特征属性
     * @return  Ble特征列表
     */
    @NonNull
    public List<BleCharacteristic> getBleCharacteristicList(int property) {
        List<BleCharacteristic> list = new ArrayList<>();
        // Filters a copy instead of the live list, so the returned list is a separate object.
        List<BleCharacteristic> cpy = new ArrayList<>(bleCharacteristicList);
        for (BleCharacteristic bleCharacteristic : cpy) {
            if (bleCharacteristic.hasProperty(property)) {
                list.add(bleCharacteristic);
            }
        }
        return list;
    }

    /**
     * 判断蓝牙连接是否可进行失败重试
     * @return 判断结果
     */
    public boolean canRetry() {
        // Adds one before the check. With the default limit of 1, the first call returns true and
        // the second returns false. Both the BleDevice constructor and
        // setConnection(STATE_CONNECTED) reset this count.
        retryCount++;
        return retryCount <= retryLimit;
    }

    /**
     * 获取可发送数据的特征列表
     * @return 特征列表
     */
    @NonNull
    public List<BleCharacteristic> getBleWriteCharacteristicList() {
        List<BleCharacteristic> writeCharacteristicList = new ArrayList<>();
        // Write-without-response entries come first, then plain write entries. An entry with both
        // properties appears in the list twice.
        writeCharacteristicList.addAll(getBleCharacteristicList(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        writeCharacteristicList.addAll(getBleCharacteristicList(BluetoothGattCharacteristic.PROPERTY_WRITE));
        return writeCharacteristicList;
    }
    //region   get set

    public int getPreferredPhy() {
        return preferredPhy;
    }

    public int getRequestMtu() {
        return requestMtu;
    }

    public long getRetryDelay() {
        return retryDelay;
    }

    public int getRetryLimit() {
        return retryLimit;
    }

    public long getTimeout() {
        return timeout;
    }

    public int getTransport() {
        return transport;
    }

    public boolean isNeedChangeBleMtu() {
        return isNeedChangeBleMtu;
    }

    public boolean isReconnect() {
        return reconnect;
    }

    public BleConnectParam setNeedChangeBleMtu(boolean needChangeBleMtu) {
        isNeedChangeBleMtu = needChangeBleMtu;
        return this;
    }

    public BleConnectParam setPreferredPhy(int preferredPhy) {
        this.preferredPhy = preferredPhy;
        return this;
    }

    public BleConnectParam setReconnect(boolean reconnect) {
        this.reconnect = reconnect;
        return this;
    }

    public BleConnectParam setRequestMtu(int requestMtu) {
        this.requestMtu = requestMtu;
        return this;
    }

    public BleConnectParam setRetryDelay(long retryDelay) {
        this.retryDelay = retryDelay;
        return this;
    }

    public BleConnectParam setRetryLimit(int retryLimit) {
        this.retryLimit = retryLimit;
        return this;
    }

    public BleConnectParam setTransport(int transport) {
        this.transport = transport;
        return this;
    }

    /**
     * 判断参数是否有效
     * @return 判断结果
     */
    public boolean isValid() {
        // Needs at least two entries and at least one writable one. Whether a notify
        // characteristic is present is not checked.
        return bleCharacteristicList.size() >= 2  && !getBleWriteCharacteristicList().isEmpty();
    }
    /**
     * 重置失败重试次数
     */
    public void resetRetryCount() {
        retryCount = 0;
    }
    @Override
    public String toString() {
        return "BleConnectParam{" +
                "timeout=" + timeout +
                ", reconnect=" + reconnect +
                ", isNeedChangeBleMtu=" + isNeedChangeBleMtu +
                ", requestMtu=" + requestMtu +
                ", bleCharacteristicList=" + bleCharacteristicList +
                ", preferredPhy=" + preferredPhy +
                ", transport=" + transport +
                ", retryLimit=" + retryLimit +
                ", retryDelay=" + retryDelay +
                ", retryCount=" + retryCount +
                '}';
    }
    //endregion set
}
