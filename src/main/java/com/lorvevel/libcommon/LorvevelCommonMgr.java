/*
 * Queues one-shot device reads, each a RACE command needing a reply, and hands them to the host's
 * transmit scheduler under the locker key TAG. When the scheduler pulls a read, getData marks it
 * as waiting and arms a 5-second timeout. The host listener matches the reply by type and id,
 * cancels the timeout, unlocks the scheduler and decodes the answer for every listener. A timeout,
 * a failed reply with stop-on-fail set, or destroy clears the queue, so reads not yet pulled
 * return null from getData.
 */
package com.lorvevel.libcommon;

import android.os.Handler;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.interfaceMgr.LorvevelMgrInterface;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.HostDataListener;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.liblogger.LorvevelLoggerMgr;
import com.lorvevel.libutils.Converter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Reads the device's common facts (chip name, role, type, NVDM version) with RACE commands sent
 * through the host's scheduler, one at a time, and reports each answer to the listeners.
 * Answers: [6] status, then for the chip name its ASCII text, for the role one byte, for the type
 * the type id and version, for the NVDM version one byte.
 */
public class LorvevelCommonMgr implements LorvevelMgrInterface {
    public static final int RACE_GET_CHIP_NAME = 0x1F00;
    public static final int RACE_GET_DEVICE_ROLE = 0x1F01;
    public static final int RACE_GET_DEVICE_TYPE = 0x1F02;
    public static final int RACE_GET_NVDM_VERSION = 0x1F03;
    /**
     * Milliseconds from the moment the scheduler pulls a read to the timeout firing.
     */
    public static final int TIMEOUT_RACE_CMD_NOT_RSP = 5000;
    private static final int RACE_AVAILABLE_DST = 0x0D00;

    private final String TAG = "LorvevelCommonMgr";
    private final AbstractHost mHost;
    private final LinkParam mLinkParam;
    private final Handler mHandler;
    private final LorvevelLogger mLogger;
    /**
     * Keyed by the name passed to addListener; adding again under the same name replaces the
     * listener.
     */
    private final ConcurrentHashMap<String, LorvevelCommonListener> mListeners = new ConcurrentHashMap<>();
    /**
     * Reads handed to the scheduler but not yet pulled; getData removes its own entry, and
     * clearing the queue cancels the rest.
     */
    private final ConcurrentLinkedQueue<ReadCommand> mQueue = new ConcurrentLinkedQueue<>();
    /**
     * The read whose reply is awaited, or null. It is set in getData and cleared on reply, timeout
     * or destroy, so a reply that arrives after the timeout is ignored.
     */
    private volatile ReadCommand mWaiting;
    private boolean mStopWhenFail = false;
    private String mChipType = "";

    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            mLogger.d(TAG, "state = response timeout");
            // Pending reads are dropped as well, so later getData calls for them return null.
            mWaiting = null;
            mQueue.clear();
            mHost.unlockScheduler(TAG);
            for (LorvevelCommonListener l : mListeners.values()) l.onResponseTimeout();
        }
    };

    private final HostDataListener mHostDataListener = new HostDataListener() {
        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            // Six bytes reach the end of the race id; a shorter packet can't be matched.
            if (packet.length < 6) {
                return false;
            }
            int raceType = packet[1];
            // The id is little-endian with [4] as the low byte, so bytes 0x00, 0x1F give 0x1F00.
            int raceId = Converter.bytesToU16(packet[5], packet[4]);
            if (raceType == RacePacket.TYPE_NOTIFICATION && raceId == RACE_AVAILABLE_DST) {
                // Pairs start at [6]. Stopping before length - 1 keeps i + 1 in range, so an
                // 11-byte packet reports pairs at 6 and 8 and ignores byte 10.
                for (int i = 6; i < packet.length - 1; i += 2) {
                    for (LorvevelCommonListener l : mListeners.values()) l.onNotifyAvailableDstId(packet[i], packet[i + 1]);
                }
                return false;
            }
            ReadCommand waiting = mWaiting;
            // Only a 0x5B reply with the waiting read's id is claimed; every other packet passes
            // through unclaimed.
            if (waiting == null || raceType != RacePacket.TYPE_RESPONSE || raceId != waiting.getRaceId()) {
                return false;
            }
            // The timeout is cancelled and the scheduler unlocked before decoding, so the next
            // queued read can be pulled.
            mHandler.removeCallbacks(mTimeoutRunnable);
            mWaiting = null;
            mHost.unlockScheduler(TAG);
            handleResp(raceId, packet);
            return true;
        }

        @Override
        public void onHostScheduleTimeout(TxScheduler.ITxScheduledData txData) {
        }
    };

    public LorvevelCommonMgr(String address, AbstractHost host, LinkParam linkParam, Handler handler) {
        mHost = host;
        mLinkParam = linkParam;
        mHandler = handler;
        mLogger = LorvevelLoggerMgr.getInstance().getLogger(address);
        mHost.addHostDataListener(TAG, mHostDataListener);
    }

    public final void addListener(String name, LorvevelCommonListener listener) {
        mListeners.put(name, listener);
    }

    public final void setMgrStopWhenFail(boolean stopWhenFail) {
        mStopWhenFail = stopWhenFail;
    }

    /** The chip family the connector settled on, for the log. */
    public final void setChipType(String chipType) {
        mChipType = chipType;
        mLogger.d(TAG, "variable = chipType: " + chipType + "; link: " + mLinkParam.getLinkType());
    }

    public final void readChipName() {
        send(RACE_GET_CHIP_NAME);
    }

    public final void getDeviceRole() {
        send(RACE_GET_DEVICE_ROLE);
    }

    public final void getDeviceType() {
        send(RACE_GET_DEVICE_TYPE);
    }

    public final void getNvdmVersion() {
        send(RACE_GET_NVDM_VERSION);
    }

    @Override
    public final void destroy() {
        mHandler.removeCallbacks(mTimeoutRunnable);
        mQueue.clear();
        // Unlocks only when a read is awaiting its reply, as that reply or the timeout would have
        // done.
        if (mWaiting != null) mHost.unlockScheduler(TAG);
        mWaiting = null;
        mHost.removeHostDataListener(TAG);
        mListeners.clear();
    }

    private void send(int raceId) {
        ReadCommand cmd = new ReadCommand(raceId);
        mQueue.offer(cmd);
        // The read is queued before scheduling because getData must find it in mQueue to send it.
        mHost.sendToScheduler(cmd);
    }

    private void handleResp(int raceId, byte[] packet) {
        // A reply with no status byte counts as a failure.
        boolean success = packet.length > 6 && packet[6] == 0;
        mLogger.d(TAG, "resp = " + Converter.byte2HexStr(packet) + "; chipType: " + mChipType);
        // With stop-on-fail set, a failed reply drops the pending reads and reports onStopped
        // instead of the per-id callback.
        if (!success && mStopWhenFail) {
            mQueue.clear();
            for (LorvevelCommonListener l : mListeners.values()) l.onStopped("race id 0x" + Converter.shortToHexStr((short) raceId) + " failed");
            return;
        }
        if (success) {
            for (LorvevelCommonListener l : mListeners.values()) l.OnRespSuccess("race id 0x" + Converter.shortToHexStr((short) raceId));
        }
        // With nothing after the status, data is two zero bytes, so data[0] and data[1] stay in
        // range; a chip name then becomes "", since trim removes the NULs.
        byte[] data = packet.length > 7 ? Arrays.copyOfRange(packet, 7, packet.length) : new byte[2];
        for (LorvevelCommonListener l : mListeners.values()) {
            switch (raceId) {
                case RACE_GET_CHIP_NAME:
                    l.onNotifyReadChipName(success, new String(data, StandardCharsets.US_ASCII).trim());
                    break;
                case RACE_GET_DEVICE_ROLE:
                    l.onNotifyReadDeviceRole(success, data[0]);
                    break;
                case RACE_GET_DEVICE_TYPE:
                    // This callback gets no success flag; a one-byte answer gives version 0.
                    l.onNotifyReadDeviceType(data[0], data.length > 1 ? data[1] : 0);
                    break;
                case RACE_GET_NVDM_VERSION:
                    l.onNotifyReadNvdmVersion(success, data[0]);
                    break;
                default:
                    break;
            }
        }
    }

    /** One read in the scheduler; getData is called when it is its turn to go out. */
    private class ReadCommand implements TxScheduler.ITxScheduledData {
        private final RacePacket mPacket;

        ReadCommand(int raceId) {
            mPacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId);
        }

        int getRaceId() {
            return mPacket.getRaceId();
        }

        @Override
        public byte[] getData() {
            // A read that is no longer queued was dropped by a timeout, a stop or destroy; it
            // returns no bytes and arms no timeout.
            if (!mQueue.remove(this)) {
                return null;
            }
            // The timeout counts from when the read is pulled, not from when it was queued.
            mWaiting = this;
            mHandler.postDelayed(mTimeoutRunnable, TIMEOUT_RACE_CMD_NOT_RSP);
            return mPacket.getRaw();
        }

        @Override
        public String getLockerKey() {
            // The same key the manager passes to unlockScheduler on reply, timeout and destroy.
            return TAG;
        }

        @Override
        public TxSchedulePriority getPriority() {
            return TxSchedulePriority.High;
        }
    }
}
