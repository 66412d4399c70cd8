package com.prisavex.flutter_blue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The flutter_blue channel. It holds one ObservableBle, which connects to one device at a time and
 * reports to Dart through the static members below: DeviceState and OnCharacteristicChanged carry
 * protobuf bytes (see ProtoMaker), onLogRecord a map of level and message.
 */
public class FlutterBluePlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
	public static final String CHANNEL = "com.prisavex/flutter_blue/methods";

	public static final UUID BATTERY_LEVEL_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
	public static final UUID BATTERY_LEVEL_CHAR_UUID = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	/** The data stream service: the device notifies on one characteristic and is written on the other. */
	public static final UUID DATA_STREAM_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID DATA_STREAM_WRITE_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID DATA_STREAM_NOTIFY_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	/** When set, a device whose data stream write characteristic can't be written without response is not supported. */
	public static final boolean CHECK_WRITE_NO_RESPONSE = true;
	/** The MTU asked for when a device connects; 0 (not set) or a value outside 23..517 asks for none. */
	public static int mtu;

	public enum LogLevel {CRITICAL, ERROR, WARNING, INFO, DEBUG}

	private static MethodChannel channel;
	private ObservableBle ble;
	private Context context;

	@Override
	public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
		context = binding.getApplicationContext();
		ble = new ObservableBle(context);
		channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
		channel.setMethodCallHandler(this);
	}

	@Override
	public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
		channel.setMethodCallHandler(null);
		channel = null;
		ble.close();
	}

	/** Sends a call to Dart on the main thread, where the channel must be used. */
	public static void invokeMethodUIThread(final String method, final Object arguments) {
		new Handler(Looper.getMainLooper()).post(() -> {
			MethodChannel c = channel;
			if (c != null) {
				c.invokeMethod(method, arguments);
			}
		});
	}

	public static void onLogRecord(String message) {
		onLogLevelRecord(LogLevel.INFO, message);
	}

	public static void onLogLevelRecord(LogLevel level, String message) {
		Map<String, Object> record = new HashMap<>();
		record.put("level", level.name());
		record.put("message", message);
		invokeMethodUIThread("onLogRecord", record);
	}

	@Override
	public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
		switch (call.method) {
			case "connect": {
				// The address (a String); the progress comes as DeviceState.
				BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
				ble.connect(manager.getAdapter().getRemoteDevice((String) call.arguments)).enqueue();
				result.success(true);
				break;
			}
			case "disconnect":
				ble.disconnectAndReset();
				result.success(true);
				break;
			case "readCharacteristic": {
				BluetoothGattCharacteristic characteristic = characteristic(call);
				if (characteristic == null) {
					result.error("characteristic_not_found", "no such characteristic on the device", null);
					break;
				}
				final byte[][] value = new byte[1][];
				ble.readData(characteristic,
						device -> result.success(value[0]),
						(device, status) -> result.error("read_characteristic_error", "read failed: " + status, null),
						(device, data) -> value[0] = data.getValue());
				break;
			}
			case "writeCharacteristic": {
				// Without service and characteristic UUIDs the data stream write characteristic is written;
				// ObservableBle drops that write, with no callback, until the device is ready.
				if (!ble.isReady()) {
					result.error("not_connected", "the device is not connected", null);
					break;
				}
				BluetoothGattCharacteristic characteristic = null;
				if (call.argument("characteristicUuid") != null) {
					characteristic = characteristic(call);
					if (characteristic == null) {
						result.error("characteristic_not_found", "no such characteristic on the device", null);
						break;
					}
				}
				Boolean withoutResponse = call.argument("withoutResponse");
				ble.writeData(characteristic, withoutResponse != null && withoutResponse, bytes(call.argument("value")),
						device -> result.success(true),
						(device, status) -> result.error("write_characteristic_error", "write failed: " + status, null),
						null);
				break;
			}
			case "requestConnectionPriority":
				try {
					result.success(ble.setConnectionPriority((Integer) call.arguments));
				} catch (IllegalArgumentException e) {
					result.error("invalid_argument", e.getMessage(), null);
				}
				break;
			case "setConnectionPriorityPreference": {
				// Applies from the next connection on: the priority asked for as the device gets ready,
				// and whether a slow interval makes the high priority be asked for again.
				Integer priority = call.argument("priority");
				Boolean restoreHigh = call.argument("restoreHighPriority");
				ble.setPriorityPreference(priority == null ? -1 : priority, restoreHigh != null && restoreHigh);
				result.success(null);
				break;
			}
			case "setMtu":
				mtu = (Integer) call.arguments;
				result.success(null);
				break;
			case "getMtu":
				result.success(ble.getMtuSize());
				break;
			default:
				result.notImplemented();
		}
	}

	/** The characteristic named by the call's serviceUuid and characteristicUuid, on the connected device. */
	private BluetoothGattCharacteristic characteristic(MethodCall call) {
		String serviceUuid = call.argument("serviceUuid");
		String characteristicUuid = call.argument("characteristicUuid");
		if (ble.gatt == null || serviceUuid == null || characteristicUuid == null) {
			return null;
		}
		BluetoothGattService service = ble.gatt.getService(UUID.fromString(serviceUuid));
		return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
	}

	/** Dart's Uint8List arrives as byte[], a List of int as a List. */
	private static byte[] bytes(Object value) {
		if (value instanceof byte[]) {
			return (byte[]) value;
		}
		List<?> list = (List<?>) value;
		byte[] bytes = new byte[list.size()];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = ((Number) list.get(i)).byteValue();
		}
		return bytes;
	}
}
