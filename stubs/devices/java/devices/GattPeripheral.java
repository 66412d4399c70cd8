// Stand-in for a BLE peripheral of the flutter_blue channel (a band with the battery service and the data
// stream service), as the phone's GATT client sees it behind Robolectric's ShadowBluetoothGatt. It accepts
// connections at its address, offers its services, notifies data once the client has enabled notifications,
// keeps what is written to it and answers reads with a characteristic's value. Like the phone's Bluetooth
// stack, it delivers every GATT callback on the main looper, and the link's connection interval follows the
// connection priority asked for.
package devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.prisavex.flutter_blue.FlutterBluePlugin;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class GattPeripheral {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** As Android reports a connection the device never answered. */
    private static final int GATT_ERROR = 133;
    /** By address; a peripheral of another device object (an earlier run's) is replaced. */
    private static final Map<String, GattPeripheral> PLACED = new HashMap<>();

    private final String address;
    private final BluetoothDevice device;
    /** Every value written to a characteristic, oldest first, one entry a write. */
    public final List<byte[]> written = new ArrayList<>();
    private final BluetoothGattCharacteristic battery;
    private final BluetoothGattCharacteristic dataNotify;
    private final BluetoothGattCharacteristic dataWrite;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean connectable = true;
    private BluetoothGatt gatt;
    private BluetoothGattCallback client;

    /**
     * Puts a peripheral at the address, or takes the one already there, then applies the arguments (a map,
     * each key optional): connectable (false: connections fail as when the device does not answer),
     * battery (a level 0..100, notified), notify (a list of bytes notified on the data stream), interval
     * (the link's connection interval in 1.25 ms units, as when the device asks for another).
     */
    public static GattPeripheral place(String address, Object args) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        GattPeripheral peripheral = PLACED.get(address);
        if (peripheral == null || peripheral.device != device) {
            peripheral = new GattPeripheral(device);
            PLACED.put(address, peripheral);
            shadowOf(device).setGattConnectionInterceptor(peripheral::accept);
        }
        Map<?, ?> map = args instanceof Map ? (Map<?, ?>) args : Map.of();
        if (map.get("connectable") instanceof Boolean) {
            peripheral.connectable = (Boolean) map.get("connectable");
        }
        if (map.get("battery") instanceof Number) {
            peripheral.notify(peripheral.battery, new byte[]{((Number) map.get("battery")).byteValue()});
        }
        if (map.get("notify") instanceof List) {
            List<?> list = (List<?>) map.get("notify");
            byte[] data = new byte[list.size()];
            for (int i = 0; i < data.length; i++) {
                data[i] = ((Number) list.get(i)).byteValue();
            }
            peripheral.notify(peripheral.dataNotify, data);
        }
        if (map.get("interval") instanceof Number && peripheral.gatt != null) {
            int interval = ((Number) map.get("interval")).intValue();
            peripheral.client.onConnectionUpdated(peripheral.gatt, interval, 0, 500, BluetoothGatt.GATT_SUCCESS);
        }
        return peripheral;
    }

    private GattPeripheral(BluetoothDevice device) {
        this.device = device;
        this.address = device.getAddress();
        battery = characteristic(BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                FlutterBluePlugin.BATTERY_LEVEL_CHAR_UUID, new byte[]{100});
        service(FlutterBluePlugin.BATTERY_LEVEL_SERVICE_UUID, battery);
        dataNotify = characteristic(BluetoothGattCharacteristic.PROPERTY_NOTIFY, FlutterBluePlugin.DATA_STREAM_NOTIFY_CHAR_UUID, new byte[0]);
        dataWrite = characteristic(BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, FlutterBluePlugin.DATA_STREAM_WRITE_CHAR_UUID, new byte[0]);
        service(FlutterBluePlugin.DATA_STREAM_SERVICE_UUID, dataNotify, dataWrite);
    }

    /** Leaves the service out of what the device offers from the next connection on. */
    public void withdraw(UUID service) {
        services.removeIf(s -> s.getUuid().equals(service));
    }

    private static BluetoothGattCharacteristic characteristic(int properties, UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.setValue(value);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
            cccd.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            characteristic.addDescriptor(cccd);
        }
        return characteristic;
    }

    private void service(UUID uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics) {
            service.addCharacteristic(characteristic);
        }
        services.add(service);
    }

    /** A client's connectGatt reached this device: it answers through the Link, so after connectGatt returns. */
    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattCallback callback = new Link(shadow.getGattCallback(), shadow);
        shadow.setGattCallback(callback);
        if (!connectable) {
            callback.onConnectionStateChange(newGatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
            return;
        }
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadow.allowCharacteristicNotification(characteristic);
                }
                characteristic.getDescriptors().forEach(d -> d.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE));
            }
        }
        gatt = newGatt;
        client = callback;
        shadow.notifyConnection(address);
    }

    /** Notifies the value when the connected client has enabled notifications of the characteristic. */
    private void notify(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        if (gatt != null && shadowOf(gatt).isConnected()
                && Arrays.equals(characteristic.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            client.onCharacteristicChanged(gatt, characteristic, value.clone());
        }
    }

    /** The client's callback as the stack calls it: later, on the main looper. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback to;
        private final ShadowBluetoothGatt shadow;

        Link(BluetoothGattCallback to, ShadowBluetoothGatt shadow) {
            this.to = to;
            this.shadow = shadow;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            main.post(() -> to.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> to.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            main.post(() -> to.onCharacteristicRead(g, characteristic, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            written.add(characteristic.getValue().clone());
            main.post(() -> to.onCharacteristicWrite(g, characteristic, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            main.post(() -> to.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            main.post(() -> to.onCharacteristicChanged(g, characteristic, value));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            main.post(() -> to.onMtuChanged(g, mtu, status));
        }

        /** The shadow reports no interval: the link's follows the priority (1.25 ms units). */
        @Override
        public void onConnectionUpdated(BluetoothGatt g, int interval, int latency, int timeout, int status) {
            int priority = shadow.getConnectionPriority();
            int actual = interval != 0 ? interval
                    : priority == BluetoothGatt.CONNECTION_PRIORITY_HIGH ? 12
                    : priority == BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER ? 80 : 24;
            int supervision = timeout != 0 ? timeout : 500;
            main.post(() -> to.onConnectionUpdated(g, actual, latency, supervision, status));
        }
    }
}
