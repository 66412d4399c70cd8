// Stand-in for a JL Bluetooth device whose firmware the jl_ota_method channel updates (no such device here).
// It sits behind Robolectric's Bluetooth shadows: over BLE it offers the OTA service on the GATT the
// app connects to (write characteristic in, notifications out), over SPP it serves the RFCOMM socket.
// It answers the engine's commands (auth challenge, device info, enter update, cancel), asks for the
// firmware piece by piece, keeps what it receives, and reports the update's result at the end.
package tech.ralrivan.jl_bt_ota;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import com.jieli.jl_bt_ota.constant.BluetoothConstant;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class JlOtaDevice {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final byte[] AUTH_KEY = "rcsp-ota-auth-key".getBytes(StandardCharsets.US_ASCII);
    private static final int HEAD = 0xA5, FLAG_COMMAND = 0x01, FLAG_NEED_RESPONSE = 0x02;
    private static final int OP_AUTH = 1, OP_TARGET_INFO = 2, OP_ENTER_UPDATE = 3, OP_READ_BLOCK = 4,
            OP_UPDATE_RESULT = 5, OP_CANCEL = 6;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final int blockSize;
    private final boolean badAuth;
    private final boolean overrun;
    private final int pauseAt;
    private final int result;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final List<int[]> requests = new ArrayList<>();
    private byte[] firmware;
    private int nextOffset;
    private boolean updating;
    private boolean cancelled;
    private int sn;
    // BLE: the app's GATT, its callback and the notify characteristic; SPP: the socket's feeder.
    private BluetoothGatt gatt;
    private BluetoothGattCallback appCallback;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private int mtu = 23;
    private OutputStream sppOut;

    private JlOtaDevice(Map<?, ?> args) {
        blockSize = intArg(args, "blockSize", 200);
        badAuth = Boolean.TRUE.equals(args.get("badAuth"));
        overrun = Boolean.TRUE.equals(args.get("overrun"));
        pauseAt = intArg(args, "pauseAt", -1);
        result = intArg(args, "result", 0);
    }

    /**
     * Puts a device at the address, bonded under args.name (default "JL_OTA"), with the adapter on.
     * Other args: blockSize (piece size asked for), badAuth (answers the challenge wrongly), overrun
     * (asks a full piece at the file's end), pauseAt (stops asking at that offset), result (reported
     * at the end, 0 is success).
     */
    public static JlOtaDevice place(String address, Object args) throws IOException {
        Map<?, ?> map = args instanceof Map ? (Map<?, ?>) args : Map.of();
        JlOtaDevice stand = new JlOtaDevice(map);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(map.get("name") instanceof String ? (String) map.get("name") : "JL_OTA");
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        shadowOf(device).setGattConnectionInterceptor(stand::onGatt);
        stand.serveSpp(device.createRfcommSocketToServiceRecord(SPP_UUID));
        return stand;
    }

    /** What the device has received of the firmware so far (the announced size, zeros where nothing came). */
    public synchronized byte[] received() {
        return firmware == null ? new byte[0] : firmware.clone();
    }

    /** The pieces asked for, as {offset, length}. */
    public synchronized List<int[]> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    private void onGatt(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(BluetoothConstant.UUID_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(BluetoothConstant.UUID_WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(BluetoothConstant.UUID_NOTIFICATION,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(BluetoothConstant.UUID_CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        synchronized (this) {
            gatt = newGatt;
            notifyCharacteristic = notify;
            appCallback = shadow.getGattCallback();
        }
        shadow.setGattCallback(new Air(appCallback));
        // The device answers the connection request a moment later.
        main.post(newGatt::connect);
    }

    private void serveSpp(BluetoothSocket socket) {
        ShadowBluetoothSocket shadow = shadowOf(socket);
        OutputStream out = shadow.getInputStreamFeeder();
        InputStream in = shadow.getOutputStreamSink();
        Thread reader = new Thread(() -> {
            byte[] buf = new byte[1024];
            try {
                int len;
                while ((len = in.read(buf)) != -1) {
                    synchronized (this) {
                        sppOut = out;
                    }
                    onData(Arrays.copyOf(buf, len));
                }
            } catch (IOException e) {
                // The app closed the link.
            }
        }, "JlOtaDevice-spp");
        reader.setDaemon(true);
        reader.start();
    }

    /** Bytes from the app: whole frames are handled, a cut one waits for its rest. */
    private synchronized void onData(byte[] data) {
        incoming.write(data, 0, data.length);
        byte[] buf = incoming.toByteArray();
        int pos = 0;
        while (buf.length - pos >= 6) {
            int len = ((buf[pos + 4] & 0xFF) << 8) | (buf[pos + 5] & 0xFF);
            if (buf.length - pos - 6 < len) break;
            int flag = buf[pos + 1] & 0xFF;
            int op = buf[pos + 2] & 0xFF;
            int frameSn = buf[pos + 3] & 0xFF;
            byte[] payload = Arrays.copyOfRange(buf, pos + 6, pos + 6 + len);
            pos += 6 + len;
            if ((flag & FLAG_COMMAND) != 0) {
                onCommand(op, frameSn, payload);
            } else {
                onResponse(op, payload);
            }
        }
        incoming.reset();
        incoming.write(buf, pos, buf.length - pos);
    }

    private void onCommand(int op, int frameSn, byte[] payload) {
        switch (op) {
            case OP_AUTH: {
                byte[] proof = prove(payload);
                if (badAuth) proof[0] ^= 0x5A;
                respond(op, frameSn, 0, proof);
                break;
            }
            case OP_TARGET_INFO:
                // LTV records: version 1.2.0.3, project code, uid, pid, no mandatory upgrade.
                respond(op, frameSn, 0, new byte[]{3, 1, 0x12, 0x03, 3, 2, 0, 7, 3, 3, 0x05, (byte) 0xD6, 3, 4, 0, 0x2A, 2, 5, 0});
                break;
            case OP_ENTER_UPDATE:
                firmware = new byte[ByteBuffer.wrap(payload).getInt()];
                nextOffset = 0;
                updating = true;
                respond(op, frameSn, 0, null);
                askNext();
                break;
            case OP_CANCEL:
                cancelled = true;
                updating = false;
                respond(op, frameSn, 0, null);
                break;
            default:
                respond(op, frameSn, 1, null);
        }
    }

    private void onResponse(int op, byte[] payload) {
        if (op != OP_READ_BLOCK || !updating) return;
        if (payload.length == 0 || payload[0] != 0) {
            updating = false;
            return;
        }
        int[] asked = requests.get(requests.size() - 1);
        int len = Math.min(payload.length - 1, firmware.length - asked[0]);
        System.arraycopy(payload, 1, firmware, asked[0], len);
        nextOffset = asked[0] + asked[1];
        askNext();
    }

    private void askNext() {
        if (!updating) return;
        if (nextOffset >= firmware.length) {
            updating = false;
            send(FLAG_COMMAND | FLAG_NEED_RESPONSE, OP_UPDATE_RESULT, ++sn & 0xFF, new byte[]{(byte) result});
            return;
        }
        if (pauseAt >= 0 && nextOffset >= pauseAt) return;
        int len = Math.min(blockSize, firmware.length - nextOffset);
        if (overrun && nextOffset + blockSize > firmware.length) len = blockSize;
        requests.add(new int[]{nextOffset, len});
        send(FLAG_COMMAND | FLAG_NEED_RESPONSE, OP_READ_BLOCK, ++sn & 0xFF,
                ByteBuffer.allocate(6).putInt(nextOffset).putShort((short) len).array());
    }

    private void respond(int op, int frameSn, int status, byte[] data) {
        byte[] payload = new byte[1 + (data == null ? 0 : data.length)];
        payload[0] = (byte) status;
        if (data != null) System.arraycopy(data, 0, payload, 1, data.length);
        send(0, op, frameSn, payload);
    }

    private void send(int flag, int op, int frameSn, byte[] payload) {
        byte[] frame = ByteBuffer.allocate(6 + payload.length).put((byte) HEAD).put((byte) flag).put((byte) op)
                .put((byte) frameSn).putShort((short) payload.length).put(payload).array();
        if (sppOut != null) {
            try {
                sppOut.write(frame);
                sppOut.flush();
            } catch (IOException e) {
                updating = false;
            }
            return;
        }
        // Over BLE: notifications of at most MTU - 3 bytes, in order, after the current callback.
        int chunk = mtu - 3;
        for (int pos = 0; pos < frame.length; pos += chunk) {
            byte[] part = Arrays.copyOfRange(frame, pos, Math.min(frame.length, pos + chunk));
            // Each notification piece goes straight to the app's callback whether or not the app
            // has written the client characteristic configuration descriptor, while a BLE server
            // following the GATT rules sends notifications only after that descriptor has enabled
            // them.
            main.post(() -> {
                notifyCharacteristic.setValue(part);
                appCallback.onCharacteristicChanged(gatt, notifyCharacteristic, part);
            });
        }
    }

    private static byte[] prove(byte[] challenge) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(AUTH_KEY);
            return Arrays.copyOf(digest.digest(challenge), 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int intArg(Map<?, ?> args, String key, int otherwise) {
        Object value = args.get(key);
        return value instanceof Number ? ((Number) value).intValue() : otherwise;
    }

    /** Between the GATT and the app's callback: sees what the app writes and the MTU it agrees. */
    private final class Air extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Air(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (BluetoothConstant.UUID_WRITE.equals(characteristic.getUuid())) {
                onData(characteristic.getValue().clone());
            }
            app.onCharacteristicWrite(g, characteristic, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            app.onCharacteristicRead(g, characteristic, value, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status, byte[] value) {
            app.onDescriptorRead(g, descriptor, status, value);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            synchronized (JlOtaDevice.this) {
                mtu = newMtu;
            }
            app.onMtuChanged(g, newMtu, status);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyUpdate(g, txPhy, rxPhy, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt g, int txPhy, int rxPhy, int status) {
            app.onPhyRead(g, txPhy, rxPhy, status);
        }

        @Override
        public void onConnectionUpdated(BluetoothGatt g, int interval, int latency, int timeout, int status) {
            app.onConnectionUpdated(g, interval, latency, timeout, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt g, int status) {
            app.onReliableWriteCompleted(g, status);
        }
    }
}
