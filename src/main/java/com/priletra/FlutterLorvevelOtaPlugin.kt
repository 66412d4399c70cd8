/*
 * Bridges a Flutter method channel named "priletra" to a device SDK that connects over SPP and
 * runs firmware-over-the-air updates. Dart calls arrive in onMethodCall, which picks a branch by
 * method name, calls the SDK's connector or FOTA control, and answers on the Result. Most branches
 * answer true even when the SDK call throws and report the error through onLogRecord instead. The
 * plugin also registers itself as the connection and FOTA listener. SDK events for status,
 * progress, received data and log lines therefore flow back to Dart through channel.invokeMethod,
 * each posted to the main thread.
 */
package com.priletra

import com.lorvevel.liblinker.constant.UuidTable
import com.lorvevel.sdk.LorvevelConnector
import com.lorvevel.sdk.LorvevelSDK
import com.lorvevel.sdk.api.device.LorvevelDevice
import com.lorvevel.sdk.api.message.LorvevelBaseMsg
import com.lorvevel.sdk.api.ota.LorvevelFOTAControl
import com.lorvevel.sdk.api.ota.FotaSettings
import com.lorvevel.sdk.api.utils.ConnectionProtocol
import com.lorvevel.sdk.api.utils.ConnectionUUID
import com.lorvevel.sdk.api.utils.FotaStatus
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** FlutterLorvevelOtaPlugin */
class FlutterLorvevelOtaPlugin: FlutterPlugin, MethodCallHandler, LorvevelFOTAControl.LorvevelFOTAStatusListener,
  LorvevelConnector.LorvevelConnectionListener {
  // The MethodChannel that will the communication between Flutter and native Android
  //
  // This local reference serves to register the plugin with the Flutter Engine and unregister it
  // when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel

  /**
   * The channel is assigned here before the SDK is initialised, because every listener callback
   * below reaches Dart through it.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "priletra")
    channel.setMethodCallHandler(this)
    LorvevelSDK.getInst().init(flutterPluginBinding.applicationContext)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when(call.method) {
        "connect" -> {
            // Without a connector the call answers false, the only non-true reply this branch
            // gives.
            val connector = LorvevelSDK.getInst().lorvevelDeviceConnector ?: run {
                result.success(false)
                return
            }
            // Arguments must be a map holding a String "deviceAddress"; any other shape makes the
            // cast throw before a reply is sent.
            val arguments = call.arguments as Map<String, Any>
            val address = arguments["deviceAddress"] as String
            // A null linker counts as not connected, so a new connection is attempted.
            val isConnected = connector.lorvevelLinker?.isConnected(address) ?: false
            if (isConnected) {
                result.success(true)
                println("[$address] isConnected")
                // Report the already connected state
                onStatusChanged(LorvevelConnector.CONNECTED)
                return
            }
            // Instantiate a device object
            val device = LorvevelDevice()
            // Set the protocol type
            // Define the device address
            device.preferredProtocol = ConnectionProtocol.PROTOCOL_SPP
            device.targetAddr = address
            println("ready connect to $address")
            onLogRecord("ready connect to $address")
            try {
                // The reopen flag is set here and cleared again in the disconnect branch before
                // disconnecting.
                connector.setReopenFlag(true)
                connector.connect(device, ConnectionUUID(UuidTable.LORVEVEL_SPP_UUID), this)
            } catch (e: Exception) {
                println(e.message)
                onLogRecord(e.message ?: "connect failed")
            } finally {
                // True is sent whether or not connect threw, so Dart learns the real outcome later
                // through onStatusChanged or onLogRecord.
                result.success(true)
            }
        }
        "disconnect" -> {
            val connector = LorvevelSDK.getInst().lorvevelDeviceConnector ?: run {
                result.success(false)
                return
            }
            try {
                connector.setReopenFlag(false)
                connector.disconnect()
            } catch (e: Exception) {
                println(e.message)
                onLogRecord(e.message ?: "disconnect failed")
            } finally {
                result.success(true)
            }
        }

        "startFota" -> {
            // Read arguments
            val args = call.arguments as Map<String, Any>
            val binFilePath = args["binFilePath"] as String
            val fotaMode = args["mode"] as Int
            val fotaType = args["type"] as Int
            val fotaTargetMode = args["targetMode"] as Int
            val batteryLevelThrd = args["batteryLevelThrd"] as Int

            // The three integers are enum ordinals, for example targetMode 0 picks the first
            // FotaTargetEnum constant; an out-of-range index throws here, outside the try.
            val target = FotaSettings.FotaTargetEnum.values()[fotaTargetMode]
            val type = FotaSettings.FotaTypeEnum.values()[fotaType]
            val otaSettings = FotaSettings(type, target, binFilePath, binFilePath)
            otaSettings.setFotaMode(FotaSettings.FotaModeEnum.values()[fotaMode])
            otaSettings.setBatteryLevelThrd(batteryLevelThrd)

            println("LorvevelSDK isFotaRunning=${LorvevelSDK.getInst().isFotaRunning()}")
            println("startFota, binFilePath: $binFilePath")
            println("otaSettings: $otaSettings")

            onLogRecord("startFota, binFilePath: $binFilePath")
            try {
                // Passing the plugin as listener routes transfer progress and status into
                // onFotaProgressChanged and onFotaStatusChanged.
                LorvevelSDK.getInst().lorvevelFotaControl.startDataTransfer(otaSettings, this@FlutterLorvevelOtaPlugin)
            } catch (e: Exception) {
                println(e.message)
                onLogRecord(e.message ?: "startFota failed")
            } finally {
                result.success(true)
            }
        }
        "stopFota" -> {
            try {
                LorvevelSDK.getInst().lorvevelFotaControl.stopDataTransfer()
            } catch (e: Exception) {
                println(e.message)
                onLogRecord(e.message ?: "stopFota failed")
            } finally {
                result.success(true)
            }
        }
        "requestDFUInfo" -> {
            try {
                val dfuInfo = LorvevelSDK.getInst().lorvevelFotaControl.requestDFUInfo()
                // A null DFU info and any exception both give an empty string, so Dart checks for
                // "" rather than an error.
                dfuInfo?.let {
                    result.success(it.fwVersion)
                } ?: run {
                    result.success("")
                }
            } catch (e: Exception) {
                println(e.message)
                onLogRecord(e.message ?: "requestDFUInfo failed")
                result.success("")
            }
        }
        "applyNewFirmware" -> {
            try {
                // Here the arguments are a bare Int, not a map; a wrong type is caught and the
                // call still answers true.
                val timeDelay = call.arguments as Int
                LorvevelSDK.getInst().lorvevelFotaControl.applyNewFirmware(timeDelay)
            } catch (e: Exception) {
                println(e.message)
                onLogRecord(e.message ?: "applyNewFirmware failed")
            } finally {
                result.success(true)
            }
        }
      else -> {
        result.notImplemented()
      }
    }
  }

  override fun onFotaProgressChanged(progress: Int) {
    println("onFotaProgressChanged, progress:$progress")
    // Callbacks may arrive off the main thread, while Flutter requires invokeMethod on the
    // platform thread, hence the post.
    runOnMainThread {
      // Progress is multiplied by ten before sending, so 7 reaches Dart as 70.
      channel.invokeMethod(
        "otaProgressChanged",
        progress * 10
      )
    }
  }

  override fun onFotaStatusChanged(fotaStatus: FotaStatus) {
    println("onFotaStatusChanged, status:$fotaStatus")
    runOnMainThread {
      // Status travels as the enum ordinal, so Dart must list FotaStatus constants in the same
      // order.
      channel.invokeMethod("otaStatusChanged", fotaStatus.ordinal)
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    // The SDK is destroyed first; the connector is then looked up again, and if it is still
    // present its linker releases all resources.
    LorvevelSDK.getInst().destroy()
    val lorvevelDeviceConnector = LorvevelSDK.getInst().lorvevelDeviceConnector ?: return
    lorvevelDeviceConnector.lorvevelLinker?.releaseAllResource()
  }

  override fun onStatusChanged(status: Int) {
    println("LorvevelConnectionListener, onStatusChanged, ${status}")
    runOnMainThread {
      channel.invokeMethod(
        "onConnectionStatusChanged",
        status
      )
    }
  }

  override fun onDataReceived(msg: LorvevelBaseMsg) {
    println("LorvevelConnectionListener, onDataReceived, ${msg}")
    runOnMainThread {
      channel.invokeMethod(
        "onConnectionStatusDataReceived",
        msg.msgContent.toString()
      )
    }
  }

  /**
   * Lets the branches above forward errors and connect notices to Dart, posted to the main thread
   * like the listener callbacks.
   */
  fun onLogRecord(message: String) {
    runOnMainThread {
      channel.invokeMethod(
        "onLogRecord",
        message
      )
    }
  }
}
