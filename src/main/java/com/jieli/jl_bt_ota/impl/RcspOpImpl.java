/*
 * Sits between BluetoothOTAManager and the device. Each outgoing command gets an 8-bit sn and a
 * pending entry with a 5 s timeout. Incoming bytes are buffered and split into frames: responses
 * are matched to pending entries by sn and opCode, and commands go to the registered
 * OnRcspCallbacks. On connect it runs RcspAuth when the configure asks for it and the device is
 * not marked as authenticated, then queries the target info; the outcome sets initState and
 * reaches listeners as onRcspInit and onRcspError. On disconnect it stops auth, clears the auth
 * mark and fails every pending command.
 */
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.interfaces.bt.OnBtListener;
import com.jieli.jl_bt_ota.model.OTAError;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;
import com.jieli.jl_bt_ota.tool.callback.BaseCallbackHelper;
import com.jieli.jl_bt_ota.util.CHexConver;
import com.jieli.jl_bt_ota.util.CommonUtil;
import com.jieli.jl_bt_ota.util.JL_Log;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * RCSP协议操作: frames commands and responses over whatever link the OTA manager has, runs the
 * device's authentication and init when it connects, and hands the device's commands on.
 * <p>
 * A frame is HEAD, flag, opCode, sn, length (2 bytes, big-endian) and a payload of that length. The
 * flag's FLAG_COMMAND bit marks a command (else a response), FLAG_NEED_RESPONSE asks for an answer.
 * A response carries the command's opCode and sn, and its payload starts with a status byte (0 is
 * success). Frames may arrive cut into pieces or several at once.
 */
public class RcspOpImpl {
    public static final int HEAD = 0xA5;
    public static final int FLAG_COMMAND = 0x01;
    public static final int FLAG_NEED_RESPONSE = 0x02;
    /**
     * Header bytes before the payload: HEAD, flag, opCode, sn and two length bytes, so the largest
     * frame is 6 + 65535 bytes.
     */
    public static final int HEADER_SIZE = 6;
    /** Engine to device: the auth challenge; the answer is the proof. */
    public static final int OP_AUTH = 0x01;
    /** Engine to device: the answer is the device info, as LTV records. */
    public static final int OP_GET_TARGET_INFO = 0x02;
    /** Engine to device: the firmware's size (4 bytes); the device then asks for pieces. */
    public static final int OP_ENTER_UPDATE = 0x03;
    /** Device to engine: offset (4 bytes) and length (2 bytes) of the piece it wants. */
    public static final int OP_READ_FILE_BLOCK = 0x04;
    /** Device to engine: the update's result (1 byte, 0 is success). */
    public static final int OP_UPDATE_RESULT = 0x05;
    /** Engine to device: stop the update. */
    public static final int OP_CANCEL_UPDATE = 0x06;
    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILED = 1;
    /**
     * The INIT states track the device's init: NONE before a connection or after a loss, PENDING
     * from connect until the info query ends, then OK or FAILED.
     */
    public static final int INIT_NONE = 0;
    public static final int INIT_PENDING = 1;
    public static final int INIT_OK = 2;
    public static final int INIT_FAILED = 3;
    /**
     * How long sendCommand waits for a response, in milliseconds, before its callback gets an
     * error.
     */
    private static final long COMMAND_TIMEOUT = 5000L;

    private final String tag = getClass().getSimpleName();
    private final BluetoothOTAManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OnBtListener btListener = new RcspOpImplBtListener(this);
    /**
     * Remembers per address whether a device passed auth; a lost link clears the mark.
     */
    private final DeviceStatusManager deviceStatusManager = new DeviceStatusManager();
    private final RcspCallbackManager rcspCallbackManager = new RcspCallbackManager();
    private final RcspAuth rcspAuth;
    /**
     * Commands awaiting a response, keyed by their sn. Each entry holds its timeout so a response
     * can cancel it.
     */
    private final SparseArray<PendingCommand> pendingCommands = new SparseArray<>();
    /**
     * Bytes that do not yet make a whole frame, kept between calls to onReceivedData.
     */
    private final ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();
    /**
     * The last sn used; it is kept to 8 bits, so it wraps.
     */
    private int sn;
    private int initState = INIT_NONE;
    private BaseError initError;
    private TargetInfoResponse targetInfo;

    public RcspOpImpl(BluetoothOTAManager manager) {
        this.manager = manager;
        // This callback is registered in the constructor, before any outside one, and keeps
        // initState and initError in step with init results.
        rcspCallbackManager.addCallback(new OnRcspCallback() {
            @Override
            public void onRcspInit(BluetoothDevice device, boolean isInit) {
                initState = isInit ? INIT_OK : INIT_FAILED;
            }

            @Override
            public void onRcspError(BluetoothDevice device, BaseError error) {
                initError = error;
            }
        });
        // A refused or unanswered challenge counts as a wrong answer.
        rcspAuth = new RcspAuth((device, data) -> {
            sendCommand(device, OP_AUTH, data, new IActionCallback<byte[]>() {
                @Override
                public void onSuccess(byte[] result) {
                    // rcspAuth is read only inside this callback, once a response arrives, by
                    // which time the field has been assigned.
                    rcspAuth.handleAuthData(device, result);
                }

                @Override
                public void onError(BaseError error) {
                    rcspAuth.handleAuthData(device, null);
                }
            });
            // Always true: a failed send is reported through the command's onError instead, which
            // then counts as a wrong answer.
            return true;
        }, new RcspOpImplAuthListener(this));
    }

    /**
     * These static helpers let other classes in the package reach an instance's private members
     * and steps.
     */
    public static void handleConnection(RcspOpImpl rcspOpImpl, BluetoothDevice device, int status) {
        rcspOpImpl.onConnection(device, status);
    }

    public static void handleReceivedData(RcspOpImpl rcspOpImpl, BluetoothDevice device, byte[] data) {
        rcspOpImpl.onReceivedData(device, data);
    }

    public static void handleAuthSuccess(RcspOpImpl rcspOpImpl, BluetoothDevice device) {
        rcspOpImpl.initDevice(device);
    }

    public static DeviceStatusManager getDeviceStatusManager(RcspOpImpl rcspOpImpl) {
        return rcspOpImpl.deviceStatusManager;
    }

    public static RcspCallbackManager getRcspCallbackManager(RcspOpImpl rcspOpImpl) {
        return rcspOpImpl.rcspCallbackManager;
    }

    public static String getTag(RcspOpImpl rcspOpImpl) {
        return rcspOpImpl.tag;
    }

    public OnBtListener getBtListener() {
        return btListener;
    }

    public void registerRcspCallback(OnRcspCallback callback) {
        rcspCallbackManager.addCallback(callback);
    }

    public int getInitState() {
        return initState;
    }

    public BaseError getInitError() {
        return initError;
    }

    public TargetInfoResponse getTargetInfo() {
        return targetInfo;
    }

    /**
     * Sends a command that waits for its response: the response's data (after the status byte) goes
     * to onSuccess; a failed status, a failed send or no response in time goes to onError.
     */
    public void sendCommand(BluetoothDevice device, int opCode, byte[] payload, IActionCallback<byte[]> callback) {
        // The sn is taken and registered with its timeout before sending, so even a response that
        // arrives during the send finds its entry.
        int commandSn = nextSn();
        PendingCommand pending = new PendingCommand(opCode, callback);
        pendingCommands.put(commandSn, pending);
        // On timeout the entry is removed first, so a late response is logged as unexpected and
        // ignored.
        handler.postDelayed(pending.timeout = () -> {
            pendingCommands.remove(commandSn);
            CommonUtil.callbackError(tag, "sendCommand", callback, OTAError.buildError(OTAError.ERR_DEVICE_RESPONSE,
                    CommonUtil.formatString("No response to command 0x%02X.", opCode)));
        }, COMMAND_TIMEOUT);
        if (!manager.sendDataToDevice(device, buildFrame(FLAG_COMMAND | FLAG_NEED_RESPONSE, opCode, commandSn, payload))) {
            // A failed send also cancels the timeout, so the callback gets exactly one error.
            removePending(commandSn);
            CommonUtil.callbackError(tag, "sendCommand", callback, OTAError.buildError(OTAError.ERR_DEVICE_NOT_CONNECTED,
                    CommonUtil.formatString("Failed to send command 0x%02X.", opCode)));
        }
    }

    public boolean sendResponse(BluetoothDevice device, int opCode, int commandSn, int status, byte[] data) {
        // The status byte comes first and the data follows: status 0 with data 01 02 gives the
        // payload 00 01 02.
        byte[] payload = new byte[1 + (data == null ? 0 : data.length)];
        payload[0] = (byte) status;
        if (data != null) System.arraycopy(data, 0, payload, 1, data.length);
        // Flag 0 marks a response, which asks for nothing back.
        return manager.sendDataToDevice(device, buildFrame(0, opCode, commandSn, payload));
    }

    /**
     * Asks the device for its info and keeps it for getTargetInfo.
     */
    public void queryTargetInfo(BluetoothDevice device, IActionCallback<TargetInfoResponse> callback) {
        sendCommand(device, OP_GET_TARGET_INFO, new byte[0], new IActionCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] result) {
                // The kept info is replaced only on success; a failed query leaves the earlier
                // info in place.
                targetInfo = new TargetInfoResponse().parse(result);
                JL_Log.i(tag, "queryTargetInfo", "" + targetInfo);
                if (callback != null) callback.onSuccess(targetInfo);
            }

            @Override
            public void onError(BaseError error) {
                CommonUtil.callbackError(tag, "queryTargetInfo", callback, error);
            }
        });
    }

    public void release() {
        rcspAuth.stopAuth();
        // Pending commands are failed before the callbacks are released, so their error paths
        // still reach registered listeners.
        clearPending();
        handler.removeCallbacksAndMessages(null);
        rcspCallbackManager.release();
    }

    private void onConnection(BluetoothDevice device, int status) {
        JL_Log.d(tag, "onConnection", "status : " + status);
        // Every status drops partial frame bytes, so data from an old link cannot join a new
        // link's frames.
        receiveBuffer.reset();
        // 1 and 4 mean connected: init restarts and the previous error is forgotten. Status 3
        // (connecting) only resets the buffer above.
        if (status == 1 || status == 4) {
            initState = INIT_PENDING;
            initError = null;
            // Auth runs only when the configure asks for it and this address is not marked as
            // passed; otherwise the info query starts at once.
            if (manager.getBluetoothOption().isUseAuthDevice() && !deviceStatusManager.isAuthDevice(device)) {
                rcspAuth.startAuth(device);
            } else {
                initDevice(device);
            }
        } else if (status == 0 || status == 2) {
            // On a lost link the auth mark is cleared, so the next connect authenticates again,
            // and every waiting command fails with ERR_DEVICE_DISCONNECTED.
            if (rcspAuth.isAuthing(device)) rcspAuth.stopAuth();
            deviceStatusManager.updateDeviceIsAuth(device, false);
            clearPending();
            initState = INIT_NONE;
        }
    }

    private void initDevice(BluetoothDevice device) {
        queryTargetInfo(device, new IActionCallback<TargetInfoResponse>() {
            @Override
            public void onSuccess(TargetInfoResponse result) {
                rcspCallbackManager.onRcspInit(device, true);
            }

            @Override
            public void onError(BaseError error) {
                // The error goes out before onRcspInit with false, so listeners see the reason
                // before the failed state.
                rcspCallbackManager.onRcspError(device, error);
                rcspCallbackManager.onRcspInit(device, false);
            }
        });
    }

    private void onReceivedData(BluetoothDevice device, byte[] data) {
        if (data == null || data.length == 0) return;
        receiveBuffer.write(data, 0, data.length);
        // Each call parses the old remainder plus the new bytes, from the start.
        byte[] buf = receiveBuffer.toByteArray();
        int pos = 0;
        while (pos < buf.length) {
            // Bytes before a HEAD are skipped and dropped; for example, stray 00 01 before A5 are
            // lost.
            if (CHexConver.byteToInt(buf[pos]) != HEAD) {
                pos++;
                continue;
            }
            // A header or payload that has not fully arrived stops parsing, and everything from
            // this HEAD on is kept for the next call.
            if (buf.length - pos < HEADER_SIZE) break;
            // The length is big-endian over bytes 4 and 5, so 01 02 gives 258.
            int len = (CHexConver.byteToInt(buf[pos + 4]) << 8) | CHexConver.byteToInt(buf[pos + 5]);
            if (buf.length - pos - HEADER_SIZE < len) break;
            int flag = CHexConver.byteToInt(buf[pos + 1]);
            int opCode = CHexConver.byteToInt(buf[pos + 2]);
            int frameSn = CHexConver.byteToInt(buf[pos + 3]);
            // For example, A5 01 04 07 00 06 plus six payload bytes is command 0x04 with sn 7;
            // with only 8 of its 12 bytes in, the check above waits for more.
            byte[] payload = Arrays.copyOfRange(buf, pos + HEADER_SIZE, pos + HEADER_SIZE + len);
            pos += HEADER_SIZE + len;
            // The COMMAND bit decides the direction: commands go to the listeners, and anything
            // else is treated as a response.
            if ((flag & FLAG_COMMAND) != 0) {
                rcspCallbackManager.onRcspCommand(device, opCode, frameSn, payload);
            } else {
                handleResponse(opCode, frameSn, payload);
            }
        }
        // Only the unparsed tail survives; skipped bytes and parsed frames are gone.
        receiveBuffer.reset();
        receiveBuffer.write(buf, pos, buf.length - pos);
    }

    private void handleResponse(int opCode, int frameSn, byte[] payload) {
        PendingCommand pending = pendingCommands.get(frameSn);
        // A response must match both sn and opCode; otherwise it is ignored, and the pending entry
        // keeps waiting for its timeout.
        if (pending == null || pending.opCode != opCode) {
            JL_Log.w(tag, "handleResponse", CommonUtil.formatString("Unexpected response 0x%02X, sn = %d.", opCode, frameSn));
            return;
        }
        removePending(frameSn);
        // Commands sent without a callback, such as cancel, end here once their entry is removed.
        if (pending.callback == null) return;
        // An empty payload counts as failed; otherwise the first byte is the status.
        int status = payload.length > 0 ? CHexConver.byteToInt(payload[0]) : STATUS_FAILED;
        if (status == STATUS_SUCCESS) {
            // The data after the status byte; a payload holding only the status gives an empty
            // array.
            pending.callback.onSuccess(Arrays.copyOfRange(payload, 1, payload.length));
        } else {
            // The device's status becomes the error's sub code.
            pending.callback.onError(OTAError.buildError(OTAError.ERR_DEVICE_RESPONSE, status,
                    CommonUtil.formatString("Device refused command 0x%02X.", opCode)));
        }
    }

    private void removePending(int commandSn) {
        PendingCommand pending = pendingCommands.get(commandSn);
        if (pending == null) return;
        pendingCommands.remove(commandSn);
        // Cancelling the timeout keeps it from firing for a command that has already been
        // answered.
        handler.removeCallbacks(pending.timeout);
    }

    private void clearPending() {
        // A copy is kept and the map is emptied before any callback runs, so commands sent from
        // those callbacks are not wiped along with the old ones.
        SparseArray<PendingCommand> cleared = pendingCommands.clone();
        for (int i = 0; i < pendingCommands.size(); i++) {
            handler.removeCallbacks(pendingCommands.valueAt(i).timeout);
        }
        pendingCommands.clear();
        for (int i = 0; i < cleared.size(); i++) {
            PendingCommand pending = cleared.valueAt(i);
            CommonUtil.callbackError(tag, "clearPending", pending.callback, OTAError.buildError(OTAError.ERR_DEVICE_DISCONNECTED,
                    CommonUtil.formatString("Connection closed before response to command 0x%02X.", pending.opCode)));
        }
    }

    private int nextSn() {
        // Wraps within one byte: the first command gets 1, and 0 follows 255.
        sn = (sn + 1) & 0xFF;
        return sn;
    }

    private static byte[] buildFrame(int flag, int opCode, int frameSn, byte[] payload) {
        // The length goes high byte first into bytes 4 and 5, so a 300-byte payload gives 01 2C.
        byte[] frame = new byte[HEADER_SIZE + payload.length];
        frame[0] = (byte) HEAD;
        frame[1] = (byte) flag;
        frame[2] = (byte) opCode;
        frame[3] = (byte) frameSn;
        frame[4] = (byte) (payload.length >> 8);
        frame[5] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, HEADER_SIZE, payload.length);
        return frame;
    }

    private static final class PendingCommand {
        final int opCode;
        final IActionCallback<byte[]> callback;
        /**
         * Assigned in sendCommand right after construction, so removeCallbacks can find the posted
         * task.
         */
        Runnable timeout;

        PendingCommand(int opCode, IActionCallback<byte[]> callback) {
            this.opCode = opCode;
            this.callback = callback;
        }
    }

    /**
     * Whether each device has passed authentication, by address.
     */
    public static class DeviceStatusManager {
        /**
         * Keyed by address string, so any device object with the same address shares one mark.
         */
        private final Map<String, Boolean> authStates = new HashMap<>();

        public void updateDeviceIsAuth(BluetoothDevice device, boolean isAuth) {
            if (device != null) authStates.put(device.getAddress(), isAuth);
        }

        public boolean isAuthDevice(BluetoothDevice device) {
            // Unknown addresses and null devices count as not authenticated.
            return device != null && Boolean.TRUE.equals(authStates.get(device.getAddress()));
        }
    }

    /**
     * The protocol's events: init done or failed, errors, and the commands the device sends.
     */
    public abstract static class OnRcspCallback {
        /**
         * Empty defaults let a listener override only the events it needs.
         */
        public void onRcspInit(BluetoothDevice device, boolean isInit) {
        }

        public void onRcspError(BluetoothDevice device, BaseError error) {
        }

        public void onRcspCommand(BluetoothDevice device, int opCode, int sn, byte[] payload) {
        }
    }

    public static class RcspCallbackManager extends BaseCallbackHelper<OnRcspCallback> {
        public void onRcspInit(BluetoothDevice device, boolean isInit) {
            // Each event goes to every registered callback through BaseCallbackHelper's dispatch.
            dispatch(callback -> callback.onRcspInit(device, isInit));
        }

        public void onRcspError(BluetoothDevice device, BaseError error) {
            dispatch(callback -> callback.onRcspError(device, error));
        }

        public void onRcspCommand(BluetoothDevice device, int opCode, int sn, byte[] payload) {
            dispatch(callback -> callback.onRcspCommand(device, opCode, sn, payload));
        }
    }
}
