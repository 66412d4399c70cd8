// Stand-in for the Flutter engine: a messenger in Dart's place, the plugins and the platform views.
package io.flutter.embedding.engine;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformViewsController;

/**
 * Unlike Flutter's engine, this one runs no Dart and loads no native code, and adding one plugin
 * twice attaches it twice, where Flutter skips an added plugin class.
 */
public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController = new PlatformViewsController();
    private final PluginRegistry plugins;

    public FlutterEngine(@NonNull Context context) {
        FlutterPlugin.FlutterPluginBinding binding =
                new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), dartExecutor);
        platformViewsController.attach(context, dartExecutor);
        List<FlutterPlugin> attached = new ArrayList<>();
        plugins = new PluginRegistry() {
            @Override
            public void add(@NonNull FlutterPlugin plugin) {
                attached.add(plugin);
                plugin.onAttachedToEngine(binding);
            }

            @Override
            public void removeAll() {
                for (FlutterPlugin plugin : attached) {
                    plugin.onDetachedFromEngine(binding);
                }
                attached.clear();
            }
        };
    }

    @NonNull
    public PluginRegistry getPlugins() {
        return plugins;
    }

    @NonNull
    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    @NonNull
    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }
}
