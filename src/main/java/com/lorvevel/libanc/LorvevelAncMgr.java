/*
 * Runs ANC and adaptive-EQ commands against a connected device as a queue of stage objects
 * executed one at a time over an AbstractHost. Public request methods offer one or more stages to
 * stageQueue and call startPollStageQueue, which starts the head stage only when no stage is
 * current. Incoming packets reach the host data listener, which first turns unsolicited device
 * notifications and TWS link reports into listener callbacks or peer state, then matches the rest
 * against the current stage, advancing, retrying or stopping the chain. A one-shot response timer,
 * stopped when the expected reply arrives, drives retries and failure reporting when no matching
 * reply comes. stageLock serializes the packet, timer and start paths that change the current
 * stage, while timerLock guards the timer fields.
 */
package com.lorvevel.libanc;

import android.os.Handler;

import com.lorvevel.libNativeAnc158x.NativeAnc158x;
import com.lorvevel.libanc.model.AncUserTriggerSettings;
import com.lorvevel.libanc.model.AncUserTriggerUtils;
import com.lorvevel.libanc.model.EnvironmentDetectionInfo;
import com.lorvevel.libanc.stage.AdvancedStageGetAdaptiveEqDetectionRuntimeStatus;
import com.lorvevel.libanc.stage.AdvancedStageGetAdaptiveEqDetectionStatus;
import com.lorvevel.libanc.stage.AdvancedStageGetAdaptiveEqIndex;
import com.lorvevel.libanc.stage.AdvancedStageGetAdaptiveEqIndexRelay;
import com.lorvevel.libanc.stage.AdvancedStageGetAdaptiveEqOutOfEarDetectionStatus;
import com.lorvevel.libanc.stage.AdvancedStageGetAdaptiveEqSuspendUpdateStatus;
import com.lorvevel.libanc.stage.AdvancedStageSetAdaptiveEqDetectionStatus;
import com.lorvevel.libanc.stage.AdvancedStageSetAdaptiveEqOutOfEarDetectionStatus;
import com.lorvevel.libanc.stage.AdvancedStageSetAdaptiveEqOutOfEarDetectionStatusRelay;
import com.lorvevel.libanc.stage.AdvancedStageSetAdaptiveEqSuspendUpdateStatus;
import com.lorvevel.libanc.stage.AncStage;
import com.lorvevel.libanc.stage.AncStageAncOff;
import com.lorvevel.libanc.stage.AncStageAncOn;
import com.lorvevel.libanc.stage.AncStageGetAncStatus;
import com.lorvevel.libanc.stage.AncStageGetEarCompensationStatus;
import com.lorvevel.libanc.stage.AncStageGetEnvironmentDetectionInfo;
import com.lorvevel.libanc.stage.AncStageGetEnvironmentDetectionInfo1562;
import com.lorvevel.libanc.stage.AncStageGetEnvironmentDetectionStatus;
import com.lorvevel.libanc.stage.AncStageGetFullAdaptiveAncPerformanceData;
import com.lorvevel.libanc.stage.AncStageGetFullAdaptiveAncPerformanceDataRelay;
import com.lorvevel.libanc.stage.AncStageGetFullAdaptiveAncReport;
import com.lorvevel.libanc.stage.AncStageGetFullAdaptiveAncStatus;
import com.lorvevel.libanc.stage.AncStageGetWindDetectionStatus;
import com.lorvevel.libanc.stage.AncStageGetWindInfo;
import com.lorvevel.libanc.stage.AncStageSetEnvironmentDetectionStatus;
import com.lorvevel.libanc.stage.AncStageSetFullAdaptiveAncStatus;
import com.lorvevel.libanc.stage.AncStageSetWindDetectionStatus;
import com.lorvevel.libanc.stage.AncStageStartAncUserTrigger;
import com.lorvevel.libanc.stage.AncStageUpdateAncUserTriggerCoef;
import com.lorvevel.libanc.stage.AncStageUpdateAncUserTriggerCoefRelay;
import com.lorvevel.libanc.stage.ILorvevelAncStage;
import com.lorvevel.libbase.interfaceMgr.LorvevelMgrInterface;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.HostDataListener;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds host, link parameters, listeners and peer destination for one client; every stage created
 * here receives this instance in its constructor.
 */
public class LorvevelAncMgr implements LorvevelMgrInterface {
    private static final String TAG = "LorvevelAncMgr";
    public LorvevelLogger logger = LorvevelLogger.getInstance();

    public String mClientName;
    private LinkParam mLinkParam;
    public AbstractHost mHost;
    /**
     * Peer destination taken from the last TWS link status report; null when that report listed no
     * entry of type 5 or none has arrived yet.
     */
    private Dst mAwsPeerDst;


    /**
     * State stage queue processing
     */
    private ILorvevelAncStage mCurrentStage;
    /**
     * Pending stages in run order; a polled stage lives only in mCurrentStage. The queue is raw
     * typed, so every poll casts to ILorvevelAncStage, and it is cleared on a stop, on a timeout
     * without retry and on host initialization.
     */
    public Queue stageQueue = new ConcurrentLinkedQueue<ILorvevelAncStage>();

    /**
     * Listener management
     */
    public LorvevelAncListenerMgr gLorvevelAncListenerMgr;


    /**
     * Response timeout checker
     **/
    public static int TIMEOUT_RACE_CMD_NOT_RSP = 2000;

    /**
     * Timer and task of the pending response timeout; both are replaced together by startRspTimer
     * and cleared together by stopRspTimer under timerLock.
     */
    private Timer mTimerForRspTimeout;
    private TimerTask mTimeoutTaskForRspTimeout;
    /**
     * Delay in ms for the next timer; starts at the 2000 ms default and is reset to it when a
     * timeout fires or a stage stops the chain, so a value from setRespTimeout lasts until one of
     * those events.
     */
    private int mRspTimeout = TIMEOUT_RACE_CMD_NOT_RSP;

    /**
     * Fires when no expected response arrived within the delay; it runs on the Timer's own thread,
     * so it takes stageLock before touching the current stage.
     */
    public class RspTimeoutTask extends TimerTask {
        @Override
        public final void run() {
            logger.d(TAG, "RspTimeoutTask()");

            setRespTimeout(TIMEOUT_RACE_CMD_NOT_RSP);
            try {
                // Tries the lock at once, then waits up to 5000 ms; if both attempts fail the
                // timeout is dropped without any callback.
                if (stageLock.tryLock() || stageLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                    // A task that was cancelled or replaced after it began running no longer
                    // matches the stored field, because stopRspTimer nulls it and startRspTimer
                    // overwrites it, so it returns without acting on a stage it no longer belongs
                    // to.
                    if (mTimeoutTaskForRspTimeout != this) {
                        return;
                    }
                    // Cancelling from inside the running task is allowed by java.util.Timer; this
                    // run still completes.
                    stopRspTimer();
                    if (mCurrentStage != null) {
                        String stageName = mCurrentStage.getSimpleName();
                        logger.d(TAG, stageName + ": RspTimeoutTask");
                        // A true result leaves the stage current and the retry to the stage. When
                        // false, the whole chain ends: pending stages are dropped, the scheduler
                        // is released and one listener callback reports the outcome.
                        if (!mCurrentStage.doRetry()) {
                            renewStageQueue();
                            // Read before mCurrentStage is cleared, since the flag comes from the
                            // stage.
                            boolean isStopWhenFail = mCurrentStage.isStopWhenFail();
                            mCurrentStage = null;
                            mHost.unlockScheduler("LorvevelANC");
                            // Either the stage's own flag or the manager-wide flag turns the
                            // timeout into onStopped with the stage name; otherwise it is reported
                            // as onResponseTimeout. In both cases the queue has already been
                            // emptied.
                            if (isStopWhenFail || mIsMgrStopWhenFail) {
                                logger.d(TAG, "doRetry() return false, stop");
                                logger.d(TAG, "gLorvevelAncListenerMgr.onStopped()");
                                gLorvevelAncListenerMgr.onStopped(stageName);
                            } else {
                                logger.d(TAG, "gLorvevelAncListenerMgr.onResponseTimeout()");
                                gLorvevelAncListenerMgr.onResponseTimeout();
                            }
                        }
                    } else {
                        // No stage to time out, so only the scheduler is released.
                        mCurrentStage = null;
                        mHost.unlockScheduler("LorvevelANC");
                    }
                }
            } catch (Exception e) {
                logger.e(e);
            } finally {
                // Releases only if this thread acquired the lock, since the acquire above can
                // fail.
                if (stageLock.isHeldByCurrentThread()) {
                    stageLock.unlock();
                }
            }
        }
    }

    /**
     * Locks for the stage flow and the response timer
     */
    public ReentrantLock stageLock = new ReentrantLock();
    /**
     * Guards only the timer fields; stopRspTimer is called both with and without stageLock held.
     */
    public ReentrantLock timerLock = new ReentrantLock();

    /**
     * Milliseconds to wait for stageLock after an immediate tryLock fails.
     */
    private final int TIMEOUT_FLOW_LOCKER = 5000;
    /**
     * Milliseconds to wait for timerLock after an immediate tryLock fails.
     */
    private final int TIMEOUT_TIMER_LOCKER = 3000;

    /**
     * When true, every stage failure or timeout with no retry left stops the chain, even for a
     * stage whose own flag would let it continue.
     */
    private boolean mIsMgrStopWhenFail = false;


    public final void setMgrStopWhenFail(boolean isMgrStopWhenFail) {
        this.mIsMgrStopWhenFail = isMgrStopWhenFail;
    }

    /**
     * Applies to the next startRspTimer call, not to a timer already scheduled.
     */
    public final void setRespTimeout(int timeoutInMs) {
        this.mRspTimeout = timeoutInMs;
    }

    public Handler mHandler = null;

    /**
     * Registers both host listeners under "LorvevelAncMgr", the same string as TAG, which is what
     * lets destroy remove them by TAG.
     */
    public LorvevelAncMgr(String clientName, AbstractHost host, LinkParam linkParam, Handler handler) {
        mHandler = handler;
        gLorvevelAncListenerMgr = new LorvevelAncListenerMgr();

        mClientName = clientName;

        mHost = host;
        mHost.addHostStateListener("LorvevelAncMgr", mHostStateListener);
        mHost.addHostDataListener("LorvevelAncMgr", mHostDataListener);

        mLinkParam = linkParam;
    }

    /**
     * Same as the other constructor, plus one app listener registered under TAG.
     */
    public LorvevelAncMgr(String clientName, AbstractHost host, LorvevelAncListener listener, LinkParam linkParam, Handler handler) {
        mHandler = handler;
        mClientName = clientName;
        gLorvevelAncListenerMgr = new LorvevelAncListenerMgr();
        gLorvevelAncListenerMgr.addListener(TAG, listener);

        mHost = host;
        mHost.addHostStateListener("LorvevelAncMgr", mHostStateListener);
        mHost.addHostDataListener("LorvevelAncMgr", mHostDataListener);

        mLinkParam = linkParam;
    }

    /**
     * @param listener for device response
     */
    public final void addListener(String name, LorvevelAncListener listener) {
        gLorvevelAncListenerMgr.addListener(name, listener);
    }

    /**
     * @param name for device response
     */
    public final void removeListener(String name) {
        gLorvevelAncListenerMgr.removeListener(name);
    }

    @Override
    public final void destroy() {
        logger.d(TAG, "destroy()");

        // Stops the timer first so no timeout fires after teardown; an exception is logged and the
        // remaining steps of the try are skipped.
        try {
            stopRspTimer();
            if (mHost != null) {
                mHost.unlockScheduler("LorvevelANC");
                mHost.removeHostStateListener(TAG);
                mHost.removeHostDataListener(TAG);
            }
            gLorvevelAncListenerMgr.clearListener();
        } catch (Exception e) {
            logger.e(e);
        }
    }


    /**
     * =====================
     * ANC
     * =====================
     */
    public final void getAdaptiveEqDetectionRuntimeStatus() {
        // Each request method follows this pattern: offer stages in the order they must run, then
        // call startPollStageQueue, which starts the first one only if no stage is current;
        // otherwise they wait until the packet handler advances the chain.
        stageQueue.offer(new AdvancedStageGetAdaptiveEqDetectionRuntimeStatus(this));
        startPollStageQueue();
    }

    public final void getAdaptiveEqInfo(boolean isDualDevice) {
        stageQueue.offer(new AdvancedStageGetAdaptiveEqIndex(this));
        // For a dual device a relay stage follows, so two responses are awaited in sequence.
        if (isDualDevice) {
            stageQueue.offer(new AdvancedStageGetAdaptiveEqIndexRelay(this));
        }
        startPollStageQueue();
    }

    /**
     * Same as getAdaptiveEqInfo(false).
     */
    public final void getAdaptiveEqInfoForHeadset() {
        stageQueue.offer(new AdvancedStageGetAdaptiveEqIndex(this));
        startPollStageQueue();
    }

    public final void setAdaptiveEqOutOfEarDectectionStatus(boolean isOn) {
        stageQueue.offer(new AdvancedStageSetAdaptiveEqOutOfEarDetectionStatus(this, isOn));
        // Both the local and the relay stage are always queued here, with the same value.
        stageQueue.offer(new AdvancedStageSetAdaptiveEqOutOfEarDetectionStatusRelay(this, isOn));
        startPollStageQueue();
    }

    public final void getAdaptiveEqOutOfEarDectectionStatus() {
        stageQueue.offer(new AdvancedStageGetAdaptiveEqOutOfEarDetectionStatus(this));
        startPollStageQueue();
    }


    public final void setAdaptiveEqDetectionStatus(int parameter) {
        stageQueue.offer(new AdvancedStageSetAdaptiveEqDetectionStatus(this, parameter));
        startPollStageQueue();
    }

    public final void getAdaptiveEqDetectionStatus() {
        stageQueue.offer(new AdvancedStageGetAdaptiveEqDetectionStatus(this));
        startPollStageQueue();
    }


    public final void setAdaptiveEqSuspendUpdateStatus(boolean enable) {
        stageQueue.offer(new AdvancedStageSetAdaptiveEqSuspendUpdateStatus(this, enable));
        startPollStageQueue();
    }

    public final void getAdaptiveEqSuspendUpdateStatus() {
        stageQueue.offer(new AdvancedStageGetAdaptiveEqSuspendUpdateStatus(this));
        startPollStageQueue();
    }

    /**
     * Flag defaults to true; this class only stores and returns it.
     */
    public final boolean checkPartnerStatusBeforeAncUserTrigger() {
        return mIsCheckPartnerStatusBeforeAncUserTrigger;
    }

    public final void checkPartnerStatusBeforeAncUserTrigger(boolean enable) {
        mIsCheckPartnerStatusBeforeAncUserTrigger = enable;
    }

    private boolean mIsCheckPartnerStatusBeforeAncUserTrigger = true;

    /**
     * Delegates to a static helper, so the count does not depend on this instance.
     */
    public final int getPointCntToSkip() {
        return AncUserTriggerUtils.getPointCntToSkip();
    }

    /**
     * Host Listener
     */
    private HostDataListener mHostDataListener = new HostDataListener() {
        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            // Saved so finally releases only a hold taken by this call, leaving any outer hold by
            // the same thread in place.
            int holdCount = stageLock.getHoldCount();

            try {
                // If the lock cannot be had within 5000 ms the packet is reported handled and
                // dropped.
                if (!stageLock.tryLock() && !stageLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                    return true;
                }
                // Packet type is byte 1 and the command id is built from bytes 4 and 5; a packet
                // shorter than six bytes throws here, and the catch reports it as handled.
                int raceType = packet[1];
                int raceId = Converter.bytesToU16(packet[5], packet[4]);

                // Unsolicited notifications are consumed before any stage sees them.
                if (checkNotifyFromDevice(raceId, packet, raceType)) {
                    return true;
                }

                // Its result is ignored, so a link status report still goes on to stage matching.
                checkTwsLinkStatusChangeReport(raceId, packet, raceType);

                // With no stage running, or one not waiting for a reply, the packet is returned as
                // not handled.
                if (mCurrentStage == null) {
                    return false;
                }

                if (!mCurrentStage.isWaitingResp()) {
                    logger.d(TAG, "mIsWaitingResp == false");
                    return false;
                }

                logger.d(TAG, "packet: " + Converter.byte2HexStr(packet));
                // Only the response the stage expects stops the timer; other packets fall through
                // to the log below and return false, leaving the timer running.
                if (mCurrentStage.isExpectedResp(raceId, raceType, packet)) {
                    stopRspTimer();
                    mCurrentStage.handleResp(raceId, packet, raceType);

                    // Success notifies listeners with the stage name, then falls through to start
                    // the next stage.
                    if (mCurrentStage.isRespStatusSuccess()) {
                        gLorvevelAncListenerMgr.notifyAppListenersSuccess(mCurrentStage.getSimpleName());
                    } else {

                        // A retrying stage stays current and the method returns without advancing.
                        if (mCurrentStage.doRetry()) {
                            return true;
                        }
                        // This stop path mirrors the timeout: reset the delay, clear the queue,
                        // drop the stage, release the scheduler, report onStopped. Without either
                        // flag a failed stage is passed over silently and the next one starts,
                        // unlike a timeout, which always clears the queue.
                        if (mIsMgrStopWhenFail || mCurrentStage.isStopWhenFail()) {
                            logger.d(TAG, "stop when fail");
                            setRespTimeout(TIMEOUT_RACE_CMD_NOT_RSP);
                            String stageName = mCurrentStage.getSimpleName();
                            renewStageQueue();
                            mCurrentStage.isCustomizedStage();
                            mCurrentStage = null;
                            mHost.unlockScheduler("LorvevelANC");
                            logger.d(TAG, "gLorvevelAncListenerMgr.onStopped()");
                            gLorvevelAncListenerMgr.onStopped(stageName);
                            return true;
                        }
                    }
                    // The next stage is polled and started while stageLock is still held; when the
                    // queue is empty the scheduler is released instead.
                    mCurrentStage = (ILorvevelAncStage) stageQueue.poll();
                    if (mCurrentStage != null) {
                        logger.d(TAG, "mCurrentStage = " + mCurrentStage.getSimpleName());
                        mCurrentStage.start();
                    } else {
                        logger.d(TAG, "mCurrentStage == null");
                        mHost.unlockScheduler("LorvevelANC");
                    }
                    return true;
                } else {
                    logger.d(TAG, "not the expected race ID or Type");
                }
            } catch (Exception e) {
                // Exceptions, including ones thrown by stage code, are logged and the packet
                // reported handled.
                logger.e(e);
                return true;
            } finally {
                if (stageLock.getHoldCount() > holdCount) {
                    stageLock.unlock();
                }
            }
            return false;
        }

        @Override
        public void onHostScheduleTimeout(TxScheduler.ITxScheduledData scheduledData) {

        }
    };

    private HostStateListener mHostStateListener = new HostStateListener() {
        @Override
        public void onHostWaitingConnectable() {

        }

        @Override
        public void onHostConnected() {

        }

        @Override
        public void onHostInitialized() {
            // Switches transport to H4, then drops queued and current stages so nothing queued
            // before initialization runs.
            mHost.changeTransport(AbstractTransport.Type.H4);

            try {
                if (stageLock.tryLock() || stageLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                    stageQueue.clear();
                    mCurrentStage = null;
                }
            } catch (Exception e) {
                logger.e(e);
            } finally {
                if (stageLock.isHeldByCurrentThread()) {
                    stageLock.unlock();
                }
            }
        }

        @Override
        public void onHostError(int i) {
        }

        @Override
        public void onHostDisconnected() {
            logger.d(TAG, "onHostDisconnected reopen flag: " + mHost.getReopenFlag());
            // Stops the timer so no timeout fires for a link that is gone; reopens only when the
            // host's flag asks for it.
            stopRspTimer();

            if (mHost.getReopenFlag()) {
                mHost.reopen();
            }
        }
    };


    /**
     * Handles link status reports of type 91 or 93 with id 3328 and returns true for them. Entries
     * are two-byte type and id pairs read from byte 6 while i stays below the last index: for an
     * 11-byte packet i takes 6 then 8, giving two entries from bytes 6 to 9, and byte 10 is not
     * read.
     */
    private boolean checkTwsLinkStatusChangeReport(int raceId, byte[] packet, int raceType) {
        if ((raceType == 91) || (raceType == 93)) {
            if (raceId == 3328) {
                List<Dst> partnerList = new ArrayList<Dst>();

                int i = 6;

                while (i < packet.length - 1) {
                    Dst dst = new Dst();
                    dst.Type = packet[i++];
                    dst.Id = packet[i++];
                    partnerList.add(dst);
                }

                Dst dstOfAws = null;

                // the partner is the entry of type 5
                for (Dst dst : partnerList) {
                    if (dst.Type == 5) {
                        dstOfAws = dst;
                        break;
                    }
                }

                if (dstOfAws == null) {
                    logger.d(TAG, "partner not existing");
                } else {
                    logger.d(TAG, "partner found");
                }

                // Set even when null, so a report without a type-5 entry clears the previous peer.
                setAwsPeerDst(dstOfAws);

                return true;
            }
        }
        return false;
    }

    /**
     * Returns true and notifies listeners for four packet shapes, each guarded by a minimum length
     * before indexing; anything else, including the first shape with another sub-id or the second
     * with a non-zero status, returns false and goes on to stage matching.
     */
    private boolean checkNotifyFromDevice(int raceId, byte[] packet, int raceType) {
        boolean ret = false;

        if (packet.length >= 16 && packet[1] == (byte) 0x5D /* race type*/ &&
                (raceId == 0xE15 /*race id*/ || raceId == 0xE18 /*race id*/)) {
            byte subId = packet[6];
            if (subId == 0x3) {
                // Raw 16-bit values are divided by 100, so a raw 1234 gives 12.34.
                double snr = Converter.bytesToShort(packet[8], packet[7]) / 100.0;
                double filter = Converter.bytesToShort(packet[10], packet[9]) / 100.0;
                byte status = packet[11];

                short value0_1500 = Converter.bytesToShort(packet[13], packet[12]);
                short value0_2500 = Converter.bytesToShort(packet[15], packet[14]);

                EnvironmentDetectionInfo info = new EnvironmentDetectionInfo(status, snr, filter, value0_1500, value0_2500);

                int moduleId = 300;
                logger.d(TAG, "notifyUpdateDeviceData: module id = " + moduleId);
                gLorvevelAncListenerMgr.notifyUpdateDeviceData(moduleId, info);
                return true;
            } else if (subId == 0x2) {
                // Status, report destination and mode come from bytes 7, 8 and 11; bytes 9 and 10
                // are not read.
                byte status = packet[7];
                byte reportDst = packet[8];
                byte mode = packet[11];

                int moduleId = 301;
                logger.d(TAG, "notifyUpdateDeviceData: module id = " + moduleId);

                byte[] data = {status, reportDst, mode};
                gLorvevelAncListenerMgr.notifyUpdateDeviceData(moduleId, data);

                return true;
            }
        } else if (packet.length >= 11 && (packet[1] == (byte) 0x5C /* race type*/ || packet[1] == (byte) 0x5D /* race type*/) &&
                (raceId == 0x901 /*race id*/) && packet[6] == (byte) 0x15 /* module id*/) {
            // Only status zero is consumed; otherwise the packet continues to stage matching.
            if (packet[8] == (byte) 0x00 /* status code*/) {
                logger.d(TAG, "Get notify for status update from device.");
                logger.d(TAG, "notify packet = " + Converter.byte2HexStr(packet));
                // module id
                int moduleId = (packet[7] << 8) + packet[6];
                logger.d(TAG, "notifyUpdateDeviceStatus: module id = " + moduleId);
                byte[] payloadData = {packet[9], packet[10]};
                gLorvevelAncListenerMgr.notifyUpdateDeviceData(moduleId, payloadData);
                return true;
            }
        } else if (packet.length >= 9 && (packet[1] == 0x5D /* race type*/) &&
                (raceId == 0xE17 /*race id*/) && packet[6] == 0x00 && packet[7] == 0x03) {
            // Byte 7 selects the report: 0x03 is sent as status 302 here, 0x00 as 303 in the next
            // branch, both carrying the byte at index 8.
            logger.d(TAG, "Get notify for status update from device.");
            logger.d(TAG, "notify packet = " + Converter.byte2HexStr(packet));
            byte status = packet[8];
            gLorvevelAncListenerMgr.notifyUpdateDeviceStatus(302, status);
            return true;
        } else if (packet.length >= 9 && (packet[1] == 0x5D /* race type*/) &&
                (raceId == 0xE17 /*race id*/) && packet[6] == 0x00 && packet[7] == 0x00) {
            logger.d(TAG, "Get notify for status update from device.");
            logger.d(TAG, "notify packet = " + Converter.byte2HexStr(packet));
            byte status = packet[8];
            gLorvevelAncListenerMgr.notifyUpdateDeviceStatus(303, status);
            return true;
        }
        return ret;
    }

    public final void setAwsPeerDst(Dst dst) {
        mAwsPeerDst = dst;
    }

    public final Dst getAwsPeerDst() {
        return mAwsPeerDst;
    }

    public final LinkParam getLinkParam() {
        return mLinkParam;
    }

    public final AbstractHost getHost() {
        return mHost;
    }


    /**
     * Holds both the object monitor and stageLock; if stageLock is unavailable for 5000 ms nothing
     * starts and the queued stages stay until a later call.
     */
    public final synchronized void startPollStageQueue() {
        logger.d(TAG, "startPollStageQueue");
        try {
            if (stageLock.tryLock() || stageLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                // When a stage is current the call only logs; that stage's completion in the
                // packet handler starts the next one.
                if (mCurrentStage == null) {
                    mCurrentStage = (ILorvevelAncStage) stageQueue.poll();
                    mCurrentStage.start();
                } else {
                    logger.d(TAG, "mCurrentStage is " + mCurrentStage.getSimpleName());
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (stageLock.isHeldByCurrentThread()) {
                stageLock.unlock();
            }
        }
    }

    /**
     * Only empties the queue; callers clear the current stage themselves.
     */
    public final synchronized void renewStageQueue() {
        if (stageQueue != null) {
            stageQueue.clear();
        }
    }

    /**
     * Lets a stage end without a response: if the current stage has the given simple name, the
     * timer is stopped and the next stage started, or the scheduler released when none is left.
     * Any other name leaves everything unchanged.
     */
    public final void popSpecificStageNContinue(String shallPopStage) {
        logger.d(TAG, "onHostPacketReceived");
        int holdCount = stageLock.getHoldCount();
        try {
            if (mCurrentStage != null && mCurrentStage.getSimpleName() == shallPopStage
                    && (stageLock.tryLock() || stageLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS))) {
                stopRspTimer();

                mCurrentStage = (ILorvevelAncStage) stageQueue.poll();
                if (mCurrentStage != null) {
                    logger.d(TAG, "mCurrentStage = " + mCurrentStage.getSimpleName());
                    mCurrentStage.start();
                } else {
                    logger.d(TAG, "mCurrentStage == null");
                    mHost.unlockScheduler("LorvevelANC");
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (stageLock.getHoldCount() > holdCount) {
                stageLock.unlock();
            }
        }
    }

    /**
     * Replaces any pending timer with a new Timer and a new RspTimeoutTask scheduled once after
     * mRspTimeout ms; the nested stopRspTimer call takes timerLock again, which ReentrantLock
     * allows for the same thread.
     */
    public final void startRspTimer() {
        logger.d(TAG, "startRspTimer()");
        try {
            if (timerLock.tryLock() || timerLock.tryLock(TIMEOUT_TIMER_LOCKER, TimeUnit.MILLISECONDS)) {
                stopRspTimer();
                mTimerForRspTimeout = new Timer();
                mTimeoutTaskForRspTimeout = new RspTimeoutTask();
                mTimerForRspTimeout.schedule(mTimeoutTaskForRspTimeout, mRspTimeout);
                logger.d(TAG, "Rsp Timer started with timeout(ms): " + mRspTimeout);
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (timerLock.isHeldByCurrentThread()) {
                timerLock.unlock();
            }
        }

    }

    /**
     * Clearing mTimeoutTaskForRspTimeout is what makes an already-running RspTimeoutTask return
     * early.
     */
    public final void stopRspTimer() {
        logger.d(TAG, "stopRspTimer()");
        try {
            if (timerLock.tryLock() || timerLock.tryLock(TIMEOUT_TIMER_LOCKER, TimeUnit.MILLISECONDS)) {
                if (mTimerForRspTimeout != null) {
                    mTimerForRspTimeout.cancel();
                    mTimerForRspTimeout = null;
                }

                if (mTimeoutTaskForRspTimeout != null) {
                    mTimeoutTaskForRspTimeout.cancel();
                    mTimeoutTaskForRspTimeout = null;
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (timerLock.isHeldByCurrentThread()) {
                timerLock.unlock();
            }
        }
    }

    public final void getWindDetectionStatus(){
        stageQueue.offer(new AncStageGetWindDetectionStatus(this));
        startPollStageQueue();
    }

    public final void setWindDetectionStatus(boolean enable){
        stageQueue.offer(new AncStageSetWindDetectionStatus(this,enable));
        startPollStageQueue();
    }

    public final void getWindInfo(){
        stageQueue.offer(new AncStageGetWindInfo(this));
        startPollStageQueue();
    }

    /**
     * Queues a single ANC-on stage with the given filter type.
     */
    public final void setAncFilter(int filterType) {
        stageQueue.offer(new AncStageAncOn(this, filterType));
        startPollStageQueue();
    }

    /**
     * ANC is turned off before the coefficient stages and back on after them, all as one chain;
     * here the stages get 0 and false, while updateAncUserTriggerCoef passes true and the
     * settings.
     */
    public final void updateAncUserTriggerResultAsFactory(boolean isDualDevice) {
        stageQueue.offer(new AncStageAncOff(this));
        stageQueue.offer(new AncStageUpdateAncUserTriggerCoef(this, 0, false));
        if (isDualDevice) {
            stageQueue.offer(new AncStageUpdateAncUserTriggerCoefRelay(this, 0, false));
        }
        stageQueue.offer(new AncStageAncOn(this));
        startPollStageQueue();
    }

    public final void updateAncUserTriggerCoef(boolean isDualDevice, AncUserTriggerSettings userTriggerSettings) {
        stageQueue.offer(new AncStageAncOff(this));
        stageQueue.offer(new AncStageUpdateAncUserTriggerCoef(this, 0, true, userTriggerSettings));
        if (isDualDevice) {
            stageQueue.offer(new AncStageUpdateAncUserTriggerCoefRelay(this, 0, true, userTriggerSettings));
        }
        stageQueue.offer(new AncStageAncOn(this));
        startPollStageQueue();
    }

    /*
    Sets the stop flag of a running AncStageStartAncUserTrigger stage.
     */
    public final boolean stopAncUserTrigger() {
        // Returns false when no stage runs or another stage is current; the cast below is reached
        // only after the name check.
        if (mCurrentStage == null) {
            return false;
        } else if (mCurrentStage.getSimpleName() != "AncStageStartAncUserTrigger") {
            return false;
        } else {
            ((AncStageStartAncUserTrigger) mCurrentStage).setStopFlag();
            return true;
        }
    }

    public final void startAncUserTrigger(boolean isMrdPathMeasure, boolean isFfPathMeasure) {
        stageQueue.offer(new AncStageStartAncUserTrigger(this, isMrdPathMeasure, isFfPathMeasure));
        startPollStageQueue();
    }

    /**
     * With needAncStatus the ANC status stage runs before the ear compensation stage.
     */
    public final void getEarCanalCompensationStatus(boolean needAncStatus) {
        if (needAncStatus) {
            stageQueue.offer(new AncStageGetAncStatus(this));
        }

        stageQueue.offer(new AncStageGetEarCompensationStatus(this));
        startPollStageQueue();
    }

    public final void getEnvironmentDetectionStatus() {
        stageQueue.offer(new AncStageGetEnvironmentDetectionStatus(this));
        startPollStageQueue();
    }

    public final void setEnvironmentDetectionStatus(boolean on) {
        stageQueue.offer(new AncStageSetEnvironmentDetectionStatus(this, on));
        startPollStageQueue();
    }

    public final void getEnvironmentDetectionInfo() {
        stageQueue.offer(new AncStageGetEnvironmentDetectionInfo(this));
        startPollStageQueue();
    }

    public final void getEnvironmentDetectionInfo1562() {
        stageQueue.offer(new AncStageGetEnvironmentDetectionInfo1562(this));
        startPollStageQueue();
    }

    public final void getFullAdaptiveAncStatus() {
        stageQueue.offer(new AncStageGetFullAdaptiveAncStatus(this));
        startPollStageQueue();
    }

    public final void setFullAdaptiveAncStatus(byte on, byte algorithm, byte mode, byte SNRHigh, byte SNRLow, byte algOnly, byte gainStep, byte compensation) {
        stageQueue.offer(new AncStageSetFullAdaptiveAncStatus(this, on, algorithm, mode, SNRHigh, SNRLow, algOnly, gainStep, compensation));
        startPollStageQueue();
    }

    public final void getFullAdaptiveAncReport() {
        stageQueue.offer(new AncStageGetFullAdaptiveAncReport(this));
        startPollStageQueue();
    }

    /**
     * Each flag queues three stages with byte pairs (0,0), (1,1) and (1,2); the plain stages come
     * first, so with both flags six stages run in that order.
     */
    public final void getFullAdaptiveAncPerformanceData(int count, boolean isNoEQ, boolean isEQ) {
        if (isNoEQ) {
            stageQueue.offer(new AncStageGetFullAdaptiveAncPerformanceData(this, (byte) 0, (byte) 0));
            stageQueue.offer(new AncStageGetFullAdaptiveAncPerformanceData(this, (byte) 1, (byte) 1));
            stageQueue.offer(new AncStageGetFullAdaptiveAncPerformanceData(this, (byte) 1, (byte) 2));
        }

        if (isEQ) {
            stageQueue.offer(new AncStageGetFullAdaptiveAncPerformanceDataRelay(this, (byte) 0, (byte) 0));
            stageQueue.offer(new AncStageGetFullAdaptiveAncPerformanceDataRelay(this, (byte) 1, (byte) 1));
            stageQueue.offer(new AncStageGetFullAdaptiveAncPerformanceDataRelay(this, (byte) 1, (byte) 2));
        }
        startPollStageQueue();
    }

    /**
     * Passes the inputs straight to the native call with a fixed third argument and returns its
     * result array.
     */
    public final Object[] calculateFullAdaptiveAncPerformance(byte[] freqLimit, double[] curveArray) {
        return NativeAnc158x.getParallelFFResponse(freqLimit, curveArray, 1.566751070108149);
    }

    /**
     * Queues a stage built by the caller through the same path as the named request methods.
     */
    public final void sendCmd(AncStage cmd) {
        stageQueue.offer(cmd);
        startPollStageQueue();
    }

}
