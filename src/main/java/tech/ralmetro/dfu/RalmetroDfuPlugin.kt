/*
 * Connects a Flutter method channel to a Bluetooth firmware update engine. A "startDfu" call has
 * its arguments checked, its device and firmware file resolved, and the engine set up with a
 * buffered logger, this plugin as listener and the mode flags before it starts. Progress,
 * completion, error and log events go back to Dart on the same channel, each posted to the main
 * thread. The channel sits in a companion field so the static onLog can reach it.
 * onAttachedToEngine must run before any call because it sets every lateinit field.
 */
package tech.ralmetro.dfu

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.util.Log
import com.yl.lib.privacy_replace.PrivacyFile
import com.yl.lib.privacy_replace.PrivacyFileInputStream
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import tech.ralmetro.dfu.lib.com.LogcatLogger
import tech.ralmetro.dfu.lib.com.StringLogger
import tech.ralmetro.dfu.lib.dfu.v2.DfuProgressListener
import tech.ralmetro.dfu.lib.dfu.v2.EasyDfu2

class RalmetroDfuPlugin : FlutterPlugin, MethodCallHandler, DfuProgressListener {

    private lateinit var context: Context
    private lateinit var dfu: EasyDfu2
    private lateinit var dfuLogger: StringLogger
    private lateinit var bluetoothAdapter: BluetoothAdapter

    /**
     * Each error result returns before any engine setting changes. A missing or non-Boolean
     * fastMode counts as true, and compressed counts as false.
     */
    private fun handleDfu(arguments: Map<*, *>?, result: Result) {
        if (arguments == null) {
            result.error("INVALID_ARGUMENT", "Arguments are null", null)
            return
        }

        val filePath = arguments["filePath"] as? String
        val address = arguments["address"] as? String
        val fastMode = (arguments["fastMode"] as? Boolean) ?: true
        if (filePath == null || address == null) {
            result.error("INVALID_ARGUMENT", "File path or address is missing", null)
            return
        }

        val bluetoothDevice: BluetoothDevice = bluetoothAdapter.getRemoteDevice(address)
        val file = PrivacyFile(filePath)
        if (!file.exists()) {
            result.error("FILE_NOT_FOUND", "The specified file does not exist", null)
            return
        }

        val firmwareInputStream = PrivacyFileInputStream(file)

        // The buffer is cleared for each run, so it holds no entries from an earlier update, and
        // LogcatLogger is set as its next logger.
        dfuLogger.clearBuffer()
        dfuLogger.setNextLogger(LogcatLogger)

        dfu.setLogger(dfuLogger)
        dfu.setListener(this)
        dfu.setFastMode(fastMode)
        dfu.setCompressedMode(arguments["compressed"] as? Boolean ?: false)

        // Success means only that the start call returned. The outcome arrives later through
        // onDfuComplete or onDfuError.
        dfu.startDfuInCopyMode(context, bluetoothDevice, firmwareInputStream, null)
        result.success(true)
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val messager = flutterPluginBinding.binaryMessenger

        val methodChannel = MethodChannel(messager, "ralmetro_dfu_method")
        // This line and initializeChannel both write the same companion field.
        channel = methodChannel
        methodChannel.setMethodCallHandler(this)
        initializeChannel(methodChannel)

        context = flutterPluginBinding.applicationContext
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter = bluetoothManager.adapter

        dfuLogger = StringLogger(0x80000)
        dfu = EasyDfu2()

        onLog("RalmetroDfuPlugin onAttachedToEngine")
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        onLog("RalmetroDfuPlugin onDetachedFromEngine")
        dfu.cancel()
        channel?.setMethodCallHandler(null)
        // With the field null, late engine callbacks and onLog calls skip invokeMethod through the
        // safe call.
        channel = null
    }

    override fun onDfuStart() {
        runOnMainThread {
            channel?.invokeMethod("onDfuStart", null)
        }
    }

    override fun onDfuProgress(percent: Int, speed: Int, message: String?) {
        // The map is built before posting, so the posted lambda carries the values from the moment
        // of the callback.
        val dfuProgress = mapOf(
            "percent" to percent,
            "speed" to speed,
            "message" to message
        )
        runOnMainThread {
            channel?.invokeMethod("onDfuProgress", dfuProgress)
        }
    }

    override fun onDfuComplete() {
        runOnMainThread {
            channel?.invokeMethod("onDfuComplete", null)
        }
    }

    override fun onDfuError(message: String?, error: Error?) {
        // Only the Error's message crosses the channel, and a null error sends null under "error".
        val arguments = mapOf(
            "message" to message,
            "error" to error?.message
        )
        runOnMainThread {
            channel?.invokeMethod("onDfuError", arguments)
        }
    }

    /**
     * stopDfu returns true whether or not an update is running, and any other method name gets
     * notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "startDfu") {
            handleDfu(call.arguments as? Map<*, *>, result)
        } else if (call.method == "stopDfu") {
            dfu.cancel()
            result.success(true)
        } else {
            result.notImplemented()
        }
    }

    companion object {
        /**
         * The field is static so that onLog, callable without an instance, can reach Dart. Each
         * attach replaces it.
         */
        private var channel: MethodChannel? = null
        private var logLevel = Log.INFO

        fun initializeChannel(methodChannel: MethodChannel) {
            this.channel = methodChannel
        }

        @JvmStatic
        fun onLog(message: String, level: Int = Log.INFO) {
            // Only levels at or above logLevel pass.
            if (level >= logLevel) {
                // Messages with these substrings are kept off stdout but are still sent to Dart.
                if (!message.contains("writeCharacteristic") && !message.contains("writeNextRequest")) {
                    println(message)
                }
                runOnMainThread {
                    channel?.invokeMethod("onLogRecord", mapOf("level" to level, "message" to message))
                }
            }
        }
    }
}
