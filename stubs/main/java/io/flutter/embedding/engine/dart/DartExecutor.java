// Stand-in for the Flutter engine's DartExecutor: the messenger stands where Dart would. It hands Dart's
// calls to the handler registered for their channel and keeps the reply (a handler's exception becomes an
// error reply), records every call that native code sends to Dart, and answers those that carry a Result
// through a handler its caller may set.
package io.flutter.embedding.engine.dart;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private final List<SentCall> sent = new CopyOnWriteArrayList<>();
    private volatile DartHandler dartHandler;

    @Override
    public void setMethodCallHandler(@NonNull String channel, @Nullable MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void invokeMethod(@NonNull String channel, @NonNull MethodCall call, @Nullable MethodChannel.Result result) {
        sent.add(new SentCall(channel, call));
        if (result == null) {
            return;
        }
        DartHandler handler = dartHandler;
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onCall(channel, call, result);
        }
    }

    /** Dart's side: calls a method on a channel; the reply fills in when the handler answers. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            try {
                handler.onMethodCall(new MethodCall(method, arguments), reply);
            } catch (RuntimeException e) {
                // As Flutter's method channel does: the handler's exception becomes an error reply.
                reply.error("error", e.getMessage(), null);
            }
        }
        return reply;
    }

    /** How Dart answers the calls native code sends with a Result. */
    public void setDartHandler(@Nullable DartHandler handler) {
        dartHandler = handler;
    }

    /** The calls native code has sent to Dart since the last take, oldest first. */
    public List<SentCall> takeSentCalls() {
        List<SentCall> calls = new ArrayList<>(sent);
        sent.removeAll(calls);
        return calls;
    }

    public TreeSet<String> getChannels() {
        return new TreeSet<>(handlers.keySet());
    }

    public interface DartHandler {
        void onCall(String channel, MethodCall call, MethodChannel.Result result);
    }

    public static final class SentCall {
        public final String channel;
        public final MethodCall call;

        SentCall(String channel, MethodCall call) {
            this.channel = channel;
            this.call = call;
        }

        @Override
        public String toString() {
            return channel + " " + call.method + " " + call.arguments;
        }
    }

    /** A reply to one of Dart's calls: success, error or not implemented, once it has come. */
    public static final class Reply implements MethodChannel.Result {
        private volatile boolean done;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;
        public volatile boolean notImplemented;

        public boolean isDone() {
            return done;
        }

        @Override
        public void success(@Nullable Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(@NonNull String code, @Nullable String message, @Nullable Object details) {
            errorCode = code;
            errorMessage = message;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        @Override
        public String toString() {
            if (!done) {
                return "no reply";
            }
            if (notImplemented) {
                return "not implemented";
            }
            if (errorCode != null) {
                return "error " + errorCode + ": " + errorMessage;
            }
            return "success " + value;
        }
    }
}
