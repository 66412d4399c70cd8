/*
 * Wraps a Nordic BleManager to hold one GATT link for OTA transfers and forward its events to a
 * BleEventCallback. connectDevice enqueues a connect. Discovery then requires the notify and
 * write-without-response characteristics, after which one atomic queue enables notifications,
 * requests a larger MTU and asks for high connection priority. Notifications, MTU changes and
 * connection states (1 connecting, 2 connected, 3 disconnecting, 0 gone or failed) reach the
 * callback until the helper is retired. release retires it once, lowers priority and disconnects
 * with a timeout, then clears all link state and runs every waiting release callback.
 */
package tech.ralrivan.jl_bt_ota

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.util.Log

import com.jieli.jl_bt_ota.constant.BluetoothConstant

import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.PhyRequest
import no.nordicsemi.android.ble.callback.DataReceivedCallback
import no.nordicsemi.android.ble.callback.DataSentCallback
import no.nordicsemi.android.ble.callback.FailCallback
import no.nordicsemi.android.ble.callback.SuccessCallback
import no.nordicsemi.android.ble.observer.ConnectionObserver

class BleHelper(context: Context, private val bleCallback: BleEventCallback) : BleManager(context) {
    var supported = false
    var notifyCharacteristic: BluetoothGattCharacteristic? = null
    var writeCharacteristic: BluetoothGattCharacteristic? = null
    private var _gattCallback: BleManagerGattCallback? = null
    /**
     * Last state passed to onBtDeviceConnection (1 connecting, 2 connected, 3 disconnecting, 0
     * disconnected or failed); finishRelease sets it back to 0.
     */
    var deviceState = 0
    var connectedDevice: BluetoothDevice? = null
    var mtuSize = 20
    var services: List<BluetoothGattService>? = null
    var gatt: BluetoothGatt? = null
    private var released = false

    // Once retired, no more callbacks are forwarded and reconnecting is refused
    private var retired = false
    /**
     * Holds the onReleased callbacks of release calls that are still waiting for the disconnect to
     * finish.
     */
    private val releaseCallbacks = mutableListOf<() -> Unit>()

    init {
        // Failure and disconnect both report state 0 and drop the characteristics through reset.
        setConnectionObserver(object : ConnectionObserver {
            override fun onDeviceConnecting(device: BluetoothDevice) {
                onBtDeviceConnection(device, 1)
            }

            // Left empty because state 2 is reported only from the done callback of
            // connectDevice's connect request.
            override fun onDeviceConnected(device: BluetoothDevice) {
            }

            override fun onDeviceFailedToConnect(device: BluetoothDevice, reason: Int) {
                onBtDeviceConnection(device, 0)
                reset()
            }

            override fun onDeviceReady(device: BluetoothDevice) {
            }

            override fun onDeviceDisconnecting(device: BluetoothDevice) {
                onBtDeviceConnection(device, 3)
            }

            override fun onDeviceDisconnected(device: BluetoothDevice, reason: Int) {
                onBtDeviceConnection(device, 0)
                reset()
            }
        })
    }

    /**
     * Reached from whichever of done, fail or invalid fires on the release disconnect. close drops
     * the GATT client, and every field is then cleared so the helper reads as idle.
     */
    private fun finishRelease() {
        if (released) return
        close()
        gatt = null
        services = null
        connectedDevice = null
        notifyCharacteristic = null
        writeCharacteristic = null
        supported = false
        deviceState = 0
        released = true
        // The list is copied and cleared before invoking, so a callback that calls release again
        // runs at once through the released check.
        val callbacks = releaseCallbacks.toList()
        releaseCallbacks.clear()
        callbacks.forEach { it() }
    }

    /**
     * There are three cases. If already released, onReleased runs immediately. If a release is
     * already in progress, onReleased is only queued. The first call retires the helper and starts
     * teardown.
     */
    fun release(onReleased: () -> Unit = {}) {
        if (released) {
            onReleased()
            return
        }
        releaseCallbacks.add(onReleased)
        if (retired) return
        retired = true
        // Pending requests are dropped first, so priority is restored directly on BluetoothGatt
        // rather than through the queue.
        cancelQueue()
        restoreConnectionPriority()
        // If the peer never answers within five seconds, the request fails, and finishRelease
        // still runs.
        disconnect()
            .timeout(5_000)
            .done { finishRelease() }
            .fail { _, _ -> finishRelease() }
            .invalid { finishRelease() }
            .enqueue()
    }

    //***********************connect*********************************//
    override fun shouldClearCacheWhenDisconnected(): Boolean = true

    fun connectDevice(device: BluetoothDevice) {
        // Throws IllegalStateException once release has begun, so a retired helper is never reused
        // for a new link.
        check(!retired) { "Retired OTA GATT cannot reconnect" }
        connect(device)
            .useAutoConnect(false)
            .usePreferredPhy(PhyRequest.PHY_LE_2M_MASK or PhyRequest.PHY_LE_1M_MASK) //Use le2M and le1M
            .fail { _: BluetoothDevice?, status: Int ->
                log("connect failed: $status")
                if (!retired) bleCallback.onBleConnectFailed(status)
            }
            .done { _: BluetoothDevice? ->
                log("connect success")
                // This is the only path that reports state 2 and sets connectedDevice.
                onBtDeviceConnection(
                    device,
                    2
                )
            }
            .enqueue()
    }

    /**
     * Unlike release, this leaves the helper reusable; the observer then reports state 0 and calls
     * reset.
     */
    fun disconnectDevice() {
        disconnect().fail { _: BluetoothDevice?, status: Int -> log("disconnect failed: $status") }
            .done { _: BluetoothDevice? -> log("disconnect success") }
            .enqueue()
    }

    /**
     * Shares the companion logLevel, which is VERBOSE by default, so every BleManager message
     * passes unless that level is raised.
     */
    override fun getMinLogPriority(): Int {
        return logLevel
    }

    override fun getGattCallback(): BleManagerGattCallback {
        if (null == _gattCallback) {
            _gattCallback = object : BleManagerGattCallback() {
                override fun onServicesInvalidated() {
                    log("GattCallback onServicesInvalidated")
                }

                // Also stores the BluetoothGatt and its services for restoreConnectionPriority and
                // outside readers.
                override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
                    this@BleHelper.gatt = gatt
                    services = gatt.services
                    // If the service is missing, the characteristic fields keep their previous
                    // values, which reset clears on each disconnect or failed connect.
                    val service = gatt.getService(BluetoothConstant.UUID_SERVICE)
                    if (null != service) {
                        notifyCharacteristic =
                            service.getCharacteristic(BluetoothConstant.UUID_NOTIFICATION)
                        writeCharacteristic =
                            service.getCharacteristic(BluetoothConstant.UUID_WRITE)
                    }
                    var writeSupported = false
                    if (writeCharacteristic != null) {
                        writeSupported =
                            (writeCharacteristic!!.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0
                    }
                    // For example, a write characteristic with only PROPERTY_WRITE gives
                    // writeSupported false, so supported is false and both characteristics are
                    // logged.
                    supported = notifyCharacteristic != null && writeCharacteristic != null && writeSupported
                    if (!supported) {
                        log(
                            "writeCharacteristic: $writeCharacteristic"
                        )
                        log(
                            "notifyCharacteristic: $notifyCharacteristic"
                        )
                    }
                    return supported
                }

                override fun initialize() {
                    // An atomic queue runs its requests back to back with no other queued request
                    // in between.
                    val queue = beginAtomicRequestQueue()
                    notifyCharacteristic?.let {
                        // The handler is registered before notifications are enabled, and it stops
                        // forwarding data once the helper is retired.
                        setNotificationCallback(it).with { device, data ->
                            if (!retired) bleCallback.onDataReceived(device, data.value)
                        }
                        queue.add(
                            enableNotifications(notifyCharacteristic)
                                .done { log("enable notifyCharacteristic success") }
                                .fail { _, status ->
                                    log("enable notifyCharacteristic failed: $status")
                                }
                        )
                    }
                    // 23 is the default ATT MTU, so a larger one has not been negotiated yet
                    if (mtu == 23) {
                        log("requestMtu to 512")
                        // Asks for 512, but the peer may grant less; the granted value is stored
                        // in mtuSize and reported with status 0.
                        queue.add(
                            requestMtu(512)
                                .with { device, mtu ->
                                    mtuSize = mtu
                                    if (!retired) bleCallback.onBleMtuChanged(device, mtu, 0)
                                    log("MTU set to $mtu")
                                }
                                .done { log("requestMtu success") }
                                .fail { _, status -> log("requestMtu failed: $status") }
                        )
                    }
                    queue.add(
                        requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                            .done { log("OTA high connection priority requested") }
                            .fail { _, status ->
                                log("OTA priority request failed: $status; continuing")
                            }
                    )
                    queue.done { log("GattCallback initialized") }
                        .enqueue()
                }
            }
        }
        return _gattCallback!!
    }

    override fun log(priority: Int, message: String) {
        log(message, priority)
    }

    /**
     * Ignored once retired. connectedDevice holds a device only while the state is 2; every other
     * state clears it.
     */
    fun onBtDeviceConnection(device: BluetoothDevice, state: Int) {
        if (retired) return
        log("onBtDeviceConnection: $device, $state")
        connectedDevice = if (state == 2) device else null
        deviceState = state
        bleCallback.onBleConnection(device, state)
    }

    /**
     * Notifications are disabled only while the link is still up. Both characteristic fields are
     * cleared either way, so writeData does nothing until discovery fills them again.
     */
    fun reset() {
        if (isConnected) {
            notifyCharacteristic?.let { disableNotifications(it).enqueue() }
        }
        notifyCharacteristic = null
        writeCharacteristic = null
    }

    fun readData(
        characteristic: BluetoothGattCharacteristic?,
        success: SuccessCallback?,
        failed: FailCallback?,
        cb: DataReceivedCallback?
    ) {
        val request = readCharacteristic(characteristic)
        cb?.let { request.with(it) }
        failed?.let { request.fail(it) }
        success?.let { request.done(it) }
        request.enqueue()
    }

    fun writeData(
        data: ByteArray,
        withoutResponse: Boolean,
        success: SuccessCallback?,
        failed: FailCallback?,
        cb: DataSentCallback?
    ) {
        // Without a discovered write characteristic the call returns at once and none of the
        // callbacks fire.
        val characteristic = writeCharacteristic ?: return
        // split() breaks the data into packets that fit the current MTU; for example, 100 bytes at
        // the default MTU of 23 go out as five 20-byte writes.
        val request = if (withoutResponse) {
            writeCharacteristic(
                characteristic,
                data,
                BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            )
        } else {
            writeCharacteristic(
                characteristic,
                data,
                BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
            )
        }.split()
        cb?.let { request.with(it) }
        failed?.let { request.fail(it) }
        success?.let { request.done(it) }
        request.enqueue()
    }

    /**
     * Does nothing without a stored gatt or a live link.
     */
    fun restoreConnectionPriority() {
        val currentGatt = gatt
        if (currentGatt == null || !isConnected) return
        try {
            // The logged value is the boolean result of requestConnectionPriority; a
            // RuntimeException is only logged, so release continues its teardown.
            log(
                "OTA balanced connection priority requested: " +
                    currentGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_BALANCED)
            )
        } catch (error: RuntimeException) {
            log("OTA priority restore failed: ${error.message}; continuing cleanup")
        }
    }

    companion object {
        var logLevel = Log.VERBOSE
        fun log(msg: String, level: Int = Log.INFO) {
            // Messages default to INFO and go to JLOtaPlugin.onLog, which also receives
            // BleManager's output through the log override.
            JLOtaPlugin.onLog(msg, level)
        }
    }
}
