/*
 * Sends device commands over one host link one at a time. Each public request wraps a stage object
 * and adds it to stageQueue, and only the current stage runs. startPollStageQueue starts a stage
 * only when none is current. After that, the packet handler starts the next stage once a matching
 * response arrives, so responses move the queue forward. Incoming packets first go through the
 * unsolicited-notification checks, which forward to the listener manager, and only then are
 * matched against the current stage. A one-shot response timer retries or abandons the current
 * stage, and flowLock keeps the packet handler, the timer task and queue polling from running over
 * each other.
 */
package com.lorvevel.libmmi1568;

import android.os.Handler;

import com.lorvevel.libbase.interfaceMgr.LorvevelMgrInterface;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.HostDataListener;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi1568.stage.ILorvevelMmiStage;
import com.lorvevel.libmmi1568.stage.MmiStage;
import com.lorvevel.libmmi1568.stage.MmiStageGetAdvancedPassthroughStatus;
import com.lorvevel.libmmi1568.stage.MmiStageGetAutoPowerOffStatus;
import com.lorvevel.libmmi1568.stage.MmiStageGetGameChatMixRatio;
import com.lorvevel.libmmi1568.stage.MmiStageGetGameMicVolume;
import com.lorvevel.libmmi1568.stage.MmiStageGetInearEnableStatus;
import com.lorvevel.libmmi1568.stage.MmiStageGetLeAudioState;
import com.lorvevel.libmmi1568.stage.MmiStageGetShareMode;
import com.lorvevel.libmmi1568.stage.MmiStageGetSidetoneLevel;
import com.lorvevel.libmmi1568.stage.MmiStageGetSidetoneState;
import com.lorvevel.libmmi1568.stage.MmiStageGetTouchEnableStatus;
import com.lorvevel.libmmi1568.stage.MmiStageReadAncNv;
import com.lorvevel.libmmi1568.stage.MmiStageSetAdvancedPassthroughStatus;
import com.lorvevel.libmmi1568.stage.MmiStageSetAutoPowerOffStatus;
import com.lorvevel.libmmi1568.stage.MmiStageSetGameChatMixRatio;
import com.lorvevel.libmmi1568.stage.MmiStageSetGameMicVolume;
import com.lorvevel.libmmi1568.stage.MmiStageSetInearEnableStatus;
import com.lorvevel.libmmi1568.stage.MmiStageSetLeAudioState;
import com.lorvevel.libmmi1568.stage.MmiStageSetShareMode;
import com.lorvevel.libmmi1568.stage.MmiStageSetSidetoneLevel;
import com.lorvevel.libmmi1568.stage.MmiStageSetSidetoneState;
import com.lorvevel.libmmi1568.stage.MmiStageSetTouchEnableStatus;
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
 * Its mutable state (current stage, queue, timer pair) is shared by app threads calling the
 * request methods, the host data callback and the timer thread.
 */
public class LorvevelMmiMgr1568 implements LorvevelMgrInterface {
    private static final String TAG = "AirohaMmiMgr1568";
    /**
     * The stage whose response is awaited. Null means idle, which is what lets startPollStageQueue
     * start the next queued stage. Each write in this file happens with flowLock held.
     */
    private ILorvevelMmiStage mCurrentStage;
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * This is a raw Queue, so polled items are cast to ILorvevelMmiStage.
     */
    public Queue stageQueue = new ConcurrentLinkedQueue<ILorvevelMmiStage>();
    /**
     * Read only when startRspTimer arms a timer. A response timeout and the stop-when-fail path
     * both reset it to TIMEOUT_RACE_CMD_NOT_RSP. A successful response does not reset it.
     */
    private int mRspTimeout = TIMEOUT_RACE_CMD_NOT_RSP; // default
    /**
     * Manager-wide override. When true, a failed or timed-out stage whose doRetry() returns false
     * ends the flow with onStopped, whatever the stage's own isStopWhenFail() says.
     */
    private boolean mIsMgrStopWhenFail = false;
    /**
     * Replaced on every link status report. It is null when that report lists no destination of
     * Type 5.
     */
    private Dst mAwsPeerDst;

    private final int TIMEOUT_FLOW_LOCKER = 5000; //mSec, max wait time for acquiring the flow lock
    private final int TIMEOUT_TIMER_LOCKER = 3000; //mSec, max wait time for acquiring the timer lock
    /**
     * Taken as a quick tryLock followed by a timed tryLock of up to TIMEOUT_FLOW_LOCKER ms. Being
     * reentrant, it can be taken again by the thread that already holds it.
     */
    public ReentrantLock flowLock = new java.util.concurrent.locks.ReentrantLock();
    /**
     * Must be reentrant, because startRspTimer calls stopRspTimer while it already holds this
     * lock.
     */
    public ReentrantLock timerLock = new java.util.concurrent.locks.ReentrantLock();

    private LinkParam mLinkParam;

    public Handler mHandler;

    public String name;

    public AbstractHost host;

    /**
     * Receives every outgoing callback: successes, stops, timeouts and device notifications.
     */
    public LorvevelMmiListenerMgr gLorvevelMmiListenerMgr;

    /**
     * Both host listeners and the app listener are registered under TAG, and destroy() removes the
     * host listeners by that same key.
     */
    public LorvevelMmiMgr1568(String key, AbstractHost host, LorvevelMmiListener1568 lorvevelMmiListener, LinkParam linkParam, Handler handler) {
        this.mHandler = handler;

        this.name = key;

        this.gLorvevelMmiListenerMgr = new LorvevelMmiListenerMgr();
        this.gLorvevelMmiListenerMgr.addListener(TAG, lorvevelMmiListener);

        this.host = host;

        this.host.addHostStateListener(TAG, mHostStateListener);
        this.host.addHostDataListener(TAG, mHostDataListener);

        this.mLinkParam = linkParam;
    }

    /**
     * Unlike the other constructor, it registers no app listener, so callbacks reach no one until
     * addListener is called.
     */
    public LorvevelMmiMgr1568(String name, AbstractHost host, LinkParam linkParam, Handler handler) {
        this.mHandler = handler;

        this.gLorvevelMmiListenerMgr = new LorvevelMmiListenerMgr();

        this.name = name;

        this.host = host;

        this.host.addHostStateListener(TAG, mHostStateListener);
        this.host.addHostDataListener(TAG, mHostDataListener);

        this.mLinkParam = linkParam;
    }

    private HostDataListener mHostDataListener = new HostDataListener() {

        @Override
        public void onHostScheduleTimeout(TxScheduler.ITxScheduledData socket) {
        }

        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            try {
                // If neither attempt gets the lock within 5000 ms, the packet is dropped and true
                // is returned at the else branch.
                if (flowLock.tryLock() || flowLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                    // The id comes from bytes 4 and 5 and the type from byte 1. A packet shorter
                    // than 6 bytes throws here, and the catch below logs it and returns true.
                    int recvRaceId = Converter.bytesToU16(packet[5], packet[4]);

                    int recvType = packet[1];

                    //check if any device notifies to change share mode and update local status
                    if (dispatchShareModeNotify(LorvevelMmiMgr1568.this, recvRaceId, packet, recvType) ||
                            //check if any device actively notifies status update
                            dispatchNotifyFromDevice(LorvevelMmiMgr1568.this, recvRaceId, packet, recvType)) {
                        return true;
                    }

                    // Updates mAwsPeerDst when this is a link status report, but its result is
                    // ignored and the same packet still goes on to stage matching.
                    dispatchTwsLinkStatusChange(LorvevelMmiMgr1568.this, recvRaceId, packet, recvType);

                    if(getCurrentStage(LorvevelMmiMgr1568.this) != null) {
                        if (getCurrentStage(LorvevelMmiMgr1568.this).isWaitingResp()) {
                            logger.d(TAG, "packet: " + Converter.byte2HexStr(packet));
                            if (getCurrentStage(LorvevelMmiMgr1568.this).isExpectedResp(recvRaceId, recvType, packet)) {
                                // Stopping the timer first nulls mTimeoutTaskForRspTimeout. A
                                // timeout task already waiting on flowLock then sees it was
                                // replaced and returns without acting.
                                stopRspTimer();

                                getCurrentStage(LorvevelMmiMgr1568.this).handleResp(recvRaceId, packet, recvType);

                                if (getCurrentStage(LorvevelMmiMgr1568.this).isRespStatusSuccess()) {
                                    gLorvevelMmiListenerMgr.notifyAppListenersSuccess(getCurrentStage(LorvevelMmiMgr1568.this).getSimpleName());
                                } else {

                                    // When the stage retries, it stays current and the next queued
                                    // stage is not started.
                                    if (getCurrentStage(LorvevelMmiMgr1568.this).doRetry()) {
                                        return true;
                                    } else {
                                        // A failure that matches neither flag falls past this
                                        // block to the poll below. The flow moves on to the next
                                        // stage, but no success is reported.
                                        if (isMgrStopWhenFail(LorvevelMmiMgr1568.this) || getCurrentStage(LorvevelMmiMgr1568.this).isStopWhenFail()) {
                                            logger.d(TAG, "stop when fail");

                                            setRespTimeout(TIMEOUT_RACE_CMD_NOT_RSP);

                                            // The name is captured before the stage is cleared,
                                            // because onStopped needs it after the current stage
                                            // becomes null.
                                            String sName = getCurrentStage(LorvevelMmiMgr1568.this).getSimpleName();

                                            // All pending requests are discarded, not only the
                                            // failed one.
                                            renewStageQueue();

                                            getCurrentStage(LorvevelMmiMgr1568.this).isCustomizedStage();

                                            setCurrentStage(LorvevelMmiMgr1568.this, null);
                                            host.unlockScheduler("AirohaMMI1568");

                                            logger.d(TAG, "gLorvevelMmiListenerMgr.onStopped()");

                                            gLorvevelMmiListenerMgr.onStopped(sName);
                                            return true;
                                        }
                                    }
                                }

                                // Advances the flow. Polling an empty queue gives null, which
                                // leaves the manager idle so the next request can start right
                                // away.
                                setCurrentStage(LorvevelMmiMgr1568.this, (ILorvevelMmiStage)stageQueue.poll());
                                if(getCurrentStage(LorvevelMmiMgr1568.this) != null) {
                                    logger.d(TAG, "mCurrentStage = " + getCurrentStage(LorvevelMmiMgr1568.this).getSimpleName());
                                    getCurrentStage(LorvevelMmiMgr1568.this).start();
                                } else {
                                    logger.d(TAG, "mCurrentStage == null");
                                    // With the queue empty, the scheduler lock is released under
                                    // the same "LorvevelMMI1568" key used at every unlock site.
                                    host.unlockScheduler("AirohaMMI1568");
                                }

                                return true;
                            } else {
                                // Returns false below: the packet matched no notification and no
                                // awaited response.
                                logger.d(TAG, "not the expected race ID or Type");
                            }
                        } else {
                            logger.d(TAG, "mIsWaitingResp == false");
                        }
                    }
                } else {
                    // The lock was not obtained.
                    return true;
                }
                return false;
            } catch (Exception e) {
                logger.e(e);
                // Any exception while handling counts as handled, so the method returns true.
                return true;
            } finally {
                // Unlocks only when this thread really took the lock, because a failed tryLock
                // must not be followed by unlock.
                if (flowLock.isHeldByCurrentThread()) {
                    flowLock.unlock();
                }
            }
        }
    };

    /**
     * Static entry points that only forward to the private checks of the given manager.
     */
    public static boolean dispatchShareModeNotify(LorvevelMmiMgr1568 mgr, int recvRaceId, byte[] packet, int recvType) {
        return mgr.isDeviceShareModeNotify(recvRaceId, packet, recvType);
    }

    public static boolean dispatchNotifyFromDevice(LorvevelMmiMgr1568 mgr, int recvRaceId, byte[] packet, int recvType) {
        return mgr.checkNotifyFromDevice(recvRaceId, packet, recvType);
    }

    public static boolean dispatchTwsLinkStatusChange(LorvevelMmiMgr1568 mgr, int recvRaceId, byte[] packet, int recvType) {
        return mgr.checkTwsLinkStatusChangeReport(recvRaceId, packet, recvType);
    }

    /**
     * Handles two kinds of unsolicited notification and returns true when the packet is one of
     * them.
     */
    private boolean checkNotifyFromDevice(int recvRaceId, byte[] packet, int recvType) {
        //common module notify
        if (packet.length >= 9 && packet[1] == (byte) 0x5C && recvRaceId == 0x2CA2) {
            logger.d(TAG, "Get app common notify for status update from device.");
            logger.d(TAG, "notify packet = " + Converter.byte2HexStr(packet));

            // The module id is a little-endian value from bytes 6 and 7. For example, bytes 0x06,
            // 0x00 give 6, which takes the sidetone branch.
            int moduleId = ((packet[7] & 0xFF) << 8) + (packet[6] & 0xFF);

            if(moduleId == 0x06) {
                // Notify sidetone level
                gLorvevelMmiListenerMgr.notifySidetoneLevel(Converter.bytesToShort(packet[10], packet[9]));
            } else {
                logger.d(TAG, "notifyUpdateDeviceStatus: module id = " + moduleId + ", status code = " + packet[8]);
                // Other modules are reported with 200 added to the id. For example, module 3 with
                // status byte 1 becomes notifyUpdateDeviceStatus(203, 1).
                gLorvevelMmiListenerMgr.notifyUpdateDeviceStatus(moduleId + 200, packet[8]);
            }

            return true;
        }

        //le audio notify
        if ((packet[1] == (byte) 0x5D) && (
                recvRaceId == 0x2200 ||
                recvRaceId == 0x2201 ||
                recvRaceId == 0x2202 ||
                recvRaceId == 0x2203 ||
                recvRaceId == 0x2209 ||
                recvRaceId == 0x220A)) {

            logger.d(TAG, "Get app le audio notify for data update from device.");
            logger.d(TAG, "notify packet = " + Converter.byte2HexStr(packet));
            logger.d(TAG, "notifyUpdateDeviceStatus: raceId = " + Converter.byte2HexStr(packet[5]) + Converter.byte2HexStr(packet[4]));
            gLorvevelMmiListenerMgr.notifyUpdateDeviceData(recvRaceId, packet);

            return true;
        }

        return false;
    }

    /**
     * Rebuilds the peer destination from a type 0x5B or 0x5D report with id 0x0D00.
     */
    private boolean checkTwsLinkStatusChangeReport(int recvRaceId, byte[] packet, int recvType) {
        if ((recvType == 0x5B || recvType == 0x5D) && recvRaceId == 0x0D00) {
            Dst partnerDst = null;

            List<Dst> dstList = new ArrayList<Dst>();

            // Reads (Type, Id) byte pairs from offset 6. A 10-byte packet gives pairs (6,7) and
            // (8,9). A 9-byte packet gives only (6,7), and its odd trailing byte is skipped.
            for (int i = 6;  i < packet.length - 1; i += 2) {
                Dst dst = new Dst();
                dst.Type = packet[i];
                dst.Id = packet[i + 1];
                dstList.add(dst);
            }

            // The first entry with Type 5 wins. Later Type 5 entries are ignored.
            for (Dst dst : dstList) {
                if (dst.Type == 5) {
                    partnerDst = dst;
                    break;
                }
            }

            if (partnerDst == null) {
                logger.d(TAG, "partner not existing");
            } else {
                logger.d(TAG, "partner found");
            }
            // Called even when no partner was found, which clears any earlier peer to null.
            setAwsPeerDst(partnerDst);

            return true;
        }

        return false;
    }

    /**
     * Static accessors that read or write private fields of the given manager. The inner listeners
     * and the timer task use them.
     */
    public static ILorvevelMmiStage getCurrentStage(LorvevelMmiMgr1568 mgr) {
        return mgr.mCurrentStage;
    }

    public static ILorvevelMmiStage setCurrentStage(LorvevelMmiMgr1568 mgr, ILorvevelMmiStage mgrStage) {
        mgr.mCurrentStage = mgrStage;
        return mgr.mCurrentStage;
    }

    public static boolean isMgrStopWhenFail(LorvevelMmiMgr1568 mgr) {
        return mgr.mIsMgrStopWhenFail;
    }

    public static Timer setTimerForRspTimeout(LorvevelMmiMgr1568 mgr, Timer timerForRspTimeout) {
        mgr.mTimerForRspTimeout = timerForRspTimeout;
        return mgr.mTimerForRspTimeout;
    }

    /**
     * Matches only type 0x5A, id 0x0901, at least 9 bytes, and a short of 12 from bytes 6 and 7.
     */
    private boolean isDeviceShareModeNotify(int recvRaceId, byte[] packet, int recvType) {
        if (recvType != 0x5A) {
            return false;
        }

        if (recvRaceId != 0x0901) {
            return false;
        }

        if (packet.length < 9) {
            return false;
        }

        if (Converter.bytesToShort(packet[7], packet[6]) != 12) {
            return false;
        }

        logger.d(TAG, "isDeviceShareModeNotify");

        // Device's share mode state update
        if (packet[8] == 0x00) {
            byte newState = packet[9];
            gLorvevelMmiListenerMgr.notifyShareModeState(newState);
        }

        return true;
    }

    /**
     * Keys are handed to the listener manager. destroy() clears every listener, whatever its key.
     */
    public final void addListener(String key, LorvevelMmiListener1568 lorvevelMmiListener) {
        gLorvevelMmiListenerMgr.addListener(key, lorvevelMmiListener);
    }

    public final void removeListener(String key) {
        gLorvevelMmiListenerMgr.removeListener(key);
    }

    /**
     * Stops the timer, then releases the scheduler and detaches from the host. Any exception is
     * only logged, so destroy never throws.
     */
    @Override
    public final void destroy() {
        logger.d(TAG, "destroy()");
        try {
            stopRspTimer();

            if(host != null) {
                host.unlockScheduler("AirohaMMI1568");
                host.removeHostStateListener(TAG);
                host.removeHostDataListener(TAG);
            }

            gLorvevelMmiListenerMgr.clearListener();
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * Every request method below follows the same pattern. It queues a new stage bound to this
     * manager, then tries to start polling. If a stage is already running, the new one waits until
     * the packet handler advances the queue.
     */
    public final void setSidetoneState(boolean isEnable) {
        stageQueue.offer(new MmiStageSetSidetoneState(this, isEnable));
        startPollStageQueue();
    }

    public final void setSidetoneLevel(short newValue) {
        stageQueue.offer(new MmiStageSetSidetoneLevel(this, newValue));
        startPollStageQueue();
    }

    public final void setShareMode(byte newState) {
        stageQueue.offer(new MmiStageSetShareMode(this, newState));
        startPollStageQueue();
    }

    public final void getSidetoneState() {
        stageQueue.offer(new MmiStageGetSidetoneState(this));
        startPollStageQueue();
    }

    public final void getSidetoneLevel() {
        stageQueue.offer(new MmiStageGetSidetoneLevel(this));
        startPollStageQueue();
    }

    public final void getShareModeState() {
        stageQueue.offer(new MmiStageGetShareMode(this));
        startPollStageQueue();
    }

    public final void getAdvancedPassthroughStatus() {
        stageQueue.offer(new MmiStageGetAdvancedPassthroughStatus(this));
        startPollStageQueue();
    }

    public final void setAdvancedPassthroughStatus(boolean isEnable) {
        stageQueue.offer(new MmiStageSetAdvancedPassthroughStatus (this, isEnable));
        startPollStageQueue();
    }

    public final void getAutoPowerOffStatus() {
        stageQueue.offer(new MmiStageGetAutoPowerOffStatus(this));
        startPollStageQueue();
    }

    public final void setAutoPowerOffStatus(boolean isEnable, int minutes) {
        stageQueue.offer(new MmiStageSetAutoPowerOffStatus(this, isEnable, minutes));
        startPollStageQueue();
    }

    public final void getLeAudioState() {
        stageQueue.offer(new MmiStageGetLeAudioState(this));
        startPollStageQueue();
    }

    public final void setLeAudioState(boolean isEnable) {
        stageQueue.offer(new MmiStageSetLeAudioState(this, isEnable));
        startPollStageQueue();
    }

    /**
     * Queues the in-ear enable read stage.
     */
    public final void getAutoPlayPauseStatus() {
        stageQueue.offer(new MmiStageGetInearEnableStatus(this));
        startPollStageQueue();
    }

    /**
     * Queues the in-ear enable write stage.
     */
    public final void setAutoPlayPauseStatus(boolean isEnable) {
        stageQueue.offer(new MmiStageSetInearEnableStatus(this, isEnable));
        startPollStageQueue();
    }

    public final void getTouchStatus() {
        stageQueue.offer(new MmiStageGetTouchEnableStatus(this));
        startPollStageQueue();
    }

    public final void setTouchStatus(boolean isEnable) {
        stageQueue.offer(new MmiStageSetTouchEnableStatus(this, isEnable));
        startPollStageQueue();
    }

    public final void getAncData() {
        stageQueue.offer(new MmiStageReadAncNv(this));
        startPollStageQueue();
    }

    public void setGameMicVolume(int newVolume) {
        stageQueue.offer(new MmiStageSetGameMicVolume(this, newVolume));
        startPollStageQueue();
    }

    public void getGameMicVolume() {
        stageQueue.offer(new MmiStageGetGameMicVolume(this));
        startPollStageQueue();
    }

    public void setGameChatMixRatio(int newRatio) {
        stageQueue.offer(new MmiStageSetGameChatMixRatio(this, newRatio));
        startPollStageQueue();
    }

    public void getGameChatMixRatio() {
        stageQueue.offer(new MmiStageGetGameChatMixRatio(this));
        startPollStageQueue();
    }

    /**
     * Lets callers queue their own stage. It takes the same turn order as the built-in requests.
     */
    public final void sendCmd(MmiStage mmiStage) {
        stageQueue.offer(mmiStage);
        startPollStageQueue();
    }

    private Timer mTimerForRspTimeout;
    private TimerTask mTimeoutTaskForRspTimeout;

    /**
     * Replaces any armed timer with a fresh Timer scheduled once after mRspTimeout ms. If
     * timerLock cannot be taken within 3000 ms, no timer is armed and no error is raised.
     */
    public final void startRspTimer() {
        logger.d(TAG, "startRspTimer()");
        try {
            if (timerLock.tryLock() ||
                    timerLock.tryLock(TIMEOUT_TIMER_LOCKER, TimeUnit.MILLISECONDS)) {
                stopRspTimer();

                mTimerForRspTimeout = new Timer();
                mTimeoutTaskForRspTimeout = new RspTimeoutTask();
                // With the default of 2000 ms, RspTimeoutTask runs 2 seconds after this call
                // unless stopRspTimer cancels it first.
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
     * Cancels and nulls both the Timer and its task. Calling it with nothing armed does nothing.
     */
    public final void stopRspTimer() {
        logger.d(TAG, "stopRspTimer()");
        try {
            if(timerLock.tryLock() ||
                    timerLock.tryLock(TIMEOUT_TIMER_LOCKER, TimeUnit.MILLISECONDS)) {
                if(mTimerForRspTimeout != null){
                    mTimerForRspTimeout.cancel();
                    mTimerForRspTimeout = null;
                }
                if(mTimeoutTaskForRspTimeout != null) {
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

    /**
     * Runs on the Timer's thread when no matching response arrived in time.
     */
    public class RspTimeoutTask extends TimerTask {
        public final void run() {
            logger.d(TAG, "RspTimeoutTask()");

            // Restores the default before taking the lock, so it happens even when the task then
            // finds it was superseded.
            setRespTimeout(TIMEOUT_RACE_CMD_NOT_RSP);

            try {
                if(flowLock.tryLock() ||
                        flowLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                    // This task was stopped or replaced while waiting for the flow lock.
                    if (mTimeoutTaskForRspTimeout != this) {
                        return;
                    }
                    // Cancelling the Timer that ran this task lets its thread end once this run
                    // returns.
                    mTimerForRspTimeout.cancel();
                    setTimerForRspTimeout(LorvevelMmiMgr1568.this, null);

                    if(getCurrentStage(LorvevelMmiMgr1568.this) != null) {

                        String sName = getCurrentStage(LorvevelMmiMgr1568.this).getSimpleName();

                        logger.d(TAG, sName + ": RspTimeoutTask");

                        // On retry, the current stage stays in place and nothing else is done
                        // here.
                        if (getCurrentStage(LorvevelMmiMgr1568.this).doRetry()) {
                        } else { //if timeout and doRetry() return false, stop it.
                            // Unlike a failed response, a timeout without retry always discards
                            // the queue and idles the manager, whichever callback follows.
                            renewStageQueue();

                            // Read before the stage is cleared, because the stage is needed to
                            // answer.
                            boolean isStaticStopWhenFail = getCurrentStage(LorvevelMmiMgr1568.this).isStopWhenFail();

                            setCurrentStage(LorvevelMmiMgr1568.this, null);
                            host.unlockScheduler("AirohaMMI1568");

                            // Stop flags pick onStopped. Otherwise the app gets onResponseTimeout,
                            // but in both cases pending requests are gone.
                            if(isStaticStopWhenFail || isMgrStopWhenFail(LorvevelMmiMgr1568.this)) {

                                logger.d(TAG, "doRetry() return false, stop");

                                logger.d(TAG, "gLorvevelMmiListenerMgr.onStopped()");

                                gLorvevelMmiListenerMgr.onStopped(sName);
                            } else {
                                logger.d(TAG, "gLorvevelMmiListenerMgr.onResponseTimeout()");

                                gLorvevelMmiListenerMgr.onResponseTimeout();
                            }
                        }
                    } else {
                        // No stage was waiting, so the manager just makes sure it is idle and the
                        // scheduler is released.
                        setCurrentStage(LorvevelMmiMgr1568.this, null);
                        host.unlockScheduler("AirohaMMI1568");
                    }
                }
            } catch (Exception e) {
                logger.e(e);
            } finally {
                if (flowLock.isHeldByCurrentThread()) {
                    flowLock.unlock();
                }
            }
        }
    }

    /**
     * Both synchronized and guarded by flowLock. The monitor orders concurrent callers, and
     * flowLock excludes the packet handler and the timer task.
     */
    public final synchronized void startPollStageQueue() {
        logger.d(TAG, "startPollStageQueue");

        try {
            if (flowLock.tryLock() ||
                    flowLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                // Starts a stage only when idle. A busy manager leaves new stages queued for the
                // packet handler to start.
                if (getCurrentStage(LorvevelMmiMgr1568.this) == null) {
                    setCurrentStage(LorvevelMmiMgr1568.this, (ILorvevelMmiStage)stageQueue.poll());
                    getCurrentStage(LorvevelMmiMgr1568.this).start();
                } else {
                    logger.d(TAG, "mCurrentStage is " + getCurrentStage(LorvevelMmiMgr1568.this).getSimpleName());
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (flowLock.isHeldByCurrentThread()) {
                flowLock.unlock();
            }
        }
    }

    /**
     * Drops every queued stage but leaves the current one untouched.
     */
    public final synchronized void renewStageQueue() {
        if(stageQueue != null) {
            stageQueue.clear();
        }
    }

    public final LinkParam getLinkParam() {
        return mLinkParam;
    }

    public final AbstractHost getHost() {
        return host;
    }

    /**
     * Reacts to host lifecycle changes.
     */
    private HostStateListener mHostStateListener = new HostStateListener() {

        @Override
        public void onHostInitialized() {
            // Switches the transport to H4 before clearing the flow state.
            host.changeTransport(AbstractTransport.Type.H4);
            try {
                if(flowLock.tryLock() || flowLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                    // Clears pending and current stages so a fresh host session starts idle.
                    stageQueue.clear();
                    setCurrentStage(LorvevelMmiMgr1568.this, null);
                }
            } catch (Exception e) {
                logger.e(e);
            } finally {
                if (flowLock.isHeldByCurrentThread()) {
                    flowLock.unlock();
                }
            }
        }

        @Override
        public void onHostDisconnected() {
            logger.d(TAG, "onHostDisconnected reopen flag: " + host.getReopenFlag());

            // Stops the response timer so a timeout cannot fire for a link that is down.
            stopRspTimer();

            // Reopens only when the host's reopen flag is set.
            if(host.getReopenFlag()) {
                host.reopen();
            }
        }

        @Override
        public void onHostError(int errCode) {
        }

        @Override
        public void onHostConnected() {

        }

        @Override
        public void onHostWaitingConnectable() {
        }
    };

    /**
     * Public, static and not final. The field initializer of mRspTimeout reads it per instance,
     * and both timeout resets read it at the moment they run.
     */
    public static int TIMEOUT_RACE_CMD_NOT_RSP = 2000; //ms

    /**
     * Applies from the next startRspTimer on. For example, setRespTimeout(5000) makes later timers
     * wait 5000 ms until a timeout or stop-when-fail resets it to the default.
     */
    public final void setRespTimeout(int timeout) {
        mRspTimeout = timeout;
    }

    public final void setMgrStopWhenFail(boolean isStopWhenFail) {
        mIsMgrStopWhenFail = isStopWhenFail;
    }

    /**
     * Null until a link status report names a Type 5 destination, and again after a report without
     * one.
     */
    public final Dst getAwsPeerDst() {
        return mAwsPeerDst;
    }

    public final void setAwsPeerDst(Dst partnerDst) {
        mAwsPeerDst = partnerDst;
    }
}
