/*
 * Adds the app's Flutter plugins to the engine in the order listed, then registers a platform view
 * factory under a view type string that Dart code names to create that view. The factory is given
 * the engine's Dart executor.
 */
package tech.velvivan.easleep.app

import com.priletra.FlutterLorvevelOtaPlugin
import com.prisavex.flutter_blue.FlutterBluePlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import tech.ralmetro.dfu.RalmetroDfuPlugin
import tech.ralrivan.jl_bt_ota.JLOtaPlugin
import tech.velvivan.flutter_tracker.FlutterTrackerPlugin
import tech.velvivan.morpheus.YouzanWebViewFactory
import tech.velvivan.morpheus_sdk.MorpheusSdkPlugin

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // The base class's engine setup runs first, before these plugins are added.
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(MorpheusSdkPlugin())
        flutterEngine.plugins.add(FlutterTrackerPlugin())
        flutterEngine.plugins.add(RalmetroDfuPlugin())
        flutterEngine.plugins.add(FlutterBluePlugin())
        flutterEngine.plugins.add(JLOtaPlugin())
        flutterEngine.plugins.add(FlutterLorvevelOtaPlugin())
        flutterEngine.platformViewsController.registry
            .registerViewFactory("tech.velvivan.easleep.app/YouzanWebView", YouzanWebViewFactory(flutterEngine.dartExecutor))
    }
}
