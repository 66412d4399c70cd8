/*
 * Runs a vendor SDK firmware upgrade over either a classic SPP link or a BLE GATT link, picked per
 * run by initOtaOptions, and reports connection, progress and result events to JLOtaPlugin. Each
 * run is tagged by the session counter, which initOtaOptions bumps while clearing terminal.
 * Asynchronous callbacks capture the session they began in and drop their event if it has moved on
 * or the run has ended. finishBleSession ends a run at most once: it sets terminal, tears down the
 * active transport and publishes one final event. The expected order is initOtaOptions, then
 * connectBluetoothDevice, after which a connected event triggers startDfu; release shuts the SDK
 * down.
 */
package tech.ralrivan.jl_bt_ota

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.jieli.jl_bt_ota.impl.BluetoothOTAManager
import com.jieli.jl_bt_ota.impl.RcspAuth
import com.jieli.jl_bt_ota.interfaces.BtEventCallback
import com.jieli.jl_bt_ota.interfaces.IActionCallback
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure
import com.jieli.jl_bt_ota.model.base.BaseError
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse
import com.jieli.jl_bt_ota.util.BluetoothUtil
import com.jieli.jl_bt_ota.util.CHexConver

class OTAManager(context: Context) : BluetoothOTAManager(context) {
    private var sppManager: SppHelper
    private var bleManager: BleHelper
    private var isSppMode = false
    private var sdkReleased = false
    /**
     * Incremented by initOtaOptions and release; callbacks compare a captured copy against it so
     * events from an earlier run are ignored.
     */
    private var session = 0L
    /**
     * Set once a run has ended, by finishBleSession or release, and cleared by initOtaOptions;
     * while set, connection events and startDfu do nothing.
     */
    private var terminal = false

    private val bleCallback = object : BleEventCallback {
        override fun onBleConnectFailed(status: Int) {
            // Captured now so the failure report is dropped if a newer run has started before
            // finishBleSession runs.
            val expectedSession = session
            finishBleSession(expectedSession) {
                log("BLE connection failed: $status")
                JLOtaPlugin.onOtaError(
                    BaseError(-1, status, "BLE connection failed (GATT status $status)")
                )
            }
        }

        override fun onBleConnection(device: BluetoothDevice, status: Int) {
            // BleHelper codes are mapped before the SDK sees them, e.g. BLE status 2 becomes SDK
            // state 1, connected.
            onBtDeviceConnection(device, status.convertConnectStatus())
        }

        override fun onBleMtuChanged(device: BluetoothDevice, mtu: Int, status: Int) {
            // The device argument is not used; the SDK gets the GATT returned by
            // getConnectedBluetoothGatt.
            onMtuChanged(connectedBluetoothGatt, mtu, status)
        }

        override fun onDataReceived(device: BluetoothDevice, data: ByteArray?) {
            onReceiveDeviceData(device, data)
        }
    }

    private var btEventCallback: BtEventCallback = object : BtEventCallback() {
        override fun onConnection(device: BluetoothDevice?, status: Int) {
            log("onConnection: $device, $status")
            // Only SDK state 1 starts the upgrade; state 4, also a connected state, does not, and
            // nothing happens once the run is terminal.
            if (terminal || status != 1) return
            if (isOTA()) {
                log("onConnection: OTA is in progress.")
                return
            }
            log("onConnection: startDfu")
            startDfu()
        }
    }

    init {
        val btManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val btAdapter = btManager.adapter
        val sppCallback: SppEventCallback = object : SppEventCallback {
            override fun onSppConnection(device: BluetoothDevice, status: Int) {
                // SPP events are reposted to the main looper before reading isSppMode, session or
                // terminal.
                Handler(Looper.getMainLooper()).post {
                    if (isSppMode) {
                        onBtDeviceConnection(device, status)
                        // Status 2 is an SPP failure; finishBleSession disconnects SPP and reports
                        // the error as the run's final event.
                        if (status == 2) {
                            finishBleSession(session) {
                                JLOtaPlugin.onOtaError(
                                    BaseError(-1, status, "SPP connection failed")
                                )
                            }
                        }
                        if (status == 1 && !isOTA()) {
                            log("SPP Connected, waiting for SDK RCSP initialization...")
                            // Give the SDK time to finish its RCSP initialization before starting the upgrade
                            Handler(Looper.getMainLooper()).postDelayed({
                                // Rechecked after the delay because btEventCallback may already
                                // have started the upgrade in the meantime.
                                if (!isOTA()) {
                                    log("Starting DFU after RCSP init delay")
                                    startDfu()
                                } else log("OTA already in progress, skip startDfu")
                            }, 1000)
                        }

                    }
                }
            }

            override fun onSppDataReceived(device: BluetoothDevice, data: ByteArray) {
                Handler(Looper.getMainLooper()).post {
                    // Data that arrives while the run uses BLE is dropped.
                    if (isSppMode) {
                        onReceiveDeviceData(device, data)
                    }
                }
            }
        }
        // The non-null assertion throws on a device with no Bluetooth adapter.
        sppManager = SppHelper(btAdapter!!, sppCallback)
        bleManager = BleHelper(context, bleCallback)
        registerBluetoothCallback(btEventCallback)
    }

    override fun release() {
        release(onReleased = {})
    }

    /**
     * The sdkReleased guard makes the SDK release, SPP disconnect and callback unregistering
     * happen once, while bleManager.release receives onReleased on every call.
     */
    fun release(onReleased: () -> Unit) {
        runOnMainThread {
            if (!sdkReleased) {
                log("release")
                sdkReleased = true
                // Bumping session and setting terminal make every pending callback of the current
                // run discard its event.
                session++
                terminal = true
                super.release()
                sppManager.disconnectDevice()
                unregisterBluetoothCallback(btEventCallback)
            }
            bleManager.release(onReleased)
        }
    }

    /**
     * Returns early if the session has moved on or the run is already terminal. In BLE mode
     * publish waits for bleManager.release to finish and is skipped if a new run began meanwhile;
     * in SPP mode it publishes right after disconnecting.
     */
    private fun finishBleSession(expectedSession: Long, publish: () -> Unit) {
        runOnMainThread {
            if (session != expectedSession || terminal) return@runOnMainThread
            terminal = true
            if (!isSppMode) {
                bleManager.release {
                    if (session == expectedSession) publish()
                }
            } else {
                sppManager.disconnectDevice()
                publish()
            }
        }
    }

    private fun BluetoothDevice?.printDeviceInfo(): String {
        return BluetoothUtil.printBtDeviceInfo(context, this)
    }

    /**
     * Before transfer starts the run is ended directly with OTA_CANCEL; once the upgrade is
     * running it defers to the SDK's cancelOTA.
     */
    fun abortOta() {
        if (terminal) return
        if (isOTA()) cancelOTA() else {
            finishBleSession(session) {
                log("OTA cancel before transfer")
                JLOtaPlugin.onOtaState(OTAState.OTA_CANCEL)
            }
        }
    }

    override fun connectBluetoothDevice(bluetoothDevice: BluetoothDevice) {
        log("connectBluetoothDevice : ${bluetoothDevice.printDeviceInfo()}, isSppMode=$isSppMode")

        if (isSppMode) {
            sppManager.connectDevice(bluetoothDevice)
        } else {
            bleManager.connectDevice(bluetoothDevice)
        }
    }

    override fun disconnectBluetoothDevice(bluetoothDevice: BluetoothDevice?) {
        if (isSppMode) {
            sppManager.disconnectDevice()
        } else {
            bleManager.disconnectDevice()
        }
    }

    /**
     * Returns the BLE GATT even when the run uses SPP.
     */
    override fun getConnectedBluetoothGatt(): BluetoothGatt? {
        return bleManager.gatt
    }

    override fun getConnectedDevice(): BluetoothDevice? {
        return if (isSppMode) {
            sppManager.connectedDevice
        } else {
            bleManager.connectedDevice
        }
    }

    /**
     * Must be called before connecting: it starts a new session, clears terminal and fixes the
     * transport for this run. SDK reconnect, server use and MTU change are turned off.
     */
    fun initOtaOptions(filePath: String, preferSpp: Boolean = false, useAuth: Boolean = false) {
        session++
        terminal = false
        isSppMode = preferSpp
        log("initOtaOptions: filePath=$filePath, preferSpp=$preferSpp, useAuth=$useAuth")
        val configure = BluetoothOTAConfigure().apply {
            priority =
                    if (preferSpp) BluetoothOTAConfigure.PREFER_SPP else BluetoothOTAConfigure.PREFER_BLE
            isUseReconnect = false
            isUseJLServer = false
            isNeedChangeMtu = false

            isUseAuthDevice = useAuth

            // 保险措施：强制把SDK底层的认证超时时间设为5秒（5000ms）
            if (useAuth) {
                RcspAuth.setAuthTimeout(5000L)
            }
            firmwareFilePath = filePath
        }
        configure(configure)
        log("OTA configure done, isUseAuthDevice=${configure.isUseAuthDevice}")
    }

    fun log(message: String, level: Int = Log.INFO) {
        JLOtaPlugin.onLog(message, level)
    }

    /**
     * Ignored once the run is terminal, so late link events cannot publish after the final result.
     */
    override fun onBtDeviceConnection(device: BluetoothDevice?, state: Int) {
        if (terminal) return
        super.onBtDeviceConnection(device, state)
        log("onBtDeviceConnection : $state")
        // SDK connection states: 0 and 2 disconnected, 1 and 4 connected, 3 connecting
        when (state) {
            0 -> {
                JLOtaPlugin.onOtaState(OTAState.DISCONNECTED)
            }
            1 -> {
                JLOtaPlugin.onOtaState(OTAState.CONNECTED)
            }
            2 -> {
                JLOtaPlugin.onOtaState(OTAState.DISCONNECTED)
            }
            3 -> {
                JLOtaPlugin.onOtaState(OTAState.CONNECTING)
            }
            4 -> {
                JLOtaPlugin.onOtaState(OTAState.CONNECTED)
            }
        }
    }


    /**
     * Success, or an error whose code and subCode are both 0, leads to startDfu; any other error
     * ends the run.
     */
    fun queryDeviceInfo() {
        log("queryDeviceInfo")
        queryMandatoryUpdate(object : IActionCallback<TargetInfoResponse> {
            override fun onSuccess(deviceInfo: TargetInfoResponse) {
                log("queryDeviceInfo onSuccess, projectCode=${deviceInfo.projectCode}, versionCode=${deviceInfo.versionCode}, versionName=${deviceInfo.versionName}, uid=${deviceInfo.uid}, pid=${deviceInfo.pid}")
                startDfu()
            }

            override fun onError(baseError: BaseError) {
                log("queryDeviceInfo onError, code=${baseError.code}, subCode=${baseError.subCode}, message=${baseError.message}")
                // A zero code and subCode count as success: the cached device info is used. Any
                // other error ends the run and is reported.
                if (baseError.code == 0 && baseError.subCode == 0) {
                    val deviceInfo = getDeviceInfo()
                    log("projectCode=${deviceInfo.projectCode}, versionCode=${deviceInfo.versionCode}, versionName=${deviceInfo.versionName}, uid=${deviceInfo.uid}, pid=${deviceInfo.pid}")
                    startDfu()
                } else {
                    finishBleSession(session) { JLOtaPlugin.onOtaError(baseError) }
                }
            }
        })
    }

    /**
     * Returns true once the bytes are handed to whichever transport the run uses.
     */
    override fun sendDataToDevice(bluetoothDevice: BluetoothDevice?, bytes: ByteArray): Boolean {
        log(
            "sendDataToDevice : device = ${bluetoothDevice.printDeviceInfo()}\ndata = [${
                CHexConver.byte2HexStr(
                    bytes
                )
            }]", Log.DEBUG
        )

        if (isSppMode) {
            sppManager.writeData(bytes)
        } else {
            bleManager.writeData(bytes, true, null, null, null)
        }
        return true
    }

    fun setReconnectAddr(addr: String?) {
        log("setReconnectAddr : $addr")
    }

    /**
     * Does nothing if the run has ended or an upgrade is running, so both the SPP delay path and
     * btEventCallback can call it. The session captured here ties every callback below to this
     * run.
     */
    fun startDfu() {
        if (terminal) return
        if (isOTA()) {
            log("startDfu: OTA is in progress.")
            return
        }
        log("startDfu")
        val expectedSession = session
        startOTA(object : IUpgradeCallback {
            override fun onStartOTA() {
                runOnMainThread {
                    if (session == expectedSession && !terminal) {
                        log("OTA start")
                        JLOtaPlugin.onOtaState(OTAState.OTA_START)
                    }
                }
            }

            override fun onStopOTA() {
                finishBleSession(expectedSession) {
                    log("OTA stop")
                    JLOtaPlugin.onOtaState(OTAState.OTA_STOP)
                }
            }

            override fun onCancelOTA() {
                finishBleSession(expectedSession) {
                    log("OTA cancel")
                    JLOtaPlugin.onOtaState(OTAState.OTA_CANCEL)
                }
            }

            override fun onProgress(type: Int, progress: Float) {
                runOnMainThread {
                    if (session == expectedSession && !terminal) {
                        log("OTA progress, type=$type, $progress", Log.DEBUG)
                        // The SDK reports percent and the plugin gets a fraction, e.g. 42.5
                        // becomes 0.425.
                        JLOtaPlugin.onOtaProgress(type, progress / 100.0)
                    }
                }
            }

            override fun onNeedReconnect(addr: String, isNewReconnectWay: Boolean) {
                // Only logged, because SDK reconnect is disabled in initOtaOptions.
                log("OTA need reconnect : $addr, $isNewReconnectWay")
            }

            override fun onError(error: BaseError) {
                finishBleSession(expectedSession) {
                    log("OTA error : ${error.code} - ${error.subCode}, ${error.message}")
                    JLOtaPlugin.onOtaError(error)
                }
            }
        })
    }
}

// Translates BleHelper status codes into the SDK's connection states
fun Int.convertConnectStatus(): Int {
    // For example, BLE status 1 maps to SDK 3 (connecting), 2 maps to 1 (connected), and any other
    // value maps to 0 (disconnected).
    return when (this) {
        1 -> 3
        2 -> 1
        else -> 0
    }
}
