/*
 * Bridges one BLE peripheral, through the Nordic BleManager, to the Flutter side via
 * FlutterBluePlugin: connection-state changes, library log lines and characteristic notifications
 * are all turned into plugin calls. When a connection comes up, the GATT callback first checks for
 * the data-stream service and records its characteristics, then initialize() queues the priority,
 * MTU and notification setup as one atomic queue. During the connection, a listener on connection
 * parameters may ask once for high priority again when the interval grows too large. Disconnects
 * and failed connections call reset(), which clears the cached characteristics and the recovery
 * flags.
 */
package com.prisavex.flutter_blue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.List;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.RequestQueue;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.callback.FailCallback;
import no.nordicsemi.android.ble.callback.SuccessCallback;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.observer.ConnectionObserver;

public class ObservableBle extends BleManager {
	/**
	 * Counted in 1.25 ms connection-interval units, so 12 units is 15 ms; any interval above it
	 * counts as slow.
	 */
	private static final int MAX_SAFE_CONNECTION_INTERVAL_UNITS = 12;
	/**
	 * State code sent to Flutter: 1 while connecting, 2 once ready, 3 while disconnecting and 0
	 * after a disconnect or failed connection.
	 */
	public int deviceState;
	/**
	 * This is static, so every instance shares it. Log.VERBOSE lets every priority through.
	 */
	public static int logLevel = Log.VERBOSE;
	/**
	 * -1 means nothing has been requested, so initialize() queues no priority request until a
	 * value from 1 to 2 is stored.
	 */
	private int requestedConnectionPriority = -1;
	private boolean restoreHighConnectionPriority;
	/**
	 * Set after one recovery attempt, so recovery happens at most once until
	 * setPriorityPreference() or reset() clears it.
	 */
	private boolean priorityReasserted;

	public ObservableBle(@NonNull Context context) {
		super(context);
		setConnectionObserver(new ConnectionObserver() {
			@Override
			public void onDeviceConnecting(@NonNull BluetoothDevice device) {
				deviceState = 1;
				FlutterBluePlugin.invokeMethodUIThread("DeviceState", ProtoMaker.deviceState(device, deviceState).toByteArray());
			}

			// Left empty, so Flutter still sees state 1 until services are checked and
			// onDeviceReady reports 2.
			@Override
			public void onDeviceConnected(@NonNull BluetoothDevice device) {

			}

			@Override
			public void onDeviceFailedToConnect(@NonNull BluetoothDevice device, int reason) {

				deviceState = 0;
				ObservableBle.onLogRecord("onDeviceFailedToConnect onDeviceDisconnected");
				FlutterBluePlugin.invokeMethodUIThread("DeviceState", ProtoMaker.deviceState(device, deviceState).toByteArray());
				// Drops the cached characteristics and recovery flags so the next connection
				// starts from a fresh service check.
				reset();

			}

			@Override
			public void onDeviceReady(@NonNull BluetoothDevice device) {
				deviceState = 2;
				FlutterBluePlugin.invokeMethodUIThread("DeviceState", ProtoMaker.deviceState(device, deviceState).toByteArray());

			}

			@Override
			public void onDeviceDisconnecting(@NonNull BluetoothDevice device) {
				deviceState = 3;
				FlutterBluePlugin.invokeMethodUIThread("DeviceState", ProtoMaker.deviceState(device, deviceState).toByteArray());

			}

			@Override
			public void onDeviceDisconnected(@NonNull BluetoothDevice device, int reason) {

				deviceState = 0;
				ObservableBle.onLogRecord("onDeviceDisconnected onDeviceDisconnected");
				FlutterBluePlugin.invokeMethodUIThread("DeviceState", ProtoMaker.deviceState(device, deviceState).toByteArray());
				reset();

			}
		});
		// Re-request high priority once when the link falls back to a slow connection interval.
		setConnectionParametersListener((BluetoothDevice device, int interval, int latency, int timeout) -> {
			// Example: an interval of 24 units (30 ms) passes this check, while 12 units (15 ms)
			// does not.
			if (!shouldRestoreHighPriority(interval)) {
				return;
			}
			onLogRecord("BLE_CONNECTION_INTERVAL high interval=" + interval * 1.25 + "ms; requesting high priority once");
			restoreHighPriorityOnce();
		});
	}

	/**
	 * Makes the library drop the device's service cache after a disconnect, so services are
	 * discovered again on the next connection.
	 */
	@Override
	public boolean shouldClearCacheWhenDisconnected() {
		return true;
	}

	public static void onLogRecord(String msg) {
		FlutterBluePlugin.onLogRecord(msg);
	}


	@Override
	public void log(int priority, @NonNull String message) {
		// Priorities outside the cases below keep INFO; VERBOSE and DEBUG both become DEBUG.
		FlutterBluePlugin.LogLevel level = FlutterBluePlugin.LogLevel.INFO;
		switch (priority) {
			case Log.DEBUG:
			case Log.VERBOSE:
				level = FlutterBluePlugin.LogLevel.DEBUG;
				break;
			case Log.INFO:
				level = FlutterBluePlugin.LogLevel.INFO;
				break;
			case Log.WARN:
				level = FlutterBluePlugin.LogLevel.WARNING;
				break;
			case Log.ERROR:
				level = FlutterBluePlugin.LogLevel.ERROR;
				break;
			case Log.ASSERT:
				level = FlutterBluePlugin.LogLevel.CRITICAL;
				break;
		}
		FlutterBluePlugin.onLogLevelRecord(level, message);
	}

	@Override
	public int getMinLogPriority() {
		return logLevel;
	}

	public BluetoothGatt gatt;
	public List<BluetoothGattService> services;
	private BluetoothGattCharacteristic dataStreamNotifyCharacteristic;
	private BluetoothGattCharacteristic dataStreamWriteCharacteristic;
	private BluetoothGattCharacteristic batteryLevelCharacteristic;
	private boolean supported;
	public BleManagerGattCallback gattCallback;

	@Override
	public BleManagerGattCallback getGattCallback() {
		// Built once and cached, so later calls get the same callback, with its notification
		// handlers.
		if (gattCallback != null) return gattCallback;

		gattCallback = new BleManagerGattCallback() {
			@Override
			public void onServicesInvalidated() {
				onLogRecord("GattCallback onServicesInvalidated");
			}

			@Override
			public boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {
				// Stores the GATT handle and the service list; handleCharacteristicChanged and
				// setConnectionPriority use this handle later.
				ObservableBle.this.gatt = gatt;
				services = gatt.getServices();

				BluetoothGattService batteryService = gatt.getService(FlutterBluePlugin.BATTERY_LEVEL_SERVICE_UUID);
				if (batteryService != null) {
					batteryLevelCharacteristic = batteryService.getCharacteristic(FlutterBluePlugin.BATTERY_LEVEL_CHAR_UUID);
				}
				BluetoothGattService service = gatt.getService(FlutterBluePlugin.DATA_STREAM_SERVICE_UUID);
				if (service != null) {
					dataStreamNotifyCharacteristic = service.getCharacteristic(FlutterBluePlugin.DATA_STREAM_NOTIFY_CHAR_UUID);
					dataStreamWriteCharacteristic = service.getCharacteristic(FlutterBluePlugin.DATA_STREAM_WRITE_CHAR_UUID);
				}

				boolean writeRequest = false;
				if (dataStreamWriteCharacteristic != null) {
					final int rxProperties = dataStreamWriteCharacteristic.getProperties();
					// True when the write characteristic has the write-without-response property
					// bit set.
					writeRequest = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0;
				}
				// Both data-stream characteristics are required; the write-without-response
				// property is required only when FlutterBluePlugin.CHECK_WRITE_NO_RESPONSE is on.
				// A false result keeps the connection from going ready.
				supported = dataStreamNotifyCharacteristic != null &&
						dataStreamWriteCharacteristic != null &&
						(!FlutterBluePlugin.CHECK_WRITE_NO_RESPONSE || writeRequest);

				if (!supported) {
					onLogRecord("writeCharacteristic: " + dataStreamWriteCharacteristic);
					onLogRecord("notifyCharacteristic: " + dataStreamNotifyCharacteristic);
				}

				return supported;
			}

			// Shared handler for data-stream and battery notifications: it wraps the device
			// address and the characteristic with its new value in a proto and posts it to Flutter
			// on the UI thread.
			private void handleCharacteristicChanged(
					BluetoothDevice device,
					Data data,
					BluetoothGattCharacteristic characteristic) {
				FlutterBluePlugin.onLogLevelRecord(FlutterBluePlugin.LogLevel.DEBUG, "OnCharacteristicChanged" + ", data len=" + data.size());
				if (characteristic == null) {
					FlutterBluePlugin.onLogLevelRecord(FlutterBluePlugin.LogLevel.WARNING, "characteristic is null");
					return;
				}
				Protos.OnCharacteristicChanged.Builder result = Protos.OnCharacteristicChanged.newBuilder();
				result.setRemoteId(device.getAddress());
				result.setCharacteristic(ProtoMaker.characteristic(device, characteristic, ObservableBle.this.gatt, data));
				FlutterBluePlugin.invokeMethodUIThread("OnCharacteristicChanged", result.build().toByteArray());
			}

			@Override
			public void initialize() {
				// An atomic queue runs the following requests in order, without other requests in
				// between.
				RequestQueue queue = ObservableBle.this.beginAtomicRequestQueue();
				// Only 1 or 2 (Android's HIGH or LOW_POWER) are queued here; 0 (BALANCED) and the
				// unset -1 are skipped.
				if (requestedConnectionPriority > 0 && requestedConnectionPriority < 3) {
					queue.add(ObservableBle.this.requestConnectionPriority(requestedConnectionPriority)
							.done(bluetoothDevice -> onLogRecord("requestHighPriority success"))
							.fail((bluetoothDevice, i) -> onLogRecord("requestHighPriority failed: " + i)));
				}
				// The MTU is requested only when the plugin's value is within the valid 23 to 517
				// range and the link still has the default of 23.
				if ((FlutterBluePlugin.mtu >= 23) && (FlutterBluePlugin.mtu <= 517)) {
					if (ObservableBle.this.getMtu() <= 23) {
						onLogRecord("requestMtu " + FlutterBluePlugin.mtu);
						queue.add(ObservableBle.this.requestMtu(FlutterBluePlugin.mtu)
								.with((device, mtu) -> onLogRecord("MTU set to " + mtu))
								.done(device -> onLogRecord("requestMtu success"))
								.fail((device, status) -> onLogRecord("Requested MTU not supported: " + status))
						);
					}
				}
				if (dataStreamNotifyCharacteristic != null) {
					// The callback is registered before notifications are enabled, so the first
					// notification already has a handler.
					ObservableBle.this.setNotificationCallback(dataStreamNotifyCharacteristic).with((device, data) -> handleCharacteristicChanged(device, data, dataStreamNotifyCharacteristic));

					queue.add(ObservableBle.this.enableNotifications(dataStreamNotifyCharacteristic)
							.done(bluetoothDevice -> onLogRecord("enable notifyCharacteristic success"))
							.fail((bluetoothDevice, i) ->
									onLogRecord("enable notifyCharacteristic failed: " + i)));
				}
				if (batteryLevelCharacteristic != null) {
					ObservableBle.this.setNotificationCallback(batteryLevelCharacteristic)
							.with((device, data) -> handleCharacteristicChanged(device, data, batteryLevelCharacteristic));
					queue.add(ObservableBle.this.enableNotifications(batteryLevelCharacteristic)
							.done(bluetoothDevice -> onLogRecord("enable batteryCharacteristic success"))
							.fail((bluetoothDevice, i) ->
									onLogRecord("enable batteryCharacteristic failed: " + i)));
				}
				// Nothing is sent until enqueue(); the done callback fires only after every queued
				// step has finished.
				queue.done(bluetoothDevice -> onLogRecord("GattCallback initialized")).enqueue();
			}
		};
		return gattCallback;
	}

	public int getMtuSize() {
		return getMtu();
	}

	public void setPriorityPreference(int requestedConnectionPriority, boolean restoreHighConnectionPriority) {
		this.requestedConnectionPriority = requestedConnectionPriority;
		this.restoreHighConnectionPriority = restoreHighConnectionPriority;
		priorityReasserted = false;
	}

	public boolean setConnectionPriority(int connectionPriority) {
		// Accepts only 0, 1 or 2 and throws for any other value.
		if (connectionPriority < 0 || connectionPriority > 2) {
			throw new IllegalArgumentException("Expected priority 0, 1, or 2");
		}
		final BluetoothGatt requestGatt = gatt;
		// Returns false without a request when no GATT handle has been stored or the link is down.
		if (requestGatt == null || !isConnected()) return false;
		final boolean accepted = requestGatt.requestConnectionPriority(connectionPriority);
		// The preference is stored only when the request was accepted and the same GATT handle is
		// still connected afterwards.
		if (accepted && gatt == requestGatt && isConnected()) {
			requestedConnectionPriority = connectionPriority;
		}
		return accepted;
	}

	private void restoreHighPriorityOnce() {
		// Set before the attempt, so a rejected request or an exception still counts as the single
		// try.
		priorityReasserted = true;
		try {
			final boolean accepted = setConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
			onLogRecord("BLE_CONNECTION_PRIORITY high recovery accepted=" + accepted);
		} catch (Exception e) {
			onLogRecord("BLE_CONNECTION_PRIORITY high recovery failed: " + e.getMessage());
		}
	}

	private boolean shouldRestoreHighPriority(int interval) {
		// All must hold: recovery enabled, link ready, no earlier attempt, HIGH last requested,
		// and the interval above 12 units.
		return restoreHighConnectionPriority
				&& isReady()
				&& !priorityReasserted
				&& requestedConnectionPriority == BluetoothGatt.CONNECTION_PRIORITY_HIGH
				&& interval > MAX_SAFE_CONNECTION_INTERVAL_UNITS;
	}

	public void readData(BluetoothGattCharacteristic characteristic, SuccessCallback successCallback, FailCallback failCallback, DataReceivedCallback dataReceivedCallback) {
		readCharacteristic(characteristic).with(dataReceivedCallback).fail(failCallback).done(successCallback).enqueue();
	}

	public void writeData(BluetoothGattCharacteristic characteristic, boolean withoutResponse, byte[] data, SuccessCallback successCallback, FailCallback failCallback, DataSentCallback dataSentCallback) {
		// With no characteristic given, writes go to the data-stream write characteristic; if that
		// is also unset, the call returns without calling any callback.
		if (characteristic == null) {
			characteristic = dataStreamWriteCharacteristic;
		}
		if (characteristic == null) {
			return;
		}
		int operation = withoutResponse ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
		// ATT headers take 3 bytes, so with an MTU of 23 a packet holds 20 bytes; for example, 25
		// bytes of data is split into several writes.
		if (data.length > (getMtuSize() - 3)) {
			writeCharacteristic(characteristic, data, operation).split().with(dataSentCallback).fail(failCallback).done(successCallback).enqueue();
		} else {
			writeCharacteristic(characteristic, data, operation).with(dataSentCallback).fail(failCallback).done(successCallback).enqueue();
		}
	}


	public void disconnectAndReset() {
		disconnect().enqueue();
		// reset() runs at once and does not wait for the queued disconnect to finish.
		reset();
	}

	public void reset() {
		// requestedConnectionPriority is kept, so initialize() on the next connection asks for the
		// same priority, but restore-on-slow-interval must be turned on again with
		// setPriorityPreference().
		priorityReasserted = false;
		restoreHighConnectionPriority = false;
		// The disableNotifications requests are queued only while connected. The characteristics below are cleared
		// either way, so a write without an explicit characteristic does nothing until services
		// are checked again.
		if (isConnected()) {
			if (batteryLevelCharacteristic != null) {
				disableNotifications(batteryLevelCharacteristic).enqueue();
			}
			if (dataStreamNotifyCharacteristic != null) {
				disableNotifications(dataStreamNotifyCharacteristic).enqueue();
			}
		}
		batteryLevelCharacteristic = null;
		dataStreamNotifyCharacteristic = null;
		dataStreamWriteCharacteristic = null;
	}
}
