/*
 * Keeps BLE GATT connections to several devices, one entry per MAC address in bleDevices, and
 * drives each through a fixed chain. connectBLEDevice opens the GATT. The connection callback arms
 * a timeout and starts service discovery. handleServicesDiscovered queues the configured
 * characteristics, and descriptor-write callbacks enable them one at a time. adjustBleMtu then
 * optionally negotiates the MTU, and only after that does notifyBleConnectStatus report CONNECTED
 * and start the shared send thread. Timeouts and retries run as delayed handler messages carrying
 * the BluetoothDevice, handled in handleMessage. Every GATT callback is also forwarded to the
 * registered OnBtBleListener set through callbackManager, and a system ACL-disconnect broadcast
 * tears down the matching BLE link.
 */
package com.jieli.jl_bt_ota.impl.bt;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.jieli.jl_bt_ota.constant.BluetoothConstant;
import com.jieli.jl_bt_ota.constant.GattError;
import com.jieli.jl_bt_ota.interfaces.bt.OnBleSendDataCallback;
import com.jieli.jl_bt_ota.interfaces.bt.OnBtBleListener;
import com.jieli.jl_bt_ota.model.base.ThreadState;
import com.jieli.jl_bt_ota.model.ble.BleCharacteristic;
import com.jieli.jl_bt_ota.model.ble.BleConnectParam;
import com.jieli.jl_bt_ota.model.ble.BleDevice;
import com.jieli.jl_bt_ota.model.ble.BleSendParam;
import com.jieli.jl_bt_ota.model.ble.BleSendTask;
import com.jieli.jl_bt_ota.tool.ble.BtBleCallbackManager;
import com.jieli.jl_bt_ota.tool.ble.SendBleDataThread;
import com.jieli.jl_bt_ota.util.BluetoothUtil;
import com.jieli.jl_bt_ota.util.CHexConver;
import com.jieli.jl_bt_ota.util.CommonUtil;
import com.jieli.jl_bt_ota.util.JL_Log;
import com.jieli.jl_bt_ota.util.UuidUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;

/**
 * 蓝牙Ble
 */
public class BluetoothBle extends BluetoothBreProfiles {
    /**
     * Broadcast receiver for ACL events; created and registered by the constructor and
     * unregistered in release.
     */
    private BluetoothBleReceiver receiver;
    /**
     * Handler message codes handled in handleMessage; each message is posted with the target
     * BluetoothDevice as obj.
     */
    private static final int MSG_CONNECT_TIMEOUT = 0x3001; //连接超时
    private static final int MSG_DISCOVERY_TIMEOUT = 0x3002; //搜索服务超时
    private static final int MSG_MTU_TIMEOUT = 0x3003; //修改MTU超时
    private static final int MSG_DISCONNECT_TIMEOUT = 0x3004; //断开连接超时
    /**
     * Posted with a 6000 ms fallback when one device must first be dropped, or with RETRY_DELAY_MS
     * after a failed connection; its handler reconnects using the entry's stored BleConnectParam.
     */
    private static final int MSG_RECONNECT = 0x3005 ;  //重新连接
    /**
     * Delay between a failed connection's disconnect callback and the next connect attempt.
     */
    private static final int RETRY_DELAY_MS = 2000; //重连间隙
    /**
     * Automatic retries on GATT_ERROR are only allowed while the disconnect arrives within 25000
     * ms of connectStartTime.
     */
    private static final long TIMEOUT_WINDOW_MS = 1000 * 25; //超时时间窗口

    /**
     * Set by connectBLEDevice and reset to 0 whenever a device leaves the CONNECTING state; 0
     * disables the retry window check in handleBleConnection.
     */
    private long connectStartTime; //发起连接时系统时间
    /**
     * Device that should be connected once another device finishes disconnecting; cleared by
     * notifyBleConnectStatus when that device reaches any non-connecting state.
     */
    private volatile BluetoothDevice reconnectDevice; //目标是重连的蓝牙设备
    /**
     * Entries are created by getOrCreateBleDevice and removed by removeBleDevice, so a device with
     * no entry is unknown to every lookup here.
     */
    private final Map<String, BleDevice> bleDevices = Collections.synchronizedMap(new HashMap<>());
    /**
     * One queue shared by all devices, holding characteristics whose notification or indication
     * still has to be enabled; the head is the one currently being written and is removed only
     * after its descriptor write succeeds.
     */
    private final Queue<BleCharacteristic> characteristicQueue = new LinkedList<>();
    /**
     * Fans GATT and connection events out to every listener added through addOnBtBleListener.
     */
    private final BtBleCallbackManager callbackManager = new BtBleCallbackManager();

    /**
     * Single sender shared by all devices; created on the first CONNECTED report and set back to
     * null once the thread reports it has stopped.
     */
    private SendBleDataThread sendThread;

    /**
     * Passed to connectGatt; on API levels above 26 its callbacks are delivered on the class
     * handler, otherwise on the platform's binder thread.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Callbacks without a device cannot be mapped to a BleDevice entry, so they are
            // dropped.
            if (gatt == null || gatt.getDevice() == null)
                return;
            JL_Log.i(tag, "onConnectionStateChange", CommonUtil.formatString("device: %s, status = %d, newState = %d.", getDeviceInfo(gatt.getDevice()), status, newState));
            // All connection state handling happens in handleBleConnection through this static
            // bridge.
            callConnectionStateChanged(BluetoothBle.this, gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt == null || gatt.getDevice() == null)
                return;
            BluetoothDevice device = gatt.getDevice();
            // Cancels the discovery timeout first so MSG_DISCOVERY_TIMEOUT cannot run discovery
            // handling a second time.
            removeMessages(MSG_DISCOVERY_TIMEOUT);
            BluetoothUtil.printBleGattServices(context, device, gatt, status);
            callServicesDiscovered(BluetoothBle.this, gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (gatt == null || gatt.getDevice() == null || characteristic == null || characteristic.getService() == null)
                return;

            // Pre-API-33 form: the value is taken from the characteristic object, whose contents a
            // later read may replace.
            callCharacteristicRead(BluetoothBle.this, gatt, characteristic, characteristic.getValue(), status);
        }

        @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
        @Override
        public void onCharacteristicRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value, int status) {
            // Listeners get the value-bearing form here and, through logCharacteristicRead, the
            // three-argument form as well.
            getCallbackManager(BluetoothBle.this).onCharacteristicRead(gatt, characteristic, value, status);
            callCharacteristicRead(BluetoothBle.this, gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (gatt == null || gatt.getDevice() == null || characteristic == null || characteristic.getService() == null)
                return;
            BluetoothDevice device = gatt.getDevice();
            UUID serviceUUID = characteristic.getService().getUuid();
            UUID characteristicUUID = characteristic.getUuid();
            byte[] data = characteristic.getValue();
            JL_Log.i(tag, "onCharacteristicWrite", CommonUtil.formatString(">>> device = %s, service = %s, characteristic = %s, status = %d,\n data : [%s].", formatDeviceInfo(gatt.getDevice(), false), UuidUtil.read16BitUUID(serviceUUID), UuidUtil.read16BitUUID(characteristicUUID),
                    status, CHexConver.byte2HexStr(data)));
            // Hands the write result to the send thread so it can continue with the next packet it
            // is waiting on.
            callSendStatus(BluetoothBle.this, device, serviceUUID, characteristicUUID, status, data);
            getCallbackManager(BluetoothBle.this).onCharacteristicWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (gatt == null || gatt.getDevice() == null ||
                    characteristic == null || characteristic.getService() == null) {
                return;
            }

            // Legacy form: the payload is read from the characteristic before logging and
            // forwarding.
            callCharacteristicChanged(BluetoothBle.this, gatt, characteristic, characteristic.getValue());
        }

        @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
        @Override
        public void onCharacteristicChanged(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value) {
            // Listeners get the value-bearing form here and the two-argument form again from
            // logCharacteristicChanged.
            getCallbackManager(BluetoothBle.this).onCharacteristicChanged(gatt, characteristic, value);
            callCharacteristicChanged(BluetoothBle.this, gatt, characteristic, value);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            getCallbackManager(BluetoothBle.this).onDescriptorRead(gatt, descriptor, status);
        }

        @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
        @Override
        public void onDescriptorRead(@NonNull BluetoothGatt gatt, @NonNull BluetoothGattDescriptor descriptor, int status, @NonNull byte[] value) {
            getCallbackManager(BluetoothBle.this).onDescriptorRead(gatt, descriptor, status, value);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (gatt == null || gatt.getDevice() == null || descriptor == null || descriptor.getCharacteristic() == null)
                return;
            BluetoothDevice device = gatt.getDevice();
            // Listeners are told before the result feeds the characteristic queue below.
            getCallbackManager(BluetoothBle.this).onDescriptorWrite(gatt, descriptor, status);
            UUID characteristicUUID = null;
            UUID serviceUUID = null;
            final BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
            if (characteristic != null) {
                characteristicUUID = characteristic.getUuid();
                serviceUUID = characteristic.getService().getUuid();
            }
            JL_Log.d(tag, "onDescriptorWrite", CommonUtil.formatString("device: %s, serviceUUID: %s, characteristicUuid: %s, status = %d.",
                    device, UuidUtil.read16BitUUID(serviceUUID), UuidUtil.read16BitUUID(characteristicUUID), status));
            // The status is reduced to success or failure; onBleNotificationStatus uses it to
            // advance or retry the characteristic queue.
            callDescriptorWritten(BluetoothBle.this, device, serviceUUID, characteristicUUID, (status == BluetoothGatt.GATT_SUCCESS));
        }

        @RequiresApi(api = Build.VERSION_CODES.O)
        @Override
        public void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            JL_Log.d(tag, "onPhyUpdate", CommonUtil.formatString("txPhy = %d, rxPhy = %d, status = %d", txPhy, rxPhy, status));
            getCallbackManager(BluetoothBle.this).onPhyUpdate(gatt, txPhy, rxPhy, status);
        }

        @RequiresApi(api = Build.VERSION_CODES.O)
        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            JL_Log.d(tag, "onPhyRead", CommonUtil.formatString("txPhy = %d, rxPhy = %d, status = %d", txPhy, rxPhy, status));
            getCallbackManager(BluetoothBle.this).onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (gatt == null || gatt.getDevice() == null)
                return;
            BluetoothDevice device = gatt.getDevice();
            // Converts the negotiated ATT MTU to usable payload by removing the 3-byte ATT header,
            // e.g. 247 gives 244; startMtuRequest adds the 3 back when requesting.
            int tempMtu = mtu - 3;
            JL_Log.i(tag, "onMtuChanged", "device : " + getDeviceInfo(device) + ", real mtu = " + tempMtu + ", status = " + status);
            // Listeners receive the raw MTU here and the payload value again from
            // handleMtuChanged.
            getCallbackManager(BluetoothBle.this).onMtuChanged(gatt, mtu, status);
            // checkTimeOut is true only while our MTU timeout is still pending, so a late or
            // unsolicited MTU change records the size but does not advance the connection flow a
            // second time.
            callMtuChanged(BluetoothBle.this, device, tempMtu, status, handler.hasMessages(MSG_MTU_TIMEOUT));
        }

        @RequiresApi(api = Build.VERSION_CODES.O)
        @Override
        public void onConnectionUpdated(BluetoothGatt gatt, int interval, int latency, int timeout, int status) {
            if (gatt == null || gatt.getDevice() == null) return;
            BluetoothDevice device = gatt.getDevice();
            JL_Log.w(tag, "onConnectionUpdated", CommonUtil.formatString("device: %s, interval = %d, latency = %d, timeout = %d, status = %d.",
                    getDeviceInfo(device), interval, latency, timeout, status));
            getCallbackManager(BluetoothBle.this).onConnectionUpdated(gatt, interval, latency, timeout, status);
        }
    };

    /**
     * The ACL receiver is registered immediately, so every instance must later be released to
     * unregister it.
     */
    public BluetoothBle(Context context) {
        super(context);
        registerBleReceiver();
    }

    /**
     * Static bridges let the anonymous GATT callback and the inner receiver reach this instance's
     * private handlers.
     */
    public static BtBleCallbackManager getCallbackManager(BluetoothBle bluetoothBle) {
        return bluetoothBle.callbackManager;
    }

    public static void callMtuChanged(BluetoothBle bluetoothBle, BluetoothDevice device, int mtu, int status, boolean checkTimeOut) {
        bluetoothBle.handleMtuChanged(device, mtu, status, checkTimeOut);
    }

    public static void callSendStatus(BluetoothBle bluetoothBle, BluetoothDevice device, UUID service, UUID characteristicUUID, int status, byte[] data) {
        bluetoothBle.wakeupSendTask(device, service, characteristicUUID, status, data);
    }

    public static void callDescriptorWritten(BluetoothBle bluetoothBle, BluetoothDevice device, UUID service, UUID characteristicUUID, boolean isSuccess) {
        bluetoothBle.onBleNotificationStatus(device, service, characteristicUUID, isSuccess);
    }

    public static void callServicesDiscovered(BluetoothBle bluetoothBle, BluetoothGatt gatt, int status) {
        bluetoothBle.handleServicesDiscovered(gatt, status);
    }

    public static void callConnectionStateChanged(BluetoothBle bluetoothBle, BluetoothGatt gatt, int status, int newStatus) {
        bluetoothBle.handleBleConnection(gatt, status, newStatus);
    }

    public static void callCharacteristicChanged(BluetoothBle bluetoothBle, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        bluetoothBle.logCharacteristicChanged(gatt, characteristic, value);
    }

    public static void callCharacteristicRead(BluetoothBle bluetoothBle, BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        bluetoothBle.logCharacteristicRead(gatt, characteristic, value, status);
    }

    public static boolean callIsDeviceConnected(BluetoothBle bluetoothBle, BluetoothDevice device) {
        return bluetoothBle.isDeviceConnected(device);
    }

    /**
     * 按照App设置的参数修改Ble MTU
     */
    private void adjustBleMtu(BluetoothDevice device) {
        // An MTU request is made only when the connect parameters ask for one and the requested
        // payload exceeds the 20-byte default, e.g. a request of 20 goes straight to CONNECTED.
        BleDevice bleDevice = getBleDevice(device);
        if (bleDevice == null) return;
        boolean isRequest = bleDevice.getConnectParam().isNeedChangeBleMtu() &&
                bleDevice.getConnectParam().getRequestMtu() > 20;
        dealWithBleConnected(device, isRequest);
    }

    /**
     * 删除蓝牙设备
     */
    private void removeBleDevice(BluetoothDevice device) {
        if (device == null)
            return;
        // Removes the entry first, so later lookups for this address return null even while the
        // GATT is being closed.
        BleDevice bleDevice = bleDevices.remove(device.getAddress());
        if (bleDevice == null)
            return;
        BluetoothGatt gatt = bleDevice.getBluetoothGatt();
        if (gatt != null) {
            closeGatt(gatt);
        }
        // Resets the detached entry to defaults, including the 20-byte payload MTU.
        bleDevice.setBluetoothGatt(null).setUsing(false).setBleMtu(20).setConnection(BluetoothProfile.STATE_DISCONNECTED);
    }

    /**
     * 安全断开蓝牙设备
     *
     * @param device 蓝牙设备
     */
    private void disconnectDeviceSafely(BluetoothDevice device) {
        // If no disconnect could be started (no GATT, Bluetooth unavailable or an exception), the
        // DISCONNECTED state is reported directly so the entry does not stay in its current state.
        if (!disconnectBLEDevice(device)) {
            notifyBleConnectStatus(device, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    @SuppressLint("MissingPermission")
    private BluetoothGatt connectGatt(@NonNull BluetoothDevice device, @NonNull BleConnectParam connectParam) {
        int transport = connectParam.getTransport();
        int phy = connectParam.getPreferredPhy();
        JL_Log.d(tag, "connectBluetoothGatt", "transport : " + BluetoothUtil.printTransport(transport) + ", preferredPhy : " + phy);

        BluetoothGatt gatt;
        try {
            // Picks the richest connectGatt overload available: above 26 with PHY and callback
            // handler, at 26 with PHY only, below that transport only; autoConnect is false, so a
            // direct connection attempt is made.
            if (Build.VERSION.SDK_INT > 26) {
                gatt = device.connectGatt(context, false, gattCallback, transport, phy, handler);
            } else if (Build.VERSION.SDK_INT == 26) {
                gatt = device.connectGatt(context, false, gattCallback, transport, phy);
            } else {
                gatt = device.connectGatt(context, false, gattCallback, transport);
            }
        } catch (Exception e) {
            e.printStackTrace();
            gatt = null;
        }
        if (gatt == null) {
            JL_Log.i(tag, "connectBluetoothGatt", "Failed to connect ble.");
        }
        return gatt;
    }

    @SuppressLint("MissingPermission")
    private void disconnectAllDevices() {
        // Only devices already in the connected state are walked; entries that are merely
        // connecting are dropped by the clear below without a listener callback.
        List<BluetoothDevice> list = getConnectedBleDevices();
        for (BluetoothDevice device : list) {
            BluetoothGatt gatt = getDeviceGatt(device);
            if (gatt == null) continue;
            // The GATT is disconnected and closed only while the adapter is on, but listeners are
            // told DISCONNECTED in both cases.
            if (BluetoothUtil.isBluetoothEnable()) {
                gatt.disconnect();
                closeGatt(gatt);
            }
            callbackManager.onBleConnection(device, BluetoothProfile.STATE_DISCONNECTED);
        }
        bleDevices.clear();
        stopSendThread();
    }

    /**
     * Wall-clock milliseconds, compared against connectStartTime for the retry window.
     */
    private long nowMillis() {
        return Calendar.getInstance().getTimeInMillis();
    }

    private boolean isDeviceConnected(BluetoothDevice device) {
        // A device counts as connected only when its entry is in the connected state, compared by
        // deviceEquals.
        for (BluetoothDevice item : getConnectedBleDevices()) {
            if (BluetoothUtil.deviceEquals(item, device)) return true;
        }
        return false;
    }

    /**
     * 重新连接蓝牙设备
     */
    private void reconnectBleDevice(BluetoothDevice device) {
        JL_Log.d(tag, "reconnectBleDevice", CommonUtil.formatString("Prepare to reconnect the device[%s].", getDeviceInfo(device)));
        // Marks the device as the reconnect target and arms a 6000 ms fallback reconnect in case
        // no disconnect callback arrives.
        reconnectDevice = device;
        sendDelayedMessage(MSG_RECONNECT, device, 6000);
        BleDevice bleDevice = getBleDevice(device);
        // A device still connecting has no useful link, so its GATT is closed locally and the
        // fallback message does the reconnect.
        if (bleDevice != null && bleDevice.getConnection() == BluetoothProfile.STATE_CONNECTING) {
            removeMessages(MSG_CONNECT_TIMEOUT);
            closeGatt(bleDevice.getBluetoothGatt());
            // State is set directly rather than through notifyBleConnectStatus, so listeners are
            // not told and the entry stays in the map, which the MSG_RECONNECT handler needs to
            // find the connect parameters.
            bleDevice.setBluetoothGatt(null).setConnection(BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        // For a live link the disconnect callback later sees the pending MSG_RECONNECT and
        // reschedules it with RETRY_DELAY_MS.
        disconnectDeviceSafely(device);
    }

    private BleDevice getBleDevice(BluetoothDevice device) {
        if (null == device)
            return null;
        return bleDevices.get(device.getAddress());
    }

    /**
     * 启动发送线程
     */
    private void startSendThread() {
        // Only one send thread exists; later CONNECTED reports reuse it until it stops and
        // onSendThreadStateChanged clears the field.
        if (sendThread == null) {
            // Routes the thread's MTU queries and packet writes back to getBleMtu and writeBleData
            // of this instance.
            sendThread = new SendBleDataThread(new SendBleDataThread.IBleOperation() {
                @Override
                public int getBleMtu(BluetoothDevice device) {
                    return BluetoothBle.this.getBleMtu(device);
                }

                @Override
                public boolean writeBleData(BleSendParam bleSendParam) {
                    return BluetoothBle.this.writeBleData(bleSendParam);
                }
            }, BluetoothBle.this::onSendThreadStateChanged);
            sendThread.start();
        }
    }

    /**
     * An existing entry is returned as is, so its original connect parameters are kept even when a
     * different BleConnectParam is passed.
     */
    private BleDevice getOrCreateBleDevice(BluetoothDevice device, BleConnectParam connectParam) {
        BleDevice bleDevice = getBleDevice(device);
        if (bleDevice == null) {
            bleDevice = new BleDevice(device, connectParam);
            bleDevices.put(device.getAddress(), bleDevice);
        }
        return bleDevice;
    }

    @Override
    public void onBluetoothStateChanged(boolean isOpen) {
        super.onBluetoothStateChanged(isOpen);
        // With the adapter off no link can survive, so every connected device is torn down and
        // reported disconnected.
        if (!isOpen) {
            JL_Log.i(tag, "ACTION_STATE_CHANGED", "Bluetooth is off.");
            disconnectAllDevices();
        }
    }

    private void closeGatt(BluetoothGatt gatt) {
        if (gatt == null) return;
        // Without the connect permission the GATT is neither refreshed nor closed; with it, the
        // device cache is refreshed before close.
        if (CommonUtil.checkHasConnectPermission(context)) {
            BluetoothUtil.refreshBleDeviceCache(context, gatt);
            gatt.close();
        }
    }

    private void stopSendThread() {
        if (sendThread != null) {
            // Only asks the thread to stop; the field is cleared later by the thread's state
            // callback.
            sendThread.stopThread();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Reconnects with the parameters saved in the entry; a failed start is reported as
            // DISCONNECTED.
            case MSG_RECONNECT: {
                if (!(msg.obj instanceof BluetoothDevice)) return false;
                BluetoothDevice device = (BluetoothDevice) msg.obj;
                BleDevice bleDevice = getBleDevice(device);
                if (null == bleDevice) return false;
                BleConnectParam connectParam = bleDevice.getConnectParam();
                JL_Log.d(tag, "MSG_RECONNECT_BLE", "device: " + getDeviceInfo(device));
                if (!connectBLEDevice(device, connectParam)) {
                    notifyBleConnectStatus(device, BluetoothProfile.STATE_DISCONNECTED);
                }
                break;
            }
            // Discovery did not call back within 6000 ms; if services are nevertheless populated
            // the flow continues as if discovery succeeded, otherwise the device is retried or
            // dropped depending on its retry limit.
            case MSG_DISCOVERY_TIMEOUT: {
                if (!(msg.obj instanceof BluetoothDevice)) return false;
                BluetoothDevice device = (BluetoothDevice) msg.obj;
                BleDevice bleDevice = getBleDevice(device);
                if (null == bleDevice) return false;
                BluetoothGatt gatt = bleDevice.getBluetoothGatt();
                if (null == gatt) return false;

                JL_Log.d(tag, "MSG_DISCOVERY_SERVICE_TIMEOUT", "device : " + getDeviceInfo(device));
                List<BluetoothGattService> gattServiceList = gatt.getServices();
                if (gattServiceList == null || gattServiceList.isEmpty()) {
                    if (bleDevice.isOverRetryLimit()) {
                        disconnectDeviceSafely(device);
                    } else {
                        reconnectBleDevice(device);
                    }
                } else {
                    handleServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
                }
                break;
            }
            // No MTU callback within 6000 ms, so the connection completes with the 20-byte default
            // payload.
            case MSG_MTU_TIMEOUT: {
                if (!(msg.obj instanceof BluetoothDevice)) return false;
                BluetoothDevice device = (BluetoothDevice) msg.obj;
                JL_Log.d(tag, "MSG_ADJUST_BLE_MTU_TIMEOUT", "device: " + getDeviceInfo(device));
                applyDefaultMtu(device);
                break;
            }
            // Posted with connectParam.getTimeout(); for a device still connecting,
            // disconnectBLEDevice closes the GATT and reports DISCONNECTED at once.
            case MSG_CONNECT_TIMEOUT: {
                if (!(msg.obj instanceof BluetoothDevice)) return false;
                BluetoothDevice device = (BluetoothDevice) msg.obj;
                JL_Log.d(tag, "MSG_CONNECT_BLE_TIMEOUT", "device : " + getDeviceInfo(device));
                disconnectDeviceSafely(device);
                break;
            }
            // The disconnect callback did not arrive within 6000 ms, so the GATT is closed and the
            // disconnect reported here instead.
            case MSG_DISCONNECT_TIMEOUT: {
                if (!(msg.obj instanceof BluetoothDevice)) return false;
                BluetoothDevice device = (BluetoothDevice) msg.obj;
                BluetoothGatt gatt = getDeviceGatt(device);
                if (gatt == null) return false;
                JL_Log.d(tag, "MSG_DISCONNECT_BLE_TIMEOUT", "device: " + getDeviceInfo(device));
                closeGatt(gatt);
                notifyBleConnectStatus(device, BluetoothProfile.STATE_DISCONNECTED);
                break;
            }
        }
        return super.handleMessage(msg);
    }

    @SuppressLint("MissingPermission")
    private void startMtuRequest(BluetoothDevice device, BluetoothGatt gatt, int mtu) {
        // The timeout is armed before the request so that even a fast onMtuChanged finds and
        // cancels it; the request adds the 3-byte ATT header, e.g. payload 244 asks for 247.
        sendDelayedMessage(MSG_MTU_TIMEOUT, device, 3000 * 2);
        boolean isRequestResult = gatt.requestMtu(mtu + 3);
        JL_Log.d(tag, "requestBleMtu", CommonUtil.formatString("Request MTU operation result: %s", isRequestResult));
        // A request rejected at once continues with the default payload instead of waiting for the
        // timeout.
        if (!isRequestResult) {
            applyDefaultMtu(device);
        }
    }

    /**
     * The size is stored only on success and for a known device; listeners are told in every case,
     * but the connection flow continues only while the device is CONNECTING and checkConnect is
     * true.
     */
    private void handleMtuChanged(BluetoothDevice device, int mtu, int status, boolean checkConnect) {
        removeMessages(MSG_MTU_TIMEOUT);
        BleDevice bleDevice = getBleDevice(device);
        if (bleDevice != null && status == BluetoothGatt.GATT_SUCCESS) {
            bleDevice.setBleMtu(mtu);
        }
        callbackManager.onMtuChanged(getDeviceGatt(device), mtu, status);
        if (bleDevice == null || bleDevice.getConnection() != BluetoothProfile.STATE_CONNECTING || !checkConnect)
            return;
        // Passing false completes the connection without asking for another MTU change.
        dealWithBleConnected(device, false);
    }

    private void applyDefaultMtu(BluetoothDevice device) {
        // Treated as a successful change to 20 with checkConnect true, so a device still
        // connecting moves on to CONNECTED.
        handleMtuChanged(device, 20, BluetoothGatt.GATT_SUCCESS, true);
    }

    private void unregisterBleReceiver() {
        if (receiver != null && context != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Final connection step: with an MTU change requested, an entry reporting isConnectATT takes
     * the requested value without negotiation and recurses once to report CONNECTED; otherwise a
     * started request defers CONNECTED to handleMtuChanged, and a refused one reports CONNECTED
     * here.
     */
    private void dealWithBleConnected(BluetoothDevice device, boolean isNeedChangeMtu) {
        JL_Log.d(tag, "dealWithBleConnected", "device : " + device + ", isNeedChangeMtu = " + isNeedChangeMtu);
        BleDevice bleDevice = getBleDevice(device);
        if (bleDevice == null) return;
        if (isNeedChangeMtu) {
            int mtuValue = bleDevice.getConnectParam().getRequestMtu();
            if (bleDevice.isConnectATT()) {
                bleDevice.setBleMtu(mtuValue);
                callbackManager.onMtuChanged(bleDevice.getBluetoothGatt(), mtuValue, BluetoothGatt.GATT_SUCCESS);
                dealWithBleConnected(device, false);
                return;
            }
            boolean result = requestBleMtu(device, mtuValue);
            if (result) {
                return;
            }
        }
        notifyBleConnectStatus(device, BluetoothProfile.STATE_CONNECTED);
    }

    private BluetoothGattDescriptor getDescriptorForProperty(@Nullable BluetoothGattCharacteristic characteristic, int requiredProperty) {
        if (characteristic == null) return null;
        // The characteristic must offer at least one of the required property bits, e.g. a
        // required notify against an indicate-only characteristic yields null.
        if ((requiredProperty & characteristic.getProperties()) == 0) return null;
        // Returns the client characteristic configuration descriptor, whose value switches
        // notifications or indications on the peer.
        return characteristic.getDescriptor(BluetoothConstant.UUID_CLIENT_CHARACTERISTIC_CONFIG);
    }

    @SuppressLint("MissingPermission")
    private boolean writeDescriptorCompat(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        if (null == gatt) return false;
        if (descriptor == null) return false;
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        // The characteristic's write type is set to default only for the descriptor write and
        // restored right after, so later characteristic writes keep their configured type.
        int writeType = characteristic.getWriteType();
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        boolean result = gatt.writeDescriptor(descriptor);
        characteristic.setWriteType(writeType);
        return result;
    }


    @SuppressLint("MissingPermission")
    private boolean tryToWriteDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, byte[] value, int retryCount, int maxRetryCount, boolean errorRetry) {
        if (!errorRetry) {
            if (!descriptor.setValue(value)) return false;
        }
        boolean isOK = writeDescriptorCompat(gatt, descriptor);
        JL_Log.d(tag, "tryToWriteDescriptor", "writeDescriptorWorkaround : " + isOK);
        if (!isOK) {
            if (++retryCount > maxRetryCount) {
                JL_Log.d(tag, "tryToWriteDescriptor", CommonUtil.formatString("The number of failures exceeded the limit(%d).", maxRetryCount));
                return false;
            }
            JL_Log.d(tag, "tryToWriteDescriptor", "retryCount : " + retryCount);
            // Blocks the calling thread, which is the main thread when reached from
            // enableNextCharacteristic.
            SystemClock.sleep(100);
            isOK = tryToWriteDescriptor(gatt, descriptor, value, retryCount, maxRetryCount, true);
        }
        return isOK;
    }

    private void onSendThreadStateChanged(ThreadState state) {
        // State 0 with a matching thread id clears the field so the next CONNECTED creates a new
        // thread; the id check keeps an old thread's report from clearing a newer one.
        if (state.getState() == 0 && sendThread != null && sendThread.getId() == state.getId()) {
            sendThread = null;
        }
    }

    private void dispatchSendTask(@NonNull BleSendTask sendTask) {
        // isOk ends true when the task was not queued: no send thread, device not connected, or
        // addSendTask returned false; the callback then gets a false result immediately.
        boolean isOk = true;
        if (null != sendThread && isDeviceConnected(sendTask.getDevice())) {
            isOk = !sendThread.addSendTask(sendTask);
        }
        if (isOk) {
            OnBleSendDataCallback callback = sendTask.getCallback();
            if (null != callback) {
                callback.onResult(sendTask.getDevice(), sendTask.getServiceUUID(),
                        sendTask.getCharacteristicUUID(), false, sendTask.getData());
            }
        }
    }

    private void enableNextCharacteristic(BluetoothDevice device) {
        // An empty queue means every queued characteristic is enabled, so the flow moves to the
        // MTU step.
        if (characteristicQueue.isEmpty()) {
            JL_Log.d(tag, "enableBleCharacteristic", "characteristicsTaskQueue is empty.");
            adjustBleMtu(device);
            return;
        }
        // peek, not poll: the head stays queued until onBleNotificationStatus confirms success, so
        // a failed write retries the same characteristic.
        BleCharacteristic characteristic = characteristicQueue.peek();
        JL_Log.d(tag, "enableBleCharacteristic", "next task. " + characteristic);
        // The descriptor write runs on the main thread regardless of which thread delivered the
        // previous callback.
        runOnMainThread(() -> enableCharacteristic(device, characteristic));
    }

    private void wakeupSendTask(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, int status, byte[] data) {
        // Write results arriving when no thread is running are dropped.
        if (sendThread != null && sendThread.isRunning()) {
            sendThread.wakeupSendThread(new BleSendTask(device, serviceUUID, characteristicUUID, data).setStatus(status));
        }
    }

    private void enableCharacteristic(BluetoothDevice device, BleCharacteristic characteristic) {
        // If the write cannot even be started, the device is dropped instead of waiting for a
        // callback that will not come.
        boolean isOK = switchBleCharacteristic(getDeviceGatt(device), characteristic);
        if (!isOK) {
            JL_Log.d(tag, "enableBleCharacteristic", "Failed to enable characteristic.");
            disconnectDeviceSafely(device);
        }
    }

    private void handleServicesDiscovered(BluetoothGatt gatt, int status) {
        // Listeners are told about every discovery result, including failures, before any
        // filtering.
        callbackManager.onServicesDiscovered(gatt, status);
        if (gatt == null || gatt.getServices() == null || gatt.getDevice() == null)
            return;
        BluetoothDevice device = gatt.getDevice();
        BleDevice bleDevice = getBleDevice(device);
        if (bleDevice == null) return;
        // The queue is rebuilt from scratch on each discovery, discarding anything left from an
        // earlier attempt.
        characteristicQueue.clear();
        List<BleCharacteristic> characteristicList = bleDevice.getConnectParam().getBleCharacteristicList();
        // Without configured characteristics nothing needs enabling, so discovery goes straight to
        // the MTU step.
        if (characteristicList.isEmpty()) {
            JL_Log.d(tag, "onBleServiceDiscovery", "none character list. Callback connection successful.");
            adjustBleMtu(device);
            return;
        }
        boolean isServiceFound = false;
        BluetoothGattService gattService;
        // A configured characteristic matches when its service UUID equals the service, the
        // characteristic exists and its properties overlap the required ones; only matches needing
        // notify or indicate are queued, but any match counts as found, e.g. a matching write-only
        // characteristic sets the flag and leaves the queue empty.
        for (BluetoothGattService gattService1 : gatt.getServices()) {
            gattService = gattService1;
            for (BleCharacteristic item : characteristicList) {
                if (!UuidUtil.equalUUID(gattService.getUuid(), item.getServiceUUID())) continue; //过滤服务UUID不一样
                BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(item.getCharacteristicUUID());
                if (characteristic == null) continue;
                if ((characteristic.getProperties() & item.getRequiredProperty()) == 0)
                    continue; //过滤特征值属性不匹配
                boolean isEnableNotification = item.hasProperty(BluetoothGattCharacteristic.PROPERTY_NOTIFY);
                boolean isEnableIndication = item.hasProperty(BluetoothGattCharacteristic.PROPERTY_INDICATE);
                if (isEnableNotification || isEnableIndication) { //满足需要监听的数据
                    characteristicQueue.add(item);
                }
                isServiceFound = true;
            }
        }
        JL_Log.d(tag, "onBleServiceDiscovery", "isServiceFound : " + isServiceFound);
        // None of the configured characteristics exist on the device, so the connection is
        // abandoned.
        if (!isServiceFound) {
            disconnectDeviceSafely(device);
        } else {
            enableNextCharacteristic(device);
        }
    }

    /**
     * Central state transition: unknown devices and repeats of the current state are ignored;
     * leaving CONNECTING clears the connect timeout, the matching reconnect target,
     * connectStartTime and the characteristic queue.
     */
    private void notifyBleConnectStatus(BluetoothDevice device, int connectionState) {
        BleDevice bleDevice = getBleDevice(device);
        if (bleDevice == null) return;
        int previousState = bleDevice.getConnection();
        JL_Log.d(tag, "notifyBleConnectStatus", "previousState = " + BluetoothUtil.printBtConnectionState(previousState) + ", state = " + BluetoothUtil.printBtConnectionState(connectionState) + ",\n " + bleDevice);
        if (previousState == connectionState) return;
        if (connectionState != BluetoothProfile.STATE_CONNECTING) {
            // Checked before setConnection below, because once the new state is stored this device
            // is no longer found as the connecting device.
            if (BluetoothUtil.deviceEquals(device, getConnectingBleDevice())) {
                removeMessages(MSG_CONNECT_TIMEOUT);
            }
            if (BluetoothUtil.deviceEquals(device, reconnectDevice)) {
                removeMessages(MSG_RECONNECT);
                reconnectDevice = null; //清除重连标志
            }
            connectStartTime = 0;
            characteristicQueue.clear();
        }
        // Captured before the state changes so the disconnected case can tell whether the dropped
        // device was the one in use.
        BluetoothDevice usingDevice = getUsingBleDevice();
        bleDevice.setConnection(connectionState);
        switch (connectionState) {
            case BluetoothProfile.STATE_CONNECTED: {
                // The first connected device becomes the one in use; later connections do not
                // displace it.
                if (usingDevice == null) switchConnectedBleDevice(device);
                startSendThread();
                break;
            }
            case BluetoothProfile.STATE_DISCONNECTED: {
                // Closes the GATT and drops the entry, so after a DISCONNECTED report getBleDevice
                // returns null for this device.
                removeBleDevice(device);
                List<BluetoothDevice> list = getConnectedBleDevices();
                if (list.isEmpty()) {
                    stopSendThread();
                } else if (BluetoothUtil.deviceEquals(usingDevice, device)) {
                    // Picks the last device from a list built from HashMap values, so the choice
                    // does not follow connection order.
                    switchConnectedBleDevice(list.get(list.size() - 1));
                }
                break;
            }
        }
        // Listeners are told only after the entry, in-use flag and send thread reflect the new
        // state.
        callbackManager.onBleConnection(device, connectionState);
    }

    @SuppressLint("MissingPermission")
    private void handleBleConnection(@NonNull BluetoothGatt gatt, int status, int newStatus) {
        callbackManager.onConnectionStateChange(gatt, status, newStatus);
        BluetoothDevice device = gatt.getDevice();
        // A true result from checkBluetoothAvailable ends the call, as at every other call site
        // here.
        if (checkBluetoothAvailable("handleBleConnection", device)) return;
        BleDevice bleDevice = getBleDevice(device);
        if (bleDevice == null) return;

        // connect successfully
        if (status == BluetoothGatt.GATT_SUCCESS && newStatus == BluetoothProfile.STATE_CONNECTED) {
            // Stores the GATT and arms a 6000 ms discovery timeout before starting discovery, so a
            // quick onServicesDiscovered can cancel it.
            bleDevice.setBluetoothGatt(gatt);
            sendDelayedMessage(MSG_DISCOVERY_TIMEOUT, device, 3000 * 2);
            boolean isDiscoverySuccess = gatt.discoverServices();
            JL_Log.d(tag, "handleBleConnection", "discoverServices : " + isDiscoverySuccess);
            // Discovery could not start, so the timeout is cancelled and the device dropped right
            // away.
            if (!isDiscoverySuccess) {
                removeMessages(MSG_DISCOVERY_TIMEOUT);
                disconnectDeviceSafely(device);
            }
            return;
        }
        if (newStatus == BluetoothProfile.STATE_CONNECTING) {
            notifyBleConnectStatus(device, BluetoothProfile.STATE_CONNECTING);
            return;
        }

        // disconnected
        if (newStatus == BluetoothProfile.STATE_DISCONNECTED) {
            // The disconnect callback arrived, so the disconnect timeout is no longer needed.
            removeMessages(MSG_DISCONNECT_TIMEOUT); // remove message
            // A pending MSG_RECONNECT means a reconnect was already planned; it is removed here
            // and either rescheduled below with RETRY_DELAY_MS or dropped.
            boolean isReconnect = hasMessage(MSG_RECONNECT);
            // remove message
            if (isReconnect) {
                removeMessages(MSG_RECONNECT);
            }
            closeGatt(gatt);
            // The GATT is closed and the MTU reset, but the entry is kept so a reconnect can still
            // find its parameters.
            bleDevice.setBluetoothGatt(null).setBleMtu(20);
            //超过连接生命周期时间
            long now = nowMillis();
            // Window example: connect at T and disconnect at T+10000 is inside the 25000 ms
            // window; at T+30000 it has timed out; with connectStartTime 0 no GATT_ERROR retry is
            // allowed.
            boolean enableTimeout = connectStartTime > 0;
            boolean isLiveTimeout = enableTimeout && now > connectStartTime + TIMEOUT_WINDOW_MS;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                JL_Log.i(tag, "handleBleConnection", "Error :" + "(0x" + Integer.toHexString(status) + "): " + GattError.parseConnectionError(status));
            }
            // Device connect failed.
            if (!bleDevice.isConnected()) {
                // By Java precedence the window check binds only to the GATT_ERROR branch, so a
                // pending reconnect alone is enough to allow a retry.
                boolean isAllowReconnect = (isReconnect || (status == GattError.GATT_ERROR
                        && bleDevice.getConnectParam().isReconnect()
                        && bleDevice.getConnectParam().canRetry()) && (enableTimeout && !isLiveTimeout));
                JL_Log.d(tag, "handleBleConnection", "mac : " + device +
                        ", needReconnect : " + isReconnect + ", canTimeout : " + enableTimeout +
                        ", timeout : " + isLiveTimeout + ", isAllowReconnect = " + isAllowReconnect);
                if (isAllowReconnect) {
                    JL_Log.d(tag, "handleBleConnection", "retry connect ble.");
                    characteristicQueue.clear();
                    // A different reconnect target means this device was being dropped to make
                    // room, so it is fully reported disconnected and removed; otherwise only the
                    // state is reset, keeping the entry for MSG_RECONNECT.
                    if (reconnectDevice != null
                            && !BluetoothUtil.deviceEquals(reconnectDevice, device)) {
                        JL_Log.d(tag, "handleBleConnection", "Successfully disconnected the previous device.");
                        notifyBleConnectStatus(device, BluetoothProfile.STATE_DISCONNECTED);
                    } else {
                        bleDevice.setConnection(BluetoothProfile.STATE_DISCONNECTED);
                    }
                    // Reconnects the waiting target if there is one, else this same device, after
                    // 2000 ms.
                    BluetoothDevice reDevice = reconnectDevice != null ? reconnectDevice : device;
                    sendDelayedMessage(MSG_RECONNECT, reDevice, RETRY_DELAY_MS);
                    return;
                }
            }
            JL_Log.d(tag, "handleBleConnection", "callback device is disconnected.");
            // Reached for a dropped working link or a failed connection that may not be retried;
            // removes the entry and informs listeners.
            notifyBleConnectStatus(device, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    /**
     * Acts only on the descriptor result for the head of the queue; success polls it and moves on,
     * failure below the limit re-enables the same head, and failure over the limit drops the
     * device.
     */
    private void onBleNotificationStatus(BluetoothDevice device, UUID serviceUUID, UUID characteristicUUID, boolean isSuccess) {
        if (characteristicQueue.isEmpty()) return;
        BleCharacteristic characteristic = characteristicQueue.peek();
        if (characteristic == null) return;
        if (!characteristic.getServiceUUID().equals(serviceUUID)) return;
        if (!characteristic.getCharacteristicUUID().equals(characteristicUUID)) return;
        if (isSuccess) {
            characteristicQueue.poll();
        } else {
            if (characteristic.isOverLimit()) {
                JL_Log.i(tag, "onBleNotificationStatus", "Failed to enable characteristic.");
                disconnectDeviceSafely(device);
                return;
            }
        }
        enableNextCharacteristic(device);
    }

    /**
     * Logs the incoming payload, then forwards the two-argument form to listeners.
     */
    private void logCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
        BluetoothDevice device = gatt.getDevice();
        UUID serviceUUID = characteristic.getService().getUuid();
        UUID characteristicUUID = characteristic.getUuid();
        JL_Log.i(tag, "onCharacteristicChanged", CommonUtil.formatString("<<< device = %s, service = %s, characteristic = %s,\n data = [%s].",
                formatDeviceInfo(device, false), UuidUtil.read16BitUUID(serviceUUID), UuidUtil.read16BitUUID(characteristicUUID), CHexConver.byte2HexStr(value)));
        callbackManager.onCharacteristicChanged(gatt, characteristic);
    }

    /**
     * Logs the read payload, then forwards the three-argument form to listeners with the status.
     */
    private void logCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        BluetoothDevice device = gatt.getDevice();
        UUID serviceUUID = characteristic.getService().getUuid();
        UUID characteristicUUID = characteristic.getUuid();
        JL_Log.i(tag, "onCharacteristicRead", CommonUtil.formatString("<<< device = %s, service = %s, characteristic = %s,\n" +
                        " data = [%s].", formatDeviceInfo(device, false), UuidUtil.read16BitUUID(serviceUUID), UuidUtil.read16BitUUID(characteristicUUID),
                CHexConver.byte2HexStr(value)));
        callbackManager.onCharacteristicRead(gatt, characteristic, status);
    }

    /**
     * 注册蓝牙广播接收器
     */
    private void registerBleReceiver() {
        // Registers once per instance for ACL connect and disconnect broadcasts; a null context
        // skips registration.
        if (receiver == null && context != null) {
            receiver = new BluetoothBleReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            context.registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * 蓝牙ACL连接状态广播接收器
     */
    public class BluetoothBleReceiver extends BroadcastReceiver {

        /**
         * Private constructor: only the enclosing instance creates its receiver.
         */
        private BluetoothBleReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) return;
            switch (action) {
                // ACL connections are only logged; the BLE flow is driven by GATT callbacks.
                case BluetoothDevice.ACTION_ACL_CONNECTED: {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device == null) return;
                    JL_Log.d(tag, "ACTION_ACL_CONNECTED", "device : " + getDeviceInfo(device));
                    break;
                }
                case BluetoothDevice.ACTION_ACL_DISCONNECTED: {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device == null) return;
                    JL_Log.d(tag, "ACTION_ACL_DISCONNECTED", "device : " + getDeviceInfo(device));
                    // ACL drops for devices not in the connected state, including ones still
                    // connecting, are ignored.
                    boolean isConnected = callIsDeviceConnected(BluetoothBle.this, device);
                    if (!isConnected) return;
                    JL_Log.d(tag, "ACTION_ACL_DISCONNECTED", CommonUtil.formatString("Ready to disconnect device[%s].", device));
                    // Starts a GATT disconnect; the final state then comes from the disconnect
                    // callback or MSG_DISCONNECT_TIMEOUT.
                    disconnectBLEDevice(device);
                    break;
                }
            }
        }
    }

    /**
     * Listeners receive every forwarded GATT event and connection state change.
     */
    public void addOnBtBleListener(OnBtBleListener listener) {
        callbackManager.addCallback(listener);
    }

    /**
     * 连接蓝牙设备Ble设备
     */
    public boolean connectBLEDevice(BluetoothDevice device, BleConnectParam connectParam) {
        if (checkBluetoothAvailable("connectBLEDevice", device)) return false;
        if (connectParam == null) return false;
        JL_Log.d(tag, "connectBLEDevice", CommonUtil.formatString("device: %s, %s.", getDeviceInfo(device), connectParam));
        // Already connected: listeners are told CONNECTED again without any state change.
        if (isConnectedBLEDevice(device)) {
            JL_Log.i(tag, "connectBLEDevice", "Device is connected.");
            callbackManager.onBleConnection(device, BluetoothProfile.STATE_CONNECTED);
            return true;
        }
        BluetoothDevice connectingDevice = getConnectingBleDevice();
        // Only one device is connected at a time through this path; a different connecting device
        // is disconnected first, with this device saved as the reconnect target and a 6000 ms
        // fallback MSG_RECONNECT.
        if (connectingDevice != null) {
            JL_Log.i(tag, "connectBLEDevice", CommonUtil.formatString("Connecting BLE[%s].", getDeviceInfo(connectingDevice)));
            if (BluetoothUtil.deviceEquals(connectingDevice, device)) {
                return true;
            }
            JL_Log.i(tag, "connectBLEDevice", CommonUtil.formatString("Disconnect the currently connected device(%s) and connect the new device(%s).", connectingDevice, device));
            reconnectDevice = device;
            getOrCreateBleDevice(device, connectParam);
            sendDelayedMessage(MSG_RECONNECT, device, 6000);
            // When that disconnect cannot be started, the code falls through and connects
            // directly.
            if (disconnectBLEDevice(connectingDevice))
                return true;
        }
        // Starts the retry window checked in handleBleConnection.
        connectStartTime = nowMillis();
        BleDevice bleDevice = getOrCreateBleDevice(device, connectParam);
        BluetoothDevice usingDevice = getUsingBleDevice();
        // A different in-use device is disconnected first; the new device then connects through
        // MSG_RECONNECT after the disconnect callback or the 6000 ms fallback.
        if (usingDevice != null && !BluetoothUtil.deviceEquals(usingDevice, device)) {
            JL_Log.i(tag, "connectBLEDevice", CommonUtil.formatString("The device is different from the currently connected device, so disconnect the currently connected device[%s].", getDeviceInfo(usingDevice)));
            reconnectDevice = device;
            sendDelayedMessage(MSG_RECONNECT, device, 6000);
            if (disconnectBLEDevice(usingDevice))
                return true;
        }
        // The connect timeout is armed before the state change and connectGatt, so even an
        // immediate callback finds it to cancel.
        sendDelayedMessage(MSG_CONNECT_TIMEOUT, device, connectParam.getTimeout());
        // Marks the entry CONNECTING so getConnectingBleDevice and the timeout handlers can find
        // it.
        notifyBleConnectStatus(device, BluetoothProfile.STATE_CONNECTING);
        BluetoothGatt gatt = connectGatt(device, connectParam);
        if (gatt == null) {
            // Reporting DISCONNECTED also removes the entry just created.
            notifyBleConnectStatus(device, BluetoothProfile.STATE_DISCONNECTED);
            return false;
        }
        JL_Log.d(tag, "connectBLEDevice", "start connect ble. startTime : " + connectStartTime);
        // Stored now so a timeout or disconnect can close the GATT before the connected callback
        // arrives.
        bleDevice.setBluetoothGatt(gatt);
        return true;
    }

    /**
     * 断开蓝牙设备
     */
    @SuppressLint("MissingPermission")
    public boolean disconnectBLEDevice(BluetoothDevice device) {
        if (checkBluetoothAvailable("disconnectBLEDevice", device)) return false;
        JL_Log.d(tag, "disconnectBLEDevice", "device : " + getDeviceInfo(device));
        try {
            BluetoothGatt gatt = getDeviceGatt(device);
            if (BluetoothUtil.deviceEquals(getConnectingBleDevice(), device)) {
                JL_Log.i(tag, "disconnectBLEDevice", "Stop connecting deice. gatt = " + gatt);
                if (gatt != null) {
                    gatt.disconnect();
                    closeGatt(gatt);
                }
                notifyBleConnectStatus(device, BluetoothProfile.STATE_DISCONNECTED);
                return true;
            }
            // A device with no GATT cannot be disconnected and yields false, which
            // disconnectDeviceSafely turns into a direct DISCONNECTED report.
            if (gatt == null) return false;
            sendDelayedMessage(MSG_DISCONNECT_TIMEOUT, device, 3000 * 2);
            gatt.disconnect();
            return true;
        } catch (Exception e) {
            JL_Log.w(tag, "disconnectBLEDevice", "IO Exception : " + e);
            return false;
        }
    }

    /**
     * 获取蓝牙MTU
     */
    public int getBleMtu(BluetoothDevice device) {
        BleDevice bleDevice = getBleDevice(device);
        if (bleDevice == null || !bleDevice.isConnected()) return 0;
        return bleDevice.getBleMtu();
    }

    /**
     * 获取已连接的Ble设备列表
     */
    public List<BluetoothDevice> getConnectedBleDevices() {
        // Builds a new list on each call, so callers may iterate it while entries are added or
        // removed.
        List<BluetoothDevice> _devices = new ArrayList<>();
        for (BleDevice bleDevice : bleDevices.values()) {
            if (bleDevice.isConnected())
                _devices.add(bleDevice.getDevice());
        }
        return _devices;
    }

    /**
     * 获取正在连接的蓝牙设备
     */
    public BluetoothDevice getConnectingBleDevice() {
        // Returns the first entry in CONNECTING state, in unspecified HashMap order.
        for (BleDevice bleDevice : bleDevices.values()) {
            if (bleDevice.getConnection() == BluetoothProfile.STATE_CONNECTING)
                return bleDevice.getDevice();
        }
        return null;
    }

    public BluetoothGatt getDeviceGatt(BluetoothDevice device) {
        BleDevice bleDevice = getBleDevice(device);
        if (bleDevice == null) return null;
        return bleDevice.getBluetoothGatt();
    }

    /**
     * 获取已连接且正在使用的Ble设备
     */
    public BluetoothDevice getUsingBleDevice() {
        for (BleDevice bleDevice : bleDevices.values()) {
            if (bleDevice.isConnected() && bleDevice.isUsing()) {
                return bleDevice.getDevice();
            }
        }
        return null;
    }

    /**
     * 蓝牙设备是否正在链接状态
     */
    public boolean isBleConnecting() {
        return getConnectingBleDevice() != null;
    }

    /**
     * 判断是否为已连接的蓝牙设备
     */
    public boolean isConnectedBLEDevice(BluetoothDevice device) {
        if (device == null) return false;
        return isDeviceConnected(device);
    }

    @Override
    public void release() {
        disconnectBLEDevice(getConnectingBleDevice());
        disconnectAllDevices();
        unregisterBleReceiver();
        characteristicQueue.clear();
        callbackManager.release();
        super.release();
    }

    public void removeOnBtBleListener(OnBtBleListener listener) {
        callbackManager.removeCallback(listener);
    }

    /**
     * 请求设备修改MTU
     *
     * @param mtu 请求的MTU大小，实际请求值会加上3字节
     */
    public boolean requestBleMtu(BluetoothDevice device, int mtu) {
        if (checkBluetoothAvailable("requestBleMtu", device)) return false;
        final BluetoothGatt gatt = getDeviceGatt(device);
        if (gatt == null) {
            JL_Log.w(tag, "requestBleMtu", "BluetoothGatt is null.");
            return false;
        }
        JL_Log.d(tag, "requestBleMtu", CommonUtil.formatString("Start requesting MTU[%d].", mtu + 3));
        // The GATT is captured now, so the request uses it even if the entry changes before the
        // main thread runs.
        runOnMainThread(() -> startMtuRequest(device, gatt, mtu));
        return true;
    }

    /**
     * 发送蓝牙数据
     */
    public void sendBleData(BleSendParam bleSendParam) {
        // The outcome is reported through the task's callback: immediately on rejection, otherwise
        // by the send thread.
        dispatchSendTask(new BleSendTask(bleSendParam));
    }

    /**
     * 启用/禁用通知或设置特征
     */
    @SuppressLint("MissingPermission")
    public boolean switchBleCharacteristic(BluetoothGatt gatt, BleCharacteristic characteristic) {
        if (characteristic == null) {
            JL_Log.w(tag, "switchBleCharacteristic", "Invalid parameter.");
            return false;
        }
        if (gatt == null) {
            JL_Log.w(tag, "switchBleCharacteristic", "BluetoothGatt is null.");
            return false;
        }
        if (checkBluetoothAvailable("switchBleCharacteristic", gatt.getDevice())) return false;
        JL_Log.d(tag, "switchBleCharacteristic", "" + characteristic);
        BluetoothGattService gattService = gatt.getService(characteristic.getServiceUUID());
        if (gattService == null) {
            JL_Log.w(tag, "switchBleCharacteristic", "GattService is null.");
            return false;
        }
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(characteristic.getCharacteristicUUID());
        if (gattCharacteristic == null) {
            JL_Log.w(tag, "switchBleCharacteristic", "GattCharacteristic is null.");
            return false;
        }
        BluetoothGattDescriptor notifyDescriptor = getDescriptorForProperty(gattCharacteristic, characteristic.getRequiredProperty());
        if (notifyDescriptor == null) {
            JL_Log.w(tag, "switchBleCharacteristic", "GattDescriptor is null.");
            return false;
        }
        boolean isEnable = false;
        try {
            // A runtime exception leaves the result false, so the descriptor is not written.
            isEnable = gatt.setCharacteristicNotification(gattCharacteristic, characteristic.isEnable());
        } catch (RuntimeException e) {
            JL_Log.w(tag, "switchBleCharacteristic", "Exception : " + e.getMessage());
        }
        if (isEnable) {
            // Enabling with exactly PROPERTY_INDICATE writes the indication value, any other
            // required property writes the notification value, and disabling writes the disable
            // value.
            byte[] value = characteristic.isEnable() ? (characteristic.getRequiredProperty() == BluetoothGattCharacteristic.PROPERTY_INDICATE ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            isEnable = tryToWriteDescriptor(gatt, notifyDescriptor, value, 0, characteristic.getRetryLimit(), false);
        } else {
            JL_Log.d(tag, "switchBleCharacteristic", "BluetoothGatt#setCharacteristicNotification is failed.");
        }
        JL_Log.d(tag, "switchBleCharacteristic", "result : " + isEnable);
        return isEnable;
    }

    /**
     * 切换已连接的Ble设备
     */
    public void switchConnectedBleDevice(BluetoothDevice device) {
        // No-op for the device already in use or for null; the old flag is cleared even if the new
        // device has no entry, and listeners are told only when the new device is known.
        BluetoothDevice usingDevice = getUsingBleDevice();
        if (BluetoothUtil.deviceEquals(usingDevice, device)) return;
        if (device == null) return;
        BleDevice previousDevice = getBleDevice(usingDevice);
        if (previousDevice != null) {
            previousDevice.setUsing(false);
        }
        BleDevice newDevice = getBleDevice(device);
        if (newDevice != null) {
            newDevice.setUsing(true);
            callbackManager.onSwitchBleDevice(device);
        }
    }

    /**
     * 写数据到蓝牙设备
     */
    @SuppressLint({"MissingPermission", "WrongConstant"})
    public synchronized boolean writeBleData(BleSendParam bleSendParam) {
        if (bleSendParam == null) {
            JL_Log.w(tag, "writeBleData", "BleSendParam is null.");
            return false;
        }
        BluetoothGatt gatt = getDeviceGatt(bleSendParam.getDevice());
        if (gatt == null) {
            JL_Log.w(tag, "writeBleData", "Bluetooth gatt is close.");
            return false;
        }
        BluetoothGattService gattService = gatt.getService(bleSendParam.getServiceUUID());
        if (gattService == null) {
            JL_Log.w(tag, "writeBleData", "Unable to find service");
            return false;
        }
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(bleSendParam.getCharacteristicUUID());
        if (gattCharacteristic == null) {
            JL_Log.w(tag, "writeBleData", "Characteristic value not found.");
            return false;
        }
        // The characteristic must support plain, no-response or signed writes.
        if ((gattCharacteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE)) == 0) {
            JL_Log.w(tag, "writeBleData", "No available feature values.");
            return false;
        }
        byte[] data = bleSendParam.getData();
        // An empty payload is rejected before touching the characteristic.
        if (data.length == 0) {
            JL_Log.w(tag, "writeBleData", "Data is null.");
            return false;
        }
        boolean sendResult = false;
        try {
            gattCharacteristic.setValue(data);
            int writeType = bleSendParam.getWriteType();
            // Write type 0 keeps the characteristic's current type; any other value changes it,
            // and the change stays on the characteristic for later writes.
            if (writeType != 0 && writeType != gattCharacteristic.getWriteType()) {
                gattCharacteristic.setWriteType(writeType);
            }
            // True only means the write was queued; its completion comes through
            // onCharacteristicWrite, which wakes the send thread.
            sendResult = gatt.writeCharacteristic(gattCharacteristic);
        } catch (Exception e) {
            JL_Log.w(tag, "writeBleData", "IO Exception : " + e);
        }
        JL_Log.d(tag, "writeBleData", "Send data : " + sendResult);
        return sendResult;
    }
}
