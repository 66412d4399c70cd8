package tech.velvivan.flutter_tracker

import android.content.Context

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** FlutterTrackerPlugin */
class FlutterTrackerPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  /**
   * Holds the application context only between attach and detach; it is null outside that window,
   * so every call checks it first.
   */
  private var context: Context? = null

  /**
   * Answers the call with the contextIsNull error and returns true when ctx is null. Callers
   * return right after, so the result gets only one reply.
   */
  private fun checkNull(ctx: Context?, result: Result) : Boolean {
    if (ctx == null) {
      result.error(TrackerErrorCode.contextIsNull, null,null);
      return true
    }
    return false
  }

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // This name must match the Dart side's channel exactly, or no calls arrive.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "tech.velvivan/flutter_tracker")
    channel.setMethodCallHandler(this)
    context = flutterPluginBinding.applicationContext
  }

  /**
   * Unknown method names get notImplemented. getCarrier may send null as a success value.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getNetworkType" -> {
        val cxt = context ?: run  {
          checkNull(context, result)
          return
        }
        result.success(NetworkUtils.networkType(cxt))
      }
      "getCarrier" -> {
        val cxt = context ?: run  {
          checkNull(context, result)
          return
        }
        result.success(NetworkUtils.getCarrier(cxt))
      }
      else -> result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // The handler is removed before the context is cleared, so no new call sees the null context.
    channel.setMethodCallHandler(null)
    context = null
  }
}
