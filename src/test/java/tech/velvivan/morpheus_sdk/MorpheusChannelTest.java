/*
 * Checks the morpheus method channel in both directions. In one direction, calls from Dart set
 * fields on the MorpheusDevice singleton and emit on its Rx streams. In the other, the static
 * companion methods of MorpheusSdkPlugin send calls to Dart and hand Dart's replies to their
 * callbacks. MorpheusDevice.INSTANCE is shared by every test, so the observers subscribe before
 * any call to see each emission made after them.
 */
package tech.velvivan.morpheus_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.reactivex.rxjava3.observers.TestObserver;
import tech.velvivan.easleep.app.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MorpheusChannelTest {
    private static final String CHANNEL = "tech.velvivan.morpheus/method";
    private DartExecutor dart;

    @Before
    public void launch() {
        dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
    }

    @Test
    public void dartCallsReachTheDeviceAndItsStreams() {
        MorpheusDevice device = MorpheusDevice.INSTANCE;
        TestObserver<MorpheusDevice> info = device.onDeviceInfo().test();
        TestObserver<Integer> battery = device.onBatteryLevelChanged().test();
        TestObserver<DeviceState> state = device.onStateChanged().test();
        TestObserver<Map<String, ?>> eeg = device.onEEGData().test();

        // setSerialNumber answers an empty string rather than null.
        assertEquals("", dart.call(CHANNEL, "setSerialNumber", "SN1").value);
        dart.call(CHANNEL, "setFirmwareVersion", "1.2.3");
        dart.call(CHANNEL, "setName", "band");
        dart.call(CHANNEL, "setId", "id7");
        dart.call(CHANNEL, "setBatteryLevel", 80);
        dart.call(CHANNEL, "setState", 4);
        dart.call(CHANNEL, "setEEGData", Collections.singletonMap("alpha", 1));

        // The four info setters together are expected to emit exactly two device-info values.
        info.assertValueCount(2);
        assertEquals("band", device.getName());
        assertEquals("SN1", device.getSerialNumber());
        assertEquals("id7", device.getId());
        battery.assertValue(80);
        // The integer 4 from Dart maps to DeviceState.CONTACTED.
        state.assertValue(DeviceState.CONTACTED);
        eeg.assertValue(Collections.singletonMap("alpha", 1));
        // A method the handler does not know, such as reboot, gets a not-implemented reply instead
        // of an error.
        assertTrue(dart.call(CHANNEL, "reboot", null).notImplemented);
        // A state with no DeviceState: the handler throws and Dart gets an error reply.
        assertEquals("error", dart.call(CHANNEL, "setState", 5).errorCode);
    }

    @Test
    public void companionCallsReachDart() {
        List<Object> answers = new ArrayList<>();
        // The Dart side answers every call with a one-element list holding the method name, so
        // getRecordData's callback should receive ["getRecordData"].
        dart.setDartHandler((channel, call, result) -> result.success(Collections.singletonList(call.method)));
        dart.takeSentCalls(); // what other plugins sent at the start
        MorpheusSdkPlugin.initSdk("c1", "u1");
        MorpheusSdkPlugin.getRecordData(value -> {
            answers.add(value);
            return kotlin.Unit.INSTANCE;
        });
        MorpheusSdkPlugin.startAfe(50);

        List<DartExecutor.SentCall> sent = dart.takeSentCalls();
        // One sent call per companion method, in call order: initSdk carries a userId argument,
        // and startAfe, the third, sends its bare integer 50 as the arguments.
        assertEquals(3, sent.size());
        assertEquals(CHANNEL, sent.get(0).channel);
        assertEquals("initSdk", sent.get(0).call.method);
        assertEquals("u1", sent.get(0).call.argument("userId"));
        assertEquals(Collections.singletonList(Collections.singletonList("getRecordData")), answers);
        assertEquals(50, sent.get(2).call.arguments);
    }

    @Test
    public void getRecordDataAnswersNullWhenDartFails() {
        List<Object> answers = new ArrayList<>();
        // An error reply from Dart, and then a call with no Dart handler at all, each hand the
        // callback null. That gives two nulls in order.
        dart.setDartHandler((channel, call, result) -> result.error("busy", "no records", null));
        MorpheusSdkPlugin.getRecordData(value -> {
            answers.add(value);
            return kotlin.Unit.INSTANCE;
        });
        dart.setDartHandler(null);
        MorpheusSdkPlugin.getRecordData(value -> {
            answers.add(value);
            return kotlin.Unit.INSTANCE;
        });
        assertEquals(Arrays.asList(null, null), answers);
    }
}
