/*
 * Runs device commands as a queue of stage objects, one at a time, over an AbstractHost link. The
 * public request methods append stages to stageQueue and call a poll method, which starts the head
 * stage only when no stage is current. Incoming packets arrive through mHostDataListener, which
 * first consumes share-mode and device-status notifications. Otherwise it hands the packet to the
 * current stage and then starts the next queued stage, or releases the "LorvevelMMI" scheduler
 * lock once the queue is empty. A per-command response timer, RspTimeoutTask, handles stages that
 * get no reply. The stageQueue monitor guards both the queue and the current stage.
 */
package com.lorvevel.libmmi1562;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.interfaceMgr.LorvevelMgrInterface;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.HostDataListener;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi1562.stage.ILorvevelMmiStage;
import com.lorvevel.libmmi1562.stage.MmiStage;
import com.lorvevel.libmmi1562.stage.MmiStageAncOff;
import com.lorvevel.libmmi1562.stage.MmiStageAncOn;
import com.lorvevel.libmmi1562.stage.MmiStageCommon;
import com.lorvevel.libmmi1562.stage.MmiStageFindMe;
import com.lorvevel.libmmi1562.stage.MmiStageGetA2dpInfo;
import com.lorvevel.libmmi1562.stage.MmiStageGetAncStatus;
import com.lorvevel.libmmi1562.stage.MmiStageGetAntennaInfo;
import com.lorvevel.libmmi1562.stage.MmiStageGetAntennaInfoRelay;
import com.lorvevel.libmmi1562.stage.MmiStageGetAudioChannel;
import com.lorvevel.libmmi1562.stage.MmiStageGetAvaDst;
import com.lorvevel.libmmi1562.stage.MmiStageGetClassicDefaultDeviceName;
import com.lorvevel.libmmi1562.stage.MmiStageGetClassicDefaultDeviceNameRelay;
import com.lorvevel.libmmi1562.stage.MmiStageGetClassicUserDeviceName;
import com.lorvevel.libmmi1562.stage.MmiStageGetClassicUserDeviceNameRelay;
import com.lorvevel.libmmi1562.stage.MmiStageGetDeviceType;
import com.lorvevel.libmmi1562.stage.MmiStageGetFwInfo;
import com.lorvevel.libmmi1562.stage.MmiStageGetFwInfoRelay;
import com.lorvevel.libmmi1562.stage.MmiStageGetFwVersion;
import com.lorvevel.libmmi1562.stage.MmiStageGetGameMode;
import com.lorvevel.libmmi1562.stage.MmiStageGetKeyActionFromRam;
import com.lorvevel.libmmi1562.stage.MmiStageGetKeyActionFromRamRelay;
import com.lorvevel.libmmi1562.stage.MmiStageGetLinkHistory;
import com.lorvevel.libmmi1562.stage.MmiStageGetNV_A2dpParam;
import com.lorvevel.libmmi1562.stage.MmiStageGetNV_A2dpSinkLatency;
import com.lorvevel.libmmi1562.stage.MmiStageGetNV_LmpFeaturesPage0;
import com.lorvevel.libmmi1562.stage.MmiStageGetPairingModeState;
import com.lorvevel.libmmi1562.stage.MmiStageGetPassThruGain;
import com.lorvevel.libmmi1562.stage.MmiStageGetShareMode;
import com.lorvevel.libmmi1562.stage.MmiStageGetVaIndex;
import com.lorvevel.libmmi1562.stage.MmiStageGetVaIndexRelay;
import com.lorvevel.libmmi1562.stage.MmiStageLeakageDetection;
import com.lorvevel.libmmi1562.stage.MmiStageReadAncNv;
import com.lorvevel.libmmi1562.stage.MmiStageReloadNv;
import com.lorvevel.libmmi1562.stage.MmiStageReloadNvRelay;
import com.lorvevel.libmmi1562.stage.MmiStageReset;
import com.lorvevel.libmmi1562.stage.MmiStageResetRelay;
import com.lorvevel.libmmi1562.stage.MmiStageSetAncPassThruGain;
import com.lorvevel.libmmi1562.stage.MmiStageSetClassicDeviceName;
import com.lorvevel.libmmi1562.stage.MmiStageSetClassicDeviceNameRelay;
import com.lorvevel.libmmi1562.stage.MmiStageSetDeviceLink;
import com.lorvevel.libmmi1562.stage.MmiStageSetGameMode;
import com.lorvevel.libmmi1562.stage.MmiStageSetKeyActionToRam;
import com.lorvevel.libmmi1562.stage.MmiStageSetKeyActionToRamRelay;
import com.lorvevel.libmmi1562.stage.MmiStageSetPairingModeState;
import com.lorvevel.libmmi1562.stage.MmiStageSetShareMode;
import com.lorvevel.libmmi1562.stage.MmiStageSetVaIndex;
import com.lorvevel.libmmi1562.stage.MmiStageSetVaIndexRelay;
import com.lorvevel.libmmi1562.stage.MmiStageTwsGetBattery;
import com.lorvevel.libmmi1562.stage.MmiStageTwsGetBatteryRelay;
import com.lorvevel.libmmi1562.stage.MmiStage_GetTouchOnOff;
import com.lorvevel.libmmi1562.stage.MmiStage_IR_GetOnOff;
import com.lorvevel.libmmi1562.stage.MmiStage_IR_SetOnOff;
import com.lorvevel.libmmi1562.stage.MmiStage_ReclaimNvkey;
import com.lorvevel.libmmi1562.stage.MmiStage_ReclaimNvkeyRelay;
import com.lorvevel.libmmi1562.stage.MmiStage_SetTouchOnOff;
import com.lorvevel.libmmi1562.stage.MmiStage_WriteNV;
import com.lorvevel.libmmi1562.stage.MmiStage_WriteNVRelay;
import com.lorvevel.libutils.Converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LorvevelMmiMgr implements LorvevelMgrInterface {
    private static final String TAG = "LorvevelMmiMgr";
    /**
     * Default response timeout in milliseconds. mRspTimeout is reset to this after a stop-on-fail
     * or a timeout. It is static and not final, so assigning it changes the default for every
     * instance.
     */
    public static int TIMEOUT_RACE_CMD_NOT_RSP = 2000;
    public LorvevelLogger gLogger = LorvevelLogger.getInstance();
    public LorvevelMmiListenerMgr gLorvevelMmiListenerMgr;
    public AbstractHost mAbstractHost;
    public String mTargetAddr;
    public LinkParam mLinkParam;
    public Handler mHandler;
    /**
     * The partner destination taken from the 3328 report. Null means no partner was found.
     */
    private Dst mAwsPeerDst;
    /**
     * The stage whose response is awaited. Null means idle, and only then will a poll method start
     * the next queued stage.
     */
    private ILorvevelMmiStage mCurrentStage;
    /**
     * When true, any failing stage that does not retry clears the whole queue, whatever the
     * stage's own isStopWhenFail says.
     */
    private boolean mIsMgrStopWhenFail = false;
    private Timer mTimerForRspTimeout;
    private TimerTask mTimeoutTaskForRspTimeout;
    /**
     * Delay used by the next startRspTimer call. A timer that is already running keeps its old
     * delay.
     */
    private int mRspTimeout = TIMEOUT_RACE_CMD_NOT_RSP;

    /**
     * Set by startCustomizedMmiStages and never cleared here, so it also gets onStopped and
     * onRspTimeout for stages queued later by the plain request methods.
     */
    public LorvevelCustomizedApiListener customizedApiListener = null;

    /**
     * FIFO of pending stages, cast to ILorvevelMmiStage when polled. It is also the monitor for
     * dispatch. The queue is concurrent, so request methods can offer to it without holding that
     * monitor.
     */
    public Queue stageQueue = new ConcurrentLinkedQueue();

    /**
     * Guards the timer and task pair so that start and stop cannot interleave and leave two live
     * timeout tasks.
     */
    public Object timerLock = new Object();

    /**
     * Returns true when this manager consumed the packet and false when the packet was not for it.
     */
    private HostDataListener mHostDataListener = new HostDataListener() {

        @Override
        public boolean onHostPacketReceived(byte[] b) {
            byte tmp = 0;
            int race_id = 0;

            // The 16-bit command ID comes from bytes 4 and 5, and the packet type from byte 1. A
            // packet shorter than 6 bytes throws here.
            race_id = Converter.bytesToU16(b[5], b[4]);
            tmp = b[1];

            // Widened from a signed byte, so types from 0x80 upward become negative. The 0x5c and
            // 0x5d checks are unaffected.
            int packet_type = tmp;

            // The monitor is held for the whole dispatch, so the timeout task and the poll methods
            // cannot change the current stage while a response is being handled.
            synchronized (stageQueue) {
                // Notifications are checked before the current stage, so they are consumed even
                // while a stage waits for its own reply.
                if (isDeviceShareModeNotify(race_id, b, packet_type)) {
                    return true;
                }

                // A device status update notification
                boolean isUpdatePacket = false;
                isUpdatePacket = checkNotifyFromDevice(race_id, b, packet_type);
                if (isUpdatePacket) {
                    return true;
                }


                // When idle, the only packet examined is the TWS link report, and it is still
                // reported as not consumed.
                if (currentStageOf() == null) {
                    checkTwsLinkStatusChangeReport(race_id, b, packet_type);
                    return false;
                }
                // A stage exists but is not waiting yet, so the packet is left unconsumed and the
                // response timer keeps running.
                if (currentStageOf().isWaitingResp() == false) {
                    gLogger.d(TAG, "mIsWaitingResp == false");
                    return false;
                }
                if (currentStageOf() != null) {
                    // An unrelated packet during a wait is ignored and the timer keeps running for
                    // the real reply.
                    if (currentStageOf().isExpectedResp(race_id, packet_type, b) == false) {
                        gLogger.d(TAG, "not the expected race ID or Type");
                        return false;
                    }
                    // Stopped before handleResp. If the timeout task was already blocked on the
                    // monitor, it then sees its task is no longer current and returns without
                    // acting.
                    stopRspTimer();
                    currentStageOf().handleResp(race_id, b, packet_type);

                    if (currentStageOf().isRespStatusSuccess()) {
                        gLorvevelMmiListenerMgr.notifyAppListenersSuccess(currentStageOf().getSimpleName());
                    } else {
                        // The stage stays current and nothing advances. The stage itself takes the
                        // next step.
                        if (currentStageOf().doRetry()) {
                            return true;
                        } else {
                            // A failure without a retry stops everything only if the manager flag
                            // or the stage flag asks for it. Otherwise control falls through, and
                            // the next stage starts as if the failed one had succeeded.
                            if (isMgrStopWhenFail() || currentStageOf().isStopWhenFail()) {
                                gLogger.d(TAG, "stop when fail");
                                setRespTimeout(TIMEOUT_RACE_CMD_NOT_RSP);
                                // The name is captured first because currentStageOf() returns null
                                // after the next line.
                                String stageName = currentStageOf().getSimpleName();
                                setCurrentStage(null);
                                renewStageQueue();
                                gLorvevelMmiListenerMgr.onStopped(stageName);
                                if (customizedApiListener != null) {
                                    customizedApiListener.onStopped(stageName);
                                }
                                mAbstractHost.unlockScheduler("LorvevelMMI");
                                return true;
                            }
                        }
                    }

                    // Advances the queue. When it is empty, the current stage becomes null, which
                    // lets the next request start immediately, and the scheduler is released.
                    setCurrentStage((ILorvevelMmiStage) stageQueue.poll());
                    if (currentStageOf() != null) {
                        gLogger.d(TAG, "mCurrentStage = " + currentStageOf().getSimpleName());
                        currentStageOf().start();
                    } else {
                        gLogger.d(TAG, "mCurrentStage == null");
                        mAbstractHost.unlockScheduler("LorvevelMMI");
                    }
                }
                return true;
            }
        }

        @Override
        public void onHostScheduleTimeout(TxScheduler.ITxScheduledData data) {

        }
    };


    private HostStateListener mHostStateListener = new HostStateListener() {

        @Override
        public void onHostConnected() {
            gLogger.d(TAG, "onHostConnected");
            // Switches to the H4 transport before host init on every connect.
            mAbstractHost.changeTransport(AbstractTransport.Type.H4);
            mAbstractHost.init();
        }

        @Override
        public void onHostWaitingConnectable() {
        }

        @Override
        public void onHostDisconnected() {
            gLogger.d(TAG, "onHostDisconnected reopen flag: " + mAbstractHost.getReopenFlag());
            try {
                // The timer is stopped first so that no timeout fires against a queue that is
                // being cleared. Pending stages are dropped without any listener callback.
                stopRspTimer();
                synchronized (stageQueue) {
                    stageQueue.clear();
                    setCurrentStage(null);
                }
            } catch (Exception e) {
                gLogger.e(e);
            }
            // Reopens only when the host's reopen flag is set. Otherwise the manager stays idle
            // with an empty queue.
            if (mAbstractHost.getReopenFlag()) {
                mAbstractHost.reopen();
            }
        }

        @Override
        public void onHostInitialized() {
            try {
                // Anything queued before initialization is discarded, and the manager restarts
                // idle.
                mAbstractHost.changeTransport(AbstractTransport.Type.H4);
                stageQueue.clear();
                setCurrentStage(null);
            } catch (Exception e) {
                gLogger.e(e);
            }
        }

        @Override
        public void onHostError(int errorCode) {

        }

    };

    /**
     * Consumes any type 0x5d packet with ID 0x1401 that is at least 8 bytes long. The state is
     * reported only when byte 7 is 0 and byte 8 exists. A 9-byte packet with b[7]=0 reports b[8].
     * An 8-byte packet is consumed with no callback.
     */
    private boolean isDeviceShareModeNotify(int raceId, byte[] b, int packet_type) {
        boolean isUpdatePacket = false;
        if (packet_type != 0x5d) {
            return isUpdatePacket;
        }
        if (raceId != 0x1401) {
            return isUpdatePacket;
        }
        if (b.length < 8) {
            return isUpdatePacket;
        }
        gLogger.d(TAG, "isDeviceShareModeNotify");
        if (b[7] == 0 && b.length > 8) {
            byte shareModeState = b[8];
            gLorvevelMmiListenerMgr.notifyShareModeState(shareModeState);
        }
        return true;
    }

    /**
     * Recognises two notification kinds and returns true only for those, so the packet never
     * reaches the current stage.
     */
    private boolean checkNotifyFromDevice(int raceId, byte[] b, int packet_type) {
        boolean isUpdatePacket = false;

        // Status kind: type 0x5c or 0x5d, ID 0x0901, byte 8 equal to 0, and at least 10 bytes. The
        // module ID is bytes 6 and 7 with byte 7 as the high byte, so b[6]=0x02 and b[7]=0x01 give
        // 258. The status is byte 9.
        if (b.length >= 10) {
            if (b[1] == 0x5c || b[1] == 0x5d) {
                if (raceId == 0x0901) {
                    if (b[8] == 0) {
                        gLogger.d(TAG, "Get notify for status update from device.");
                        gLogger.d(TAG, "notify packet = " + Converter.byte2HexStr(b));
                        isUpdatePacket = true;
                        int moduleId = (((b[7] & 0xFF) << 8) + (b[6] & 0xFF));
                        // The listener runs on a new thread, so app callbacks do not execute while
                        // the dispatch monitor is held.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                gLogger.d(TAG, "notifyUpdateDeviceStatus: module id = " + moduleId + ", status code = " + b[9]);
                                gLorvevelMmiListenerMgr.notifyUpdateDeviceStatus(moduleId, b[9]);
                            }
                        }).start();
                        return isUpdatePacket;
                    }
                }
            }
        }
        // Data kind: type 0x5d, ID 0x2C86, and at least 9 bytes. It is reached by any packet the
        // status check did not take, including a 0x0901 packet whose byte 8 is not 0.
        if (b.length >= 9) {
            if (b[1] == 0x5d) {
                if (raceId == 0x2C86) {
                    gLogger.d(TAG, "Get notify for status update from device.");
                    gLogger.d(TAG, "notify packet = " + Converter.byte2HexStr(b));
                    isUpdatePacket = true;
                    int moduleId = (((b[7] & 0xFF) << 8) + (b[6] & 0xFF));
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The payload is every byte from offset 8 on. A 9-byte packet yields
                            // one byte.
                            byte[] data = Arrays.copyOfRange(b, 8, b.length);
                            gLogger.d(TAG, "notifyUpdateDeviceData: module id = " + moduleId);
                            gLogger.d(TAG, "notifyUpdateDeviceData: data = " + Converter.byte2HexStr(data));
                            gLorvevelMmiListenerMgr.notifyUpdateDeviceData(moduleId, data);
                        }
                    }).start();
                    return isUpdatePacket;
                }
            }
        }

        return isUpdatePacket;
    }


    /**
     * Called only while no stage is current. packet_type is not used.
     */
    private void checkTwsLinkStatusChangeReport(int raceId, byte[] b, int packet_type) {
        int i;

        switch (raceId) {
            // First phase for checking the availability of the AWS partner.
            case 3328:
                List<Dst> dstList = new ArrayList<Dst>();
                // Reads (Type, Id) byte pairs from offset 6. The bound drops a trailing odd byte:
                // for an 11-byte packet the pairs are bytes 6-7 and 8-9, and byte 10 is ignored.
                for (i = 6; i < b.length - 1; i += 2) {
                    Dst dst = new Dst();
                    dst.Type = b[i];
                    dst.Id = b[i + 1];
                    dstList.add(dst);
                }
                Dst tmp = null;
                for (Dst dst : dstList) {
                    // The first pair whose Type is 5 becomes the partner. If none matches, null is
                    // stored and listeners are told that no partner exists.
                    if (dst.Type == 5) {
                        tmp = dst;
                        break;
                    }
                }

                if (tmp == null) {
                    gLogger.d(TAG, "partner not existing");
                }
                setAwsPeerDst(tmp);
                break;
            default:
                break;
        }
    }

    /**
     * Registers both host listeners under TAG. destroy removes them under the same key.
     */
    public LorvevelMmiMgr(String mac, AbstractHost host, LinkParam linkParam, Handler handler) {
        mHandler = handler;
        gLorvevelMmiListenerMgr = new LorvevelMmiListenerMgr();
        mTargetAddr = mac;
        mAbstractHost = host;
        mAbstractHost.addHostStateListener(TAG, mHostStateListener);
        mAbstractHost.addHostDataListener(TAG, mHostDataListener);
        mLinkParam = linkParam;
    }

    public final void addListener(String token, LorvevelMmiListener listener) {
        this.gLorvevelMmiListenerMgr.addListener(token, listener);
    }

    /**
     * Releases the scheduler lock taken under "LorvevelMMI" so a run cut short cannot leave the host
     * locked.
     */
    @Override
    public final void destroy() {
        gLogger.d(TAG, "destroy()");
        // Cancels any pending response timeout before the lock is released and the listeners are
        // detached.
        stopRspTimer();
        if (mAbstractHost != null) {
            mAbstractHost.unlockScheduler("LorvevelMMI");
            mAbstractHost.removeHostStateListener(TAG);
            mAbstractHost.removeHostDataListener(TAG);
        }
        // Removes only a listener that was registered under the TAG token.
        this.gLorvevelMmiListenerMgr.removeListener(TAG);
    }


    /**
     * Takes effect for later failures in both the response path and the timeout path.
     */
    public final void setMgrStopWhenFail(boolean forceStopWhenFail) {
        this.mIsMgrStopWhenFail = forceStopWhenFail;
    }

    public final AbstractHost getHost() {
        return this.mAbstractHost;
    }


    public final LinkParam getLinkParam() {
        return this.mLinkParam;
    }


    private boolean isMgrStopWhenFail() {
        return this.mIsMgrStopWhenFail;
    }

    public final void removeListener(String token) {
        this.gLorvevelMmiListenerMgr.removeListener(token);
    }

    /**
     * Clears only the pending stages. The current stage is left as is, and callers null it
     * themselves.
     */
    public final void renewStageQueue() {
        if (stageQueue != null) {
            stageQueue.clear();
        }
    }

    /**
     * Sends raw bytes directly, bypassing the stage queue and the response timer.
     */
    public final void sendCommand(byte command[]) {
        this.mAbstractHost.send(command);
    }


    private ILorvevelMmiStage currentStageOf() {
        return this.mCurrentStage;
    }

    /**
     * Returns its argument, which every caller here ignores.
     */
    private ILorvevelMmiStage setCurrentStage(ILorvevelMmiStage mCurrentStage) {
        this.mCurrentStage = mCurrentStage;
        return mCurrentStage;
    }


    public final void setRespTimeout(int timeout) {
        this.mRspTimeout = timeout;
    }

    public final void startCustomizedMmiStages(@NonNull LinkedList<MmiStage> stageList, @NonNull LorvevelCustomizedApiListener listener) {
        // An empty list returns before the listener is stored, so the previous listener stays in
        // place.
        if (stageList.isEmpty()) {
            gLogger.d(TAG, "stageList.isEmpty()");
            return;
        }

        // Offering and polling happen under one monitor, so a response arriving in between cannot
        // start the new stages piecemeal.
        synchronized (stageQueue) {
            customizedApiListener = listener;
            for (MmiStage stage : stageList) {
                stageQueue.offer(stage);
            }
            startPollStageQueue();
        }
    }

    /**
     * Starts the head of the queue only when no stage is current. Otherwise the new stage waits
     * until the running one finishes.
     */
    public final synchronized void startPollStageQueue() {
        // Takes the instance monitor and then stageQueue. The packet handler and the timeout task
        // take stageQueue only.
        gLogger.d(TAG, "startPollStageQueue");
        synchronized (stageQueue) {
            if (currentStageOf() == null) {
                setCurrentStage((ILorvevelMmiStage) stageQueue.poll());
                if (currentStageOf() != null) {
                    currentStageOf().start();
                }
            } else {
                gLogger.d(TAG, "mCurrentStage != null");
            }
        }
    }

    /**
     * Same as startPollStageQueue without the logging. The request methods use either one.
     */
    public final synchronized void startPollStagetQueue() {
        synchronized (stageQueue) {
            if (currentStageOf() == null) {
                setCurrentStage((ILorvevelMmiStage) stageQueue.poll());
                if (currentStageOf() != null) {
                    currentStageOf().start();
                }
            }
        }
    }

    /**
     * Any previous timer is cancelled first, so at most one timeout task is live. Each call
     * creates a new Timer with its own thread.
     */
    public final void startRspTimer() {
        gLogger.d(TAG, "startRspTimer()");
        synchronized (timerLock) {
            // Already holding timerLock, which is fine because Java monitors are reentrant.
            stopRspTimer();
            this.mTimerForRspTimeout = new Timer();
            this.mTimeoutTaskForRspTimeout = new RspTimeoutTask();
            this.mTimerForRspTimeout.schedule(this.mTimeoutTaskForRspTimeout, this.mRspTimeout);

            gLogger.d(TAG, "Rsp Timer started with timeout(ms): " + this.mRspTimeout);
        }

    }


    public final void stopRspTimer() {
        // Does nothing when no timer exists. Setting the task to null is what makes an
        // already-running RspTimeoutTask return early.
        synchronized (timerLock) {
            if (this.mTimerForRspTimeout != null) {
                this.mTimerForRspTimeout.cancel();
                this.mTimerForRspTimeout = null;
            }
            if (this.mTimeoutTaskForRspTimeout != null) {
                this.mTimeoutTaskForRspTimeout.cancel();
                this.mTimeoutTaskForRspTimeout = null;
            }
        }
    }

    /**
     * Only queues the stages. They start when a later call polls the queue or when the running
     * stage finishes.
     */
    public final void saveAncData(byte[] data, boolean isSaveToAll) {
        // Reclaim is queued before the write of the same length, and the local pair comes before
        // the relay pair. The same key and argument 3 are used on both sides.
        stageQueue.offer(new MmiStage_ReclaimNvkey(this, (short) data.length));
        stageQueue.offer(new MmiStage_WriteNV(this, 57824, data, 3));
        if (isSaveToAll) {
            // Refreshes the partner destination before the relay stages that follow it.
            stageQueue.offer(new MmiStageGetAvaDst(this));
            stageQueue.offer(new MmiStage_ReclaimNvkeyRelay(this, (short) data.length));
            stageQueue.offer(new MmiStage_WriteNVRelay(this, 57824, data, 3));
        }
    }

    public final void reset(boolean isResetSelf, boolean isResetOther) {
        // The relay reset is queued ahead of the local one, so it is sent first when both flags
        // are set.
        if (isResetOther) {
            stageQueue.offer(new MmiStageResetRelay(this));
        }
        if (isResetSelf) {
            stageQueue.offer(new MmiStageReset(this));
        }
        startPollStagetQueue();
    }


    public final void turnAncOn(byte csis) {
        stageQueue.offer(new MmiStageAncOn(this, csis));
        startPollStagetQueue();
    }

    public final void turnAncOn(byte csis, byte mode) {
        stageQueue.offer(new MmiStageAncOn(this, csis, mode));
        startPollStagetQueue();
    }

    public final void turnAncOff() {
        stageQueue.offer(new MmiStageAncOff(this));
        startPollStagetQueue();
    }

    /**
     * Like most request methods here: offer, then poll. If a stage is running, the new one waits
     * its turn.
     */
    public final void checkAgentChannel() {
        stageQueue.offer(new MmiStageGetAudioChannel(this));
        startPollStageQueue();
    }


    public final void getBattery(byte target) {
        // Any target byte other than the agent's ID uses the relay stage.
        if (target == AgentPartnerEnum.AGENT.getId()) {
            stageQueue.offer(new MmiStageTwsGetBattery(this));
        } else {
            stageQueue.offer(new MmiStageTwsGetBatteryRelay(this));
        }
        startPollStageQueue();
    }

    public final void setDeviceLink(int moduleId, byte[] data) {
        stageQueue.offer(new MmiStageSetDeviceLink(this, moduleId, data));
        startPollStageQueue();
    }

    public final void getFwInfo(AgentPartnerEnum target) {
        // PARTNER queues only the relay stage and AGENT only the local one. Any other value queues
        // both, local first.
        if (target != AgentPartnerEnum.PARTNER) {
            stageQueue.offer(new MmiStageGetFwInfo(this, target));
        }
        if (target != AgentPartnerEnum.AGENT) {
            stageQueue.offer(new MmiStageGetFwInfoRelay(this, target));
        }
        startPollStageQueue();
    }

    public final void getFwVersion(AgentPartnerEnum target) {
        stageQueue.offer(new MmiStageGetFwVersion(this, target));
        startPollStageQueue();
    }

    public final void getA2dpInfo() {
        stageQueue.offer(new MmiStageGetA2dpInfo(this));
        startPollStageQueue();
    }


    public final void setPairingModeState(boolean isOn) {
        stageQueue.offer(new MmiStageSetPairingModeState(this, isOn));
        startPollStageQueue();
    }

    public final void getPairingModeState() {
        stageQueue.offer(new MmiStageGetPairingModeState(this));
        startPollStageQueue();
    }

    public final Dst getAwsPeerDst() {
        return this.mAwsPeerDst;
    }

    /**
     * Listeners are notified on every call, even when the value has not changed.
     */
    public final void setAwsPeerDst(Dst dst) {
        this.mAwsPeerDst = dst;
        if (dst != null) {
            gLorvevelMmiListenerMgr.notifyPartnerExisting(true);
        } else {
            gLorvevelMmiListenerMgr.notifyPartnerExisting(false);
        }
    }

    public final void setAgentIsRight(boolean isRight) {
        gLorvevelMmiListenerMgr.notifyAgentIsRight(isRight);
    }

    /**
     * Runs on the Timer's thread. It takes stageQueue and then timerLock, the same order as the
     * packet handler.
     */
    public class RspTimeoutTask extends TimerTask {
        @Override
        public final void run() {
            gLogger.d(TAG, "RspTimeoutTask()");
            synchronized (stageQueue) {
                synchronized (timerLock) {
                    // A task that has been replaced or stopped, for example because its response
                    // arrived while it waited for the monitor, does nothing.
                    if (mTimeoutTaskForRspTimeout != this) {
                        return;
                    }
                    stopRspTimer();
                }
                // The default timeout is restored, the timeout is reported, and the scheduler is
                // unlocked before the retry decision, so this happens even when the stage retries.
                setRespTimeout(TIMEOUT_RACE_CMD_NOT_RSP);
                gLorvevelMmiListenerMgr.onResponseTimeout();
                mAbstractHost.unlockScheduler("LorvevelMMI");
                if (currentStageOf() != null) {
                    String stageName = currentStageOf().getSimpleName();
                    gLogger.d(TAG, stageName + ": RspTimeoutTask");
                    // On retry the stage stays current, and nothing else here changes.
                    if (currentStageOf().doRetry()) {
                        gLogger.d(TAG, "doRetry() return true");
                        return;
                    }

                    // Stop-on-fail clears all pending stages and goes idle, notifying both the app
                    // listeners and the custom listener.
                    if (currentStageOf().isStopWhenFail() || isMgrStopWhenFail()) {
                        gLogger.d(TAG, "doRetry() return false, stop");
                        renewStageQueue();
                        setCurrentStage(null);
                        gLorvevelMmiListenerMgr.onStopped(stageName);
                        if (customizedApiListener != null) {
                            customizedApiListener.onStopped(stageName);
                        }
                        return;
                    }

                    // With a custom listener, the stage is dropped and reported, but the next
                    // queued stage is not started here. It waits for the next poll call.
                    if (customizedApiListener != null) {
                        gLogger.d(TAG, "mLorvevelCustomizedApiListener.onRspTimeout");
                        setCurrentStage(null);
                        customizedApiListener.onRspTimeout(stageName);
                    }
                }
            }
        }
    }

    public void getTouchStatus() {
        this.stageQueue.offer(new MmiStage_GetTouchOnOff(this));
        this.startPollStageQueue();
    }

    public void setTouchStatus(boolean enable) {
        this.stageQueue.offer(new MmiStage_SetTouchOnOff(this, enable));
        this.startPollStageQueue();
    }


    public final void getAutoPlayPauseStatus() {
        stageQueue.offer(new MmiStage_IR_GetOnOff(this));
        startPollStageQueue();
    }

    public final void setAutoPlayPauseStatus(boolean enable) {
        stageQueue.offer(new MmiStage_IR_SetOnOff(this, enable));
        startPollStageQueue();
    }

    public final void getClassicDeviceName(AgentPartnerEnum target) {
        // PARTNER skips the local pair and AGENT skips the relay pair. The default-name read
        // always precedes the user-name read on each side.
        if (target != AgentPartnerEnum.PARTNER) {
            stageQueue.offer(new MmiStageGetClassicDefaultDeviceName(this));
            stageQueue.offer(new MmiStageGetClassicUserDeviceName(this));
        }
        if (target != AgentPartnerEnum.AGENT) {
            stageQueue.offer(new MmiStageGetClassicDefaultDeviceNameRelay(this));
            stageQueue.offer(new MmiStageGetClassicUserDeviceNameRelay(this));
        }
        startPollStageQueue();
    }

    public final void setClassicDeviceName(String deviceName, boolean isSetToAll) {
        try {
            stageQueue.offer(new MmiStageSetClassicDeviceName(this, deviceName));
            if (isSetToAll) {
                stageQueue.offer(new MmiStageSetClassicDeviceNameRelay(this, deviceName));
            }
            startPollStageQueue();
        } catch (Exception e) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    gLorvevelMmiListenerMgr.onStopped("MmiStageSetClassicDeviceName");
                }
            }).start();
        }
    }


    public final void setShareMode(boolean enable) {
        stageQueue.offer(new MmiStageSetShareMode(this, enable));
        startPollStageQueue();
    }

    public final void getShareModeState() {
        stageQueue.offer(new MmiStageGetShareMode(this));
        startPollStageQueue();
    }

    public final void getLinkHistory() {
        stageQueue.offer(new MmiStageGetLinkHistory(this));
        startPollStageQueue();
    }


    public final void doLeakageDetection(boolean enable) {
        stageQueue.offer(new MmiStageLeakageDetection(this, enable));
        startPollStageQueue();
    }

    public final void sendCustomCommand(byte[] cmd, byte module) {
        stageQueue.offer(new MmiStageCommon(this, cmd, module));
        startPollStageQueue();
    }

    public final void setGameModeState(boolean enable) {
        stageQueue.offer(new MmiStageSetGameMode(this, enable));
        startPollStagetQueue();
    }

    public final void getGameModeState() {
        stageQueue.offer(new MmiStageGetGameMode(this));
        startPollStagetQueue();
    }

    public final void getDeviceType() {
        stageQueue.offer(new MmiStageGetDeviceType(this));
        startPollStagetQueue();
    }

    public final void getAncStatus() {
        stageQueue.offer(new MmiStageGetAncStatus(this));
        startPollStagetQueue();
    }
    public final void getAncData() {
        stageQueue.offer(new MmiStageReadAncNv(this));
        startPollStageQueue();
    }


    public final void getPassThruGain() {
        stageQueue.offer(new MmiStageGetPassThruGain(this));
        startPollStagetQueue();
    }

    public final void setAncPassThruGain(short ancGain) {
        stageQueue.offer(new MmiStageSetAncPassThruGain(this, ancGain));
        startPollStagetQueue();
    }

    public final void getAntennaInfo(boolean isMaster, boolean isSlave) {
        // With both flags false nothing is queued, but the poll still starts any stage already
        // pending.
        if (isMaster)
            stageQueue.offer(new MmiStageGetAntennaInfo(this));
        if (isSlave)
            stageQueue.offer(new MmiStageGetAntennaInfoRelay(this));
        startPollStagetQueue();
    }


    public final void findMe(byte volume, byte eqOrLoop, byte side) {
        stageQueue.offer(new MmiStageFindMe(this, volume, eqOrLoop, side));
        startPollStageQueue();
    }

    public final void checkPartnerExistence() {
        stageQueue.offer(new MmiStageGetAvaDst(this));
        startPollStagetQueue();
    }


    public final void setVaIndex(byte type, boolean is_both) {
        // Queue order: relay set, local set, relay reload, local reload. Both reloads get the same
        // argument.
        if (is_both)
            stageQueue.offer(new MmiStageSetVaIndexRelay(this, type));

        stageQueue.offer(new MmiStageSetVaIndex(this, type));

        if (is_both)
            stageQueue.offer(new MmiStageReloadNvRelay(this, (short) -3350));
        stageQueue.offer(new MmiStageReloadNv(this, (short) -3350));
        startPollStageQueue();
    }

    public final void getVaIndex(boolean isMaster, boolean isSlave) {
        if (isMaster)
            stageQueue.offer(new MmiStageGetVaIndex(this));
        if (isSlave)
            stageQueue.offer(new MmiStageGetVaIndexRelay(this));
        startPollStageQueue();
    }

    public final void getKeyMap(boolean isMaster, boolean isSlave) {
        if (isMaster) {
            stageQueue.offer(new MmiStageGetKeyActionFromRam(this));
        }
        if (isSlave) {
            stageQueue.offer(new MmiStageGetKeyActionFromRamRelay(this));
        }
        startPollStageQueue();
    }

    public final void setKeyMap(boolean isMaster, boolean isSlave) {
        if (isMaster) {
            stageQueue.offer(new MmiStageSetKeyActionToRam(this));
        }
        if (isSlave) {
            stageQueue.offer(new MmiStageSetKeyActionToRamRelay(this));
        }
        startPollStageQueue();
    }

    public final void getFieldTrialRelatedNV() {
        // Three reads are queued in this order and started by a single poll.
        stageQueue.offer(new MmiStageGetNV_A2dpParam(this));
        stageQueue.offer(new MmiStageGetNV_LmpFeaturesPage0(this));
        stageQueue.offer(new MmiStageGetNV_A2dpSinkLatency(this));
        startPollStageQueue();
    }
}
