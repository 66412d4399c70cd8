/*
 * Runs MMI commands one at a time, with stageQueue acting both as the queue and as the lock for
 * all stage state. Public calls queue one or more stages; if nothing is running, the head stage
 * starts. Each host packet is first checked for device notifications, and otherwise goes to the
 * current stage when that stage expects it. A response timer on its own lock, mTimerLock, handles
 * replies that do not arrive. When a stage ends, success is reported; then the manager retries the
 * stage, stops the run, or moves on, and it releases the host scheduler once the queue is empty.
 */
package com.lorvevel.libmmi;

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
import com.lorvevel.libmmi.stage.MmiStage;
import com.lorvevel.libmmi.stage.MmiStageAncOff;
import com.lorvevel.libmmi.stage.MmiStageAncOn;
import com.lorvevel.libmmi.stage.MmiStageCheckAgentChannel;
import com.lorvevel.libmmi.stage.MmiStageCommon;
import com.lorvevel.libmmi.stage.MmiStageFindMe;
import com.lorvevel.libmmi.stage.MmiStageGetAncStatus;
import com.lorvevel.libmmi.stage.MmiStageGetAvaDst;
import com.lorvevel.libmmi.stage.MmiStageGetClassicDefaultDeviceName;
import com.lorvevel.libmmi.stage.MmiStageGetClassicDefaultDeviceNameRelay;
import com.lorvevel.libmmi.stage.MmiStageGetClassicUserDeviceName;
import com.lorvevel.libmmi.stage.MmiStageGetClassicUserDeviceNameRelay;
import com.lorvevel.libmmi.stage.MmiStageGetFwInfo;
import com.lorvevel.libmmi.stage.MmiStageGetFwInfoRelay;
import com.lorvevel.libmmi.stage.MmiStageGetFwVersion;
import com.lorvevel.libmmi.stage.MmiStageGetGameMode;
import com.lorvevel.libmmi.stage.MmiStageGetKeyMap;
import com.lorvevel.libmmi.stage.MmiStageGetKeyMapRelay;
import com.lorvevel.libmmi.stage.MmiStageGetPassThruGain;
import com.lorvevel.libmmi.stage.MmiStageGetVaIndex;
import com.lorvevel.libmmi.stage.MmiStageGetVaIndexRelay;
import com.lorvevel.libmmi.stage.MmiStageLeakageDetection;
import com.lorvevel.libmmi.stage.MmiStageReadAncNv;
import com.lorvevel.libmmi.stage.MmiStageReloadNv;
import com.lorvevel.libmmi.stage.MmiStageReloadNvRelay;
import com.lorvevel.libmmi.stage.MmiStageSetAncPassThruGain;
import com.lorvevel.libmmi.stage.MmiStageSetClassicDeviceName;
import com.lorvevel.libmmi.stage.MmiStageSetClassicDeviceNameRelay;
import com.lorvevel.libmmi.stage.MmiStageSetGameMode;
import com.lorvevel.libmmi.stage.MmiStageSetKeyMap;
import com.lorvevel.libmmi.stage.MmiStageSetKeyMapRelay;
import com.lorvevel.libmmi.stage.MmiStageSetVaIndex;
import com.lorvevel.libmmi.stage.MmiStageSetVaIndexRelay;
import com.lorvevel.libmmi.stage.MmiStageTwsGetBattery;
import com.lorvevel.libmmi.stage.MmiStage_IR_GetOnOff;
import com.lorvevel.libmmi.stage.MmiStage_IR_SetOnOff;
import com.lorvevel.libmmi.stage.MmiStage_WriteNV;
import com.lorvevel.libmmi.stage.MmiStage_WriteNVRelay;
import com.lorvevel.libutils.Converter;

import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs the MMI commands of an AB155x device as stages, one at a time: each call queues its stages,
 * the head starts, and each reply the host routes here goes to the current stage, whose result
 * reaches the listeners. A stage that fails is retried as it allows; with stop-on-fail the rest of
 * the run is dropped.
 */
public class LorvevelMmiMgr implements LorvevelMgrInterface {
    private static final String TAG = "LorvevelMmiMgr";
    /**
     * The key this manager releases the host's scheduler with, whenever a run ends, stops, times
     * out or is destroyed.
     */
    private static final String LOCKER_KEY = "LorvevelMMI";
    /**
     * Default response timeout in milliseconds. It is static and not final, so changing it affects
     * every manager that later resets to the default.
     */
    public static int TIMEOUT_RACE_CMD_NOT_RSP = 2000;

    public LorvevelLogger gLogger = LorvevelLogger.getInstance();
    public LorvevelMmiListenerMgr gLorvevelMmiListenerMgr = new LorvevelMmiListenerMgr();
    public AbstractHost mAbstractHost;
    public String mTargetAddr;
    public LinkParam mLinkParam;
    /**
     * Used to post device status updates, so those listener calls run outside the stageQueue lock.
     */
    public Handler mHandler;
    /**
     * Also the monitor that the packet handler, the timeout task, offer and the host callbacks
     * synchronize on, so only one of them changes mCurrentStage at a time.
     */
    public Queue<MmiStage> stageQueue = new ConcurrentLinkedQueue<>();

    /**
     * Null means idle: the next offer starts its first stage at once.
     */
    private MmiStage mCurrentStage;
    private Dst mAwsPeerDst;
    private boolean mIsMgrStopWhenFail = false;
    /**
     * Used for the next startRspTimer call. It returns to the default after any timeout and after
     * stopRun.
     */
    private int mRspTimeout = TIMEOUT_RACE_CMD_NOT_RSP;
    private final Object mTimerLock = new Object();
    private Timer mRspTimer;
    private TimerTask mRspTask;

    private final HostDataListener mHostDataListener = new HostDataListener() {
        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            // Too short to hold the race id read from bytes 4 and 5, so the packet is left for
            // other listeners.
            if (packet.length < 6) {
                return false;
            }
            int raceId = Converter.bytesToU16(packet[5], packet[4]);
            // Byte 1 widened to int with sign extension, so types from 0x80 up compare as negative
            // numbers.
            int raceType = packet[1];
            synchronized (stageQueue) {
                // Device notifications are checked before the current stage, so a status update is
                // never given to a stage.
                if (checkNotifyFromDevice(raceId, packet, raceType)) {
                    return true;
                }
                MmiStage stage = mCurrentStage;
                // Returns false so the packet is not taken here if no stage is running, the stage
                // is not waiting, or the stage rejects it.
                if (stage == null || !stage.isWaitingResp() || !stage.isExpectedResp(raceId, raceType, packet)) {
                    return false;
                }
                // Stopped before handleResp so that a timeout cannot fire for a reply that is
                // already being handled.
                stopRspTimer();
                stage.handleResp(raceId, packet, raceType);
                // A stage still waiting after handleResp expects more parts, so the timer is armed
                // again with the full timeout.
                if (stage.isWaitingResp()) {
                    startRspTimer();
                    return true;
                }
                if (stage.isRespStatusSuccess()) {
                    gLorvevelMmiListenerMgr.notifyAppListenersSuccess(stage.getSimpleName());
                } else if (stage.doRetry()) {
                    return true;
                } else if (mIsMgrStopWhenFail || stage.isStopWhenFail()) {
                    stopRun(stage.getSimpleName());
                    return true;
                }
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
            // Switches to H4 framing before init, so packets after initialization are parsed in
            // that format.
            mAbstractHost.changeTransport(AbstractTransport.Type.H4);
            mAbstractHost.init();
        }

        @Override
        public void onHostWaitingConnectable() {
        }

        @Override
        public void onHostDisconnected() {
            // Stopped first so a pending timeout cannot act on the stage that is about to be
            // cleared.
            stopRspTimer();
            synchronized (stageQueue) {
                stageQueue.clear();
                mCurrentStage = null;
            }
            // Reopening happens after the queue is cleared, so a reconnect starts with no stage.
            if (mAbstractHost.getReopenFlag()) {
                mAbstractHost.reopen();
            }
        }

        @Override
        public void onHostInitialized() {
            // Any stage queued before initialization finishes is dropped, and the next offer
            // starts from an empty queue.
            synchronized (stageQueue) {
                stageQueue.clear();
                mCurrentStage = null;
            }
        }

        @Override
        public void onHostError(int errorCode) {
        }
    };

    public LorvevelMmiMgr(String addr, AbstractHost host, LinkParam linkParam, Handler handler) {
        mTargetAddr = addr;
        mAbstractHost = host;
        mLinkParam = linkParam;
        mHandler = handler;
        // Both listeners are registered under TAG, which is what destroy removes.
        mAbstractHost.addHostStateListener(TAG, mHostStateListener);
        mAbstractHost.addHostDataListener(TAG, mHostDataListener);
    }

    /**
     * Device notifications, taken here whatever stage runs: a status update (0x0901, type 0x5C or
     * 0x5D, byte 8 zero: module id in bytes 6-7 little-endian, status in byte 9) and the
     * destinations report (0x0D00) when no stage waits for it, which sets the partner.
     */
    private boolean checkNotifyFromDevice(int raceId, byte[] packet, int raceType) {
        // The length check of 10 covers the highest index read here, byte 9.
        if (raceId == 0x0901 && (raceType == 0x5C || raceType == 0x5D) && packet.length >= 10 && packet[8] == 0) {
            int moduleId = Converter.bytesToU16(packet[7], packet[6]);
            byte status = packet[9];
            // moduleId and status are local copies, so the posted lambda does not depend on the
            // packet array.
            mHandler.post(() -> gLorvevelMmiListenerMgr.notifyUpdateDeviceStatus(moduleId, status));
            return true;
        }
        // instanceof is false for a null stage, so with nothing running the report is always
        // taken. A running MmiStageGetAvaDst gets the packet itself instead.
        if (raceId == 0x0D00 && !(mCurrentStage instanceof MmiStageGetAvaDst)) {
            setAwsPeerDst(MmiStageGetAvaDst.findPartner(packet));
            // With a stage running, the method returns false so that stage can still check the
            // same packet after the partner is set.
            return mCurrentStage == null;
        }
        return false;
    }

    /**
     * Callers hold the stageQueue lock. An empty queue ends the run: mCurrentStage becomes null
     * and the scheduler is released.
     */
    private void startNextStage() {
        mCurrentStage = stageQueue.poll();
        if (mCurrentStage != null) {
            gLogger.d(TAG, "start " + mCurrentStage.getSimpleName());
            mCurrentStage.start();
        } else {
            mAbstractHost.unlockScheduler(LOCKER_KEY);
        }
    }

    /**
     * Drops the rest of the run after a failure and tells the listeners which stage stopped it.
     */
    private void stopRun(String stageName) {
        gLogger.d(TAG, "stop when fail: " + stageName);
        // Resets the timeout so the next run does not inherit a longer one that a stage set.
        setRespTimeout(TIMEOUT_RACE_CMD_NOT_RSP);
        stageQueue.clear();
        mCurrentStage = null;
        mAbstractHost.unlockScheduler(LOCKER_KEY);
        // Called while the stageQueue lock is held in the packet and timeout paths, so this
        // listener must not wait on another thread that needs that lock.
        gLorvevelMmiListenerMgr.onStopped(stageName);
    }

    /**
     * Stages are queued in argument order. A call made while a run is active only adds to that
     * run's queue.
     */
    private void offer(MmiStage... stages) {
        synchronized (stageQueue) {
            for (MmiStage stage : stages) {
                stageQueue.offer(stage);
            }
            if (mCurrentStage == null) {
                startNextStage();
            }
        }
    }

    /**
     * Each call cancels any armed timer and schedules a new one-shot task mRspTimeout ms from now.
     * For example, with the default that is 2000 ms.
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
                // Timer.cancel does not stop a task that is already running, so such a task must
                // check mRspTask itself.
                mRspTimer.cancel();
                mRspTimer = null;
                mRspTask = null;
            }
        }
    }

    /**
     * No reply in time: the stage is retried as it allows; else, with stop-on-fail, the run stops,
     * and otherwise the next stage starts.
     */
    private class RspTimeoutTask extends TimerTask {
        @Override
        public void run() {
            synchronized (stageQueue) {
                synchronized (mTimerLock) {
                    // A task replaced or cancelled after it started sees mRspTask differ from
                    // itself and does nothing. The lock order is stageQueue then mTimerLock, the
                    // same order as the packet handler.
                    if (mRspTask != this) {
                        return;
                    }
                }
                setRespTimeout(TIMEOUT_RACE_CMD_NOT_RSP);
                gLorvevelMmiListenerMgr.onResponseTimeout();
                // The scheduler is released on every timeout, including when the stage is about to
                // be retried.
                mAbstractHost.unlockScheduler(LOCKER_KEY);
                MmiStage stage = mCurrentStage;
                // When doRetry returns true, the stage stays current and nothing further happens
                // here.
                if (stage == null || stage.doRetry()) {
                    return;
                }
                if (mIsMgrStopWhenFail || stage.isStopWhenFail()) {
                    stopRun(stage.getSimpleName());
                } else {
                    startNextStage();
                }
            }
        }
    }

    public final void setRespTimeout(int timeout) {
        mRspTimeout = timeout;
    }

    public final void addListener(String key, LorvevelMmiListener listener) {
        gLorvevelMmiListenerMgr.addListener(key, listener);
    }

    public final void setMgrStopWhenFail(boolean stopWhenFail) {
        mIsMgrStopWhenFail = stopWhenFail;
    }

    public final AbstractHost getHost() {
        return mAbstractHost;
    }

    public final Dst getAwsPeerDst() {
        return mAwsPeerDst;
    }

    /**
     * A null destination tells listeners that no partner exists.
     */
    public final void setAwsPeerDst(Dst dst) {
        mAwsPeerDst = dst;
        gLorvevelMmiListenerMgr.notifyPartnerExisting(dst != null);
    }

    public final void setAgentIsRight(boolean isRight) {
        // A static field, so one value is shared by every manager and stage in the process.
        MmiStage.agentIsRight = isRight;
        gLorvevelMmiListenerMgr.notifyAgentIsRight(isRight);
    }

    @Override
    public final void destroy() {
        stopRspTimer();
        synchronized (stageQueue) {
            stageQueue.clear();
            mCurrentStage = null;
        }
        // Released even if no run was active, so the scheduler is not left held after destroy.
        mAbstractHost.unlockScheduler(LOCKER_KEY);
        mAbstractHost.removeHostStateListener(TAG);
        mAbstractHost.removeHostDataListener(TAG);
        gLorvevelMmiListenerMgr.clearListener();
    }

    public final void checkAgentChannel() {
        offer(new MmiStageCheckAgentChannel(this));
    }

    public final void checkPartnerExistence() {
        offer(new MmiStageGetAvaDst(this));
    }

    public final void getBattery(byte role) {
        offer(new MmiStageTwsGetBattery(this, role));
    }

    public final void getFwVersion(AgentPartnerEnum role) {
        offer(new MmiStageGetFwVersion(this, role.getId()));
    }

    public final void getFwInfo(AgentPartnerEnum role) {
        // A partner request uses the relay stage, so it goes through the agent.
        offer(role == AgentPartnerEnum.PARTNER ? new MmiStageGetFwInfoRelay(this) : new MmiStageGetFwInfo(this));
    }

    /**
     * The default name first, then the one the user set.
     */
    public final void getClassicDeviceName(AgentPartnerEnum role) {
        if (role == AgentPartnerEnum.PARTNER) {
            // Both stages are queued in one offer, so the user name is read after the default
            // name, in the same run.
            offer(new MmiStageGetClassicDefaultDeviceNameRelay(this), new MmiStageGetClassicUserDeviceNameRelay(this));
        } else {
            offer(new MmiStageGetClassicDefaultDeviceName(this), new MmiStageGetClassicUserDeviceName(this));
        }
    }

    /**
     * A name the device cannot take (see the stages' constructors) stops the run at once.
     */
    public final void setClassicDeviceName(String deviceName, boolean isSetToPartner) {
        try {
            // The stages are constructed before offer, so if either constructor throws, neither
            // stage is queued. For example, if the relay constructor throws, the agent stage has
            // not yet been offered.
            MmiStage agent = new MmiStageSetClassicDeviceName(this, deviceName);
            if (isSetToPartner) {
                offer(agent, new MmiStageSetClassicDeviceNameRelay(this, deviceName));
            } else {
                offer(agent);
            }
        } catch (Exception e) {
            gLogger.e(e);
            // Reports the stop under the agent stage's name even when it was the relay constructor
            // that threw.
            gLorvevelMmiListenerMgr.onStopped(MmiStageSetClassicDeviceName.class.getSimpleName());
        }
    }

    public final void getKeyMap(boolean isAgent, boolean isPartner) {
        if (isAgent) {
            // Two separate offers: if the manager is idle, the agent stage starts before the
            // partner stage is queued.
            offer(new MmiStageGetKeyMap(this));
        }
        if (isPartner) {
            offer(new MmiStageGetKeyMapRelay(this));
        }
    }

    /**
     * Writes KeyActionInfo's pending gesture settings.
     */
    public final void setKeyMap(boolean isAgent, boolean isPartner) {
        if (isAgent) {
            offer(new MmiStageSetKeyMap(this));
        }
        if (isPartner) {
            offer(new MmiStageSetKeyMapRelay(this));
        }
    }

    public final void getVaIndex(boolean isAgent, boolean isPartner) {
        if (isAgent) {
            offer(new MmiStageGetVaIndex(this));
        }
        if (isPartner) {
            offer(new MmiStageGetVaIndexRelay(this));
        }
    }

    /**
     * Sets the index, then reloads its NV key (0xF2EA) so that it takes effect; the partner first.
     */
    public final void setVaIndex(byte vaIndex, boolean isSetToPartner) {
        // With isSetToPartner the order is: partner set, agent set, partner reload, agent reload.
        // Without it, only the agent set and the agent reload run.
        if (isSetToPartner) {
            offer(new MmiStageSetVaIndexRelay(this, vaIndex));
        }
        offer(new MmiStageSetVaIndex(this, vaIndex));
        if (isSetToPartner) {
            offer(new MmiStageReloadNvRelay(this, (short) 0xF2EA));
        }
        offer(new MmiStageReloadNv(this, (short) 0xF2EA));
    }

    public final void turnAncOn(byte filter, byte mode, byte syncMode) {
        offer(new MmiStageAncOn(this, filter, mode, syncMode));
    }

    public final void turnAncOff(byte syncMode) {
        offer(new MmiStageAncOff(this, syncMode));
    }

    public final void getAncStatus() {
        offer(new MmiStageGetAncStatus(this));
    }

    public final void getPassThruGain() {
        offer(new MmiStageGetPassThruGain(this));
    }

    public final void setAncPassThruGain(short gain, byte syncMode, boolean pureGainOnly) {
        offer(new MmiStageSetAncPassThruGain(this, gain, syncMode, pureGainOnly));
    }

    public final void getAncData() {
        offer(new MmiStageReadAncNv(this));
    }

    /**
     * Writes the ANC data to the NV key, and to the partner's too when asked.
     */
    public final void saveAncData(byte[] data, boolean isSaveToPartner, int nvKey) {
        // The agent is written first; the partner write runs only after the agent stage ends.
        offer(new MmiStage_WriteNV(this, nvKey, data));
        if (isSaveToPartner) {
            offer(new MmiStage_WriteNVRelay(this, nvKey, data));
        }
    }

    public final void getAutoPlayPauseStatus() {
        offer(new MmiStage_IR_GetOnOff(this));
    }

    public final void setAutoPlayPauseStatus(boolean enable) {
        offer(new MmiStage_IR_SetOnOff(this, enable));
    }

    public final void getGameModeState() {
        offer(new MmiStageGetGameMode(this));
    }

    public final void setGameModeState(boolean enable) {
        offer(new MmiStageSetGameMode(this, enable));
    }

    public final void doLeakageDetection(boolean enable) {
        offer(new MmiStageLeakageDetection(this, enable));
    }

    public final void findMe(byte doBlink, byte doRing, byte target) {
        offer(new MmiStageFindMe(this, doBlink, doRing, target));
    }

    public final void sendCustomCommand(byte[] request, byte respType) {
        // respType is passed to the stage along with the request bytes.
        offer(new MmiStageCommon(this, request, respType));
    }
}
