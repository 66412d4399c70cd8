/*
 * Serialises the 158x MMI stages behind one queue. sendCmd queues a stage and startNextStage polls
 * the next one, while the host data listener feeds each reply to the current stage and then
 * advances or stops the run. The stageQueue object is the monitor for both the queue and
 * mCurrentStage, and a Timer guarded by mTimerLock bounds each wait for a reply. When a run ends
 * (queue drained, stop-on-fail, timeout or destroy), the host scheduler is unlocked with
 * LOCKER_KEY. Device status notifications bypass the stages entirely.
 */
package com.lorvevel.libmmi158x;

import android.os.Handler;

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
import com.lorvevel.libmmi.stage.MmiStageGetAvaDst;
import com.lorvevel.libmmi158x.stage.ILorvevelMmiStage;
import com.lorvevel.libmmi158x.stage.MmiStage;
import com.lorvevel.libmmi158x.stage.MmiStageGetAudioFeatureCapability;
import com.lorvevel.libmmi158x.stage.MmiStageGetDynamicLRStatus;
import com.lorvevel.libmmi158x.stage.MmiStageGetFwInfo;
import com.lorvevel.libmmi158x.stage.MmiStageGetFwInfoRelay;
import com.lorvevel.libmmi158x.stage.MmiStageGetKeyMap;
import com.lorvevel.libmmi158x.stage.MmiStageGetKeyMapRelay;
import com.lorvevel.libmmi158x.stage.MmiStageGetNvkeyInfo;
import com.lorvevel.libmmi158x.stage.MmiStageGetNvkeyInfoRelay;
import com.lorvevel.libmmi158x.stage.MmiStageResumeDsp;
import com.lorvevel.libmmi158x.stage.MmiStageResumeDspRelay;
import com.lorvevel.libmmi158x.stage.MmiStageSetKeyMap;
import com.lorvevel.libmmi158x.stage.MmiStageSetKeyMapRelay;
import com.lorvevel.libmmi158x.stage.MmiStageSetNvkeyInfo;
import com.lorvevel.libmmi158x.stage.MmiStageSetNvkeyInfoRelay;
import com.lorvevel.libmmi158x.stage.MmiStageSuspendDsp;
import com.lorvevel.libmmi158x.stage.MmiStageSuspendDspRelay;
import com.lorvevel.libutils.Converter;

import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs the 158x MMI stages one at a time, as LorvevelMmiMgr1568 does for its own: each reply the host
 * routes here goes to the current stage; its success or, past its retries, its failure decides
 * whether the next queued stage starts or (with stop-on-fail) the run stops. Also keeps the partner
 * destination from the device's destinations report, for the relay stages.
 */
public class LorvevelMmiMgr158x implements LorvevelMgrInterface {
    private static final String TAG = "LorvevelMmiMgr158x";
    /**
     * Released with unlockScheduler whenever a run ends, whether it drained, stopped, timed out or
     * was destroyed.
     */
    private static final String LOCKER_KEY = "AirohaMMI158x";
    public static int TIMEOUT_RACE_CMD_NOT_RSP = 2000;

    public LorvevelLogger logger = LorvevelLogger.getInstance();
    public LorvevelMmiListenerMgr gLorvevelMmiListenerMgr = new LorvevelMmiListenerMgr();
    /**
     * Also the monitor held around every change of mCurrentStage, so sendCmd, replies and timeouts
     * advance the run one at a time.
     */
    public Queue<ILorvevelMmiStage> stageQueue = new ConcurrentLinkedQueue<>();
    public Handler mHandler;
    public String name;
    public AbstractHost host;

    private final LinkParam mLinkParam;
    /**
     * Null when no run is active, and sendCmd starts a stage at once only then.
     */
    private ILorvevelMmiStage mCurrentStage;
    /**
     * Overwritten by every 0x0D00 reply the host routes here, not only replies to a stage this
     * manager started.
     */
    private Dst mAwsPeerDst;
    /**
     * When set, any stage that fails past its retries stops the run, whatever the stage's own
     * stop-on-fail says.
     */
    private boolean mIsMgrStopWhenFail = false;
    /**
     * Read when a timer is armed; a stop or a timeout puts it back to TIMEOUT_RACE_CMD_NOT_RSP, so
     * a custom value lasts only until then.
     */
    private int mRspTimeout = TIMEOUT_RACE_CMD_NOT_RSP;
    private final Object mTimerLock = new Object();
    private Timer mRspTimer;
    private TimerTask mRspTask;

    /**
     * Returns true when the packet was used here, either as a device notification or as the
     * current stage's reply.
     */
    private final HostDataListener mHostDataListener = new HostDataListener() {
        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            if (packet.length < 6) {
                return false;
            }
            // Bytes 4 (low) and 5 (high) give the race id, and byte 1 gives the race type.
            int raceId = Converter.bytesToU16(packet[5], packet[4]);
            int raceType = packet[1];
            synchronized (stageQueue) {
                if (isNotifyFromDevice(raceId, packet, raceType)) {
                    return true;
                }
                if (raceId == 0x0D00 && (raceType == 0x5B || raceType == 0x5D)) {
                    setAwsPeerDst(MmiStageGetAvaDst.findPartner(packet));
                }
                ILorvevelMmiStage stage = mCurrentStage;
                // The packet is left alone when no stage is current, when the stage is not waiting
                // for a reply, or when the packet is not the reply it expects.
                if (stage == null || !stage.isWaitingResp() || !stage.isExpectedResp(raceId, raceType, packet)) {
                    return false;
                }
                // The reply has arrived, so the pending timeout is cancelled before the stage
                // judges it.
                stopRspTimer();
                stage.handleResp(raceId, packet, raceType);
                if (stage.isRespStatusSuccess()) {
                    gLorvevelMmiListenerMgr.notifyAppListenersSuccess(stage.getSimpleName());
                } else if (stage.doRetry()) {
                    return true;
                } else if (mIsMgrStopWhenFail || stage.isStopWhenFail()) {
                    stopRun(stage.getSimpleName());
                    return true;
                }
                // Reached on success and on a failure without stop-on-fail. For example, a failing
                // stage with no retries left and both flags false starts the next stage with no
                // callback for itself.
                startNextStage();
                return true;
            }
        }

        @Override
        public void onHostScheduleTimeout(TxScheduler.ITxScheduledData data) {
        }
    };

    private final HostStateListener mHostStateListener = new HostStateListener() {
        @Override
        public void onHostConnected() {
        }

        @Override
        public void onHostWaitingConnectable() {
        }

        @Override
        public void onHostDisconnected() {
            // Cancelled so no timeout fires against a lost link; the queue is kept until the next
            // initialisation clears it.
            stopRspTimer();
            if (host.getReopenFlag()) {
                host.reopen();
            }
        }

        @Override
        public void onHostInitialized() {
            // Switches to H4, then drops every queued stage and the current one without telling
            // any listener.
            host.changeTransport(AbstractTransport.Type.H4);
            synchronized (stageQueue) {
                stageQueue.clear();
                mCurrentStage = null;
            }
        }

        @Override
        public void onHostError(int errorCode) {
        }
    };

    public LorvevelMmiMgr158x(String name, AbstractHost host, LinkParam linkParam, Handler handler) {
        this.name = name;
        this.host = host;
        this.mLinkParam = linkParam;
        this.mHandler = handler;
        host.addHostStateListener(TAG, mHostStateListener);
        host.addHostDataListener(TAG, mHostDataListener);
    }

    /**
     * A status update (0x0901, type 0x5C or 0x5D, byte 8 zero): module id in bytes 6-7
     * little-endian, status in byte 9.
     */
    private boolean isNotifyFromDevice(int raceId, byte[] packet, int raceType) {
        // Needs at least 10 bytes to read bytes 6-9. For example, bytes 6-7 = 0x12 0x00 and byte 9
        // = 0x01 report module 0x0012 with status 1.
        if (raceId != 0x0901 || (raceType != 0x5C && raceType != 0x5D) || packet.length < 10 || packet[8] != 0) {
            return false;
        }
        gLorvevelMmiListenerMgr.notifyUpdateDeviceStatus(Converter.bytesToU16(packet[7], packet[6]), packet[9]);
        return true;
    }

    /**
     * Callers hold the stageQueue monitor. An empty queue ends the run and frees the scheduler.
     */
    private void startNextStage() {
        mCurrentStage = stageQueue.poll();
        if (mCurrentStage != null) {
            logger.d(TAG, "start " + mCurrentStage.getSimpleName());
            mCurrentStage.start();
        } else {
            host.unlockScheduler(LOCKER_KEY);
        }
    }

    private void stopRun(String stageName) {
        logger.d(TAG, "stop when fail: " + stageName);
        setRespTimeout(TIMEOUT_RACE_CMD_NOT_RSP);
        stageQueue.clear();
        mCurrentStage = null;
        host.unlockScheduler(LOCKER_KEY);
        gLorvevelMmiListenerMgr.onStopped(stageName);
    }

    /**
     * Queues the stage; it starts at once when no other runs.
     */
    public final void sendCmd(ILorvevelMmiStage stage) {
        // While a stage runs, this one waits its turn; a timeout or stop-on-fail clears it from
        // the queue before it ever runs.
        synchronized (stageQueue) {
            stageQueue.offer(stage);
            if (mCurrentStage == null) {
                startNextStage();
            }
        }
    }

    /**
     * Cancels any armed timer first, so only the latest wait counts; each call starts a new Timer
     * with the current mRspTimeout in milliseconds.
     */
    public final void startRspTimer() {
        synchronized (mTimerLock) {
            stopRspTimer();
            mRspTimer = new Timer();
            mRspTask = new RspTimeoutTask();
            mRspTimer.schedule(mRspTask, mRspTimeout);
        }
    }

    public final void stopRspTimer() {
        synchronized (mTimerLock) {
            if (mRspTimer != null) {
                mRspTimer.cancel();
                mRspTimer = null;
            }
            // Clearing the task also makes a task that has already begun firing return at its
            // identity check.
            mRspTask = null;
        }
    }

    /**
     * No reply in time: the stage is retried as it allows; else the run stops, told as a stop with
     * stop-on-fail and as a timeout otherwise.
     */
    private class RspTimeoutTask extends TimerTask {
        @Override
        public void run() {
            // Takes stageQueue and then mTimerLock, the same order as the reply path, which calls
            // stopRspTimer while inside stageQueue.
            synchronized (stageQueue) {
                synchronized (mTimerLock) {
                    // The task was cancelled or replaced after it began to fire, so this timeout
                    // is stale.
                    if (mRspTask != this) {
                        return;
                    }
                    mRspTask = null;
                }
                // Reset even when the stage retries, so any later wait uses the default.
                setRespTimeout(TIMEOUT_RACE_CMD_NOT_RSP);
                ILorvevelMmiStage stage = mCurrentStage;
                if (stage != null && stage.doRetry()) {
                    return;
                }
                // Past its retries, the whole queue is dropped, not just this stage.
                stageQueue.clear();
                mCurrentStage = null;
                host.unlockScheduler(LOCKER_KEY);
                // A timeout that finds no current stage is reported as a plain timeout.
                if (stage != null && (mIsMgrStopWhenFail || stage.isStopWhenFail())) {
                    gLorvevelMmiListenerMgr.onStopped(stage.getSimpleName());
                } else {
                    gLorvevelMmiListenerMgr.onResponseTimeout();
                }
            }
        }
    }

    public final void setRespTimeout(int timeout) {
        mRspTimeout = timeout;
    }

    public final void setMgrStopWhenFail(boolean stopWhenFail) {
        mIsMgrStopWhenFail = stopWhenFail;
    }

    public final void addListener(String key, LorvevelMmiListener158x listener) {
        gLorvevelMmiListenerMgr.addListener(key, listener);
    }

    public final AbstractHost getHost() {
        return host;
    }

    public final Dst getAwsPeerDst() {
        return mAwsPeerDst;
    }

    public final void setAwsPeerDst(Dst dst) {
        mAwsPeerDst = dst;
    }

    /**
     * Which side the agent is on; the key map stages read it.
     */
    public final void setAgentIsRight(boolean isRight) {
        // Writes a static field, so the value applies to every manager in the process.
        MmiStage.gIsAgentRight = isRight;
    }

    @Override
    public final void destroy() {
        // The timer is stopped first so no timeout fires during teardown; then the queue,
        // scheduler, host listeners and app listeners are released in turn.
        stopRspTimer();
        synchronized (stageQueue) {
            stageQueue.clear();
            mCurrentStage = null;
        }
        host.unlockScheduler(LOCKER_KEY);
        host.removeHostStateListener(TAG);
        host.removeHostDataListener(TAG);
        gLorvevelMmiListenerMgr.clearListener();
    }

    public final void getFwInfo(AgentPartnerEnum role) {
        // Any role other than PARTNER goes to the agent stage, and the same holds for the NV key
        // and DSP requests below.
        sendCmd(role == AgentPartnerEnum.PARTNER ? new MmiStageGetFwInfoRelay(this) : new MmiStageGetFwInfo(this));
    }

    /**
     * If both flags are true, the agent stage is queued before the relay one; if both are false,
     * nothing is queued.
     */
    public final void getKeyMap(boolean isAgent, boolean isPartner) {
        if (isAgent) {
            sendCmd(new MmiStageGetKeyMap(this));
        }
        if (isPartner) {
            sendCmd(new MmiStageGetKeyMapRelay(this));
        }
    }

    public final void setKeyMap(boolean isAgent, boolean isPartner) {
        if (isAgent) {
            sendCmd(new MmiStageSetKeyMap(this));
        }
        if (isPartner) {
            sendCmd(new MmiStageSetKeyMapRelay(this));
        }
    }

    public final void getNvkeyInfo(AgentPartnerEnum role, short nvId) {
        sendCmd(role == AgentPartnerEnum.PARTNER ? new MmiStageGetNvkeyInfoRelay(this, nvId) : new MmiStageGetNvkeyInfo(this, nvId));
    }

    public final void setNvkeyInfo(AgentPartnerEnum role, short nvId, byte[] data) {
        sendCmd(role == AgentPartnerEnum.PARTNER ? new MmiStageSetNvkeyInfoRelay(this, nvId, data) : new MmiStageSetNvkeyInfo(this, nvId, data));
    }

    public final void suspendDsp(AgentPartnerEnum role) {
        sendCmd(role == AgentPartnerEnum.PARTNER ? new MmiStageSuspendDspRelay(this) : new MmiStageSuspendDsp(this));
    }

    public final void resumeDsp(AgentPartnerEnum role) {
        sendCmd(role == AgentPartnerEnum.PARTNER ? new MmiStageResumeDspRelay(this) : new MmiStageResumeDsp(this));
    }

    public final void getDynamicLRStatus() {
        sendCmd(new MmiStageGetDynamicLRStatus(this));
    }

    public final void getAudioFeatureCapability() {
        sendCmd(new MmiStageGetAudioFeatureCapability(this));
    }
}
