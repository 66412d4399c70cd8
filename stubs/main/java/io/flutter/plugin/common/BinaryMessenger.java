// Stand-in for the Flutter engine's BinaryMessenger: carries method calls between native code and Dart.
package io.flutter.plugin.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface BinaryMessenger {
    /** Sets (or, with null, clears) the handler that takes Dart's calls on a channel. */
    void setMethodCallHandler(@NonNull String channel, @Nullable MethodChannel.MethodCallHandler handler);

    /** Sends a call from native code to Dart; Dart's answer, if any, reaches the result. */
    void invokeMethod(@NonNull String channel, @NonNull MethodCall call, @Nullable MethodChannel.Result result);
}
