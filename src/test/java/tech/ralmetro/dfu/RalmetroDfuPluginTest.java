package tech.ralmetro.dfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import io.flutter.embedding.engine.dart.DartExecutor;
import tech.ralmetro.dfu.lib.com.HexSerializer;
import tech.ralmetro.dfu.lib.dfu.v2.pojo.DfuChipInfo;
import tech.velvivan.easleep.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class RalmetroDfuPluginTest {
    private static final String CHANNEL = "ralmetro_dfu_method";
    private static final String ADDRESS = "C0:FF:EE:00:11:22";

    private DartExecutor dart;
    private File firmware;
    private byte[] image;
    private final List<DartExecutor.SentCall> sent = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        // Half random, half repeated: several blocks, the last one short, and something for deflate to shrink.
        image = new byte[3 * 0x1000 + 700];
        new Random(7).nextBytes(image);
        for (int i = image.length / 2; i < image.length; i++) {
            image[i] = (byte) (i % 16);
        }
        firmware = File.createTempFile("firmware", ".bin");
        firmware.deleteOnExit();
        Files.write(firmware.toPath(), image);
    }

    private Map<String, Object> arguments(String address, boolean compressed) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("filePath", firmware.getPath());
        arguments.put("address", address);
        arguments.put("compressed", compressed);
        return arguments;
    }

    /** Idles the main looper until native code has sent method to Dart (or 10 s passed); keeps all sent calls. */
    private boolean waitFor(String method) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            List<DartExecutor.SentCall> calls = dart.takeSentCalls();
            sent.addAll(calls);
            for (DartExecutor.SentCall call : calls) {
                if (call.call.method.equals(method)) {
                    return true;
                }
            }
            Thread.sleep(5);
        }
        return false;
    }

    private List<String> methods() {
        List<String> methods = new ArrayList<>();
        for (DartExecutor.SentCall call : sent) {
            methods.add(call.call.method);
        }
        return methods;
    }

    private Object sentArgument(String method, String key) {
        for (DartExecutor.SentCall call : sent) {
            if (call.call.method.equals(method)) {
                return ((Map<?, ?>) call.call.arguments).get(key);
            }
        }
        return null;
    }

    @Test
    public void startDfuUpdatesTheDevice() throws Exception {
        DfuDevice device = DfuDevice.place(ADDRESS, null);
        DartExecutor.Reply reply = dart.call(CHANNEL, "startDfu", arguments(ADDRESS, false));
        assertEquals(true, reply.value);
        assertTrue(waitFor("onDfuComplete"));
        List<String> methods = methods();
        assertTrue(methods.indexOf("onDfuStart") < methods.indexOf("onDfuProgress"));
        assertTrue(methods.contains("onLogRecord"));
        assertFalse(methods.contains("onDfuError"));
        assertEquals("Erasing (1/2)", sentArgument("onDfuProgress", "message"));
        assertArrayEquals(image, device.image());
        assertEquals(0, device.deflatedBlocks);
    }

    @Test
    public void startDfuRefusesBadArguments() {
        assertEquals("INVALID_ARGUMENT", dart.call(CHANNEL, "startDfu", null).errorCode);
        Map<String, Object> arguments = arguments(ADDRESS, false);
        arguments.remove("filePath");
        assertEquals("INVALID_ARGUMENT", dart.call(CHANNEL, "startDfu", arguments).errorCode);
        arguments = arguments(ADDRESS, false);
        arguments.put("filePath", firmware.getPath() + ".missing");
        assertEquals("FILE_NOT_FOUND", dart.call(CHANNEL, "startDfu", arguments).errorCode);
    }

    @Test
    public void deviceFailureReachesDartAsError() throws Exception {
        Map<String, Object> options = new HashMap<>();
        options.put("fail", "program");
        DfuDevice device = DfuDevice.place(ADDRESS, options);
        dart.call(CHANNEL, "startDfu", arguments(ADDRESS, false));
        assertTrue(waitFor("onDfuError"));
        assertEquals("Command 4 failed", sentArgument("onDfuError", "message"));
        assertEquals("Device status 5", sentArgument("onDfuError", "error"));
        assertFalse(methods().contains("onDfuComplete"));
        assertNull(device.image());
    }

    @Test
    public void stopDfuCancelsTheUpdate() throws Exception {
        Map<String, Object> options = new HashMap<>();
        options.put("delayMs", 100);
        DfuDevice device = DfuDevice.place(ADDRESS, options);
        dart.call(CHANNEL, "startDfu", arguments(ADDRESS, false));
        assertTrue(waitFor("onDfuProgress"));
        assertEquals(true, dart.call(CHANNEL, "stopDfu", null).value);
        assertTrue(waitFor("onDfuError"));
        assertEquals("Update cancelled", sentArgument("onDfuError", "message"));
        assertFalse(methods().contains("onDfuComplete"));
        assertNull(device.image());
    }

    @Test
    public void chipInfoReadsTheTrailer() {
        byte[] head = {1, 2, 3, 0, (byte) 0xA8, 0x1E, 0, 0, 4, 5, 6, 0, 1, 0, 0, 0, 2};
        DfuChipInfo info = read(head);
        assertEquals(7848, info.stackSVN);
        assertEquals(2, info.dfuVersion);
        assertFalse(info.deflateBlocks);
        assertEquals(0, info.responseCreditChunkSize);

        info = read(head, 0, 0, 0x42, 0x43, 0x44, 0x31, 1, 0x00, 0x04);
        assertTrue(info.deflateBlocks);
        assertTrue(info.supportsCompressedCopy(true, true, false, false));
        assertFalse(info.supportsCompressedCopy(true, false, false, false));

        info = read(head, 0, 0, 0x42, 0x43, 0x57, 0x52, 1, 100, 0);
        assertFalse(info.deflateBlocks);
        assertEquals(100, info.responseCreditChunkSize);
        assertEquals(0, read(head, 0, 0, 0x42, 0x43, 0x57, 0x52, 1, (byte) 245, 0).responseCreditChunkSize);
    }

    private static DfuChipInfo read(byte[] head, int... trailer) {
        byte[] data = new byte[head.length + trailer.length];
        System.arraycopy(head, 0, data, 0, head.length);
        for (int i = 0; i < trailer.length; i++) {
            data[head.length + i] = (byte) trailer[i];
        }
        return new DfuChipInfo().readFromData(new HexSerializer(data, 0, data.length));
    }

    @Test
    public void writesFollowTheCreditChunkSizeOrTheMtu() throws Exception {
        Map<String, Object> options = new HashMap<>();
        options.put("deflate", false);
        options.put("credit", 20);
        DfuDevice credited = DfuDevice.place(ADDRESS, options);
        dart.call(CHANNEL, "startDfu", arguments(ADDRESS, false));
        assertTrue(waitFor("onDfuComplete"));
        assertArrayEquals(image, credited.image());
        // The chip info request goes out before the size is known; every later write keeps to it.
        List<Integer> sizes = credited.writeSizes.subList(1, credited.writeSizes.size());
        assertEquals(20, (int) java.util.Collections.max(sizes));

        String other = "C0:FF:EE:00:11:33";
        DfuDevice plain = DfuDevice.place(other, null);
        dart.call(CHANNEL, "startDfu", arguments(other, false));
        assertTrue(waitFor("onDfuComplete"));
        assertEquals(244, (int) java.util.Collections.max(plain.writeSizes));
    }

    @Test
    public void compressedOnlyWhereTheChipAllowsIt() throws Exception {
        DfuDevice bonded = DfuDevice.place(ADDRESS, null);
        dart.call(CHANNEL, "startDfu", arguments(ADDRESS, true));
        assertTrue(waitFor("onDfuComplete"));
        assertArrayEquals(image, bonded.image());
        assertEquals(4, bonded.deflatedBlocks);

        String other = "C0:FF:EE:00:11:33";
        Map<String, Object> options = new HashMap<>();
        options.put("bonded", false);
        DfuDevice unbonded = DfuDevice.place(other, options);
        dart.call(CHANNEL, "startDfu", arguments(other, true));
        assertTrue(waitFor("onDfuComplete"));
        assertArrayEquals(image, unbonded.image());
        assertEquals(0, unbonded.deflatedBlocks);
    }
}
