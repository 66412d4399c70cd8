/*
 * Runs one firmware update at a time over BLE. startDfuInCopyMode copies the logger, listener and
 * modes into a Session and starts the Session's thread; cancel sets a flag on that thread and
 * interrupts it. The Session is both the GATT callback and the worker. Its callbacks only turn
 * results into Events on two queues, and the worker blocks on those queues, so the GATT operations
 * and commands run one after another. The worker connects, asks for chip and bank info, erases the
 * copy area and programs it block by block, then sends COPY with the image's CRC-32, reporting
 * progress and the outcome to the listener.
 */
package tech.ralmetro.dfu.lib.dfu.v2;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import tech.ralmetro.dfu.lib.com.DataProgressListener;
import tech.ralmetro.dfu.lib.com.HexSerializer;
import tech.ralmetro.dfu.lib.com.Logger;
import tech.ralmetro.dfu.lib.dfu.v2.pojo.DfuChipInfo;
import tech.ralmetro.dfu.lib.dfu.v2.utils.MiscUtils;

/**
 * Firmware update over BLE GATT in copy mode: the new image is written to a free flash area beside the running
 * one (the copy area), and the device checks it there and copies it over the running image.
 * <p>
 * The host writes command frames to the RX characteristic, split into writes of at most the chunk size, and the
 * device answers each with one frame on the TX characteristic (notified). A frame is opcode (1), payload length
 * (2), payload, and a checksum (2): the sum of all bytes before it. All numbers are little-endian. An answer's
 * payload starts with a status byte, 0 for success. The commands: CHIP_INFO (answer: the chip info that
 * DfuChipInfo reads); BANK_INFO (answer: run address (4), size (4) of the running image, robust flag (1));
 * ERASE address (4), length (4); PROGRAM address (4), flags (1, FLAG_DEFLATE: the data is raw deflate), raw
 * length (2), data: one block of at most BLOCK_SIZE bytes; COPY copy address (4), run address (4), size (4),
 * CRC-32 (4): the device checks the copy area against the CRC and copies it to the run address.
 */
public class EasyDfu2 {
    /**
     * The service and the two characteristics that carry the frames; when the device has no match
     * for them, connect fails with "DFU service not found".
     */
    public static final UUID SERVICE_UUID = UUID.fromString("5e0b1a00-6c2d-4f8e-9a71-3c4d2e8f1b60");
    public static final UUID RX_UUID = UUID.fromString("5e0b1a01-6c2d-4f8e-9a71-3c4d2e8f1b60");
    public static final UUID TX_UUID = UUID.fromString("5e0b1a02-6c2d-4f8e-9a71-3c4d2e8f1b60");
    /**
     * The standard Client Characteristic Configuration descriptor of TX; writing the
     * enable-notification value to it makes the device notify its answers.
     */
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Sent as the frame's first byte; request also requires the answer to echo the same opcode.
     */
    public static final int OP_CHIP_INFO = 0x01;
    public static final int OP_BANK_INFO = 0x02;
    public static final int OP_ERASE = 0x03;
    public static final int OP_PROGRAM = 0x04;
    public static final int OP_COPY = 0x05;
    /**
     * Set in a PROGRAM frame's flag byte when its block comes from deflate.
     */
    public static final int FLAG_DEFLATE = 0x01;
    /** Raw bytes a PROGRAM frame carries; also the flash sector that areas are aligned to. */
    public static final int BLOCK_SIZE = 0x1000;
    /** Opcode, length and checksum around the payload. */
    public static final int FRAME_OVERHEAD = 5;

    /**
     * The ATT MTU asked for; the device or stack may grant less, and chunkSize uses the value
     * onMtuChanged reports.
     */
    private static final int MTU = 247;
    /**
     * Header bytes of an ATT write, taken out of the MTU, so 247 leaves 244 bytes of value per
     * write.
     */
    private static final int ATT_HEADER = 3;
    /**
     * Limit for each single wait in take, not for the whole update; every wait starts a new
     * deadline.
     */
    private static final long TIMEOUT_MS = 10_000;
    /**
     * Indexed by step number minus one in onDataProcessed: 1 is erase, 2 is program. COPY reports
     * no progress.
     */
    private static final String[] STEPS = {"Erasing", "Programming"};

    /**
     * These settings are copied into the Session when it is created, so changing them later does
     * not affect a running update.
     */
    private Logger logger;
    private DfuProgressListener listener;
    private boolean fastMode;
    private boolean compressedMode;
    /**
     * Volatile, so cancel and startDfuInCopyMode on any thread see the latest session.
     */
    private volatile Session session;

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setListener(DfuProgressListener listener) {
        this.listener = listener;
    }

    /** Writes the data without response and asks for a high-priority connection. */
    public void setFastMode(boolean fastMode) {
        this.fastMode = fastMode;
    }

    /** Sends the blocks deflated, where the device's chip info allows it. */
    public void setCompressedMode(boolean compressedMode) {
        this.compressedMode = compressedMode;
    }

    /**
     * Starts the update on its own thread and returns. copyAddress is where the image is written before the
     * device copies it; null puts it right after the larger of the running and the new image.
     */
    public void startDfuInCopyMode(Context context, BluetoothDevice device, InputStream image, Integer copyAddress) {
        // Only one session runs at a time; a session counts as running until it sets done or its
        // thread ends. A refused start closes the image and reports the error on the caller's
        // thread.
        Session running = session;
        if (running != null && !running.done && running.thread.isAlive()) {
            log(Log.WARN, "An update is already running");
            try {
                image.close();
            } catch (IOException ignored) {
                // Nothing was read from it.
            }
            listener.onDfuError("An update is already running", new Error("DFU busy"));
            return;
        }
        // The field is set before the thread starts, so cancel can reach the new session at once.
        session = new Session(context, device, image, copyAddress, logger, listener, fastMode, compressedMode);
        session.thread.start();
    }

    public void cancel() {
        // The flag is checked before each wait and each write, and the interrupt wakes a blocked
        // poll; both end the run with "Update cancelled". A finished session is left alone.
        Session running = session;
        if (running != null && !running.done && running.thread.isAlive()) {
            log(Log.INFO, "Cancelling the update");
            running.cancelled = true;
            running.thread.interrupt();
        }
    }

    private void log(int level, String message) {
        if (logger != null) {
            logger.log(level, message);
        }
    }

    /** A frame: opcode, payload length, payload, checksum. */
    public static byte[] frame(int opcode, byte[] payload) {
        // Example: BANK_INFO with an empty payload starts 02 00 00, the sum is 2, so the whole
        // frame is 02 00 00 02 00.
        byte[] frame = new byte[payload.length + FRAME_OVERHEAD];
        frame[0] = (byte) opcode;
        frame[1] = (byte) payload.length;
        frame[2] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, 3, payload.length);
        // The checksum covers opcode, length and payload, everything but its own two bytes.
        int sum = checksum(frame, frame.length - 2);
        frame[frame.length - 2] = (byte) sum;
        frame[frame.length - 1] = (byte) (sum >> 8);
        return frame;
    }

    /** The whole frame's length once its header has come, or -1 before that. */
    public static int frameLength(byte[] data, int length) {
        // Needs the opcode and both length bytes: a header 05 10 00 means a 16-byte payload and a
        // 21-byte frame. receive reads -1 as "wait for more".
        return length < 3 ? -1 : ((data[1] & 0xFF) | (data[2] & 0xFF) << 8) + FRAME_OVERHEAD;
    }

    public static boolean checksumOk(byte[] frame) {
        // Recomputes the sum over all but the last two bytes and compares both of its bytes with
        // the stored little-endian value.
        int sum = checksum(frame, frame.length - 2);
        return frame[frame.length - 2] == (byte) sum && frame[frame.length - 1] == (byte) (sum >> 8);
    }

    private static int checksum(byte[] data, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            // Masking makes negative Java bytes count from 0 to 255; only the low 16 bits are
            // kept, so a sum of 0x10203 becomes 0x0203.
            sum += data[i] & 0xFF;
        }
        return sum & 0xFFFF;
    }

    /** value as count little-endian bytes into out. */
    private static void put(ByteArrayOutputStream out, int value, int count) {
        for (int i = 0; i < count; i++) {
            // ByteArrayOutputStream.write keeps only the low 8 bits, so 0x12345678 with count 4
            // writes 78 56 34 12.
            out.write(value >>> (8 * i));
        }
    }

    static int alignUp(int value, int alignment) {
        // Rounds up to a multiple: alignUp(0x6800, 0x1000) is 0x7000, and 0x7000 stays 0x7000.
        return (value + alignment - 1) / alignment * alignment;
    }

    /** Bytes of one GATT write: the device's response-credit chunk size where it names one, else what the MTU allows. */
    static int chunkSize(int mtu, DfuChipInfo chipInfo) {
        // MTU 247 gives 244, and a chip info naming 128 lowers it to 128. chipInfo is still null
        // while CHIP_INFO itself is sent, so that request uses the MTU alone.
        int size = mtu - ATT_HEADER;
        if (chipInfo != null && chipInfo.responseCreditChunkSize > 0) {
            size = Math.min(size, chipInfo.responseCreditChunkSize);
        }
        return size;
    }

    private static byte[] deflate(byte[] data, int offset, int length) {
        // The true flag gives raw deflate with no zlib header or checksum.
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
        deflater.setInput(data, offset, length);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(length);
        byte[] buffer = new byte[BLOCK_SIZE];
        // After finish, deflate drains the output in buffer-sized pieces until finished; end then
        // frees the deflater's native memory. Data that does not compress can come out larger than
        // it went in.
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }

    /** A failure of the update: message says what failed, error why. */
    private static final class DfuException extends Exception {
        /**
         * run hands this to onDfuError beside the exception's message.
         */
        final Error error;

        DfuException(String message, String cause) {
            super(message);
            this.error = new Error(cause);
        }
    }

    /** What a GATT callback reported: kind, status and a value (the MTU, the PHYs, a frame). */
    private static final class Event {
        /**
         * Kinds of event; a DISCONNECTED event ends any wait in take, whatever kind it waits for.
         */
        static final int CONNECTION = 1;
        static final int SERVICES = 2;
        static final int DESCRIPTOR = 3;
        static final int MTU = 4;
        static final int PHY = 5;
        static final int WRITE = 6;
        static final int FRAME = 7;
        static final int DISCONNECTED = 8;

        final int kind;
        final int status;
        /**
         * The granted MTU for MTU events, 1 or 0 for coded PHY in PHY events, otherwise 0.
         */
        final int value;
        /**
         * The whole answer for FRAME events, null for the others.
         */
        final byte[] frame;

        Event(int kind, int status, int value, byte[] frame) {
            this.kind = kind;
            this.status = status;
            this.value = value;
            this.frame = frame;
        }
    }

    /** One update, run on its own thread. */
    private static final class Session extends BluetoothGattCallback implements Runnable, DataProgressListener {
        /**
         * Created here with this session's run, but started only by startDfuInCopyMode.
         */
        final Thread thread = new Thread(this, "EasyDfu2");
        /**
         * Written by cancel on another thread and read by the session thread, hence volatile.
         */
        volatile boolean cancelled;
        /**
         * Set by run before its last listener call; startDfuInCopyMode and cancel read it to tell
         * a finished session.
         */
        volatile boolean done;

        private final Context context;
        private final BluetoothDevice device;
        private final InputStream image;
        private final Integer copyAddress;
        private final Logger logger;
        private final DfuProgressListener listener;
        private final boolean fastMode;
        private final boolean compressedMode;
        /** Completions of GATT operations, one at a time. */
        private final BlockingQueue<Event> operations = new LinkedBlockingQueue<>();
        /** The device's answers, whole. */
        private final BlockingQueue<Event> frames = new LinkedBlockingQueue<>();
        /**
         * Bytes of an answer that is not yet complete, kept between notifications; only receive
         * touches it, under the session's lock.
         */
        private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
        private BluetoothGatt gatt;
        private BluetoothGattCharacteristic rx;
        /**
         * The default ATT MTU until a granted value comes; if requestMtu is refused it stays 23,
         * giving writes of 20 bytes.
         */
        private int mtu = 23;
        /**
         * Null until the CHIP_INFO answer is read; send passes it to chunkSize.
         */
        private DfuChipInfo chipInfo;
        private long stepStart;
        /**
         * Starts at 0, so the first report of step 1 counts as a new step and sets stepStart.
         */
        private int lastStep;

        Session(Context context, BluetoothDevice device, InputStream image, Integer copyAddress, Logger logger,
                DfuProgressListener listener, boolean fastMode, boolean compressedMode) {
            this.context = context;
            this.device = device;
            this.image = image;
            this.copyAddress = copyAddress;
            this.logger = logger;
            this.listener = listener;
            this.fastMode = fastMode;
            this.compressedMode = compressedMode;
        }

        private void log(int level, String message) {
            if (logger != null) {
                logger.log(level, message);
            }
        }

        @Override
        public void run() {
            listener.onDfuStart();
            String message = null;
            Error error = null;
            try {
                // update throws on any failure, so reaching the next line means COPY was answered
                // with success.
                update(readImage());
                log(Log.INFO, "Update complete");
            } catch (DfuException e) {
                message = e.getMessage();
                error = e.error;
            } catch (InterruptedException e) {
                message = "Update cancelled";
                error = new Error("Cancelled");
            } catch (IOException | RuntimeException e) {
                message = "Update failed";
                error = new Error(e.toString(), e);
            }
            // gatt is still null when the image was empty or connectGatt failed; otherwise the
            // link is dropped and closed whatever the outcome.
            if (gatt != null) {
                gatt.disconnect();
                gatt.close();
            }
            // Done before the last report, so that a listener may start the next update from it.
            done = true;
            // message stays null only when update returned normally.
            if (message == null) {
                listener.onDfuComplete();
            } else {
                log(Log.ERROR, message + ": " + error.getMessage());
                listener.onDfuError(message, error);
            }
        }

        private byte[] readImage() throws IOException {
            // The stream is closed whether reading succeeds or not, and the whole image is in
            // memory before any Bluetooth work starts.
            try (InputStream in = image) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[BLOCK_SIZE];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            }
        }

        private void update(byte[] data) throws DfuException, InterruptedException {
            // Checked before connecting; this also keeps total above zero for the percent in
            // onDataProcessed.
            if (data.length == 0) {
                throw new DfuException("Firmware image is empty", "No data");
            }
            connect();

            // Its answer starts with the status byte, so the serializer starts reading at offset
            // 1.
            byte[] answer = request(OP_CHIP_INFO, new byte[0]);
            // From here on, send uses the chip's response-credit chunk size where it names one.
            chipInfo = new DfuChipInfo().readFromData(new HexSerializer(answer, 1, answer.length - 1));
            log(Log.INFO, "Chip info: stack " + chipInfo.stackMajor + "." + chipInfo.stackMinor + "." + chipInfo.stackBuild
                    + " svn " + chipInfo.stackSVN + ", sdk " + chipInfo.sdkMajor + "." + chipInfo.sdkMinor + "."
                    + chipInfo.sdkBuild + " svn " + chipInfo.sdkSVN + ", dfu v" + chipInfo.dfuVersion + ", deflate "
                    + chipInfo.deflateBlocks + ", response credit chunk " + chipInfo.responseCreditChunkSize);

            // After the status byte this answer must hold 9 bytes; with fewer, HexSerializer
            // throws.
            answer = request(OP_BANK_INFO, new byte[0]);
            HexSerializer bank = new HexSerializer(answer, 1, answer.length - 1);
            int runAddress = bank.get(4);
            int runningSize = bank.get(4);
            boolean robust = bank.get(1) != 0;
            boolean lowEnergyPhy = readLowEnergyPhy();
            boolean bonded = device.getBondState() == BluetoothDevice.BOND_BONDED;
            // Deflate is used only when it was asked for and supportsCompressedCopy agrees, given
            // a dfu version of at least 2 or not, the bond, the robust flag and the coded PHY.
            boolean compressed = compressedMode && chipInfo.supportsCompressedCopy(chipInfo.dfuVersion >= 2, bonded,
                    robust, lowEnergyPhy);
            log(Log.INFO, "Compressed copy " + (compressed ? "on" : "off") + " (asked " + compressedMode + ", bonded "
                    + bonded + ", robust " + robust + ", coded PHY " + lowEnergyPhy + ")");

            int size = data.length;
            // span is the larger image, so the range checked from runAddress fits both the running
            // image and the new one.
            int span = Math.max(size, runningSize);
            // Example: run at 0x10000, running 0x5000, new 0x6800: span is 0x6800, and the default
            // copy area starts at alignUp(0x16800) = 0x17000.
            int copy = copyAddress != null ? copyAddress : alignUp(runAddress + span, BLOCK_SIZE);
            // Ranges [copy, copy + size) and [runAddress, runAddress + span) overlap when each
            // starts before the other ends; in the example a given copyAddress of 0x14000 fails.
            // The default never fails, as it starts at or after runAddress + span.
            if (copy < runAddress + span && runAddress < copy + size) {
                throw new DfuException("Copy area overlaps the image",
                        MiscUtils.appendOverlapInfo(new StringBuilder(), copy, size, runAddress, span).toString());
            }
            log(Log.INFO, MiscUtils.appendOverlapInfo(new StringBuilder("Copy area "), copy, size).append(", run at ")
                    .append(MiscUtils.appendOverlapInfo(new StringBuilder(), runAddress, size)).toString());

            ByteArrayOutputStream erase = new ByteArrayOutputStream();
            put(erase, copy, 4);
            // Erases whole sectors: a 0x6800-byte image erases 0x7000 bytes from copy.
            put(erase, alignUp(size, BLOCK_SIZE), 4);
            // The erase is one request, so step 1 reports 0% before it and 100% after it.
            onDataProcessed(this, 1, STEPS.length, 0, size);
            request(OP_ERASE, erase.toByteArray());
            onDataProcessed(this, 1, STEPS.length, size, size);

            onDataProcessed(this, 2, STEPS.length, 0, size);
            // Example: 0x6800 bytes give six blocks of 0x1000 and a last one of 0x800 at copy +
            // 0x6000.
            for (int offset = 0; offset < size; offset += BLOCK_SIZE) {
                int length = Math.min(BLOCK_SIZE, size - offset);
                // Seven header bytes: address 4, flags 1, raw length 2.
                ByteArrayOutputStream program = new ByteArrayOutputStream(length + 7);
                put(program, copy + offset, 4);
                put(program, compressed ? FLAG_DEFLATE : 0, 1);
                // The length field is always the uncompressed block length, even when the data
                // after it is deflated.
                put(program, length, 2);
                byte[] block = compressed ? deflate(data, offset, length) : Arrays.copyOfRange(data, offset, offset + length);
                program.write(block, 0, block.length);
                // Each block waits for its answer before the next one is built, so the device
                // paces the transfer.
                request(OP_PROGRAM, program.toByteArray());
                onDataProcessed(this, 2, STEPS.length, offset + length, size);
            }

            // The CRC-32 covers the uncompressed image; the int cast keeps its 32 bits, written
            // little-endian.
            CRC32 crc = new CRC32();
            crc.update(data, 0, size);
            ByteArrayOutputStream copyCommand = new ByteArrayOutputStream();
            put(copyCommand, copy, 4);
            put(copyCommand, runAddress, 4);
            put(copyCommand, size, 4);
            put(copyCommand, (int) crc.getValue(), 4);
            request(OP_COPY, copyCommand.toByteArray());
        }

        /** Reports a step's progress to the listener as percent of the step and bytes a second. */
        @Override
        public void onDataProcessed(Object source, int step, int stepCount, long processed, long total) {
            long now = System.currentTimeMillis();
            // A new step restarts the clock, so speed is measured per step.
            if (step != lastStep) {
                lastStep = step;
                stepStart = now;
            }
            // Example: 0x3000 of 0x6800 bytes gives 12288 * 100 / 26624 = 46 percent.
            int percent = (int) (processed * 100 / total);
            // Math.max keeps the divisor at 1 ms or more for the first report; 8192 bytes after
            // 2000 ms give 4096 bytes a second.
            int speed = (int) (processed * 1000 / Math.max(1, now - stepStart));
            listener.onDfuProgress(percent, speed, STEPS[step - 1] + " (" + step + "/" + stepCount + ")");
        }

        @SuppressWarnings("deprecation")
        private void connect() throws DfuException, InterruptedException {
            log(Log.INFO, "Connecting to " + device.getAddress());
            // A direct LE connection, not auto-connect; this Session receives the callbacks.
            gatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
            if (gatt == null) {
                throw new DfuException("Connection failed", "connectGatt gave no GATT client");
            }
            // Each step below waits for its callback before the next, since Android's GATT client
            // runs one operation at a time.
            await(Event.CONNECTION, "connect");
            if (!gatt.discoverServices()) {
                throw new DfuException("Service discovery failed", "discoverServices refused");
            }
            await(Event.SERVICES, "discover services");
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            // A missing service, RX, TX or descriptor all end in the same error.
            rx = service == null ? null : service.getCharacteristic(RX_UUID);
            BluetoothGattCharacteristic tx = service == null ? null : service.getCharacteristic(TX_UUID);
            BluetoothGattDescriptor cccd = tx == null ? null : tx.getDescriptor(CCCD_UUID);
            if (rx == null || cccd == null) {
                throw new DfuException("DFU service not found", "No service " + SERVICE_UUID + " with its characteristics");
            }
            // Notifications need both this local registration and the descriptor write on the
            // device below.
            if (!gatt.setCharacteristicNotification(tx, true)) {
                throw new DfuException("Notifications failed", "setCharacteristicNotification refused");
            }
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(cccd)) {
                throw new DfuException("Notifications failed", "writeDescriptor refused");
            }
            await(Event.DESCRIPTOR, "enable notifications");
            // If requestMtu is refused, mtu keeps 23; otherwise it takes the granted value, which
            // may be below 247.
            if (gatt.requestMtu(MTU)) {
                mtu = await(Event.MTU, "request MTU").value;
            }
            log(Log.INFO, "MTU " + mtu);
            if (fastMode) {
                // No callback is awaited for the priority request.
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            }
        }

        /** Whether the link runs on the coded (long range) PHY. */
        private boolean readLowEnergyPhy() throws DfuException, InterruptedException {
            // readPhy exists only from Android 8.0; older versions count as not on the coded PHY,
            // which feeds the compression decision.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return false;
            }
            gatt.readPhy();
            // The value is 1 when onPhyRead saw the coded PHY in either direction.
            return await(Event.PHY, "read PHY").value != 0;
        }

        /** Sends a command and returns the device's answer; fails unless its status is success. */
        private byte[] request(int opcode, byte[] payload) throws DfuException, InterruptedException {
            // The answer is taken from frames, so a write completion on the other queue cannot be
            // taken for it.
            send(frame(opcode, payload));
            Event event = take(frames, Event.FRAME, "answer to command " + opcode);
            byte[] answer = event.frame;
            // A frame of just FRAME_OVERHEAD bytes has no payload and so no status byte; the
            // opcode must echo the command.
            if (!checksumOk(answer) || answer[0] != (byte) opcode || answer.length == FRAME_OVERHEAD) {
                throw new DfuException("Command " + opcode + " failed", "Bad answer from the device");
            }
            // The payload, status byte first; callers skip that byte when they parse it.
            byte[] result = Arrays.copyOfRange(answer, 3, answer.length - 2);
            if (result[0] != 0) {
                throw new DfuException("Command " + opcode + " failed", "Device status " + result[0]);
            }
            return result;
        }

        @SuppressWarnings("deprecation")
        private void send(byte[] frame) throws DfuException, InterruptedException {
            // Recomputed for each frame, since chipInfo arrives only after the first request.
            int chunk = chunkSize(mtu, chipInfo);
            log(Log.DEBUG, "writeNextRequest: command " + frame[0] + ", " + frame.length + " bytes");
            rx.setWriteType(fastMode ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            // Example: a 4108-byte PROGRAM frame sent in 244-byte chunks takes 17 writes, the last
            // one of 204 bytes.
            for (int offset = 0; offset < frame.length; offset += chunk) {
                // Checked between chunks, so a cancelled update can stop partway through a frame.
                if (cancelled) {
                    throw new InterruptedException();
                }
                rx.setValue(Arrays.copyOfRange(frame, offset, Math.min(frame.length, offset + chunk)));
                if (!gatt.writeCharacteristic(rx)) {
                    throw new DfuException("Write failed", "writeCharacteristic refused");
                }
                // Each chunk waits for its onCharacteristicWrite, so only one write is pending at
                // a time.
                await(Event.WRITE, "write");
            }
        }

        private Event await(int kind, String what) throws DfuException, InterruptedException {
            Event event = take(operations, kind, what);
            // Any GATT status other than success fails the step, with that status in the error.
            if (event.status != BluetoothGatt.GATT_SUCCESS) {
                throw new DfuException("Could not " + what, "GATT status " + event.status);
            }
            return event;
        }

        private Event take(BlockingQueue<Event> queue, int kind, String what) throws DfuException, InterruptedException {
            // One deadline for the whole wait; events that are skipped do not extend it.
            long deadline = System.currentTimeMillis() + TIMEOUT_MS;
            while (true) {
                if (cancelled) {
                    throw new InterruptedException();
                }
                // Once the deadline has passed the timeout is zero or negative and poll returns
                // null at once; an interrupt from cancel makes poll throw InterruptedException.
                Event event = queue.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                if (event == null) {
                    throw new DfuException("Timed out", "No " + what + " in " + TIMEOUT_MS + " ms");
                }
                if (event.kind == Event.DISCONNECTED) {
                    throw new DfuException("Device disconnected", "Disconnected with status " + event.status);
                }
                // Events of other kinds, such as a late completion, are dropped.
                if (event.kind == kind) {
                    return event;
                }
            }
        }

        private void report(int kind, int status, int value) {
            // Only the operations queue; answers reach frames through receive.
            operations.add(new Event(kind, status, value, null));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Other states, such as connecting, are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                report(Event.CONNECTION, status, 0);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The same event goes to both queues, so it ends a wait for an operation and a
                // wait for an answer alike.
                Event event = new Event(Event.DISCONNECTED, status, 0, null);
                operations.add(event);
                frames.add(event);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            report(Event.SERVICES, status, 0);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            report(Event.DESCRIPTOR, status, 0);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            report(Event.MTU, status, mtu);
        }

        @Override
        public void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            boolean coded = txPhy == BluetoothDevice.PHY_LE_CODED || rxPhy == BluetoothDevice.PHY_LE_CODED;
            report(Event.PHY, status, coded ? 1 : 0);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            report(Event.WRITE, status, 0);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            // Notifications from other characteristics are ignored.
            if (TX_UUID.equals(characteristic.getUuid())) {
                receive(value);
            }
        }

        /** Before Android 13 only this form is called, with the value in the characteristic. */
        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (TX_UUID.equals(characteristic.getUuid())) {
                receive(characteristic.getValue());
            }
        }

        /** Joins notified pieces into frames. */
        private synchronized void receive(byte[] value) {
            // Joins the new piece to what was left over, then cuts out every complete frame.
            incoming.write(value, 0, value.length);
            byte[] data = incoming.toByteArray();
            int length = frameLength(data, data.length);
            // Example: 30 bytes holding a 21-byte frame and 9 more queue the frame and keep the 9;
            // with fewer than 3 bytes, frameLength gives -1 and all of them are kept.
            while (length > 0 && data.length >= length) {
                frames.add(new Event(Event.FRAME, 0, 0, Arrays.copyOf(data, length)));
                data = Arrays.copyOfRange(data, length, data.length);
                length = frameLength(data, data.length);
            }
            // Whatever is left, a partial frame or nothing, waits for the next notification.
            incoming.reset();
            incoming.write(data, 0, data.length);
        }
    }
}
