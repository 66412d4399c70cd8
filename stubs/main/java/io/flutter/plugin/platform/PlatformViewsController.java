// Stand-in for the Flutter engine's PlatformViewsController: holds the platform view registry, and answers
// Dart's "create" {id, viewType, params} and "dispose" {id} on the "flutter/platform_views" channel by
// making a view with the registered factory (params handed over as they are) and disposing it.
package io.flutter.plugin.platform;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public class PlatformViewsController {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();
    private final Map<Integer, PlatformView> views = new HashMap<>();
    private final PlatformViewRegistry registry = (viewTypeId, factory) -> {
        if (factories.containsKey(viewTypeId)) {
            return false;
        }
        factories.put(viewTypeId, factory);
        return true;
    };

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    public void attach(Context context, BinaryMessenger messenger) {
        new MethodChannel(messenger, "flutter/platform_views").setMethodCallHandler((call, result) -> {
            Integer id = call.argument("id");
            if ("create".equals(call.method)) {
                String viewType = call.argument("viewType");
                PlatformViewFactory factory = factories.get(viewType);
                if (factory == null || id == null || views.containsKey(id)) {
                    result.error("error", "cannot create view " + id + " of type " + viewType, null);
                    return;
                }
                views.put(id, factory.create(context, id, call.argument("params")));
                result.success(id);
            } else if ("dispose".equals(call.method)) {
                PlatformView view = views.remove(id);
                if (view != null) {
                    view.dispose();
                }
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }

    /** The native view of the platform view with this id, or null. */
    public View getPlatformViewById(int viewId) {
        PlatformView view = views.get(viewId);
        return view == null ? null : view.getView();
    }
}
