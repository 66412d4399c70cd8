/*
 * Runs a firmware update for a single device or for an agent and partner pair by holding a queue
 * of stage objects and running them one at a time over a host link. Each public query, start or
 * commit method refills stagesQueue through renewStageQueue2 and starts the first stage.
 * hostDataListener hands each received packet to currentStage and, when that stage completes,
 * drops the stages it marks for skipping before starting the next one. Response and retry timers,
 * or a long-packet timer thread, call RetryTask or retryAction to resend or abort, and
 * hostStateListener handles disconnects and re-initialisation during a role switch or commit.
 * Shared flags such as isCommitting, isRoleSwitching, isCancelPending and isDeviceCancelled decide
 * which branch each callback takes.
 */
package com.lorvevel.libfota1568.fota;

import android.content.Context;
import android.os.Handler;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.fota.actionEnum.DualActionEnum;
import com.lorvevel.libfota1568.fota.actionEnum.SingleActionEnum;
import com.lorvevel.libfota1568.fota.fotaError.FotaErrorMsg;
import com.lorvevel.libfota1568.fota.fotaSetting.FotaDualSettings;
import com.lorvevel.libfota1568.fota.fotaSetting.FotaSingleSettings;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libfota1568.fota.stage.FotaStage_00_Start;
import com.lorvevel.libfota1568.fota.stage.FotaStage_06_Cancel;
import com.lorvevel.libfota1568.fota.stage.FotaStage_07_TwsQueryTransmitInterval;
import com.lorvevel.libfota1568.fota.stage.ILorvevelFotaStage;
import com.lorvevel.libfota1568.fota.stage.ILorvevelFotaStage.SKIP_TYPE;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_00_InquiryFota;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_00_QueryState;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_01_StartTranscation;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_04_CheckIntegrity;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_05_Commit;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_11_DiffFlashPartitionEraseStorage;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_12_ProgramDiffFotaStorage;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_13_GetPartitionEraseStatusStorage;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_13_GetPartitionEraseStatusStorageExt;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_14_ComparePartitionV2Storage;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_14_ComparePartitionV2StorageExt;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_WriteState;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStageRoleSwitch;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStageTwsCommit;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStageTwsQueryPartition;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStageTwsWriteState;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_00_CheckAgentChannel;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_00_GetAgentClientVersion;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_00_TwsGetBatery;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_00_TwsQueryState;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_01_TwsStartTranscation;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_21_TwsDiffFlashPartitionEraseStorage;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_22_TwsProgramDiffFotaStorage;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_23_TwsGetPartitionEraseStatusStorage;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_23_TwsGetPartitionEraseStatusStorageExt;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_24_TwsComparePartitionV2Storage;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_24_TwsComparePartitionV2StorageExt;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.HostDataListener;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;
import com.yl.lib.privacy_replace.PrivacyFile;
import com.yl.lib.privacy_replace.PrivacyFileInputStream;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Each stage is built with this manager passed in, so stages read settings, streams and shared
 * state from it and report back through its methods.
 */
public class LorvevelRaceOtaMgr implements ILorvevelFotaMgr {

    private static final String TAG = "LorvevelRaceFotaMgr";
    /**
     * 即 ROM 文件的起始地址
     */
    public static final int ROM_START_ADDRESS = 0x00;
    protected LorvevelLogger logger = LorvevelLogger.getInstance();
    protected AbstractHost host;
    protected LorvevelLinker linker;
    /**
     * Holds 0xFFFF until setHistoryState stores the 16-bit state decoded from a query response.
     */
    protected int historyState = 0xFFFF;
    /**
     * Holds 0xFFFF until setAgentClientFotaState stores the agent's 16-bit state.
     */
    protected int agentState = 0xFFFF;
    /**
     * Holds 0xFFFF until setAgentClientFotaState stores the partner's 16-bit state.
     */
    protected int partnerState = 0xFFFF;
    protected String fotaVersion;
    private String mAgentVersion;
    private String mClientVersion;
    private boolean mIsCientExisting;
    /**
     * Chooses the mode byte in sendCancelCmdByReason (0x03 when true, 0x01 when false) and the
     * mode given to the cancel stage; cancelFota overwrites it.
     */
    protected boolean mIsDual = false;
    /**
     * Number of stages queued when polling began; the denominator of the overall progress value.
     */
    protected int totalStageCount;
    /**
     * Count of finished stages, including stages skipped after a partial-skip result, so progress
     * keeps moving when stages are dropped.
     */
    protected int completedStageCount;

    protected FotaSingleSettings singleSettings = new FotaSingleSettings();
    protected FotaDualSettings dualSettings = new FotaDualSettings();
    protected boolean flashOperationAllowed = true;
    private long mFotaInputStreamSize;
    private int mFotaPartitionLength;
    private int mFotaPartitionLengthPartner;
    /**
     * These partition and storage values stay at 0xFF until their setters run.
     */
    private int mFotaPartitionStartAddress = 0xFF;
    private int mFotaPartitionStartAddressPartner = 0xFF;
    private byte mFotaStorageType = (byte) 0xFF;
    private byte mFotaStorageTypePartner = (byte) 0xFF;
    private byte mPartitionId = 0x00;
    private ILorvevelFotaStage.SKIP_TYPE mClientSkipType;

    protected InputStream fotaInputStream;
    protected InputStream fotaInputStreamPartner;

    /**
     * Replaced, not only cleared, by renewStageQueue2 and regenerateStageQueue, so never keep a
     * reference to it across a stage change. It is a ConcurrentLinkedQueue because timer threads,
     * the long-packet thread and the packet listener all poll or clear it.
     */
    protected Queue<ILorvevelFotaStage> stagesQueue;
    /**
     * The stage whose responses are being awaited; it is polled out of stagesQueue, so it is no
     * longer counted in the queue's size.
     */
    protected ILorvevelFotaStage currentStage;
    /**
     * Guards creation and cancelling of mTimerForRspTimeout and mTimerForRetryTask.
     */
    ReentrantLock rspTimerLocker = new ReentrantLock();
    /**
     * Guards replacing and stopping mTimerForLongPacket.
     */
    ReentrantLock longPacketTimerLocker = new ReentrantLock();

    protected Context context;
    /**
     * Plain list walked by every notify method; each entry receives every event.
     */
    private LinkedList<OnLorvevelFotaStatusClientAppListener> mAppLayerListeners;
    private boolean mQueryAddressIsUnreasonable = false;
    /**
     * A Thread subclass rather than a java.util.Timer; see LongPacketTimer.
     */
    private LongPacketTimer mTimerForLongPacket;
    private Timer mTimerForRspTimeout;
    private Timer mTimerForRetryTask;
    private Timer mTimerSendCancelCmd;
    private Timer mTimerReconnect;
    private Timer mTimerActiveDisconnect;
    /**
     * 9000 ms wait before retrying when a stage has sent all its commands but has not completed.
     */
    private int TIMEOUT_FOR_RETRY = 9 * 1000;
    /**
     * 3500 ms; LongPacketTimer counts its 2 ms sleeps up to this value before each check.
     */
    private int TIMEOUT_LONG_PACKET = (int) (3.5 * 1000);
    private boolean mIsLongPacketMode = false;
    /**
     * Largest number of responses that may be pending in long-packet mode; LongPacketTimer sends
     * another command only while fewer than this are outstanding.
     */
    private int mLongPacketCmdCount = 1;
    private int RECONNECT_RETRY_COUNTER = 10;
    private boolean mIsReconnected = false;

    /**
     * Set when a cancel arrives mid role switch; onHostInitialized then sends the cancel, and
     * CancelTask skips sending it.
     */
    protected boolean isCancelPending = false;
    protected boolean isRoleSwitching = false;
    protected boolean isCommitting = false;
    /**
     * Once set by a device cancel request, hostDataListener drops every packet until a query or
     * start method clears it.
     */
    protected boolean isDeviceCancelled = false;
    /**
     * When a commit ends in a disconnect, this decides whether the host is reopened or FOTA is
     * marked as stopped.
     */
    protected boolean isReopenRequired = false;

    /**
     * Volatile because timer threads, the long-packet thread and host callbacks read and write it.
     */
    protected volatile boolean isFotaRunning = false;
    /**
     * Static, so every instance shares it; CancelTask resets it to AGENT, and setProgressRoleIndex
     * changes it.
     */
    public static AgentPartnerEnum mProgressRoleIndex = AgentPartnerEnum.AGENT;
    protected DualActionEnum dualAction = DualActionEnum.UNKNOWN;
    protected SingleActionEnum singleAction = SingleActionEnum.UNKNOWN;
    private byte mPowerMode = 0x01;
    private boolean mIsAgentRight = false;
    private boolean mIsAgentRightBeforeRHO;
    /**
     * Raised by doRoleSwitch and by each commit start; once it is above 3 the role switch or
     * commit is abandoned. Nothing in this class lowers it, so the limit counts every attempt made
     * through this object.
     */
    protected int rhoOrCommitCount = 0;
    /**
     * Default of 50; the query overloads that take a threshold overwrite it, and getBatteryThrd
     * exposes it.
     */
    protected int batteryThreshold = 50;

    /**
     * Builds a fresh linker from the given context.
     */
    public LorvevelRaceOtaMgr(Context context) {
        this.context = context;
        init(new LorvevelLinker(context));
    }

    /**
     * Reuses an existing linker and takes the context from it.
     */
    public LorvevelRaceOtaMgr(LorvevelLinker linker) {
        this.context = linker.getContext();
        init(linker);
    }

    private void init(LorvevelLinker linker) {
        this.linker = linker;

        // Listeners are kept only in this list; registerListener and unregisterListener edit it.
        this.mAppLayerListeners = new LinkedList<OnLorvevelFotaStatusClientAppListener>();

    }

    /**
     * Cancels in whichever mode the last run used.
     */
    public void cancel() {
        cancelFota(mIsDual);
    }

    public void cancelSingleFota() {
        cancelFota(false);
    }

    /**
     * Tears down the running flow at once and sends the device cancel 2000 ms later through
     * CancelTask. It does nothing while a commit is in progress. During a role switch it also sets
     * isCancelPending, which makes CancelTask skip the send so that onHostInitialized sends it
     * after the link comes back.
     */
    private void cancelFota(boolean isDual) {

        this.logger.d(TAG, "cancelFota(" + isDual + ")");
        // Checked first, so a cancel during commit leaves timers, stage and queue untouched.
        if (isCommitting) {
            this.logger.d(TAG, "cancelFota: mIsDoingCommit = " + isCommitting);
            return;
        }

        // during a role switch the cancel command is sent once the host is initialized again
        if (isRoleSwitching) {
            isCancelPending = true;
        }

        // Timers are stopped before the stage so a pending RetryTask or long-packet retry cannot
        // resend commands for the stage being stopped.
        stopLongPacketTimer();
        stopRspRelatedTimers();

        // Only one delayed cancel exists at a time; a repeated call restarts the 2000 ms wait.
        if (mTimerSendCancelCmd != null) {
            mTimerSendCancelCmd.cancel();
            mTimerSendCancelCmd = null;
            this.logger.d(TAG, "mTimerSendCancelCmd.cancel()");
        }

        if (currentStage != null) {
            this.logger.d(TAG, "stopping: " + currentStage.getClass().getSimpleName());
            currentStage.stop();
        }

        // Clearing the queue means no later completion can start another stage before the cancel
        // stage replaces it.
        if (this.stagesQueue != null) {
            this.stagesQueue.clear();
        }

        // Stored so the cancel stage built later by startSendCancelCmd uses the mode requested
        // here.
        mIsDual = isDual;

        this.logger.d(TAG, "mTimerSendCancelCmd delay 2000ms");
        mTimerSendCancelCmd = new Timer();
        mTimerSendCancelCmd.schedule(new CancelTask(), 2000);
    }

    public boolean checkAgentIsRight() {
        return this.mIsAgentRight;
    }

    /**
     * Stops timers and detaches both host listeners by the TAG key; the stage queue and app
     * listeners are left as they are.
     */
    public void destroy() {
        this.logger.e(TAG, "destroy()");
        isFotaRunning = false;
        stopRspRelatedTimers();
        stopLongPacketTimer();
        if (host != null) {
            host.removeHostStateListener(TAG);
            host.removeHostDataListener(TAG);
        }
    }

    /**
     * Queues a single role-switch stage. The current agent side is saved first so setAgentIsRight
     * can tell when the switch has taken effect. On the fourth call the count reaches 4, which is
     * above 3, so the errors are reported and nothing is started.
     */
    public void doRoleSwitch() {
        this.logger.d(TAG, "doRoleSwitch()");
        isDeviceCancelled = false;
        this.isRoleSwitching = true;
        mIsAgentRightBeforeRHO = mIsAgentRight;
        rhoOrCommitCount++;
        renewStageQueue2();
        // The check comes after renewStageQueue2, so when the limit is exceeded the queue is left
        // empty and no stage runs.
        if (rhoOrCommitCount > 3) {
            notifyAppListenerError("RHO more than 3 times");
            notifyErrorCode(LorvevelFotaErrorEnum.RHO_FAIL);
            return;
        }
        this.stagesQueue.offer(new FotaStageRoleSwitch(this));
        startPollStageQueue();
    }

    public void enableFileSystemQuery(boolean query) {
    }

    public void enableLongPacketMode(boolean isLongPacketMode) {
        this.mIsLongPacketMode = isLongPacketMode;
    }

    /**
     * Looks the enum up again by its ordinal and asks FotaErrorMsg for its text; "Unknown Error"
     * is the fallback.
     */
    public String findErrorMsg(LorvevelFotaErrorEnum output) {
        String errorMsg = "Unknown Error";
        int idx = output.ordinal();
        LorvevelFotaErrorEnum[] error_arr = LorvevelFotaErrorEnum.values();
        if (idx < error_arr.length) {
            errorMsg = FotaErrorMsg.findErrorMsg(error_arr[idx]);
        }

        return errorMsg;
    }

    public int getBatteryThrd() {
        logger.d(TAG, "battery thrd: " + batteryThreshold);
        return batteryThreshold;
    }

    public SKIP_TYPE getClientSkipType() {
        return mClientSkipType;
    }

    public FotaDualSettings getFotaDualSettings() {
        return dualSettings;
    }

    public InputStream getFotaInputStream() {
        return fotaInputStream;
    }

    public InputStream getFotaInputStreamPartner() {
        return fotaInputStreamPartner;
    }

    /**
     * Narrows the stored long size to int.
     */
    public int getFotaInputStreamSize() {
        return (int) mFotaInputStreamSize;
    }

    public int getFotaPartitionLength() {
        return mFotaPartitionLength;
    }

    public int getFotaPartitionLengthPartner() {
        return mFotaPartitionLengthPartner;
    }

    public int getFotaPartitionStartAddress() {
        return mFotaPartitionStartAddress;
    }

    public int getFotaPartitionStartAddressPartner() {
        return mFotaPartitionStartAddressPartner;
    }

    public FotaSingleSettings getFotaSingleSettings() {
        return singleSettings;
    }

    /**
     * The pre-poll size is static on FotaStage, so it applies to every stage and every manager
     * instance.
     */
    public int getFotaStagePrePollSize() {
        return FotaStage.getPrePollSize();
    }

    public byte getFotaStorageType() {
        return mFotaStorageType;
    }

    public AbstractHost getHost() {
        return this.host;
    }

    public int getLongPacketCmdCount() {
        return mLongPacketCmdCount;
    }

    public byte getPowerMode() {
        return this.mPowerMode;
    }

    /**
     * Clearing the FOTA-started flag turns off the 0x10 packet filter in hostDataListener, so
     * version responses outside a FOTA session get through.
     */
    public void getSingleFwVersion() {
        isDeviceCancelled = false;
        logger.d(TAG, "getSingleFwVersion");
        renewStageQueue2();
        RacePacket.setIsFotaStarted(false);
        this.stagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, AgentPartnerEnum.AGENT.getId()));
        startPollStageQueue();
    }

    /**
     * Queues the agent version query, then the partner version query, and runs them in that order.
     */
    public void getTwsFwVersion() {
        isDeviceCancelled = false;
        logger.d(TAG, "getTwsFwVersion");
        renewStageQueue2();
        RacePacket.setIsFotaStarted(false);
        this.stagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, AgentPartnerEnum.AGENT.getId()));
        this.stagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, AgentPartnerEnum.PARTNER.getId()));
        startPollStageQueue();
    }

    protected boolean adaptiveBgFota = false;

    //adaptive background FOTA
    public boolean isAdaptiveBGFOTA() {
        return adaptiveBgFota;
    }

    /**
     * True only while stages are still waiting; the running stage has been polled out, so with one
     * stage left running this returns false.
     */
    public boolean isBusy() {
        return stagesQueue != null && stagesQueue.size() != 0;
    }

    public boolean isLongPacketMode() {
        return this.mIsLongPacketMode;
    }

    /**
     * Null entries in the listener list are skipped here and in every other notify method.
     */
    public void notifyAppListenerError(String msg) {
        this.logger.d(TAG, "notifyAppListenerError: " + msg);
        for (OnLorvevelFotaStatusClientAppListener listener : this.mAppLayerListeners) {
            if (listener != null) {
                listener.notifyError(msg);
            }
        }
    }

    public void notifyAppListnerStatus(String msg) {

        this.logger.d(TAG, msg);
        for (OnLorvevelFotaStatusClientAppListener listener : mAppLayerListeners) {
            if (listener != null) {
                listener.notifyStatus(msg);
            }
        }
    }

    public void notifyBatteryStatus(byte agentOrPartner, int batteryStatus) {
        for (OnLorvevelFotaStatusClientAppListener listener : this.mAppLayerListeners) {
            if (listener != null) {
                listener.onBatteryStatusReceived(agentOrPartner, batteryStatus);
            }
        }
    }

    private void notifyAgentIsRight(boolean isRight) {
        this.logger.d(TAG, "agent is right?: " + isRight);
        for (OnLorvevelFotaStatusClientAppListener listener : this.mAppLayerListeners) {
            if (listener != null) {
                listener.onAgentChannelReceived(isRight);
            }
        }
    }

    private void notifyAppListenerCompleted(String msg) {
        this.logger.d(TAG, msg);
        for (OnLorvevelFotaStatusClientAppListener listener : mAppLayerListeners) {
            if (listener != null) {
                listener.notifyCompleted(msg);
            }
        }
    }

    /**
     * Has no body in this class; subclasses can override it to receive the error enums that the
     * flow reports next to the text errors.
     */
    public void notifyErrorCode(LorvevelFotaErrorEnum errorCode) {

    }

    private void notifyClientExistence(boolean isClientExisting) {
        for (OnLorvevelFotaStatusClientAppListener listener : mAppLayerListeners) {
        }
    }

    /**
     * The new action is stored before listeners are called, so a listener reading singleAction
     * sees the new value.
     */
    private void notifySingleAction(SingleActionEnum newAction) {
        singleAction = newAction;
        for (OnLorvevelFotaStatusClientAppListener listener : mAppLayerListeners) {
            if (listener != null) {
                listener.onAvailableSingleActionUpdated(newAction);
            }
        }
    }

    /**
     * Only in long-packet mode does the device's interval become the global FotaStage poll delay;
     * listeners are told in both modes.
     */
    public void notifyTransmitInterval(byte agentOrPartner, short transmit_interval_ms) {
        logger.d(TAG, "notifyTransmitInterval role: " + agentOrPartner + ", transmit_interval_ms: " + transmit_interval_ms);
        if (isLongPacketMode()) {
            FotaStage.setDelayPollTime(transmit_interval_ms);
        }
        for (OnLorvevelFotaStatusClientAppListener listener : mAppLayerListeners) {
            if (listener != null) {
                listener.onTransmitIntervalUpdated(agentOrPartner, transmit_interval_ms);
            }
        }
    }

    private void notifyStageEnum(byte agentOrPartner, String hexStr, int enum_value) {
        for (OnLorvevelFotaStatusClientAppListener listener : mAppLayerListeners) {
            if (listener != null) {
                listener.notifyStateEnum(agentOrPartner, hexStr, enum_value);
            }
        }
    }

    /**
     * Hook called after setHistoryState has stored the new state.
     */
    protected void onHistoryStateUpdated() {
    }

    /**
     * Hook called after setAgentClientFotaState has stored both states.
     */
    protected void onAgentClientStateUpdated() {
    }

    /**
     * Hook called from onHostInitialized before a pending cancel or a resume is handled.
     */
    protected void onHostReady() {
    }

    /**
     * Hook called when a role switch is seen to finish: from setAgentIsRight, from isDeviceRhoDone
     * and from onHostInitialized. It can therefore run more than once for one switch.
     */
    protected void onRoleSwitchCompleted() {
    }

    /**
     * Called from onHostDisconnected when the link drops during a role switch, just before the
     * host is reopened.
     */
    protected void notifyRhoHappened() {
        for (OnLorvevelFotaStatusClientAppListener listener : mAppLayerListeners) {
            if (listener != null) {
                listener.onRHO();
            }
        }
    }

    /**
     * Called from onHostDisconnected when the link drops while a commit is running.
     */
    protected void notifyFotaCompleted() {
        for (OnLorvevelFotaStatusClientAppListener listener : mAppLayerListeners) {
            if (listener != null) {
                listener.onFotaComplete();
            }
        }
    }

    protected void notifyInterrupted(String msg) {
        this.logger.d(TAG, msg);
        for (OnLorvevelFotaStatusClientAppListener listener : mAppLayerListeners) {
            if (listener != null) {
                listener.notifyInterrupted(msg);
            }
        }
    }

    /**
     * Hook run by startThreadToQuery after the queue and current stage are cleared; a subclass
     * restarts querying here.
     */
    protected void onQueryStarted() {
    }

    /**
     * Hook for a disconnect while FOTA runs and neither a commit nor a role switch is in progress.
     */
    protected void onUnexpectedDisconnected() {

    }

    /**
     * Queue order: agent channel check, battery for roles 0 and 1, versions for roles 0 and 1,
     * then the dual state query.
     */
    public void queryDualFotaInfo() {
        isDeviceCancelled = false;
        logger.d(TAG, "queryDualFotaInfo");
        renewStageQueue2();
        this.stagesQueue.offer(new FotaStage_00_CheckAgentChannel(this));
        this.stagesQueue.offer(new FotaStage_00_TwsGetBatery(this, (byte) 0));
        this.stagesQueue.offer(new FotaStage_00_TwsGetBatery(this, (byte) 1));
        this.stagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, (byte) 0));
        this.stagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, (byte) 1));
        this.stagesQueue.offer(new FotaStage_00_TwsQueryState(this));
        startPollStageQueue();
    }

    /**
     * Queue order: battery for role 0, version for role 0, then the single-device state query.
     */
    public void querySingleFotaInfo() {
        isDeviceCancelled = false;
        logger.d(TAG, "querySingleFotaInfo");
        renewStageQueue2();
        this.stagesQueue.offer(new FotaStage_00_TwsGetBatery(this, (byte) 0));
        this.stagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, (byte) 0));
        this.stagesQueue.offer(new FotaStage_00_QueryState(this));
        startPollStageQueue();
    }

    /**
     * No duplicate check is made, so a listener added twice receives every event twice.
     */
    public void registerListener(OnLorvevelFotaStatusClientAppListener listener) {
        mAppLayerListeners.add(listener);
    }

    /**
     * Overall percent = (stage fraction + finished stages) × 100 / total stages. With 50 of 200
     * tasks done, 3 stages finished and 10 stages total: (0.25 + 3) × 100 / 10 = 32.5, logged as
     * 32. Only the log uses the percent; listeners get the four raw counts. A totalCount of 0
     * gives a float NaN or infinity in the logged value.
     */
    protected void notifyProgressUpdated(AgentPartnerEnum agentOrPartner, ILorvevelFotaStage stage, int completedCount, int totalCount) {
        float fPercentageDouble = (completedCount / ((float) totalCount) + this.completedStageCount) * 100 / this.totalStageCount;
        int fPercentage = (int) fPercentageDouble;
        String progressText = stage.getClass().getSimpleName();
        this.logger.d(TAG, "over-all progress: " + fPercentage);
        for (OnLorvevelFotaStatusClientAppListener listener : this.mAppLayerListeners) {
            if (listener != null) {
                listener.onProgressUpdated(progressText, this.completedStageCount, this.totalStageCount, completedCount, totalCount);
            }
        }
    }

    /**
     * Both arrays need at least two bytes. Each is read as a little-endian 16-bit value: bytes
     * {0x34, 0x12} give 0x1234. The raw hex and the value go to listeners tagged agent or partner
     * before the fields are stored.
     */
    public void setAgentClientFotaState(byte[] agentState, byte[] partnerState) {
        final String str1 = Converter.byte2HexStr(agentState);
        logger.d(TAG, "RACE_FOTA_DUAL_DEVICES_QUERY_STATE agent state: " + str1);
        notifyStageEnum(AgentPartnerEnum.AGENT.getId(), str1, Converter.bytesToU16(agentState[1], agentState[0]));

        final String str2 = Converter.byte2HexStr(partnerState);
        logger.d(TAG, "RACE_FOTA_DUAL_DEVICES_QUERY_STATE partner state: " + str2);
        notifyStageEnum(AgentPartnerEnum.PARTNER.getId(), str2, Converter.bytesToU16(partnerState[1], partnerState[0]));

        // little-endian 16-bit states
        int agent_int = (0x00FF & agentState[0]) | ((0x00FF & agentState[1]) << 8);
        this.agentState = agent_int;
        int partner_int = (0x00FF & partnerState[0]) | ((0x00FF & partnerState[1]) << 8);
        this.partnerState = partner_int;
        onAgentClientStateUpdated();
    }

    /**
     * A change of agent side while isRoleSwitching is set is taken as the end of the switch: the
     * flag is cleared and onRoleSwitchCompleted runs before listeners are told.
     */
    public void setAgentIsRight(boolean isRight) {
        this.mIsAgentRight = isRight;

        // the agent side changed during a role switch: RHO is done
        if (isRoleSwitching && mIsAgentRightBeforeRHO != isRight) {
            isRoleSwitching = false;
            onRoleSwitchCompleted();
        }
        notifyAgentIsRight(isRight);
    }

    /**
     * Converts the reply bytes to text with hexToAsciiString, keeps it, and reports it under the
     * agent id.
     */
    public void setAgentVersion(byte[] version) {
        mAgentVersion = Converter.hexToAsciiString(version);
        for (OnLorvevelFotaStatusClientAppListener listener : mAppLayerListeners) {
            if (listener != null) {
                listener.onVersionReceived(AgentPartnerEnum.AGENT.getId(), mAgentVersion);
            }
        }
    }

    public void setClientSkipType(SKIP_TYPE skipType) {
        mClientSkipType = skipType;
    }

    /**
     * Same conversion as setAgentVersion, reported under the partner id.
     */
    public void setClientVersion(byte[] version) {
        mClientVersion = Converter.hexToAsciiString(version);
        for (OnLorvevelFotaStatusClientAppListener listener : mAppLayerListeners) {
            if (listener != null) {
                listener.onVersionReceived(AgentPartnerEnum.PARTNER.getId(), mClientVersion);
            }
        }
    }

    public void setFlashOperationAllowed(boolean flashOperationAllowed) {
        this.flashOperationAllowed = flashOperationAllowed;
    }

    public void setFotaPartitionLength(int fotaPartitionLength) {
        this.mFotaPartitionLength = fotaPartitionLength;
    }

    public void setFotaPartitionLengthPartner(int fotaPartitionLength) {
        this.mFotaPartitionLengthPartner = fotaPartitionLength;
    }

    public void setFotaPartitionStartAddress(int addressInt) {
        mFotaPartitionStartAddress = addressInt;
    }

    public void setFotaPartitionStartAddressPartner(int addressInt) {
        mFotaPartitionStartAddressPartner = addressInt;
    }

    /**
     * Static setting, so it also affects stages of any other manager instance.
     */
    public void setFotaStagePrePollSize(int prePollSize) {
        FotaStage.setPrePollSize(prePollSize);
    }

    public void setFotaStorageType(byte storageType) {
        this.mFotaStorageType = storageType;
    }

    /**
     * Needs at least two bytes, read little-endian as in setAgentClientFotaState; the value is
     * reported tagged as agent and then stored.
     */
    public void setHistoryState(byte[] historyState) {
        final String str;
        str = Converter.byte2HexStr(historyState);
        logger.d(TAG, "RACE_FOTA_QUERY_STATE resp state: " + str);
        notifyStageEnum(AgentPartnerEnum.AGENT.getId(), str, Converter.bytesToU16(historyState[1], historyState[0]));
        //fota state, masked with 0xFF to avoid sign extension of the bytes
        int state_int;
        state_int = (0x00FF & historyState[0]) | ((0x00FF & historyState[1]) << 8);
        this.historyState = state_int;
        onHistoryStateUpdated();
    }

    public void setLongPacketCmdCount(int count) {
        this.mLongPacketCmdCount = count;
    }

    /**
     * Writes the static poll delay; the start methods and notifyTransmitInterval in long-packet
     * mode overwrite it later.
     */
    public void setLongPacketCmdDelay(int delayTime) {
        FotaStage.setDelayPollTime(delayTime);
    }

    /**
     * Written into both current settings objects; a start method given a new settings object
     * replaces these values.
     */
    public void setPageCountOfEachWriteCmd(int pageCount) {
        singleSettings.pageCountOfWriteFlashCmd = pageCount;
        dualSettings.pageCountOfWriteFlashCmd = pageCount;
    }

    public void setPartitionId(byte id) {
        this.mPartitionId = id;
    }

    /**
     * The static FotaStage values are set from dualSettings before the ROM check, so they are
     * already changed when the exception for a null agent ROM is thrown. A null partner ROM falls
     * back to the agent bytes.
     */
    public void startDualFotaExt(byte[] agentROM, byte[] partnerROM, FotaDualSettings dualSettings, int programPartitionLength) throws IllegalArgumentException {
        isDeviceCancelled = false;
        logger.d(TAG, "startDualFotaExt Ver:2.11.1.2022111412");
        this.dualSettings = dualSettings;
        FotaStage.setDelayPollTime(dualSettings.programInterval);
        FotaStage.setPrePollSize(this.dualSettings.programSlidingWindow);
        FotaStage.gPageCountOfWriteCmd = this.dualSettings.pageCountOfWriteFlashCmd;
        FotaStage.setExtReadPartLen(programPartitionLength);
        if (agentROM != null) {
            this.fotaInputStream = new ByteArrayInputStream(agentROM);
        } else {
            throw new IllegalArgumentException("file null");
        }
        if (partnerROM != null) {
            this.fotaInputStreamPartner = new ByteArrayInputStream(partnerROM);
        } else {
            // A second stream over the same bytes, so agent and partner reads keep separate
            // positions.
            this.fotaInputStreamPartner = new ByteArrayInputStream(agentROM);
        }
        startTwsResumableEraseFotaV2StorageExt();
    }

    /**
     * Replaces the long-packet thread with a new one. The untimed tryLock is tried first and the
     * timed wait of up to TIMEOUT_FLOW_LOCKER ms only runs when it fails; if neither gets the
     * lock, no thread is started. stopLongPacketTimer locks the same lock again, which works
     * because the lock is reentrant.
     */
    public void startLongPacketTimer() {
        logger.d(TAG, "startLongPacketTimer()");
        try {
            if (longPacketTimerLocker.tryLock() || longPacketTimerLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                stopLongPacketTimer();
                mTimerForLongPacket = new LongPacketTimer();
                mTimerForLongPacket.start();
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            // Unlocks only when this thread holds the lock, since a failed tryLock leaves nothing
            // to release.
            if (longPacketTimerLocker.isHeldByCurrentThread()) {
                longPacketTimerLocker.unlock();
            }
        }
    }

    /**
     * Single-device sequence: inquiry, start, transmit interval, erase status (13), compare (14),
     * start transaction, state 0x0200, erase (11), state 0x0201, state 0x0210, program (12),
     * integrity check, state 0x0211, state query. The skip lists below decide what
     * hostDataListener drops when stage 13 or 14 completes with a skip type.
     */
    public void startResumableEraseProgramFotaV2Storage() {
        isDeviceCancelled = false;
        renewStageQueue2();
        this.stagesQueue.offer(new FotaStage_00_InquiryFota(this));
        this.stagesQueue.offer(new FotaStage_00_Start(this, false));
        this.stagesQueue.offer(new FotaStage_07_TwsQueryTransmitInterval(this, (byte) 0));

        FotaStage stage13 = new FotaStage_13_GetPartitionEraseStatusStorage(this);
        FotaStage stage14 = new FotaStage_14_ComparePartitionV2Storage(this);
        FotaStage state512 = new FotaStage_WriteState(this, 0x0200);
        FotaStage stage11 = new FotaStage_11_DiffFlashPartitionEraseStorage(this);
        FotaStage state513 = new FotaStage_WriteState(this, 0x0201);
        FotaStage state528 = new FotaStage_WriteState(this, 0x0210);
        FotaStage stage12 = new FotaStage_12_ProgramDiffFotaStorage(this);
        FotaStage stageCheckIntegrity = new FotaStage_04_CheckIntegrity(this, (byte) 0);
        FotaStage state529 = new FotaStage_WriteState(this, 0x0211);
        FotaStage stageQueryState = new FotaStage_00_QueryState(this);


        // If stage 13 ends with Compare_stages, only stage 14 is dropped; with
        // CompareErase_stages, stage 14, the 0x0200 write and erase are dropped, so start
        // transaction is followed by the 0x0201 write.
        stage13.addStageForPartialSkip(SKIP_TYPE.Compare_stages, stage14);

        stage13.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, stage14);
        stage13.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, state512);
        stage13.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, stage11);

        stage14.addStageForPartialSkip(SKIP_TYPE.Erase_stages, state512);
        stage14.addStageForPartialSkip(SKIP_TYPE.Erase_stages, stage11);

        // If stage 14 ends with All_stages, everything from the 0x0200 write through program is
        // dropped, so start transaction is followed by the integrity check.
        stage14.addStageForPartialSkip(SKIP_TYPE.All_stages, state512);
        stage14.addStageForPartialSkip(SKIP_TYPE.All_stages, stage11);
        stage14.addStageForPartialSkip(SKIP_TYPE.All_stages, state513);
        stage14.addStageForPartialSkip(SKIP_TYPE.All_stages, state528);
        stage14.addStageForPartialSkip(SKIP_TYPE.All_stages, stage12);
        // regenerateStageQueue matches with contains, so these must be the same objects that were
        // registered above.
        this.stagesQueue.offer(stage13);
        this.stagesQueue.offer(stage14);
        this.stagesQueue.offer(new FotaStage_01_StartTranscation(this));
        this.stagesQueue.offer(state512);
        this.stagesQueue.offer(stage11);
        this.stagesQueue.offer(state513);
        this.stagesQueue.offer(state528);
        this.stagesQueue.offer(stage12);
        this.stagesQueue.offer(stageCheckIntegrity);
        this.stagesQueue.offer(state529);
        this.stagesQueue.offer(stageQueryState);
        startPollStageQueue();
    }

    /**
     * Same sequence and skip lists as startResumableEraseProgramFotaV2Storage, with the Ext
     * variants of the erase-status and compare stages. It does not clear isDeviceCancelled; the
     * startSingleFotaExt callers do that first.
     */
    public void startResumableEraseProgramFotaV2StorageExt() {
        logger.d(TAG, "startResumableEraseProgramFotaV2StorageExt");
        renewStageQueue2();
        this.stagesQueue.offer(new FotaStage_00_InquiryFota(this));
        this.stagesQueue.offer(new FotaStage_00_Start(this, false));
        this.stagesQueue.offer(new FotaStage_07_TwsQueryTransmitInterval(this, (byte) 0));

        FotaStage stage13 = new FotaStage_13_GetPartitionEraseStatusStorageExt(this);
        FotaStage stage14 = new FotaStage_14_ComparePartitionV2StorageExt(this);
        FotaStage state512 = new FotaStage_WriteState(this, 0x0200);
        FotaStage stage11 = new FotaStage_11_DiffFlashPartitionEraseStorage(this);
        FotaStage state513 = new FotaStage_WriteState(this, 0x0201);
        FotaStage state528 = new FotaStage_WriteState(this, 0x0210);
        FotaStage stage12 = new FotaStage_12_ProgramDiffFotaStorage(this);
        FotaStage stageCheckIntegrity = new FotaStage_04_CheckIntegrity(this, (byte) 0);
        FotaStage state529 = new FotaStage_WriteState(this, 0x0211);
        FotaStage stageQueryState = new FotaStage_00_QueryState(this);


        stage13.addStageForPartialSkip(SKIP_TYPE.Compare_stages, stage14);

        stage13.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, stage14);
        stage13.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, state512);
        stage13.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, stage11);

        stage14.addStageForPartialSkip(SKIP_TYPE.Erase_stages, state512);
        stage14.addStageForPartialSkip(SKIP_TYPE.Erase_stages, stage11);

        stage14.addStageForPartialSkip(SKIP_TYPE.All_stages, state512);
        stage14.addStageForPartialSkip(SKIP_TYPE.All_stages, stage11);
        stage14.addStageForPartialSkip(SKIP_TYPE.All_stages, state513);
        stage14.addStageForPartialSkip(SKIP_TYPE.All_stages, state528);
        stage14.addStageForPartialSkip(SKIP_TYPE.All_stages, stage12);
        this.stagesQueue.offer(stage13);
        this.stagesQueue.offer(stage14);
        this.stagesQueue.offer(new FotaStage_01_StartTranscation(this));
        this.stagesQueue.offer(state512);
        this.stagesQueue.offer(stage11);
        this.stagesQueue.offer(state513);
        this.stagesQueue.offer(state528);
        this.stagesQueue.offer(stage12);
        this.stagesQueue.offer(stageCheckIntegrity);
        this.stagesQueue.offer(state529);
        this.stagesQueue.offer(stageQueryState);
        startPollStageQueue();
    }

    /**
     * Uses the current stage's own timeout; returns false and starts nothing when no stage is
     * running.
     */
    public boolean startRspTimer() {
        boolean bRet = false;
        if (currentStage != null) {
            startRespTimerWithTimeout(currentStage.getRspTimeoutMs());
            bRet = true;
        }
        return bRet;
    }

    /**
     * Replaces any remaining stages with one cancel stage carrying the reason byte and starts it,
     * which also sets isFotaRunning again.
     */
    public void startSendCancelCmd(byte reason) {
        logger.d(TAG, "startSendCancelCmd()");
        isDeviceCancelled = false;
        renewStageQueue2();
        this.stagesQueue.offer(new FotaStage_06_Cancel(this, mIsDual, reason));
        startPollStageQueue();
    }

    /**
     * Starts the commit stage directly instead of through startPollStageQueue, so isFotaRunning is
     * not set here. isCommitting is set first so the disconnect that can follow a commit is
     * reported as completion.
     */
    public void startSingleCommit() {
        logger.d(TAG, "startSingleCommit()");
        isDeviceCancelled = false;
        this.isCommitting = true;
        renewStageQueue2();
        this.stagesQueue.offer(new FotaStage_05_Commit(this));
        this.totalStageCount = stagesQueue.size();
        logger.d(TAG, "mStagesQueue.poll()");
        this.currentStage = this.stagesQueue.poll();
        this.currentStage.start();
        // Counts toward the limit checked in RetryTask: once the count is above 3, the next
        // response timeout aborts with COMMIT_FAIL and sends cancel reason 2.
        rhoOrCommitCount++;
    }

    /**
     * Settings go to static FotaStage values before the null check; the called sequence clears
     * isDeviceCancelled.
     */
    public void startSingleFota(byte[] romBytes, FotaSingleSettings singleSettings) {
        this.singleSettings = singleSettings;
        FotaStage.setDelayPollTime(singleSettings.programInterval);
        FotaStage.setPrePollSize(singleSettings.programSlidingWindow);
        FotaStage.gPageCountOfWriteCmd = singleSettings.pageCountOfWriteFlashCmd;
        if (romBytes != null) {
            this.fotaInputStream = new ByteArrayInputStream(romBytes);
        } else {
            throw new IllegalArgumentException("file null");
        }
        startResumableEraseProgramFotaV2Storage();
    }

    /**
     * Stores the threshold, then runs the normal single query.
     */
    public void querySingleFotaInfo(int batteryThrd) {
        this.batteryThreshold = batteryThrd;
        querySingleFotaInfo();
    }

    public void queryDualFotaInfo(int batteryThrd) {
        this.batteryThreshold = batteryThrd;
        queryDualFotaInfo();
    }

    /**
     * A battery read for role 0 runs before the commit, so totalStageCount is 2 and the first
     * stage started is the battery read.
     */
    public void startSingleCommit(int batteryThrd) {
        this.logger.d(TAG, "startSingleCommit(): batteryThrd= " + batteryThrd);

        isDeviceCancelled = false;
        this.isCommitting = true;
        renewStageQueue2();
        this.stagesQueue.offer(new FotaStage_00_TwsGetBatery(this, (byte) 0));
        this.stagesQueue.offer(new FotaStage_05_Commit(this));
        this.totalStageCount = stagesQueue.size();
        logger.d(TAG, "mStagesQueue.poll()");
        this.currentStage = this.stagesQueue.poll();
        this.currentStage.start();
        rhoOrCommitCount++;
    }

    /**
     * The threshold goes into dualSettings, not into batteryThreshold, and both roles' battery
     * reads run before the dual commit.
     */
    public void startTwsCommit(int batteryThrd) {
        this.logger.d(TAG, "startTwsCommit(): batteryThrd= " + batteryThrd);

        isDeviceCancelled = false;
        this.isCommitting = true;
        this.dualSettings.batteryThreshold = batteryThrd;
        renewStageQueue2();
        this.stagesQueue.offer(new FotaStage_00_TwsGetBatery(this, (byte) 0));
        this.stagesQueue.offer(new FotaStage_00_TwsGetBatery(this, (byte) 1));
        this.stagesQueue.offer(new FotaStageTwsCommit(this));
        this.totalStageCount = stagesQueue.size();
        logger.d(TAG, "mStagesQueue.poll()");
        this.currentStage = this.stagesQueue.poll();
        this.currentStage.start();
        rhoOrCommitCount++;
    }

    public void startSingleFotaExt(byte[] romBytes, FotaSingleSettings singleSettings, int programPartitionLength) {
        isDeviceCancelled = false;
        logger.d(TAG, "startSingleFotaExt Ver:2.11.1.2022111412");
        this.singleSettings = singleSettings;
        FotaStage.setDelayPollTime(singleSettings.programInterval);
        FotaStage.setPrePollSize(singleSettings.programSlidingWindow);

        // Set before gPageCountOfWriteCmd; the Ext stages read this partition length.
        FotaStage.setExtReadPartLen(programPartitionLength);

        FotaStage.gPageCountOfWriteCmd = this.singleSettings.pageCountOfWriteFlashCmd;
        if (romBytes != null) {
            this.fotaInputStream = new ByteArrayInputStream(romBytes);
        } else {
            throw new IllegalArgumentException("file null");
        }
        startResumableEraseProgramFotaV2StorageExt();
    }

    /**
     * A missing file is reported to listeners as an error and nothing is started; no exception
     * reaches the caller. With a null partner path, the agent file is opened a second time so each
     * side has its own stream.
     */
    public void startDualFotaExt(String agentFilePath, String partnerFilePath, FotaDualSettings dualSettings, int programPartitionLength) throws IllegalArgumentException {
        logger.d(TAG, "startDualFotaExt Ver:2.11.1.2022111412");
        logger.d(TAG, "agentFilePath:" + agentFilePath);
        logger.d(TAG, "partnerFilePath:" + partnerFilePath);
        this.dualSettings = dualSettings;
        isDeviceCancelled = false;
        FotaStage.setDelayPollTime(dualSettings.programInterval);
        FotaStage.setPrePollSize(this.dualSettings.programSlidingWindow);
        FotaStage.gPageCountOfWriteCmd = this.dualSettings.pageCountOfWriteFlashCmd;
        FotaStage.setExtReadPartLen(programPartitionLength);
        if (agentFilePath == null) {
            throw new IllegalArgumentException("file path null");
        }
        logger.d(TAG, "fota bin: " + agentFilePath);
        try {
            this.fotaInputStream = new PrivacyFileInputStream(new PrivacyFile(agentFilePath), 0);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            notifyAppListenerError(e.getMessage());
            return;
        }
        if (partnerFilePath != null) {
            try {
                this.fotaInputStreamPartner = new PrivacyFileInputStream(new PrivacyFile(partnerFilePath), 0);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                notifyAppListenerError(e.getMessage());
                return;
            }
        } else {
            try {
                this.fotaInputStreamPartner = new PrivacyFileInputStream(new PrivacyFile(agentFilePath), 0);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                notifyAppListenerError(e.getMessage());
                return;
            }
        }
        startTwsResumableEraseFotaV2StorageExt();
    }

    /**
     * When the file cannot be opened, the message goes to listeners and the method returns after
     * the static settings have already been changed.
     */
    public void startSingleFotaExt(String romFilePath, FotaSingleSettings singleSettings, int programPartitionLength) {
        isDeviceCancelled = false;
        logger.d(TAG, "startSingleFotaExt Ver:2.11.1.2022111412");
        this.singleSettings = singleSettings;
        FotaStage.setDelayPollTime(singleSettings.programInterval);
        FotaStage.setPrePollSize(singleSettings.programSlidingWindow);
        FotaStage.setExtReadPartLen(programPartitionLength);
        FotaStage.gPageCountOfWriteCmd = this.singleSettings.pageCountOfWriteFlashCmd;
        try {
            this.fotaInputStream = new PrivacyFileInputStream(new PrivacyFile(romFilePath), 0);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            notifyAppListenerError(e.getMessage());
            return;
        }
        startResumableEraseProgramFotaV2StorageExt();

    }

    /**
     * Dual commit without a battery check; otherwise it works like startSingleCommit.
     */
    public void startTwsCommit() {
        logger.d(TAG, "startTwsCommit()");
        isDeviceCancelled = false;
        this.isCommitting = true;
        renewStageQueue2();
        this.stagesQueue.offer(new FotaStageTwsCommit(this));
        this.totalStageCount = stagesQueue.size();
        logger.d(TAG, "mStagesQueue.poll()");
        this.currentStage = this.stagesQueue.poll();
        this.currentStage.start();
        rhoOrCommitCount++;
    }

    /**
     * Dual sequence where most steps come in a single-device form and a dual form (_tws):
     * partition query, start, transmit interval, erase status (23), compare (24), both start
     * transactions, both 0x0300 writes, erase (21), both 0x0301 writes, 0x0310 write, program
     * (22), integrity check, 0x0311 write, dual state query.
     */
    public void startTwsResumableEraseFotaV2Storage() {
        logger.d(TAG, "startTwsResumableEraseFotaV2Storage Ver:2.11.1.2022111412");
        isDeviceCancelled = false;
        renewStageQueue2();
        this.stagesQueue.offer(new FotaStageTwsQueryPartition(this));
        this.stagesQueue.offer(new FotaStage_00_Start(this, true));
        this.stagesQueue.offer(new FotaStage_07_TwsQueryTransmitInterval(this, (byte) 0));

        FotaStage stage23 = new FotaStage_23_TwsGetPartitionEraseStatusStorage(this);
        FotaStage stage24 = new FotaStage_24_TwsComparePartitionV2Storage(this);
        FotaStage stage01 = new FotaStage_01_StartTranscation(this);
        FotaStage stage01_tws = new FotaStage_01_TwsStartTranscation(this);
        FotaStage state768 = new FotaStage_WriteState(this, 0x0300);
        FotaStage state768_tws = new FotaStageTwsWriteState(this, 0x0300);
        FotaStage stage21 = new FotaStage_21_TwsDiffFlashPartitionEraseStorage(this);
        FotaStage state769 = new FotaStage_WriteState(this, 0x0301);
        FotaStage state769_tws = new FotaStageTwsWriteState(this, 0x0301);
        FotaStage state784 = new FotaStage_WriteState(this, 0x0310);
        FotaStage stage22 = new FotaStage_22_TwsProgramDiffFotaStorage(this);
        FotaStage stageCheckIntegrity = new FotaStage_04_CheckIntegrity(this, (byte) 0);
        FotaStage state785 = new FotaStage_WriteState(this, 0x0311);
        FotaStage stageQueryState = new FotaStage_00_TwsQueryState(this);


        // Stage 23 with Compare_stages drops compare and the single-form start and writes but
        // keeps the dual-form ones; CompareErase_stages also drops the dual-form start, writes and
        // erase.
        stage23.addStageForPartialSkip(SKIP_TYPE.Compare_stages, stage24);
        stage23.addStageForPartialSkip(SKIP_TYPE.Compare_stages, stage01);
        stage23.addStageForPartialSkip(SKIP_TYPE.Compare_stages, state768);
        stage23.addStageForPartialSkip(SKIP_TYPE.Compare_stages, state769);

        stage23.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, stage24);
        stage23.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, stage01_tws);
        stage23.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, state768);
        stage23.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, state768_tws);
        stage23.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, stage21);
        stage23.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, state769);
        stage23.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, state769_tws);

        stage24.addStageForPartialSkip(SKIP_TYPE.Erase_stages, stage01_tws);
        stage24.addStageForPartialSkip(SKIP_TYPE.Erase_stages, state768);
        stage24.addStageForPartialSkip(SKIP_TYPE.Erase_stages, state768_tws);
        stage24.addStageForPartialSkip(SKIP_TYPE.Erase_stages, stage21);
        stage24.addStageForPartialSkip(SKIP_TYPE.Erase_stages, state769);
        stage24.addStageForPartialSkip(SKIP_TYPE.Erase_stages, state769_tws);

        // Client_Erase_stages drops only the dual-form start and writes, keeping erase 21 and the
        // single-form steps.
        stage24.addStageForPartialSkip(SKIP_TYPE.Client_Erase_stages, stage01_tws);
        stage24.addStageForPartialSkip(SKIP_TYPE.Client_Erase_stages, state768_tws);
        stage24.addStageForPartialSkip(SKIP_TYPE.Client_Erase_stages, state769_tws);

        stage24.addStageForPartialSkip(SKIP_TYPE.All_stages, stage01_tws);
        stage24.addStageForPartialSkip(SKIP_TYPE.All_stages, state768);
        stage24.addStageForPartialSkip(SKIP_TYPE.All_stages, state768_tws);
        stage24.addStageForPartialSkip(SKIP_TYPE.All_stages, stage21);
        stage24.addStageForPartialSkip(SKIP_TYPE.All_stages, state769);
        stage24.addStageForPartialSkip(SKIP_TYPE.All_stages, state769_tws);
        stage24.addStageForPartialSkip(SKIP_TYPE.All_stages, state784);
        stage24.addStageForPartialSkip(SKIP_TYPE.All_stages, stage22);

        // Sinlge_StateUpdate_stages drops the single-form start and its two state writes;
        // hostDataListener applies it only when a skip list exists for it.
        stage24.addStageForPartialSkip(SKIP_TYPE.Sinlge_StateUpdate_stages, stage01);
        stage24.addStageForPartialSkip(SKIP_TYPE.Sinlge_StateUpdate_stages, state768);
        stage24.addStageForPartialSkip(SKIP_TYPE.Sinlge_StateUpdate_stages, state769);


        this.stagesQueue.offer(stage23);
        this.stagesQueue.offer(stage24);
        this.stagesQueue.offer(stage01);
        this.stagesQueue.offer(stage01_tws);
        this.stagesQueue.offer(state768);
        this.stagesQueue.offer(state768_tws);
        this.stagesQueue.offer(stage21);
        this.stagesQueue.offer(state769);
        this.stagesQueue.offer(state769_tws);
        this.stagesQueue.offer(state784);
        this.stagesQueue.offer(stage22);
        this.stagesQueue.offer(stageCheckIntegrity);
        this.stagesQueue.offer(state785);
        this.stagesQueue.offer(stageQueryState);
        startPollStageQueue();

    }

    /**
     * Same dual layout as startTwsResumableEraseFotaV2Storage, with the Ext erase-status and
     * compare stages, plus a second integrity check for role 1 and a dual-form 0x0311 write before
     * the final query.
     */
    public void startTwsResumableEraseFotaV2StorageExt() {
        logger.d(TAG, "startTwsResumableEraseFotaV2StorageExt");
        renewStageQueue2();
        this.stagesQueue.offer(new FotaStageTwsQueryPartition(this));
        this.stagesQueue.offer(new FotaStage_00_Start(this, true));
        this.stagesQueue.offer(new FotaStage_07_TwsQueryTransmitInterval(this, (byte) 0));

        FotaStage stage23 = new FotaStage_23_TwsGetPartitionEraseStatusStorageExt(this);
        FotaStage stage24 = new FotaStage_24_TwsComparePartitionV2StorageExt(this);
        FotaStage stage01 = new FotaStage_01_StartTranscation(this);
        FotaStage stage01_tws = new FotaStage_01_TwsStartTranscation(this);
        FotaStage state768 = new FotaStage_WriteState(this, 0x0300);
        FotaStage state768_tws = new FotaStageTwsWriteState(this, 0x0300);
        FotaStage stage21 = new FotaStage_21_TwsDiffFlashPartitionEraseStorage(this);
        FotaStage state769 = new FotaStage_WriteState(this, 0x0301);
        FotaStage state769_tws = new FotaStageTwsWriteState(this, 0x0301);
        FotaStage state784 = new FotaStage_WriteState(this, 0x0310);
        FotaStage stage22 = new FotaStage_22_TwsProgramDiffFotaStorage(this);
        FotaStage stageCheckIntegrityAgent = new FotaStage_04_CheckIntegrity(this, (byte) 0);
        FotaStage state785 = new FotaStage_WriteState(this, 0x0311);
        FotaStage stageCheckIntegrityPartner = new FotaStage_04_CheckIntegrity(this, (byte) 1);

        FotaStage state785Tws = new FotaStageTwsWriteState(this, 0x0311);
        FotaStage stageQueryState = new FotaStage_00_TwsQueryState(this);

        // When the agent integrity check ends with this skip type, the partner check and the
        // dual-form 0x0311 write are both dropped; when it comes from the partner check, only the
        // write is dropped.
        stageCheckIntegrityAgent.addStageForPartialSkip(SKIP_TYPE.WritePartnerStateCheckIntegrity_stages, stageCheckIntegrityPartner);
        stageCheckIntegrityAgent.addStageForPartialSkip(SKIP_TYPE.WritePartnerStateCheckIntegrity_stages, state785Tws);
        stageCheckIntegrityPartner.addStageForPartialSkip(SKIP_TYPE.WritePartnerStateCheckIntegrity_stages, state785Tws);

        stage23.addStageForPartialSkip(SKIP_TYPE.Compare_stages, stage24);
        stage23.addStageForPartialSkip(SKIP_TYPE.Compare_stages, stage01);
        stage23.addStageForPartialSkip(SKIP_TYPE.Compare_stages, state768);
        stage23.addStageForPartialSkip(SKIP_TYPE.Compare_stages, state769);

        stage23.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, stage24);
        stage23.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, stage01_tws);
        stage23.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, state768);
        stage23.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, state768_tws);
        stage23.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, stage21);
        stage23.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, state769);
        stage23.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, state769_tws);

        stage24.addStageForPartialSkip(SKIP_TYPE.Erase_stages, stage01_tws);
        stage24.addStageForPartialSkip(SKIP_TYPE.Erase_stages, state768);
        stage24.addStageForPartialSkip(SKIP_TYPE.Erase_stages, state768_tws);
        stage24.addStageForPartialSkip(SKIP_TYPE.Erase_stages, stage21);
        stage24.addStageForPartialSkip(SKIP_TYPE.Erase_stages, state769);
        stage24.addStageForPartialSkip(SKIP_TYPE.Erase_stages, state769_tws);

        stage24.addStageForPartialSkip(SKIP_TYPE.Client_Erase_stages, stage01_tws);
        stage24.addStageForPartialSkip(SKIP_TYPE.Client_Erase_stages, state768_tws);
        stage24.addStageForPartialSkip(SKIP_TYPE.Client_Erase_stages, state769_tws);

        stage24.addStageForPartialSkip(SKIP_TYPE.All_stages, stage01_tws);
        stage24.addStageForPartialSkip(SKIP_TYPE.All_stages, state768);
        stage24.addStageForPartialSkip(SKIP_TYPE.All_stages, state768_tws);
        stage24.addStageForPartialSkip(SKIP_TYPE.All_stages, stage21);
        stage24.addStageForPartialSkip(SKIP_TYPE.All_stages, state769);
        stage24.addStageForPartialSkip(SKIP_TYPE.All_stages, state769_tws);
        stage24.addStageForPartialSkip(SKIP_TYPE.All_stages, state784);
        stage24.addStageForPartialSkip(SKIP_TYPE.All_stages, stage22);

        stage24.addStageForPartialSkip(SKIP_TYPE.Sinlge_StateUpdate_stages, stage01);
        stage24.addStageForPartialSkip(SKIP_TYPE.Sinlge_StateUpdate_stages, state768);
        stage24.addStageForPartialSkip(SKIP_TYPE.Sinlge_StateUpdate_stages, state769);

        this.stagesQueue.offer(stage23);
        this.stagesQueue.offer(stage24);
        this.stagesQueue.offer(stage01);
        this.stagesQueue.offer(stage01_tws);
        this.stagesQueue.offer(state768);
        this.stagesQueue.offer(state768_tws);
        this.stagesQueue.offer(stage21);
        this.stagesQueue.offer(state769);
        this.stagesQueue.offer(state769_tws);
        this.stagesQueue.offer(state784);
        this.stagesQueue.offer(stage22);
        this.stagesQueue.offer(stageCheckIntegrityAgent);
        this.stagesQueue.offer(state785);
        this.stagesQueue.offer(stageCheckIntegrityPartner);
        this.stagesQueue.offer(state785Tws);
        this.stagesQueue.offer(stageQueryState);
        startPollStageQueue();

    }

    /**
     * The overridden interrupt only sets a flag, so the thread stops after its current 2 ms sleep.
     * The reference is cleared only while the thread is alive; a finished thread stays referenced
     * until the next start replaces it.
     */
    public void stopLongPacketTimer() {
        logger.d(TAG, "stopLongPacketTimer()");
        try {
            if (longPacketTimerLocker.tryLock() || longPacketTimerLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                if (mTimerForLongPacket != null && mTimerForLongPacket.isAlive()) {
                    mTimerForLongPacket.interrupt();
                    mTimerForLongPacket = null;
                    logger.d(TAG, "mTimerForLongPacket = null");
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (longPacketTimerLocker.isHeldByCurrentThread()) {
                longPacketTimerLocker.unlock();
            }
        }
    }

    public void unregisterListener(OnLorvevelFotaStatusClientAppListener listener) {
        mAppLayerListeners.remove(listener);
    }

    /**
     * Polls every 2 ms while waiting in long-packet mode. Every 3500 ms of counted sleep it adds
     * 3500 to spentTime and sends the next command if one is queued and fewer than
     * mLongPacketCmdCount responses are pending. With a 10000 ms stage timeout, checks come at
     * 3500, 7000 and 10500; at 10500 the loop breaks and retryAction is posted.
     */
    class LongPacketTimer extends Thread {
        boolean stopRequested = false;

        /**
         * Does not call Thread.interrupt, so a sleeping thread is not woken; it sees the flag
         * within about 2 ms.
         */
        @Override
        public void interrupt() {
            logger.d(TAG, "LongPacketTimer: interrupt");
            this.stopRequested = true;
        }

        @Override
        public void run() {
            super.run();
            logger.d(TAG, "LongPacketTimer: run()");
            int spentTime = 0;
            int counter = 0;
            while (!this.stopRequested) {
                try {
                    Thread.sleep(2);
                } catch (Exception e) {
                    logger.e(e);
                }
                if (this.stopRequested) {
                    logger.d(TAG, "LongPacketTimer: return");
                    return;
                }
                // A closed host, or no current stage, ends the thread without scheduling a retry.
                if (!host.isOpened()) {
                    logger.d(TAG, "LongPacketTimer: disconnected");
                    return;
                }
                if (currentStage == null) {
                    logger.d(TAG, "LongPacketTimer: mCurrentStage is null ");
                    return;
                }

                if (spentTime < currentStage.getRspTimeoutMs()) {
                    if(counter>= TIMEOUT_LONG_PACKET){
                        spentTime+= TIMEOUT_LONG_PACKET;
                        // Room for more commands: for example a limit of 3 with 1 response pending
                        // gives 2, so one more command is sent and the thread ends.
                        int pocketCount = mLongPacketCmdCount - currentStage.getWaitingRespCount();
                        if(!currentStage.isCmdQueueEmpty() && pocketCount> 0) {
                            currentStage.pollCmdQueue();
                            logger.d(TAG, "LongPacketTimer: return");
                            return;
                        }
                        // Nothing could be sent, so counting restarts toward the next 3500 ms
                        // check.
                        counter = 0;
                    }else{
                        counter+=2;
                    }
                    continue;
                }

                break;
            }

            // Only the loop's break path gets here with the flag clear; a stop request ends the
            // thread without a retry.
            if (this.stopRequested == false) {
                if (spentTime >= currentStage.getRspTimeoutMs()) {
                    logger.d(TAG, "LongPacketTimer: delay 1000 ms to retryAction");
                    // Posted on the main looper, so retryAction runs on the main thread 1000 ms
                    // later.
                    Handler handler = new Handler(linker.getContext().getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            retryAction();
                        }
                    }, 1000);
                }
            }
            logger.d(TAG, "LongPacketTimer: return");
        }
    }

    /**
     * Runs on its Timer thread 2000 ms after cancelFota. When a cancel is pending for the end of a
     * role switch, it sends nothing and leaves that to onHostInitialized.
     */
    class CancelTask extends TimerTask {
        @Override
        public void run() {
            logger.d(TAG, "CancelTask-run()");
            mProgressRoleIndex = AgentPartnerEnum.AGENT;
            if (isCancelPending == false) {
                host.unlockScheduler("LorvevelFOTA");
                startSendCancelCmd((byte) 0);
            }
            // Cleared so cancelFota and the packet handlers see no delayed cancel waiting.
            mTimerSendCancelCmd = null;
        }
    }

    /**
     * Runs when the response timer or the retry timer expires.
     */
    class RetryTask extends TimerTask {
        @Override
        public void run() {
            logger.d(TAG, "RetryTask: run()");
            // The stage finished before the timer fired, so there is nothing to retry.
            if (currentStage != null && currentStage.isCompleted()) {
                return;
            }
            // RACE_FOTA_QUERY_TRANSMIT_INTERVAL timeout is ignored
            if (currentStage != null && currentStage.getRaceID() == 0x1C1C) {
                logger.d(TAG, "RACE_FOTA_QUERY_TRANSMIT_INTERVAL timeout, skip it!");
                stopRspRelatedTimers();
                stopLongPacketTimer();
                logger.d(TAG, "mStagesQueue.poll()");
                // Moves to the next stage without raising completedStageCount, so progress for the
                // skipped stage is not counted.
                currentStage = stagesQueue.poll();
                if (currentStage != null) {
                    notifyAppListnerStatus("Started: " + currentStage.getClass().getSimpleName());
                    currentStage.start();
                }
                return;
            }

            // Commit retry limit: above 3 attempts the commit is abandoned with cancel reason 2,
            // and sendCancelCmdByReason clears both flags. Below the limit the flow falls through
            // to the role-switch check and usually to retryAction.
            if (isCommitting) {
                logger.d(TAG, "mIsDoingCommit == true");
                logger.d(TAG, "mCounterForRhoOrCommit = " + rhoOrCommitCount);
                if (rhoOrCommitCount > 3) {
                    isCommitting = false;
                    notifyAppListenerError(LorvevelFotaErrorEnum.COMMIT_FAIL.toString());
                    notifyErrorCode(LorvevelFotaErrorEnum.COMMIT_FAIL);
                    sendCancelCmdByReason((byte) 2);
                    return;
                }
            }

            // A timeout during a role switch restarts querying through startThreadToQuery instead
            // of resending, unless the attempt limit is passed.
            if (isRoleSwitching) {
                logger.d(TAG, "mIsDoingRoleSwitch == true");
                if (rhoOrCommitCount > 3) {
                    notifyAppListenerError("RHO more than 3 times");
                    notifyErrorCode(LorvevelFotaErrorEnum.RHO_FAIL);
                    sendCancelCmdByReason((byte) 2);
                } else {
                    startThreadToQuery();
                }
            } else {
                retryAction();
            }
        }
    }

    /**
     * Matches only type 0x5A with raceId 0x1C03 and needs at least nine bytes: bytes 6 and 7 are
     * the info bytes and byte 8 is the reason. It answers with a response carrying 0x00, stops the
     * stage, clears the queue, sends a notification with the same three bytes, and maps the reason
     * (0 to 4, else unknown) to an error code.
     */
    private boolean isDeviceCancelRequest(int raceId, byte[] rxbyte, int type) {
        boolean isCancelATReq = false;
        if (type == 0x5A && raceId == 0x1C03) {
            logger.d(TAG, "isDeviceCancelRequest()");
            byte infoLow = rxbyte[6];
            byte infoHigh = rxbyte[7];
            byte reason = rxbyte[8];
            String msg = String.format("isDeviceCancelRequest: %02X, %02X, %02X", infoLow, infoHigh, reason);
            logger.d(TAG, msg);
            notifyAppListenerError(msg);
            RacePacket racePacket = new RacePacket(RacePacket.TYPE_RESPONSE, 0x1C03, new byte[]{0x00});
            host.send(racePacket.getRawFotaMode());
            if (currentStage != null) {
                currentStage.stop();
            }
            stagesQueue.clear();
            RacePacket cancelReason = new RacePacket(RacePacket.TYPE_NOTIFICATION, 0x1C03, new byte[]{infoLow, infoHigh, reason});
            host.send(cancelReason.getRawFotaMode());
            //notify app of the cancel reason
            switch (reason) {
                case 0x00:
                    notifyErrorCode(LorvevelFotaErrorEnum.DEVICE_CANCELLED);
                    break;
                case 0x01:
                    notifyErrorCode(LorvevelFotaErrorEnum.Device_Cancelled_FOTA_FAIL);
                    break;
                case 0x02:
                    notifyErrorCode(LorvevelFotaErrorEnum.Device_Cancelled_FOTA_TIMEOUT);
                    break;
                case 0x03:
                    notifyErrorCode(LorvevelFotaErrorEnum.Device_Cancelled_PartnerLoss);
                    break;
                case 0x04:
                    notifyErrorCode(LorvevelFotaErrorEnum.Device_Cancelled_FOTA_NOT_ALLOWED);
                    break;
                default:
                    notifyErrorCode(LorvevelFotaErrorEnum.FotaCanceled_ByDevice_UnKnownReason);
                    break;
            }
            isCancelATReq = true;
        }
        return isCancelATReq;
    }

    /**
     * Matches only type 0x5A with raceId 0x0900, module 0x0014 read from bytes 6 and 7, and result
     * byte 8 equal to 0. Any other module or a nonzero result returns false. Byte 9 is only
     * logged. It runs before the 0x10 filter, so these packets are seen during FOTA too.
     */
    private boolean isDeviceRhoDone(int raceId, byte[] rxbyte, int type) {
        boolean isRhoRsp = false;
        if (type == 0x5A && raceId == 0x0900) {

            logger.d(TAG, "isDeviceRhoDone()");

            short module = Converter.bytesToShort(rxbyte[7], rxbyte[6]);
            if (module != (short) 0x0014) {
                logger.d(TAG, "module != 20");
                return false;
            }

            byte result = rxbyte[8];
            byte agentChannel = rxbyte[9];
            logger.d(TAG, "result = " + Converter.byte2HexStr(result) + ", agentChannel = " + Converter.byte2HexStr(agentChannel));
            // onRoleSwitchCompleted runs even when no switch was requested; the caller then treats
            // that case as an unexpected RHO.
            if(result == 0) {
                onRoleSwitchCompleted();
                return true;
            }
        }

        return isRhoRsp;
    }

    /**
     * Chooses among three outcomes for a timed-out stage: a timed-out cancel stage ends FOTA as a
     * user cancel, a stage at its retry limit ends it with cancel reason 2, and any other stage
     * sends its commands again.
     */
    private void retryAction() {
        this.logger.d(TAG, "retryAction()");
        if (!host.isOpened()) {
            this.logger.d(TAG, "disconnected");
            return;
        }
        if (currentStage == null) {
            this.logger.d(TAG, "mCurrentStage is null");
            return;
        }
        try {
            // The device did not answer the cancel in time; the run is still reported as cancelled
            // by the user.
            if (currentStage instanceof FotaStage_06_Cancel) {
                notifyAppListenerError("FOTA Cancelled by User");
                notifyErrorCode(LorvevelFotaErrorEnum.USER_CANCELED);
                host.unlockScheduler("LorvevelFOTA");
                isFotaRunning = false;
            } else if (currentStage.isRetryUpToLimit()) {
                notifyAppListenerError(currentStage.getClass().getSimpleName() + " retry failed");
                notifyErrorCode(LorvevelFotaErrorEnum.CMD_RETRY_FAIL);
                sendCancelCmdByReason((byte) 0x02);
                host.unlockScheduler("LorvevelFOTA");
                isFotaRunning = false;
            } else {
                // unlock the scheduler before re-sending the stage's commands
                host.unlockScheduler("LorvevelFOTA");
                currentStage.prePoolCmdQueue();
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * Clears the old queue, so anyone still holding it sees it empty, and zeroes
     * completedStageCount only when a queue already existed; currentStage is left unchanged.
     */
    protected void renewStageQueue2() {
        logger.d(TAG, "renewStageQueue()");
        if (this.stagesQueue != null) {
            this.stagesQueue.clear();
            completedStageCount = 0;
        }
        this.stagesQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * Builds a new queue from the live one minus the current stage's skip list for skipType,
     * draining the live queue as it goes. Callers must assign the result. Example: queue [A, B, C,
     * D] with skip list [B, C] gives [A, D]. With no skip list the same queue comes back
     * unchanged.
     */
    Queue<ILorvevelFotaStage> regenerateStageQueue(SKIP_TYPE skipType) {
        logger.d(TAG, "reGenStageQueue()");

        Queue<ILorvevelFotaStage> newQueue = new ConcurrentLinkedQueue<>();
        LinkedList<FotaStage> toBeSkippedQueue;
        toBeSkippedQueue = currentStage.getStagesForSkip(skipType);
        if (toBeSkippedQueue == null) {
            return this.stagesQueue;
        }
        ILorvevelFotaStage tmp;
        while (this.stagesQueue.size() > 0) {
            tmp = this.stagesQueue.poll();
            if (toBeSkippedQueue.contains(tmp)) {
                continue;
            }
            newQueue.add(tmp);
        }
        return newQueue;
    }

    /**
     * Sends a cancel packet with payload {0x07, mode, reason} straight through the host; no stage
     * is created for it here. Both flags are cleared first so later timeouts do not enter the
     * commit or role-switch branches. Reason 1 follows a stage error and reason 2 a retry limit.
     */
    private void sendCancelCmdByReason(byte reason) {
        byte mode = mIsDual ? (byte) 0x03 : (byte) 0x01;
        this.isRoleSwitching = false;
        this.isCommitting = false;
        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 0x1C03, new byte[]{0x07,
                mode, reason});
        host.send(racePacket.getRawFotaMode());
    }

    /**
     * Needs at least one queued stage, since the polled stage is started without a null check;
     * every caller offers stages first.
     */
    protected void startPollStageQueue() {
        logger.d(TAG, "startPollStagetQueue()");
        this.isFotaRunning = true;
        totalStageCount = stagesQueue.size();
        completedStageCount = 0;
        this.logger.d(TAG, "mStagesQueue.poll()");
        this.currentStage = this.stagesQueue.poll();
        this.currentStage.start();
    }

    /**
     * Replaces both response-related timers with one RetryTask that fires once after timeoutMs. If
     * the lock cannot be had within TIMEOUT_RSP_LOCK ms, no timer is started.
     */
    protected void startRespTimerWithTimeout(int timeoutMs) {
        try {
            if (rspTimerLocker.tryLock() || rspTimerLocker.tryLock(TIMEOUT_RSP_LOCK, TimeUnit.MILLISECONDS)) {
                stopRspRelatedTimers();
                logger.d(TAG, "startRspTimer: " + timeoutMs);
                mTimerForRspTimeout = new Timer();
                mTimerForRspTimeout.schedule(new RetryTask(), timeoutMs);
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (rspTimerLocker.isHeldByCurrentThread()) {
                rspTimerLocker.unlock();
            }
        }
    }

    /**
     * Timer.cancel drops tasks that have not run yet; a RetryTask already running continues to its
     * end.
     */
    void stopRspRelatedTimers() {
        logger.d(TAG, "stopRspRelatedTimer");
        try {
            if (rspTimerLocker.tryLock() || rspTimerLocker.tryLock(TIMEOUT_RSP_LOCK, TimeUnit.MILLISECONDS)) {
                if (mTimerForRetryTask != null) {
                    mTimerForRetryTask.cancel();
                    mTimerForRetryTask = null;
                    logger.d(TAG, "mTimerForRetryTask.cancel()");
                }

                if (mTimerForRspTimeout != null) {
                    mTimerForRspTimeout.cancel();
                    mTimerForRspTimeout = null;
                    logger.d(TAG, "mTimerForRspTimeout.cancel()");
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (rspTimerLocker.isHeldByCurrentThread()) {
                rspTimerLocker.unlock();
            }
        }
    }

    /**
     * After a 100 ms pause on a new thread, it clears the queue and current stage and calls
     * onQueryStarted. Used after a completed RHO, after a timeout during RHO, and after the host
     * re-initialises.
     */
    private void startThreadToQuery() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    logger.e(e);
                }
                if (stagesQueue != null) {
                    stagesQueue.clear();
                    currentStage = null;
                }
                onQueryStarted();
            }
        }).start();

    }

    /**
     * Handles RACE packets received from the host and drives the stage queue.
     */
    protected HostDataListener hostDataListener = new HostDataListener() {

        @Override
        public boolean onHostPacketReceived(byte[] rxbyte) {
            try {

                // The same lock is exposed through getUnfairFlowLocker, so code holding it does
                // not interleave with packet handling.
                if (mUnfairFlowLocker.tryLock() || mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {


                    // Flags are cleared so that retry timers do not enter the commit or
                    // role-switch branches after a device cancel.
                    if (isDeviceCancelled) {
                        isCommitting = false;
                        isRoleSwitching = false;

                        return false;
                    }

                    // Bytes 4 and 5 are the little-endian raceId: 0x03 then 0x1C give 0x1C03. Byte
                    // 1 is the packet type.
                    int id = Converter.bytesToU16(rxbyte[5], rxbyte[4]);
                    byte Type = rxbyte[1];

                    logger.d(TAG, "received raceId: " + String.format("%04X", id) + ", raceType: " + String.format("%02X", (int) Type));

                    if (isDeviceRhoDone(id, rxbyte, Type)) {
                        logger.e(TAG, "RHO Done");
                        stopRspRelatedTimers();
                        stopLongPacketTimer();
                        // An expected RHO resumes by re-querying; the queue is rebuilt by whatever
                        // onQueryStarted starts.
                        if (isRoleSwitching) {
                            logger.e(TAG, "continue FOTA");
                            startThreadToQuery();
                            return true;
                        }
                        logger.e(TAG, "unexpected RHO, stop FOTA!");
                        isCommitting = false;
                        isRoleSwitching = false;
                        notifyAppListenerError("unexpected RHO");
                        notifyErrorCode(LorvevelFotaErrorEnum.UNEXPECTED_RHO);
                        if (mTimerSendCancelCmd != null) {
                            mTimerSendCancelCmd.cancel();
                            mTimerSendCancelCmd = null;
                            logger.d(TAG, "mTimerSendCancelCmd.cancel()");
                        }
                        notifyAppListenerError("Stopped unfinished FOTA stages");
                        host.unlockScheduler("LorvevelFOTA");
                        if (isCancelPending == false) {
                            // isCommitting was just cleared, so cancelFota goes ahead here instead
                            // of returning early.
                            cancelFota(mIsDual);
                        }

                        return false;
                    }
                    // once FOTA has started, only packets flagged with 0x10 are handled
                    if (RacePacket.isFotaStarted() && (rxbyte[0]&0x10)!= 0x10) {
                        return false;
                    }

                    if (isDeviceCancelRequest(id, rxbyte, Type)) {
                        isDeviceCancelled = true;
                        isCommitting = false;
                        isRoleSwitching = false;
                        stopRspRelatedTimers();
                        stopLongPacketTimer();
                        host.unlockScheduler("LorvevelFOTA");
                        return true;
                    }

                    // Packets can arrive between stages, for example after startThreadToQuery
                    // cleared currentStage.
                    if (currentStage == null) {
                        logger.d(TAG, "mCurrentStage is null");
                        return false;
                    }
                    logger.d(TAG, "mCurrentStage: " + currentStage.getClass().getSimpleName());
                    if (!currentStage.isExpectedResp(id, Type)) {
                        logger.d(TAG, "not the expected race ID or Type");
                        return false;
                    }
                    // A response the stage refuses is treated as a duplicate: the packet counts as
                    // handled and the timers keep running.
                    if (!currentStage.handleResp(id, rxbyte, Type)) {
                        logger.d(TAG, "may receive duplicate response, just skip it");
                        return true;
                    }
                    // The stage stopped itself, so the run is torn down and a cancel is scheduled
                    // unless one is already pending for after a role switch.
                    if (currentStage.isStopped()) {
                        logger.d(TAG, currentStage.getClass().getSimpleName() + " isStopped");
                        stopRspRelatedTimers();
                        stopLongPacketTimer();
                        if (mTimerSendCancelCmd != null) {
                            mTimerSendCancelCmd.cancel();
                            mTimerSendCancelCmd = null;
                            logger.d(TAG, "mTimerSendCancelCmd.cancel()");
                        }
                        notifyAppListenerError("Stopped unfinished FOTA stages");
                        host.unlockScheduler("LorvevelFOTA");
                        if (isCancelPending == false) {
                            cancelFota(mIsDual);
                        }
                        return true;
                    }
                    // A valid response arrived, so the timeout timers stop; onHostScheduleTimeout
                    // starts new ones when the next command goes out.
                    stopRspRelatedTimers();
                    // A failed status is only reported here; isErrorOccurred on the stage decides
                    // whether the run aborts.
                    if (!currentStage.isRespStatusSuccess())
                        notifyAppListenerError(currentStage.getClass().getSimpleName() + " FAIL! Status: " + String.format("%02X", currentStage.getStatus()));


                    if (currentStage.isErrorOccurred()) {
                        logger.d(TAG, "mCurrentStage isErrorOccurred");
                        stopLongPacketTimer();
                        currentStage.stop();
                        notifyAppListenerError(currentStage.getErrorCode().toString());
                        notifyErrorCode(currentStage.getErrorCode());
                        host.unlockScheduler("LorvevelFOTA");
                        //send cancel with "fota fail" reason
                        sendCancelCmdByReason((byte) 0x01);
                        // Cleared after the cancel so no later stage starts; currentStage stays
                        // set but stopped.
                        stagesQueue.clear();
                        return true;
                    }

                    // Progress is reported after every accepted response, whether or not the stage
                    // has finished.
                    int completedCount = currentStage.getCompletedTaskCount();
                    int totalCount = currentStage.getTotalTaskCount();
                    notifyProgressUpdated(mProgressRoleIndex, currentStage, completedCount, totalCount);

                    if (currentStage.isCompleted()) {
                        logger.d(TAG, "Completed: " + currentStage.getClass().getSimpleName());
                        // Skipped stages are added too: if stage 14 finishes with All_stages and
                        // five stages are dropped, completedStageCount rises by 6.
                        completedStageCount++;
                        String stageName = currentStage.getClass().getSimpleName();
                        SKIP_TYPE skipType = currentStage.getSkipType();
                        LinkedList<FotaStage> toBeSkippedQueue = null;

                        logger.d(TAG, currentStage.getClass().getSimpleName() + ", skip: " + skipType.toString());
                        if (skipType != SKIP_TYPE.None) {
                            toBeSkippedQueue = currentStage.getStagesForSkip(currentStage.getSkipType());
                            completedStageCount += toBeSkippedQueue != null ? toBeSkippedQueue.size() : 0;
                        }

                        switch (skipType) {
                            case None:
                                break;
                            // With no skip list for All_stages, listeners are told via
                            // notifyInterrupted and the queue is left as it is.
                            case All_stages:
                                if (toBeSkippedQueue == null) {
                                    notifyInterrupted("Interrupted: all partitions are the same, skip the other stages.");
                                    break;
                                }
                                stagesQueue = regenerateStageQueue(skipType);
                                break;
                            case Compare_stages:
                            case Erase_stages:
                            case Program_stages:
                            case CompareErase_stages:
                            case Client_Erase_stages:
                            case WritePartnerStateCheckIntegrity_stages:
                                // regenerateStageQueue returns the unchanged queue when the stage
                                // has no list for the type.
                                stagesQueue = regenerateStageQueue(skipType);
                                break;
                            case Sinlge_StateUpdate_stages:
                                if (toBeSkippedQueue != null) {
                                    stagesQueue = regenerateStageQueue(skipType);
                                }
                                break;
                        }

                        logger.d(TAG, "mStagesQueue.poll()");
                        // An empty queue means the whole sequence is done: completion is reported
                        // with the last stage's name and isFotaRunning is cleared.
                        currentStage = stagesQueue.poll();
                        if (currentStage != null) {
                            notifyAppListnerStatus("Started: " + currentStage.getClass().getSimpleName());
                            currentStage.start();
                        } else {
                            notifyAppListenerCompleted("Completed:" + stageName);
                            isFotaRunning = false;
                        }
                        // Unlocked after the next stage has started so its commands can be
                        // scheduled.
                        host.unlockScheduler("LorvevelFOTA");
                        return true;
                    }

                    actionAfterStageNotCompleted(Type);
                    return true;
                }
            } catch (Exception e) {
                logger.e(e);
            } finally {
                if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                    mUnfairFlowLocker.unlock();
                }
            }

            return true;
        }

        @Override
        public void onHostScheduleTimeout(TxScheduler.ITxScheduledData txItem) {
            if (currentStage != null) {
                if (isLongPacketMode()) {
                    startLongPacketTimer();
                } else {
                    startRspTimer();
                }
            }
        }
    };

    /**
     * Lock wait for the flow lock and the long-packet timer lock, in milliseconds.
     */
    public final int TIMEOUT_FLOW_LOCKER = 5000;
    /**
     * Lock wait for the response-timer lock, in milliseconds.
     */
    final int TIMEOUT_RSP_LOCK = 3000;
    /**
     * Constructed without a fairness flag, so waiting threads are not served in order.
     */
    public ReentrantLock mUnfairFlowLocker = new ReentrantLock();

    @Override
    public final int getFlowLockerTimeout() {
        return TIMEOUT_FLOW_LOCKER;
    }

    @Override
    public final ReentrantLock getUnfairFlowLocker() {
        return mUnfairFlowLocker;
    }

    @Override
    public final void setProgressRoleIndex(AgentPartnerEnum progressRoleIndex) {
        mProgressRoleIndex = progressRoleIndex;
    }

    /**
     * Decides the next step after a response to a stage that has not finished. With no commands
     * left, a RetryTask is armed for TIMEOUT_FOR_RETRY ms. Otherwise, in long-packet mode the next
     * command goes out only when no response is pending, and in normal mode only when the packet
     * type equals the stage's response type.
     */
    private void actionAfterStageNotCompleted(int Type) {
        logger.d(TAG, "actionAfterStageNotCompleted");
        // no command left to send: wait for the response, retry after TIMEOUT_FOR_RETRY
        if (currentStage.isCmdQueueEmpty()) {
            logger.d(TAG, "mCurrentStage.isCmdQueueEmpty()");

            mTimerForRetryTask = new Timer();
            mTimerForRetryTask.schedule(new RetryTask(), TIMEOUT_FOR_RETRY);
        } else {
            //if long packet, send the next cmd only when no response is pending
            if (mIsLongPacketMode) {
                logger.d(TAG, "WaitingRespCount =" + currentStage.getWaitingRespCount());
                if (currentStage.getWaitingRespCount() == 0) {
                    logger.d(TAG, "mCurrentStage.getWaitingRespCount() == 0");

                    // The long-packet thread is stopped before sending, so it cannot send the same
                    // next command as well.
                    stopLongPacketTimer();
                    logger.d(TAG, currentStage.getClass().getSimpleName() + ": send next cmd");
                    currentStage.pollCmdQueue();
                }
            } else {
                // Other packet types, such as a notification arriving between responses, do not
                // move the command queue forward.
                if (Type == currentStage.getRespType()) {
                    logger.d(TAG, currentStage.getClass().getSimpleName() + ": send next cmd");
                    currentStage.pollCmdQueue();
                }
            }
        }
    }

    protected HostStateListener hostStateListener = new HostStateListener() {

        @Override
        public void onHostConnected() {
            // The transport is switched to H4 before host.init is called.
            logger.d(TAG, "onHostConnected");
            host.changeTransport(AbstractTransport.Type.H4);
            host.init();
        }

        @Override
        public void onHostDisconnected() {
            // Stops timers and clears the queue, then acts on the flags in priority order: a
            // commit is reported as completed and either reopens the host or ends the run, a role
            // switch reports the RHO and reopens, and any other running FOTA is handled as an
            // unexpected disconnect.
            logger.d(TAG, "onHostDisconnected()");

            stopRspRelatedTimers();
            stopLongPacketTimer();

            logger.d(TAG, "OnDisconnected, clear mStagesQueue");
            if (stagesQueue != null) {
                stagesQueue.clear();
                currentStage = null;
            }

            logger.d(TAG, "mIsDoingRoleSwitch: " + isRoleSwitching);
            logger.d(TAG, "mIsDoingCommit: " + isCommitting);

            if (isCommitting) {
                notifyFotaCompleted();
                if (isReopenRequired)
                    host.reopen();
                else
                    isFotaRunning = false;
            } else if (isRoleSwitching) {
                notifyRhoHappened();
                host.reopen();
            } else if (isFotaRunning) {
                //unexpected disconnection
                isFotaRunning = false;
                // Clears the FOTA-started flag so the 0x10 filter does not drop packets on a later
                // connection.
                RacePacket.setIsFotaStarted(false);
                logger.d(TAG, "notifyAppListenerUnexptedDisconencted");
                onUnexpectedDisconnected();
            }
        }

        @Override
        public void onHostInitialized() {
            // A pending cancel takes priority: it is sent and the run is marked stopped.
            // Otherwise, a reopen after commit, a role switch or a running FOTA resumes through
            // startThreadToQuery. isRoleSwitching is cleared on every path.
            logger.d(TAG, "onHostInitialized");
            onHostReady();
            if (isCancelPending) {
                startSendCancelCmd((byte) 0);
                isCancelPending = false;
                isRoleSwitching = false;
                isFotaRunning = false;
                return;
            } else if ((isReopenRequired && isCommitting) || isRoleSwitching || isFotaRunning) {
                if (isRoleSwitching) {
                    onRoleSwitchCompleted();
                }
                startThreadToQuery();
            }
            isRoleSwitching = false;
        }

        @Override
        public void onHostError(int statusError) {
            logger.d(TAG, "onHostError: " + statusError);
            // Any host error ends the run as far as isFotaRunning is concerned; the status code is
            // passed on in the error text.
            isFotaRunning = false;
            notifyAppListenerError("Connection Error: " + statusError);
        }


        @Override
        public void onHostWaitingConnectable() {

        }
    };

}
