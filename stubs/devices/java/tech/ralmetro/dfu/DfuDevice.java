// Stand-in for a BLE device that takes firmware updates in EasyDfu2's copy mode (no such device can be had here).
// Put in place at an address, it answers Robolectric's GATT shadow for that device: it offers the DFU service,
// answers the chip info and the commands EasyDfu2 sends, keeps a small flash, and after the copy holds the image.
// Options (a map, all optional): svn (stack SVN, 7848), deflate (true), credit (response-credit chunk size, 0:
// none; named in the chip info only without deflate), bonded (true), robust (false), runAddress (0x01004000),
// runningSize (0x8000), fail ("erase", "program" or "copy": that command answers a flash error), delayMs (before
// each answer).
package tech.ralmetro.dfu;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import tech.ralmetro.dfu.lib.dfu.v2.EasyDfu2;

public class DfuDevice implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    private static final int FLASH_BASE = 0x01000000;
    private static final int FLASH_SIZE = 0x80000;
    private static final int OK = 0;
    private static final int BAD_FRAME = 1;
    private static final int BAD_RANGE = 2;
    private static final int BAD_CRC = 3;
    private static final int FLASH_ERROR = 5;

    /** Length of each write the host made, in order. */
    public final List<Integer> writeSizes = new CopyOnWriteArrayList<>();
    /** PROGRAM blocks that came deflated. */
    public volatile int deflatedBlocks;

    private final Map<?, ?> options;
    private final byte[] flash = new byte[FLASH_SIZE];
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private final int runAddress;
    private int runningSize;
    private volatile byte[] image;
    private BluetoothGatt gatt;
    private BluetoothGattCallback host;
    private BluetoothGattCharacteristic tx;
    private boolean notifying;
    private int mtu = 23;

    private DfuDevice(Map<?, ?> options) {
        this.options = options;
        Arrays.fill(flash, (byte) 0xFF);
        runAddress = option("runAddress", 0x01004000);
        runningSize = option("runningSize", 0x8000);
    }

    /** Puts a device with these options (a map, or null) in place at address. */
    public static DfuDevice place(String address, Object args) {
        DfuDevice device = new DfuDevice(args instanceof Map ? (Map<?, ?>) args : Collections.emptyMap());
        ShadowBluetoothDevice shadow = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        shadow.setBondState(device.option("bonded", true) ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        shadow.setGattConnectionInterceptor(device);
        return device;
    }

    /** The image copied to the run address by the last update, or null before one completed. */
    public byte[] image() {
        return image;
    }

    @SuppressWarnings("unchecked")
    private <T> T option(String name, T otherwise) {
        Object value = options.get(name);
        return value == null ? otherwise : (T) value;
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService service = new BluetoothGattService(EasyDfu2.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(EasyDfu2.RX_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        tx = new BluetoothGattCharacteristic(EasyDfu2.TX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(EasyDfu2.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(tx);
        host = shadow.getGattCallback();
        shadow.setGattCallback(new Link());
        shadow.notifyConnection(gatt.getDevice().getAddress());
    }

    /** Sits between the GATT client and its callback: sees what the host writes and passes every report on. */
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            host.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            host.onServicesDiscovered(gatt, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            host.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            DfuDevice.this.mtu = Math.min(mtu, 247);
            host.onMtuChanged(gatt, DfuDevice.this.mtu, status);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            host.onPhyRead(gatt, txPhy, rxPhy, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (EasyDfu2.RX_UUID.equals(characteristic.getUuid())) {
                receive(characteristic.getValue());
            }
            host.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    private synchronized void receive(byte[] value) {
        writeSizes.add(value.length);
        input.write(value, 0, value.length);
        byte[] data = input.toByteArray();
        int length = EasyDfu2.frameLength(data, data.length);
        while (length > 0 && data.length >= length) {
            handle(Arrays.copyOf(data, length));
            data = Arrays.copyOfRange(data, length, data.length);
            length = EasyDfu2.frameLength(data, data.length);
        }
        input.reset();
        input.write(data, 0, data.length);
    }

    private void handle(byte[] frame) {
        int opcode = frame[0];
        ByteBuffer in = ByteBuffer.wrap(frame, 3, frame.length - EasyDfu2.FRAME_OVERHEAD).order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer out = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
        int status;
        if (!EasyDfu2.checksumOk(frame)) {
            status = BAD_FRAME;
        } else if (opcode == EasyDfu2.OP_CHIP_INFO) {
            status = chipInfo(out);
        } else if (opcode == EasyDfu2.OP_BANK_INFO) {
            out.putInt(runAddress).putInt(runningSize).put((byte) (option("robust", false) ? 1 : 0));
            status = OK;
        } else if (failing(opcode)) {
            status = FLASH_ERROR;
        } else if (opcode == EasyDfu2.OP_ERASE) {
            status = erase(in.getInt(), in.getInt());
        } else if (opcode == EasyDfu2.OP_PROGRAM) {
            status = program(in);
        } else if (opcode == EasyDfu2.OP_COPY) {
            status = copy(in.getInt(), in.getInt(), in.getInt(), in.getInt());
        } else {
            status = BAD_FRAME;
        }
        byte[] payload = new byte[out.position() + 1];
        payload[0] = (byte) status;
        System.arraycopy(out.array(), 0, payload, 1, out.position());
        answer(EasyDfu2.frame(opcode, payload));
    }

    private boolean failing(int opcode) {
        List<String> names = Arrays.asList("erase", "program", "copy");
        int index = names.indexOf(String.valueOf(options.get("fail")));
        return index >= 0 && opcode == EasyDfu2.OP_ERASE + index;
    }

    /** The chip info as DfuChipInfo reads it, with one trailer entry: deflate, or else the response-credit size. */
    private int chipInfo(ByteBuffer out) {
        int svn = option("svn", 7848);
        out.put((byte) 1).put((byte) 0).putShort((short) 3).putInt(svn);
        out.put((byte) 1).put((byte) 0).putShort((short) 3).putInt(svn);
        out.put((byte) 2);
        int credit = option("credit", 0);
        if (option("deflate", true)) {
            out.putShort((short) 0).putInt(0x31444342).put((byte) 1).putShort((short) 0x400);
        } else if (credit > 0) {
            out.putShort((short) 0).putInt(0x52574342).put((byte) 1).putShort((short) credit);
        }
        return OK;
    }

    private boolean inFlash(int address, int length) {
        return address >= FLASH_BASE && length >= 0 && address - FLASH_BASE + (long) length <= FLASH_SIZE;
    }

    private int erase(int address, int length) {
        if (!inFlash(address, length)) {
            return BAD_RANGE;
        }
        Arrays.fill(flash, address - FLASH_BASE, address - FLASH_BASE + length, (byte) 0xFF);
        return OK;
    }

    private int program(ByteBuffer in) {
        int address = in.getInt();
        int flags = in.get();
        int length = in.getShort() & 0xFFFF;
        byte[] data = new byte[in.remaining()];
        in.get(data);
        if ((flags & EasyDfu2.FLAG_DEFLATE) != 0) {
            Inflater inflater = new Inflater(true);
            inflater.setInput(data);
            byte[] raw = new byte[length];
            try {
                if (inflater.inflate(raw) != length) {
                    return BAD_FRAME;
                }
            } catch (DataFormatException e) {
                return BAD_FRAME;
            } finally {
                inflater.end();
            }
            data = raw;
            deflatedBlocks++;
        }
        if (data.length != length || !inFlash(address, length)) {
            return BAD_RANGE;
        }
        System.arraycopy(data, 0, flash, address - FLASH_BASE, length);
        return OK;
    }

    private int copy(int from, int to, int size, int crc) {
        if (!inFlash(from, size) || !inFlash(to, size)) {
            return BAD_RANGE;
        }
        CRC32 check = new CRC32();
        check.update(flash, from - FLASH_BASE, size);
        if ((int) check.getValue() != crc) {
            return BAD_CRC;
        }
        System.arraycopy(flash, from - FLASH_BASE, flash, to - FLASH_BASE, size);
        runningSize = size;
        image = Arrays.copyOfRange(flash, to - FLASH_BASE, to - FLASH_BASE + size);
        return OK;
    }

    /** Notifies the answer in pieces the MTU allows, after the delay the options name. */
    @SuppressWarnings("deprecation")
    private void answer(byte[] frame) {
        int delay = option("delayMs", 0);
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (!notifying) {
            return;
        }
        for (int offset = 0; offset < frame.length; offset += mtu - 3) {
            byte[] piece = Arrays.copyOfRange(frame, offset, Math.min(frame.length, offset + mtu - 3));
            tx.setValue(piece);
            // Each piece reaches the host callback synchronously, on the thread that made the
            // write and after the delay slept on that same thread. Android's own stack instead
            // delivers notifications later, on its binder thread.
            host.onCharacteristicChanged(gatt, tx, piece);
        }
    }
}
