/*
 * Drives a firmware upgrade over a link the subclass provides: RcspOpImpl frames the traffic and
 * runs the device's init, and this class reacts to its init, error and command events. A run's
 * state lives in upgradeCallback (set means running), upgradeDevice, dataReady, fileSize and
 * servedEnd, and finishOTA resets all of it. Async work (loading the firmware, reading pieces)
 * captures runId and checks it again on the main thread, so results of an ended run are dropped.
 * The subclass must feed link events and received bytes in through onBtDeviceConnection and
 * onReceiveDeviceData, or a started run never gets past waiting for init.
 */
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.jieli.jl_bt_ota.impl.bt.BluetoothBle;
import com.jieli.jl_bt_ota.interfaces.BtEventCallback;
import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.OTAError;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.model.response.TargetInfoResponse;
import com.jieli.jl_bt_ota.thread.OtaDataCache;
import com.jieli.jl_bt_ota.tool.callback.BaseCallbackHelper;
import com.jieli.jl_bt_ota.util.CHexConver;
import com.jieli.jl_bt_ota.util.CommonUtil;
import com.jieli.jl_bt_ota.util.FileUtil;
import com.jieli.jl_bt_ota.util.JL_Log;
import com.yl.lib.privacy_replace.PrivacyFile;

import java.nio.ByteBuffer;

/**
 * OTA管理: the upgrade engine. The subclass owns the link (connect, disconnect, the connected device
 * and GATT, sending) and reports its connection events, MTU changes and received data here.
 * <p>
 * A run (startOTA) waits for the device's init (with isUseAuthDevice, the auth exchange first), loads
 * the firmware, tells the device its size, then serves the pieces the device asks for by offset and
 * length, reporting progress in percent. It ends once: onStopOTA when the device reports success,
 * onCancelOTA after cancelOTA, onError on any failure (a failed auth, a refused command, a piece
 * outside the firmware, a lost link).
 */
public abstract class BluetoothOTAManager extends BluetoothBle {
    /** Firmware up to this size is read into memory; larger files are read piece by piece. */
    public static final long FILE_CACHE_DATA_LIMIT = 8 * 1024 * 1024;
    /**
     * The only upgrade type passed to onProgress, for every progress report of a run.
     */
    private static final int UPGRADE_TYPE_FIRMWARE = 0;

    /**
     * Frames all traffic with the device and runs its auth and init; it is built with this manager
     * so it can send through sendDataToDevice and read the configure.
     */
    private final RcspOpImpl rcspOp;
    /**
     * Holds the firmware for one run: filled by prepareData, read by readFileBlock, and released
     * in finishOTA and release.
     */
    private final OtaDataCache dataCache = new OtaDataCache();
    private final BaseCallbackHelper<BtEventCallback> btEventCallbacks = new BaseCallbackHelper<BtEventCallback>() {
    };
    private IUpgradeCallback upgradeCallback;
    private BluetoothDevice upgradeDevice;
    /** Counts runs, so a late file read of an ended run is dropped. */
    private int runId;
    /**
     * Set once the firmware is loaded and its size sent. Until then every command from the device
     * is refused, and a repeated init does not start another load.
     */
    private boolean dataReady;
    /**
     * Firmware length in bytes; it is sent to the device and is the divisor for progress.
     */
    private long fileSize;
    /**
     * Furthest byte end served so far, so progress never falls when the device asks again for an
     * earlier piece.
     */
    private long servedEnd;

    public BluetoothOTAManager(Context context) {
        super(context);
        rcspOp = new RcspOpImpl(this);
        rcspOp.registerRcspCallback(new RcspOpImpl.OnRcspCallback() {
            @Override
            public void onRcspInit(BluetoothDevice device, boolean isInit) {
                // A successful init outside a run does nothing here; a run that was waiting for
                // init loads its firmware now.
                if (isInit && isOTA() && !dataReady) prepareData();
            }

            @Override
            public void onRcspError(BluetoothDevice device, BaseError error) {
                // Any protocol error during a run ends it, for example a failed target-info query
                // at init.
                if (isOTA()) finishOTA(error);
            }

            @Override
            public void onRcspCommand(BluetoothDevice device, int opCode, int sn, byte[] payload) {
                handleDeviceCommand(device, opCode, sn, payload);
            }
        });
    }

    public abstract void connectBluetoothDevice(BluetoothDevice device);

    public abstract void disconnectBluetoothDevice(BluetoothDevice device);

    public abstract BluetoothGatt getConnectedBluetoothGatt();

    public abstract BluetoothDevice getConnectedDevice();

    /**
     * @return whether the data was handed to the link
     */
    public abstract boolean sendDataToDevice(BluetoothDevice device, byte[] data);

    public void registerBluetoothCallback(BtEventCallback callback) {
        btEventCallbacks.addCallback(callback);
    }

    public void unregisterBluetoothCallback(BtEventCallback callback) {
        btEventCallbacks.removeCallback(callback);
    }

    /**
     * The link's state: 0 and 2 disconnected, 1 and 4 connected, 3 connecting. The device's init
     * starts at once; the registered callbacks hear of it after the caller's own handling.
     */
    public void onBtDeviceConnection(BluetoothDevice device, int status) {
        JL_Log.i(tag, "onBtDeviceConnection", getDeviceInfo(device) + ", status = " + status);
        // The protocol hears the event first, so its cleanup (stopping auth, failing pending
        // commands) runs before this method ends the run. Those failures can already end the run
        // through a command's onError, and finishOTA then does nothing.
        rcspOp.getBtListener().onConnection(device, status);
        // Status 0 or 2 is a lost link, and a run still going ends with ERR_DEVICE_DISCONNECTED.
        if ((status == 0 || status == 2) && isOTA()) {
            finishOTA(OTAError.buildError(OTAError.ERR_DEVICE_DISCONNECTED));
        }
        // Listeners get the raw status, including 3 (connecting), which the engine otherwise only
        // uses to reset its receive buffer.
        handler.post(() -> btEventCallbacks.dispatch(callback -> callback.onConnection(device, status)));
    }

    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        // Only logs; nothing in this class uses the new MTU.
        JL_Log.i(tag, "onMtuChanged", "mtu = " + mtu + ", status = " + status);
    }

    public void onReceiveDeviceData(BluetoothDevice device, byte[] data) {
        // Raw bytes go straight to the protocol, which reassembles frames across calls, so they
        // must be passed in the order they arrived.
        rcspOp.getBtListener().onReceivedData(device, data);
    }

    /**
     * The device's info: onSuccess when it asks for a mandatory upgrade, else onError with code and
     * sub code 0 (the info is then in getDeviceInfo).
     */
    public void queryMandatoryUpdate(IActionCallback<TargetInfoResponse> callback) {
        BluetoothDevice device = getConnectedDevice();
        // With no link the query is not sent, and the callback gets ERR_DEVICE_NOT_CONNECTED.
        if (device == null) {
            CommonUtil.callbackError(tag, "queryMandatoryUpdate", callback, OTAError.buildError(OTAError.ERR_DEVICE_NOT_CONNECTED));
            return;
        }
        // The query also replaces the info kept for getDeviceInfo, whether or not an upgrade is
        // mandatory.
        rcspOp.queryTargetInfo(device, new IActionCallback<TargetInfoResponse>() {
            @Override
            public void onSuccess(TargetInfoResponse result) {
                if (result.isMandatoryUpgrade()) {
                    if (callback != null) callback.onSuccess(result);
                } else {
                    CommonUtil.callbackError(tag, "queryMandatoryUpdate", callback, new BaseError(0, 0, "No mandatory upgrade."));
                }
            }

            @Override
            public void onError(BaseError error) {
                CommonUtil.callbackError(tag, "queryMandatoryUpdate", callback, error);
            }
        });
    }

    /**
     * The info the device gave at init; empty before.
     */
    public TargetInfoResponse getDeviceInfo() {
        TargetInfoResponse info = rcspOp.getTargetInfo();
        // Before any info has arrived, each call builds a new empty response, so callers never get
        // null.
        return info == null ? new TargetInfoResponse() : info;
    }

    public boolean isOTA() {
        // A run exists exactly while upgradeCallback is set; finishOTA and release clear it.
        return upgradeCallback != null;
    }

    public void startOTA(IUpgradeCallback callback) {
        // A null callback is ignored without any report, since there is nowhere to send one.
        if (callback == null) return;
        if (isOTA()) {
            // The second caller gets the error, and the running upgrade is left as it is.
            callback.onError(OTAError.buildError(OTAError.ERR_OTA_IN_PROGRESS));
            return;
        }
        BluetoothDevice device = getConnectedDevice();
        if (device == null) {
            callback.onError(OTAError.buildError(OTAError.ERR_DEVICE_NOT_CONNECTED));
            return;
        }
        upgradeCallback = callback;
        upgradeDevice = device;
        // A new run id makes results still pending from an earlier run fail their id check. For
        // example, a load for run 3 that finishes after run 4 has started is dropped.
        runId++;
        dataReady = false;
        fileSize = 0;
        servedEnd = 0;
        // onStartOTA comes first, so even an immediate failure below reaches the caller as
        // onStartOTA followed by onError.
        callback.onStartOTA();
        switch (rcspOp.getInitState()) {
            case RcspOpImpl.INIT_OK:
                prepareData();
                break;
            case RcspOpImpl.INIT_FAILED: {
                BaseError error = rcspOp.getInitError();
                // The stored init error is reused when there is one; otherwise a generic
                // device-response error ends the run.
                finishOTA(error != null ? error : OTAError.buildError(OTAError.ERR_DEVICE_RESPONSE, "Device init failed."));
                break;
            }
            // Init is not done yet (none or pending). onRcspInit in the constructor starts the
            // load when init succeeds, and onRcspError ends the run if it fails.
            default:
                JL_Log.i(tag, "startOTA", "Waiting for the device's init.");
        }
    }

    /**
     * Tells the device to stop, then ends the run at once with onCancelOTA.
     */
    public void cancelOTA() {
        if (!isOTA()) return;
        // The command is sent without a callback, so the run ends here without waiting for the
        // device's answer.
        rcspOp.sendCommand(upgradeDevice, RcspOpImpl.OP_CANCEL_UPDATE, new byte[0], null);
        // A null error with no success flag is reported as onCancelOTA.
        finishOTA(null);
    }

    @Override
    public void release() {
        // Clears the run without calling any of its callbacks, then releases the cache, the
        // protocol and the listeners before the link itself.
        upgradeCallback = null;
        upgradeDevice = null;
        dataCache.release();
        rcspOp.release();
        btEventCallbacks.release();
        super.release();
    }

    private void prepareData() {
        BluetoothOTAConfigure configure = getBluetoothOption();
        String filePath = configure.getFirmwareFilePath();
        byte[] data = configure.getFirmwareFileData();
        // The file wins when it exists. For example, with no file and a 300000-byte array,
        // fileSize is 300000; with neither, it is 0.
        fileSize = FileUtil.checkFileExist(filePath) ? new PrivacyFile(filePath).length() : (data == null ? 0 : data.length);
        // Captured so the load result, which arrives later, can tell whether this run is still the
        // current one.
        int id = runId;
        dataCache.init(configure, new IActionCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                // Results are moved to the main thread, where the run's state is read and changed.
                runOnMainThread(() -> {
                    if (id == runId && isOTA()) enterUpdateMode();
                });
            }

            @Override
            public void onError(BaseError error) {
                runOnMainThread(() -> {
                    if (id == runId && isOTA()) finishOTA(error);
                });
            }
        });
    }

    private void enterUpdateMode() {
        // Set before the command goes out, so piece requests that follow the device's acceptance
        // are served instead of refused.
        dataReady = true;
        // The size goes as a 4-byte big-endian int (ByteBuffer's default order), so 300000 becomes
        // 00 04 93 E0.
        byte[] size = ByteBuffer.allocate(4).putInt((int) fileSize).array();
        rcspOp.sendCommand(upgradeDevice, RcspOpImpl.OP_ENTER_UPDATE, size, new IActionCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] result) {
                // Success only logs; from here the device drives the run with piece requests and a
                // final result.
                JL_Log.i(tag, "enterUpdateMode", "Device is ready, size = " + fileSize);
            }

            @Override
            public void onError(BaseError error) {
                // A refused or unanswered size command ends the run.
                if (isOTA()) finishOTA(error);
            }
        });
    }

    private void handleDeviceCommand(BluetoothDevice device, int opCode, int sn, byte[] payload) {
        // Outside a run, or before the size was sent, every device command is refused with
        // STATUS_FAILED.
        if (!isOTA() || !dataReady) {
            rcspOp.sendResponse(device, opCode, sn, RcspOpImpl.STATUS_FAILED, null);
            return;
        }
        switch (opCode) {
            case RcspOpImpl.OP_READ_FILE_BLOCK:
                readFileBlock(device, sn, payload);
                break;
            case RcspOpImpl.OP_UPDATE_RESULT: {
                // The result is acknowledged before the run ends, so the device gets an answer
                // even though the run is over.
                rcspOp.sendResponse(device, opCode, sn, RcspOpImpl.STATUS_SUCCESS, null);
                // An empty payload counts as a failure; otherwise the first byte, read unsigned,
                // is the device's result.
                int result = payload.length > 0 ? CHexConver.byteToInt(payload[0]) : RcspOpImpl.STATUS_FAILED;
                if (result == RcspOpImpl.STATUS_SUCCESS) {
                    // On success, progress is first forced to 100, since the served pieces may not
                    // have reached the full size.
                    upgradeCallback.onProgress(UPGRADE_TYPE_FIRMWARE, 100f);
                    finishOTA(null, true);
                } else {
                    // The device's own result code becomes the error's sub code.
                    finishOTA(OTAError.buildError(OTAError.ERR_UPGRADE_FAILED, result, null));
                }
                break;
            }
            default:
                // Unknown opCodes are refused, but the run keeps going.
                rcspOp.sendResponse(device, opCode, sn, RcspOpImpl.STATUS_FAILED, null);
        }
    }

    private void readFileBlock(BluetoothDevice device, int sn, byte[] payload) {
        // Six bytes are needed: a 4-byte offset and a 2-byte length. A shorter request is refused
        // and ends the run.
        if (payload.length < 6) {
            rcspOp.sendResponse(device, RcspOpImpl.OP_READ_FILE_BLOCK, sn, RcspOpImpl.STATUS_FAILED, null);
            finishOTA(OTAError.buildError(OTAError.ERR_INVALID_PARAMETER, "Bad piece request."));
            return;
        }
        // Both fields are big-endian and the length is read unsigned, so 00 00 10 00 00 F4 asks
        // for 244 bytes at offset 4096.
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        int offset = buffer.getInt();
        int len = buffer.getShort() & 0xFFFF;
        int id = runId;
        dataCache.readOtaData(offset, len, new IActionCallback<byte[]>() {
            @Override
            public void onSuccess(byte[] data) {
                runOnMainThread(() -> {
                    if (id != runId || !isOTA()) return;
                    rcspOp.sendResponse(device, RcspOpImpl.OP_READ_FILE_BLOCK, sn, RcspOpImpl.STATUS_SUCCESS, data);
                    // Progress follows the furthest end served: a piece ending at 50000 of a
                    // 100000-byte file reports 50%.
                    servedEnd = Math.max(servedEnd, (long) offset + len);
                    // Skipped when the size is 0, to avoid dividing by a zero size.
                    if (fileSize > 0) {
                        upgradeCallback.onProgress(UPGRADE_TYPE_FIRMWARE, Math.min(100f, servedEnd * 100f / fileSize));
                    }
                });
            }

            @Override
            public void onError(BaseError error) {
                runOnMainThread(() -> {
                    if (id != runId || !isOTA()) return;
                    // A failed read is refused to the device and ends the run with the cache's
                    // error.
                    rcspOp.sendResponse(device, RcspOpImpl.OP_READ_FILE_BLOCK, sn, RcspOpImpl.STATUS_FAILED, null);
                    finishOTA(error);
                });
            }
        });
    }

    private void finishOTA(BaseError error) {
        finishOTA(error, false);
    }

    /**
     * Ends the run once: with an error, as a success (stop), or else as a cancel.
     */
    private void finishOTA(BaseError error, boolean success) {
        // The callback is taken and cleared first, so a second call finds none and returns, and
        // each run ends once.
        IUpgradeCallback callback = upgradeCallback;
        if (callback == null) return;
        upgradeCallback = null;
        upgradeDevice = null;
        dataReady = false;
        // All state is reset before the callback runs, so the callback may start a new run.
        dataCache.release();
        if (error != null) {
            JL_Log.w(tag, "finishOTA", "error : " + error);
            callback.onError(error);
        } else if (success) {
            callback.onStopOTA();
        } else {
            callback.onCancelOTA();
        }
    }
}
