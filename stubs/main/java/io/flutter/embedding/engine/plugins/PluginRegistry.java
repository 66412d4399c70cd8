// Stand-in for the Flutter engine's plugin registry: adding a plugin attaches it to the engine.
package io.flutter.embedding.engine.plugins;

import androidx.annotation.NonNull;

public interface PluginRegistry {
    void add(@NonNull FlutterPlugin plugin);

    void removeAll();
}
