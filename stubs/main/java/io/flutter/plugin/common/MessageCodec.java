// Stand-in for the Flutter engine's MessageCodec: only its type is used, to name a platform view's codec.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
