/*
 * Drives the flutter_blue method channel through MainActivity's Flutter engine as Dart would, with
 * GattPeripheral.place setting up how the device at ADDRESS behaves, also while connected. After
 * each channel call the helpers idle the main looper in short real-time steps, move every call
 * native code sent back to Dart into sent, then filter that history by method and parse its
 * protobuf payloads (DeviceState, OnCharacteristicChanged) or search its log records. JUnit builds
 * a new instance for each test, so sent starts empty in every test and only grows unless a test
 * clears it.
 */
package com.prisavex.flutter_blue;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import devices.GattPeripheral;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import tech.velvivan.easleep.app.MainActivity;

/** The flutter_blue channel, driven as Dart drives it, against the GATT peripheral stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FlutterBluePluginTest {
    /**
     * The one device address of every test; states() also checks that each parsed DeviceState
     * names it.
     */
    private static final String ADDRESS = "C0:FF:EE:00:00:01";
    /**
     * Bounds each polling loop, so a missing reply or event fails on what was collected instead of
     * hanging the run.
     */
    private static final long WAIT_MS = 3000;
    private DartExecutor dart;
    /** Every call native code sent to Dart so far, oldest first. */
    private final List<MethodCall> sent = new ArrayList<>();

    @Before
    public void start() {
        // A fresh activity and engine for each test, so channel state such as the MTU or priority
        // preference does not carry over.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
    }

    private DartExecutor.Reply call(String method, Object arguments) throws InterruptedException {
        // The reply may still be pending here; the loop below keeps the looper running until it is
        // done or WAIT_MS has passed, and after a timeout the reply is returned undone.
        DartExecutor.Reply reply = dart.call(FlutterBluePlugin.CHANNEL, method, arguments);
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!reply.isDone() && System.currentTimeMillis() < end) {
            settle();
        }
        return reply;
    }

    /** Runs the main looper (the device and the library's delays run in real time) for a moment. */
    private void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The calls are kept in sent in arrival order, so later helpers can search everything
        // since the test began.
        for (DartExecutor.SentCall c : dart.takeSentCalls()) {
            sent.add(c.call);
        }
        // Lets real time pass, since the device's and the library's delays are timed by the clock
        // and not by the looper.
        Thread.sleep(10);
    }

    /**
     * Keeps the order of sent, so index 0 is the earliest call of that method.
     */
    private List<MethodCall> sent(String method) {
        List<MethodCall> calls = new ArrayList<>();
        for (MethodCall c : sent) {
            if (c.method.equals(method)) {
                calls.add(c);
            }
        }
        return calls;
    }

    /** The states sent as DeviceState, once there are count of them (or the wait is over). */
    private List<Integer> states(int count) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (sent("DeviceState").size() < count && System.currentTimeMillis() < end) {
            settle();
        }
        List<Integer> states = new ArrayList<>();
        for (MethodCall c : sent("DeviceState")) {
            // DeviceState arguments arrive as serialized protobuf bytes.
            Protos.DeviceStateResponse state = Protos.DeviceStateResponse.parseFrom((byte[]) c.arguments);
            assertEquals(ADDRESS, state.getRemoteId());
            states.add(state.getState());
        }
        return states;
    }

    /**
     * Works like states(): waits for count OnCharacteristicChanged calls or the timeout, then
     * parses all of them, oldest first.
     */
    private List<Protos.BluetoothCharacteristic> changed(int count) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (sent("OnCharacteristicChanged").size() < count && System.currentTimeMillis() < end) {
            settle();
        }
        List<Protos.BluetoothCharacteristic> changed = new ArrayList<>();
        for (MethodCall c : sent("OnCharacteristicChanged")) {
            changed.add(Protos.OnCharacteristicChanged.parseFrom((byte[]) c.arguments).getCharacteristic());
        }
        return changed;
    }

    private long logged(String text) {
        // Counts log records whose message contains text, so a test can tell one request from a
        // repeated one.
        return sent("onLogRecord").stream().filter(c -> ((Map<?, ?>) c.arguments).get("message").toString().contains(text)).count();
    }

    private GattPeripheral connect(Object args) throws Exception {
        // The device is placed before connect is called, so it is there to answer the connection.
        GattPeripheral peripheral = GattPeripheral.place(ADDRESS, args);
        assertEquals(true, call("connect", ADDRESS).value);
        // A successful connect reports exactly two states, 1 then 2, before the helper returns.
        assertEquals(Arrays.asList(1, 2), states(2));
        return peripheral;
    }

    private BluetoothGatt gatt() {
        // Robolectric's shadow device keeps every GATT opened on it; the last one belongs to the
        // current connection.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    @Test
    public void connectsDisconnectsAndReportsAFailedConnect() throws Exception {
        connect(null);
        assertEquals(true, call("disconnect", null).value);
        // Disconnecting extends the history to 1, 2, 3, 0.
        assertEquals(Arrays.asList(1, 2, 3, 0), states(4));

        // Clears the first connection's history, so states(2) sees only the refused attempt.
        sent.clear();
        GattPeripheral.place(ADDRESS, Map.of("connectable", false));
        call("connect", ADDRESS);
        // A device that does not accept the connection goes from 1 straight to 0, never reaching 2
        // or 3.
        assertEquals(Arrays.asList(1, 0), states(2));
    }

    @Test
    public void notifiedDataReachesDart() throws Exception {
        connect(null);
        // Placing again at the same address while connected makes the device send a notification,
        // then a battery level, in that order.
        GattPeripheral.place(ADDRESS, Map.of("notify", List.of(1, 2, 3)));
        GattPeripheral.place(ADDRESS, Map.of("battery", 57));
        List<Protos.BluetoothCharacteristic> changed = changed(2);
        assertEquals(2, changed.size());
        assertEquals(FlutterBluePlugin.DATA_STREAM_NOTIFY_CHAR_UUID.toString(), changed.get(0).getUuid());
        assertEquals(FlutterBluePlugin.DATA_STREAM_SERVICE_UUID.toString(), changed.get(0).getServiceUuid());
        // The notified bytes reach Dart unchanged, tagged with the data stream service and
        // characteristic.
        assertArrayEquals(new byte[]{1, 2, 3}, changed.get(0).getValue().toByteArray());
        assertEquals(FlutterBluePlugin.BATTERY_LEVEL_CHAR_UUID.toString(), changed.get(1).getUuid());
        assertArrayEquals(new byte[]{57}, changed.get(1).getValue().toByteArray());
    }

    @Test
    public void writesAreSplitToTheMtuAndReadsAnswerTheValue() throws Exception {
        // Set before connecting, so the value is requested when the link comes up.
        call("setMtu", 23);
        GattPeripheral peripheral = connect(null);
        byte[] data = new byte[50];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // With an MTU of 23 each write carries at most 20 bytes (3 go to the ATT header), so the
        // 50 bytes go out as 20 + 20 + 10, three writes that rebuild the data in order.
        assertEquals(true, call("writeCharacteristic", Map.of("value", data)).value);
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        for (byte[] write : peripheral.written) {
            assertTrue(write.length <= 20);
            received.write(write);
        }
        assertEquals(3, peripheral.written.size());
        assertArrayEquals(data, received.toByteArray());

        // A list of ints is taken as the value, like a byte array; this short write without
        // response is recorded as a fourth write.
        assertEquals(true, call("writeCharacteristic", Map.of("value", List.of(7, 8), "withoutResponse", true)).value);
        assertEquals(4, peripheral.written.size());
        assertArrayEquals(new byte[]{7, 8}, peripheral.written.get(3));

        DartExecutor.Reply read = call("readCharacteristic", Map.of(
                "serviceUuid", FlutterBluePlugin.BATTERY_LEVEL_SERVICE_UUID.toString(),
                "characteristicUuid", FlutterBluePlugin.BATTERY_LEVEL_CHAR_UUID.toString()));
        // The read answers the characteristic's bytes as the reply value itself, here 100 from a
        // device placed without options.
        assertArrayEquals(new byte[]{100}, (byte[]) read.value);
    }

    @Test
    public void priorityAndMtuAreRequestedAsSetAndASlowIntervalAsksForHighOnce() throws Exception {
        call("setMtu", 185);
        // Priority 1 is Android's CONNECTION_PRIORITY_HIGH, and it is applied once the link is up.
        call("setConnectionPriorityPreference", Map.of("priority", 1, "restoreHighPriority", true));
        connect(null);
        assertEquals(185, call("getMtu", null).value);
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_HIGH, shadowOf(gatt()).getConnectionPriority());
        assertEquals(1, logged("requestHighPriority success"));

        // The device falls back to a slow interval twice: high priority is asked for once.
        GattPeripheral.place(ADDRESS, Map.of("interval", 24));
        // The second slow interval must not trigger a second request for high priority.
        GattPeripheral.place(ADDRESS, Map.of("interval", 24));
        settle();
        assertEquals(1, logged("high recovery accepted=true"));

        // While connected the request is accepted, and 2 maps to CONNECTION_PRIORITY_LOW_POWER.
        assertEquals(true, call("requestConnectionPriority", 2).value);
        assertEquals(BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER, shadowOf(gatt()).getConnectionPriority());
    }

    @Test
    public void aDeviceWithoutTheDataStreamServiceIsNotSupported() throws Exception {
        // Removes the data stream service from the device before connecting.
        GattPeripheral.place(ADDRESS, null).withdraw(FlutterBluePlugin.DATA_STREAM_SERVICE_UUID);
        call("connect", ADDRESS);
        // It is let go again without ever being ready.
        assertEquals(Arrays.asList(1, 3, 0), states(3));
    }

    @Test
    public void requestsOutOfRangeOrWithoutAConnectionAreRefused() throws Exception {
        // Without a connection the priority request answers false, while the write answers with
        // the not_connected error code.
        assertEquals(false, call("requestConnectionPriority", 1).value);
        assertEquals("not_connected", call("writeCharacteristic", Map.of("value", new byte[]{1})).errorCode);

        call("setMtu", 600);
        call("setConnectionPriorityPreference", Map.of("priority", 1, "restoreHighPriority", false));
        connect(null);
        // The MTU of 600 asked for is not used; the link keeps the default of 23.
        assertEquals(23, call("getMtu", null).value);
        // Android's priorities run from 0 to 2, so 3 is rejected as an invalid argument.
        assertEquals("invalid_argument", call("requestConnectionPriority", 3).errorCode);
        // The data stream characteristic does not belong to the battery service, so this pair
        // names no characteristic.
        assertEquals("characteristic_not_found", call("readCharacteristic", Map.of(
                "serviceUuid", FlutterBluePlugin.BATTERY_LEVEL_SERVICE_UUID.toString(),
                "characteristicUuid", FlutterBluePlugin.DATA_STREAM_NOTIFY_CHAR_UUID.toString())).errorCode);
        // Without the preference to restore it, a slow interval leaves the priority alone.
        GattPeripheral.place(ADDRESS, Map.of("interval", 24));
        settle();
        // Not a single high recovery record is logged, accepted or not.
        assertEquals(0, logged("high recovery"));
    }
}
