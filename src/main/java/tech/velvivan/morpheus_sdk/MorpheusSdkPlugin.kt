/*
 * Bridges Kotlin and Dart over a single MethodChannel, in both directions. The companion functions
 * send named calls to the Dart side, and onMethodCall routes incoming "set…" calls into
 * MorpheusDevice setters, each answered with an empty-string success. The channel is a lateinit
 * companion property assigned in onAttachedToEngine, so any companion call made before attachment
 * throws UninitializedPropertyAccessException. Only getRecordData waits for a reply; the other
 * outbound calls pass no Result and ignore whatever Dart returns.
 */
package tech.velvivan.morpheus_sdk

import androidx.annotation.NonNull

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import kotlin.jvm.JvmStatic

class MorpheusSdkPlugin : FlutterPlugin, MethodCallHandler {
    companion object {
        /**
         * Shared by all plugin instances, so a later attach replaces the channel used by every
         * static call.
         */
        lateinit var channel : MethodChannel

        @JvmStatic
        fun disableUploadData() {
            channel.invokeMethod("disableUploadData", null)
        }

        @JvmStatic
        fun disposeSdk() {
            channel.invokeMethod("disposeSdk", null)
        }

        @JvmStatic
        fun getRecordData(cb: (Any?) -> Unit) {
            // cb gets the result on success. Errors and notImplemented are printed, and cb is then
            // called with null.
            channel.invokeMethod("getRecordData", null, object : MethodChannel.Result {
                override fun success(result: Any?) {
                    cb(result)
                }

                override fun error(
                    errorCode: String,
                    errorMessage: String?,
                    errorDetails: Any?
                ) {
                    println("getRecordData error: $errorCode, $errorMessage, $errorDetails")
                    cb(null)
                }

                override fun notImplemented() {
                    println("getRecordData notImplemented")
                    cb(null)
                }
            })
        }

        @JvmStatic
        fun initSdk(channelId: String, userId: String) {
            channel.invokeMethod("initSdk", mapOf("channelId" to channelId, "userId" to userId))
        }

        @JvmStatic
        fun requestPermissions() {
            channel.invokeMethod("requestPermissions", null)
        }

        @JvmStatic
        fun saveUploadedRecords(ids: List<Int>) {
            channel.invokeMethod("saveUploadedRecords", ids)
        }

        @JvmStatic
        fun setLogLevel(level: Int = 4) {
            channel.invokeMethod("setLogLevel", level)
        }

        @JvmStatic
        fun setUserId(userId: String) {
            // Sent under the method name "setId", the same name onMethodCall accepts for setting
            // the device id.
            channel.invokeMethod("setId", userId)
        }

        @JvmStatic
        fun startAfe(notchFilter: Int) {
            channel.invokeMethod("startAfe", notchFilter)
        }

        @JvmStatic
        fun stopAfe() {
            channel.invokeMethod("stopAfe", null)
        }
    }

    override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        val binaryMessenger: BinaryMessenger = flutterPluginBinding.binaryMessenger
        // The Dart side must use this exact channel name, or calls in either direction go
        // unanswered.
        channel = MethodChannel(binaryMessenger, "tech.velvivan.morpheus/method")
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(@NonNull binding: FlutterPlugin.FlutterPluginBinding) {
        // The channel field is not cleared, so companion calls after detach still go through the
        // old channel object.
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
        // Each argument is cast before success is sent, so a wrong type throws from the cast and
        // no reply is given. Map casts check only that the value is a Map, not its key type.
        when(call.method) {
            "setSerialNumber" -> {
                MorpheusDevice.setSerialNumber(call.arguments as String)
                result.success("")
            }
            "setId" -> {
                MorpheusDevice.setId(call.arguments as String)
                result.success("")
            }
            "setEEGData" -> {
                MorpheusDevice.setEEGData(call.arguments as Map<String, *>)
                result.success("")
            }
            "setBatteryLevel" -> {
                MorpheusDevice.setBatteryLevel(call.arguments as Int)
                result.success("")
            }
            "setEEGStats" -> {
                MorpheusDevice.setEEGStats(call.arguments as Map<String, *>)
                result.success("")
            }
            "setFirmwareVersion" -> {
                MorpheusDevice.setFirmwareVersion(call.arguments as String)
                result.success("")
            }
            "setState" -> {
                // The argument is an integer code; an unknown code makes fromInt throw, so the
                // state is left unchanged.
                MorpheusDevice.setState(DeviceState.fromInt(call.arguments as Int))
                result.success("")
            }
            "setSleepData" -> {
                MorpheusDevice.setSleepData(call.arguments as Map<String, *>)
                result.success("")
            }
            "setName" -> {
                MorpheusDevice.setName(call.arguments as String)
                result.success("")
            }
            else -> {
                // Any method name not listed above gets notImplemented, which the Dart caller sees
                // as a missing-plugin error.
                result.notImplemented()
            }
        }
    }
}
