// Stand-in for the Flutter engine's StandardMessageCodec: the stand-in messenger passes Java values as they are.
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
