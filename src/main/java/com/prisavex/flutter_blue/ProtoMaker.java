package com.prisavex.flutter_blue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import com.google.protobuf.ByteString;

import no.nordicsemi.android.ble.data.Data;

/**
 * Builds the protobuf messages that ObservableBle sends to Dart.
 */
public class ProtoMaker {
	/** The device's state, as ObservableBle numbers it (0 to 3). */
	public static Protos.DeviceStateResponse deviceState(BluetoothDevice device, int state) {
		return Protos.DeviceStateResponse.newBuilder()
				.setRemoteId(device.getAddress())
				.setState(state)
				.build();
	}

	/** A characteristic of the device with the value that it carries now. */
	public static Protos.BluetoothCharacteristic characteristic(BluetoothDevice device, BluetoothGattCharacteristic characteristic, BluetoothGatt gatt, Data data) {
		Protos.BluetoothCharacteristic.Builder builder = Protos.BluetoothCharacteristic.newBuilder()
				.setRemoteId(device.getAddress())
				.setUuid(characteristic.getUuid().toString());
		if (characteristic.getService() != null) {
			builder.setServiceUuid(characteristic.getService().getUuid().toString());
		}
		if (data.getValue() != null) {
			builder.setValue(ByteString.copyFrom(data.getValue()));
		}
		return builder.build();
	}
}
