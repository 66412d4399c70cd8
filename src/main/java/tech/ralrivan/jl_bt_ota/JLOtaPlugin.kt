/*
 * Bridges the Flutter method channel "jl_ota_method" to an OTAManager for Bluetooth firmware
 * updates. Calls from Dart arrive in onMethodCall. OTA state, progress, errors and log records go
 * back to Dart through the static companion methods, which call invokeMethod on the shared channel
 * from the main thread. Starting an OTA first releases the current manager and builds a fresh one
 * only inside the release callback. startGeneration and pendingStart let a later start, an abort
 * or an engine detach turn that callback into a no-op. onAttachedToEngine must run before any
 * call, because it sets up the lateinit context, adapter and manager.
 */
package tech.ralrivan.jl_bt_ota

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Build
import android.util.Log
import com.jieli.jl_bt_ota.model.base.BaseError
import com.jieli.jl_bt_ota.util.JL_Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class JLOtaPlugin : FlutterPlugin, MethodCallHandler{
  companion object{

    /**
     * Kept static so the static callbacks can reach Dart; once it is null after detach, their
     * invokeMethod calls are skipped.
     */
    private var channel: MethodChannel? = null
    /**
     * Lowest level that onLog forwards; Dart changes it through setLogLevel.
     */
    private var logLevel: Int = Log.INFO

    fun initializeChannel(newChannel: MethodChannel) {
        channel = newChannel
    }

    /** 监听Ota状态*/
    @JvmStatic
    fun onOtaState(state: OTAState){
        runOnMainThread {
            channel?.invokeMethod("onOtaState",state.ordinal)
        }
    }

    /** 监听Ota进度*/
    @JvmStatic
    fun onOtaProgress(type:Int,progress:Double){
        runOnMainThread {
            channel?.invokeMethod("onOtaProgress",mapOf(
                "type" to type,"progress" to progress
            ))
        }
    }


    /** 监听Ota错误信息*/
    @JvmStatic
    fun onOtaError(error:BaseError){
        runOnMainThread {
            channel?.invokeMethod("onOtaError",mapOf(
                "code" to error.code,"subCode" to error.subCode,"message" to error.message
            ))
        }
    }

    /** 监听Log信息*/
    @JvmStatic
    fun onLog(message:String,level:Int = Log.INFO){
        // Lower levels are dropped entirely; for example, Log.DEBUG (3) is filtered out while
        // logLevel is Log.INFO (4).
        if (level >= logLevel) {
            JL_Log.i("JL-OtaPlugin", message)
            runOnMainThread {
                channel?.invokeMethod("onLogRecord",mapOf(
                    "level" to level,
                    "message" to message
                ))
            }
        }
    }
  }

  private lateinit var applicationContext: Context

  private lateinit var bluetoothAdapter: BluetoothAdapter
  private lateinit var otaManager: OTAManager
  private var engineAttached = false
  /**
   * Incremented on attach, on each start and on each cancel; a release callback proceeds only if
   * the value it captured still matches.
   */
  private var startGeneration = 0L
  /**
   * Result of a startOta that is waiting for the old manager's release; it is answered either by
   * the release callback or by cancelPendingStart.
   */
  private var pendingStart: Result? = null

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    engineAttached = true
    startGeneration++
    val channel = MethodChannel(flutterPluginBinding.binaryMessenger, "jl_ota_method")
    initializeChannel(channel)
    channel.setMethodCallHandler(this)
    JL_Log.setLog(false)
    onLog("JL-OtaPlugin onAttachedToEngine")
    applicationContext = flutterPluginBinding.applicationContext
    otaManager = OTAManager(applicationContext)
    val bluetoothManager = applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
    bluetoothAdapter = bluetoothManager.adapter
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    onLog("JL-OtaPlugin onDetachedFromEngine")
    engineAttached = false
    cancelPendingStart("ENGINE_DETACHED", "Flutter engine detached before OTA could start")
    otaManager.release()
    channel?.setMethodCallHandler(null)
    channel = null
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when(call.method){
      "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
      "findBondedDevice" -> {
        val name = call.argument<String>("name")
        if (name != null) {
          // Returns the first bonded device whose name contains the given text, so a partial name
          // matches; devices with a null name never match.
          val bleDevice: BluetoothDevice? = bluetoothAdapter.bondedDevices?.find { it.name?.contains(name) == true }
          if (bleDevice != null) {
            result.success(mapOf(
              "address" to bleDevice.address,
              "name" to bleDevice.name
            ))
          } else {
            result.success(null)
          }
        } else {
          result.error("INVALID_ARGUMENT", "name is required", null)
        }
      }
      "startOta"->{
        handleStartOta(call.arguments as? Map<*, *>, result)
      }
      "abortOta"->{
        // While a start is waiting on cleanup there is no transfer to abort, so the waiting start
        // is failed instead; the call reports true either way.
        if (pendingStart != null) {
          cancelPendingStart("OTA_CANCELLED", "OTA start cancelled during GATT cleanup")
        } else {
          otaManager.abortOta()
        }
        result.success(true)
      }
      "setLogLevel" -> {
        logLevel = call.argument<Int>("level") ?: Log.INFO
        // Vendor logging is switched on only at DEBUG or more verbose levels.
        JL_Log.setLog(logLevel <= Log.DEBUG)
        result.success(true)
      }
      else -> result.notImplemented()
    }
  }

  private fun cancelPendingStart(code: String, message: String) {
    // The increment makes any outstanding release callback see a stale generation and return.
    startGeneration++
    val start = pendingStart
    pendingStart = null
    start?.error(code, message, null)
  }

  private fun handleStartOta(arguments: Map<*, *>?, result: Result) {
    val path = arguments?.get("filePath") as? String
    val address = arguments?.get("uuid") as? String
    val preferSpp = arguments?.get("preferSpp") as? Boolean ?: false
    val useAuth = arguments?.get("useAuth") as? Boolean ?: false
    if (!engineAttached) {
      result.error("ENGINE_DETACHED", "Flutter engine is not attached", null)
      return
    }
    // checkBluetoothAddress accepts only the uppercase, colon-separated MAC form, so the "uuid"
    // argument must be a MAC address.
    if (path == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
      result.error("INVALID_ARGUMENT", "File path and a valid Bluetooth address are required", null)
      return
    }
    // Only one start may be pending or running at a time.
    if (pendingStart != null || otaManager.isOTA()) {
      result.error("OTA_BUSY", "An OTA transfer or GATT cleanup is already active", null)
      return
    }

    val generation = ++startGeneration
    pendingStart = result
    otaManager.release {
      // Ignore stale callbacks: a newer start, a cancel or a detach happened meanwhile
      if (!engineAttached || generation != startGeneration || pendingStart !== result) return@release
      // Cleared first, so a later abort goes to the new manager instead of cancelling this start.
      pendingStart = null
      try {
        otaManager = OTAManager(applicationContext)
        otaManager.initOtaOptions(path, preferSpp, useAuth)
        val device = bluetoothAdapter.getRemoteDevice(address)
        otaManager.connectBluetoothDevice(device)
        result.success(true)
      } catch (e: Exception) {
        // On any failure the partly set-up manager is released, and the Dart call fails with the
        // exception message.
        otaManager.release()
        result.error("OTA_START_FAILED", e.message, null)
      }
    }
  }
}
