/*
 * Drives the jl_ota_method channel through MainActivity's engine as Dart would, with
 * JlOtaDevice.place setting how the device at ADDRESS behaves: block size, pauses, failures. start
 * writes the firmware to a temp file and calls startOta; runUntil then idles the main looper and
 * collects calls sent to Dart into sent until a predicate over them holds, or fails after 5 s. The
 * tests then check the state, progress and error calls and the offsets and bytes the device took
 * in. tearDown destroys the activity so a run still in progress cannot carry into the next test.
 */
package tech.ralrivan.jl_bt_ota;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;

import io.flutter.embedding.engine.dart.DartExecutor;
import tech.velvivan.easleep.app.MainActivity;

/**
 * The jl_ota_method channel through MainActivity, updating the device stand-in over BLE and SPP.
 */
@RunWith(RobolectricTestRunner.class)
public class JLOtaPluginTest {
    private static final String CHANNEL = "jl_ota_method";
    private static final String ADDRESS = "11:22:33:44:55:66";

    /**
     * Deletes every file made through it after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ActivityController<MainActivity> activity;
    private DartExecutor dart;
    private final List<DartExecutor.SentCall> sent = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity starts, so the plugin's Bluetooth calls are permitted.
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        dart = activity.get().getFlutterEngine().getDartExecutor();
    }

    @After
    public void tearDown() {
        // Detaches the plugins, so no run of this test goes on into the next.
        activity.destroy();
        // Runs the work queued by the detach before the next test begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void getPlatformVersionAnswersTheAndroidVersion() {
        DartExecutor.Reply reply = dart.call(CHANNEL, "getPlatformVersion", null);
        assertEquals("Android " + Build.VERSION.RELEASE, reply.value);
    }

    @Test
    public void findBondedDeviceAnswersTheFirstMatchOrNull() throws Exception {
        JlOtaDevice.place(ADDRESS, Map.of("name", "JL_OTA_Band"));
        // The name is matched as a part, so Band finds JL_OTA_Band.
        Map<?, ?> found = (Map<?, ?>) dart.call(CHANNEL, "findBondedDevice", Map.of("name", "Band")).value;
        assertEquals(ADDRESS, found.get("address"));
        assertEquals("JL_OTA_Band", found.get("name"));
        DartExecutor.Reply none = dart.call(CHANNEL, "findBondedDevice", Map.of("name", "Ring"));
        // Done with a null value means the lookup was answered and found nothing, as opposed to no
        // answer at all.
        assertTrue(none.isDone());
        assertNull(none.value);
        // A call without a name is refused.
        assertEquals("INVALID_ARGUMENT", dart.call(CHANNEL, "findBondedDevice", Map.of()).errorCode);
    }

    @Test
    public void startOtaUpdatesTheDeviceOverBle() throws Exception {
        // 1000 bytes in pieces of 300: the last piece asked for is the short one at the file's end.
        JlOtaDevice device = JlOtaDevice.place(ADDRESS, Map.of("blockSize", 300));
        byte[] firmware = firmware(1000);
        assertEquals(true, start(firmware, false, true).value);
        // OTA_STOP marks the end of a successful run.
        runUntil(calls -> has(calls, "onOtaState", OTAState.OTA_STOP.ordinal()));
        assertArrayEquals(firmware, device.received());
        // The device asked for four pieces, at offsets 0, 300, 600 and 900; the last is 100 bytes
        // long.
        assertEquals(List.of(0, 300, 600, 900), offsets(device));
        assertTrue(has(sent, "onOtaState", OTAState.CONNECTED.ordinal()));
        assertTrue(has(sent, "onOtaState", OTAState.OTA_START.ordinal()));
        // Progress is a map whose type is 0 and whose progress goes as a fraction up to 1.0.
        assertTrue(has(sent, "onOtaProgress", Map.of("type", 0, "progress", 1.0)));
        // Null arguments match any onOtaError call.
        assertFalse(has(sent, "onOtaError", null));
    }

    @Test
    public void startOtaUpdatesTheDeviceOverSpp() throws Exception {
        JlOtaDevice device = JlOtaDevice.place(ADDRESS, Map.of("blockSize", 256));
        byte[] firmware = firmware(2000);
        // preferSpp true and useAuth false take the SPP path without authentication.
        assertEquals(true, start(firmware, true, false).value);
        runUntil(calls -> has(calls, "onOtaState", OTAState.OTA_STOP.ordinal()));
        assertArrayEquals(firmware, device.received());
        assertTrue(has(sent, "onOtaProgress", Map.of("type", 0, "progress", 1.0)));
    }

    @Test
    public void startOtaRejectsBadArgumentsAndASecondRun() throws Exception {
        Map<String, Object> args = new HashMap<>();
        args.put("filePath", folder.newFile().getPath());
        // The uuid must be a Bluetooth address; afterwards a missing filePath is refused as well.
        args.put("uuid", "not an address");
        assertEquals("INVALID_ARGUMENT", dart.call(CHANNEL, "startOta", args).errorCode);
        args.put("uuid", ADDRESS);
        args.remove("filePath");
        assertEquals("INVALID_ARGUMENT", dart.call(CHANNEL, "startOta", args).errorCode);

        // The device stops requesting at offset 400, so the run stays in progress at 400 / 1000 =
        // 0.4.
        JlOtaDevice.place(ADDRESS, Map.of("pauseAt", 400));
        start(firmware(1000), false, false);
        runUntil(calls -> has(calls, "onOtaProgress", Map.of("type", 0, "progress", 0.4)));
        // A second startOta while the first run is still going is refused as busy.
        assertEquals("OTA_BUSY", start(firmware(10), false, false).errorCode);
    }

    @Test
    public void aFailedAuthReachesDartAsOtaError() throws Exception {
        JlOtaDevice device = JlOtaDevice.place(ADDRESS, Map.of("badAuth", true));
        start(firmware(500), false, true);
        runUntil(calls -> has(calls, "onOtaError", null));
        // Authentication failing ends the run with error 0x5001 before any firmware byte is sent.
        assertEquals(0x5001, errorCode());
        assertEquals(0, device.received().length);
    }

    @Test
    public void abortOtaCancelsARun() throws Exception {
        JlOtaDevice device = JlOtaDevice.place(ADDRESS, Map.of("pauseAt", 200));
        start(firmware(1000), false, false);
        runUntil(calls -> has(calls, "onOtaProgress", Map.of("type", 0, "progress", 0.2)));
        // abortOta answers true at once; the cancellation then follows through onOtaState.
        assertEquals(true, dart.call(CHANNEL, "abortOta", null).value);
        runUntil(calls -> has(calls, "onOtaState", OTAState.OTA_CANCEL.ordinal()));
        assertTrue(device.isCancelled());
        // A cancelled run never reports OTA_STOP.
        assertFalse(has(sent, "onOtaState", OTAState.OTA_STOP.ordinal()));
    }

    @Test
    public void setLogLevelFiltersLogRecords() throws Exception {
        JlOtaDevice.place(ADDRESS, Map.of());
        dart.call(CHANNEL, "setLogLevel", Map.of("level", Log.ERROR));
        // Discards the calls made so far without adding them to sent.
        dart.takeSentCalls();
        start(firmware(100), false, false);
        runUntil(calls -> has(calls, "onOtaState", OTAState.OTA_STOP.ordinal()));
        // At the ERROR level the whole run sends no log record to Dart.
        assertFalse(has(sent, "onLogRecord", null));
        dart.call(CHANNEL, "setLogLevel", Map.of("level", Log.INFO));
        // Clears the first run's calls, so the check below sees only the second run.
        sent.clear();
        start(firmware(100), false, false);
        runUntil(calls -> has(calls, "onLogRecord", null) && has(calls, "onOtaState", OTAState.OTA_STOP.ordinal()));
    }

    // The engine's rules.

    @Test
    public void aPieceAskedPastTheFileEndEndsTheRunWithAnError() throws Exception {
        // After the last piece the device asks for one more beyond the 1000 bytes.
        JlOtaDevice device = JlOtaDevice.place(ADDRESS, Map.of("blockSize", 300, "overrun", true));
        start(firmware(1000), false, false);
        runUntil(calls -> has(calls, "onOtaError", null));
        assertEquals(0x4004, errorCode());
        // Only the four valid offsets are recorded; the request past the end ends the run with
        // 0x4004 instead of OTA_STOP.
        assertEquals(List.of(0, 300, 600, 900), offsets(device));
        assertFalse(has(sent, "onOtaState", OTAState.OTA_STOP.ordinal()));
    }

    @Test
    public void aFailedResultFromTheDeviceEndsTheRunWithAnError() throws Exception {
        // The device reports result 7, which reaches Dart as error 0x3003 with 7 as its subCode.
        JlOtaDevice.place(ADDRESS, Map.of("result", 7));
        start(firmware(300), true, false);
        runUntil(calls -> has(calls, "onOtaError", null));
        assertEquals(0x3003, errorCode());
        assertEquals(7, errorArgs().get("subCode"));
    }

    private DartExecutor.Reply start(byte[] firmware, boolean preferSpp, boolean useAuth) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), firmware);
        // useAuth decides whether authentication runs before the firmware is sent, preferSpp which
        // link carries it.
        DartExecutor.Reply reply = dart.call(CHANNEL, "startOta",
                Map.of("filePath", file.getPath(), "uuid", ADDRESS, "preferSpp", preferSpp, "useAuth", useAuth));
        // Runs the work queued by startOta before returning, so the reply is usually already
        // settled.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    /** Idles the main looper (the SPP link runs on threads) until Dart has been sent what it waits for. */
    private void runUntil(Predicate<List<DartExecutor.SentCall>> done) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sent.addAll(dart.takeSentCalls());
            // The predicate sees everything collected since the test began, not only the latest
            // batch.
            if (done.test(sent)) return;
            Thread.sleep(5);
        }
        // The failure message lists every call collected, to show how far the run got.
        fail("Dart was not sent what it waits for: " + sent);
    }

    private static boolean has(List<DartExecutor.SentCall> calls, String method, Object arguments) {
        for (DartExecutor.SentCall call : calls) {
            // Map.of arguments equal any sent map with the same entries, so 1.0 must match a
            // Double progress.
            if (call.call.method.equals(method) && (arguments == null || arguments.equals(call.call.arguments))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Answers the arguments of the first onOtaError; a test that reaches this without one fails.
     */
    private Map<?, ?> errorArgs() {
        for (DartExecutor.SentCall call : sent) {
            if (call.call.method.equals("onOtaError")) return (Map<?, ?>) call.call.arguments;
        }
        throw new AssertionError("no onOtaError");
    }

    private int errorCode() {
        return (Integer) errorArgs().get("code");
    }

    private static List<Integer> offsets(JlOtaDevice device) {
        List<Integer> offsets = new ArrayList<>();
        // The first element of each request recorded by the device is its offset.
        for (int[] request : device.requests()) offsets.add(request[0]);
        return offsets;
    }

    private static byte[] firmware(int size) {
        byte[] data = new byte[size];
        // The size seeds the random bytes, so two files of the same size hold the same data.
        new Random(size).nextBytes(data);
        return data;
    }
}
