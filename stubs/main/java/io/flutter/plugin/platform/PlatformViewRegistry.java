// Stand-in for the Flutter engine's PlatformViewRegistry: view types and their factories.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
    boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory);
}
