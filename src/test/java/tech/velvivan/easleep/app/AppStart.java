package tech.velvivan.easleep.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * The start example: plays Dart's part and nothing more. It launches MainActivity, then reads the file
 * named by -Dcalls, one call a line ("channel method json-arguments"; blank lines and lines starting
 * with # are passed over), and prints each reply and every call native code made to Dart meanwhile.
 * A line "stub class address json-arguments" puts a device stand-in of stubs/devices in place at that
 * Bluetooth address, through its static place(String, Object). With no file it prints the registered
 * channels.
 * Run: mvn -q test -Dtest=AppStart -Dcalls=calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final long REPLY_WAIT_MS = 10_000;
    private static final long QUIET_MS = 1000;
    /** How long after the reply the calls may go on before settle stops waiting for quiet. */
    private static final long SETTLE_MS = 30_000;

    @Test
    public void start() throws Exception {
        // The permissions the manifest asks for, as a user who allowed them.
        Application app = RuntimeEnvironment.getApplication();
        String[] requested = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(requested);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = activity.getFlutterEngine().getDartExecutor();
        String calls = System.getProperty("calls", "");
        if (calls.isEmpty()) {
            System.out.println("channels: " + dart.getChannels());
            return;
        }
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            if (line.startsWith("stub ")) {
                String[] parts = line.split("\\s+", 4);
                Object arguments = parts.length > 3 ? toJava(JsonParser.parseString(parts[3])) : null;
                Class.forName(parts[1]).getMethod("place", String.class, Object.class)
                        .invoke(null, parts[2], arguments);
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            Object arguments = parts.length > 2 ? toJava(JsonParser.parseString(parts[2])) : null;
            DartExecutor.Reply reply = dart.call(parts[0], parts[1], arguments);
            settle(dart, reply);
            System.out.println("< " + reply);
        }
    }

    /** Runs the main looper and its clock until the reply has come and native code has gone quiet (30 s after the reply at most), printing its calls. */
    private static void settle(DartExecutor dart, DartExecutor.Reply reply) throws InterruptedException {
        long start = System.currentTimeMillis();
        long lastCall = start;
        long repliedAt = 0;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            List<DartExecutor.SentCall> sent = dart.takeSentCalls();
            long now = System.currentTimeMillis();
            for (DartExecutor.SentCall call : sent) {
                System.out.println("  to Dart: " + call.channel + " " + call.call.method + " " + show(call.call.arguments));
            }
            if (!sent.isEmpty()) {
                lastCall = now;
            }
            boolean replied = reply.isDone() || now - start > REPLY_WAIT_MS;
            if (replied && repliedAt == 0) {
                repliedAt = now;
            }
            if (replied && (now - lastCall > QUIET_MS || now - repliedAt > SETTLE_MS)) {
                return;
            }
            Thread.sleep(20);
        }
    }

    /** A value as Dart would print it, byte arrays as their bytes. */
    private static String show(Object value) {
        if (value instanceof byte[]) {
            return Arrays.toString((byte[]) value);
        }
        if (value instanceof Map) {
            Map<Object, String> shown = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> shown.put(key, show(item)));
            return shown.toString();
        }
        return String.valueOf(value);
    }

    /** JSON as Dart's standard codec would hand it over: whole numbers as Integer (or Long), maps, lists. */
    static Object toJava(JsonElement json) {
        if (json.isJsonNull()) {
            return null;
        }
        if (json.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement element : (JsonArray) json) {
                list.add(toJava(element));
            }
            return list;
        }
        if (json.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) json).entrySet()) {
                map.put(entry.getKey(), toJava(entry.getValue()));
            }
            return map;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            double value = primitive.getAsDouble();
            if (value == Math.rint(value) && !primitive.getAsString().contains(".")) {
                long whole = primitive.getAsLong();
                return whole == (int) whole ? (Object) (int) whole : (Object) whole;
            }
            return value;
        }
        return primitive.getAsString();
    }
}
