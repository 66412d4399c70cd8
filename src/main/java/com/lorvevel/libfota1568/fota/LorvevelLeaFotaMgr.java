/*
 * Runs firmware-over-the-air updates for one device or an agent and partner pair by working
 * through a queue of stage objects. Entry methods fill mStagesQueue and startPollStageQueue starts
 * the first stage; each packet then goes to a HostDataListener, which passes it to mCurrentStage,
 * reports progress, drops stages the finished stage marks as skipped, and starts the next one.
 * Timers and threads handle timeouts, retries, long-packet pacing, pings, reconnect checks and
 * delayed cancels, sharing the queue, current stage and flags with the callbacks under three
 * ReentrantLocks. Results go to progress, app-level and LEA state listeners.
 */
package com.lorvevel.libfota1568.fota;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import com.lorvevel.libbase.RaceCommand.constant.FotaModeId;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.fota.actionEnum.DualActionEnum;
import com.lorvevel.libfota1568.fota.actionEnum.LeaActionEnum;
import com.lorvevel.libfota1568.fota.actionEnum.SingleActionEnum;
import com.lorvevel.libfota1568.fota.fotaError.FotaErrorMsg;
import com.lorvevel.libfota1568.fota.fotaSetting.FotaDualSettings;
import com.lorvevel.libfota1568.fota.fotaSetting.FotaSingleSettings;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libfota1568.fota.stage.FotaStage_00_Start;
import com.lorvevel.libfota1568.fota.stage.FotaStage_06_Cancel;
import com.lorvevel.libfota1568.fota.stage.FotaStage_07_TwsQueryTransmitInterval;
import com.lorvevel.libfota1568.fota.stage.ILorvevelFotaStage;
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
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStageTwsPing;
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
import com.lorvevel.libfota1568.fota.statemachine.LorvevelLeaFotaStateListener;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.constant.LinkTypeEnum;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.HostDataListener;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;
import com.yl.lib.privacy_replace.PrivacyFile;
import com.yl.lib.privacy_replace.PrivacyFileInputStream;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The FOTA manager provides APIs for FOTA operations.
 */
public class LorvevelLeaFotaMgr implements ILorvevelFotaMgr {
    /**
     * Delay of the agent reconnect check.
     */
    private static final long CHECK_RECONNECT_DELAY = 500;
    /**
     * Default delay time.
     */
    private final static int DELAY_POLL_TIME = 0;
    /**
     * Default limit of ping cmd.
     */
    private static final long MAX_PING_COUNT = 3;
    /**
     * ping period.
     */
    private final static long PING_PERIOD = 9000;

    /**
     * Used both as the log tag and as the key under which this manager's listeners are added to
     * and removed from each host, so destroy removes exactly what was registered under this value.
     */
    public static String TAG = "LorvevelLeaFotaMgr";

    /**
     * Static, so shared by every instance; the role the data listeners hand to notifyProgress.
     * init, queryAfterConnected, the commit paths and CancelTask reset it to AGENT, and
     * notifyProgress overrides it with PARTNER while mIsLeaPartnerRunning is set.
     */
    public static AgentPartnerEnum mProgressRoleIndex = AgentPartnerEnum.AGENT;
    /**
     * Static length in bytes, set by start and init as extReadPartLen * 1024; the default argument
     * 0x200 gives 512 * 1024 = 0x80000, the same as this initial value. The no-argument
     * startDualFotaExt and startSingleFotaExt pass it on to FotaStage.setExtReadPartLen.
     */
    public static int mExtReadPartLen = 0x80000;

    /**
     * Image bytes used by the no-argument start...Ext methods only when mFilePath is null; cleared
     * once a commit outcome has been handled.
     */
    public byte[] mBinaryFile;
    /**
     * Image path for the no-argument start...Ext methods; it takes precedence over mBinaryFile and
     * is cleared with it after a commit outcome.
     */
    public String mFilePath;

    /**
     * Host through which stage traffic, cancel packets and scheduler unlocks go; initHost sets it
     * to the agent host, switchHost moves it between agent and partner, and setBdAdress or start
     * may replace it, so code holding an older reference may reach a different device.
     */
    public AbstractHost mHost;
    /**
     * Verbose name of device's address.
     */
    public String mBdAddress;
    /**
     * Agent's address.
     */
    public String mAgentAddress;
    /**
     * Set by initHost to the LEA address that differs from the agent's; connectLeaPartnerDevice
     * connects to it and handleQueriedStates compares mHost's address with it.
     */
    public String mPartnerAddress;

    /*FOTA stage count*/
    public int mStageCount;
    /**
     * Counts finished stages plus the size of each skip list they return; renewStageQueue and
     * startPollStageQueue reset it to zero.
     */
    public int mCompletedStageCount;

    /**
     * Agent-side host looked up in initHost; it carries mAgentHostStateListener and
     * mAgentHostDataListener and receives the LEA ping packets.
     */
    private AbstractHost mAgentHost;
    private String mAgentVersion;
    /**
     * Receives versions, battery values, state codes and status, error and completion messages;
     * registerListener adds to it without checking for duplicates.
     */
    private LinkedList<OnLorvevelFotaStatusClientAppListener> mAppLayerListeners;
    /**
     * Timer and task for CheckAgentReconnect; startCheckAgentReconnectTimerTask stops the previous
     * pair before creating new ones.
     */
    private Timer mCheckAgentReconnectTimer;
    private TimerTask mCheckAgentReconnectTimerTask;
    /**
     * Skip type recorded through setClientSkipType and read back by getClientSkipType.
     */
    private ILorvevelFotaStage.SKIP_TYPE mClientSkipType;
    private String mClientVersion;
    private long mFotaInputStreamSize;
    /**
     * Filled by registerFotaMgrListener without duplicates and cleared by destroy.
     */
    private LinkedList<OnLorvevelFotaStatusClientAppListener> mFotaMgrListeners;
    private int mFotaPartitionLength;
    private int mFotaPartitionLengthPartner;
    /**
     * Ping timer and task, started together with a partial wake lock in startPingTimerTask and
     * torn down with it in stopPingTimerTask.
     */
    private Timer mFotaPingTimer;
    private TimerTask mFotaPingTimerTask;
    /**
     * Agent channel captured by doRoleSwitch; setAgentIsRight treats a change from this value as a
     * completed role handover.
     */
    private boolean mIsAgentRightBeforeRHO;
    private boolean mIsCientExisting;
    /**
     * Receive each LeaActionEnum step through notifyLeaActionStatus;
     * registerLorvevelLeaStateListener skips duplicates.
     */
    private LinkedList<LorvevelLeaFotaStateListener> mLeaFotaListeners;
    /**
     * Partner-side host, found by initHost or created by connectLeaPartnerDevice; switchHost can
     * make it mHost.
     */
    private AbstractHost mPartnerHost;
    /**
     * Pacing thread for long-packet mode; startLongPacketTimer replaces it and stopLongPacketTimer
     * flags it to stop.
     */
    private LongPacketTimer mTimerForLongPacket;
    /**
     * One-shot timer started by actionAfterStageNotCompleted when a stage has sent every command
     * but is not complete; it fires RetryTask after TIMEOUT_FOR_RETRY.
     */
    private Timer mTimerForRetryTask;
    /**
     * One-shot timer from startResponseTimer that fires RetryTask when a stage response does not
     * arrive in time; cancelRetryAndRspTimers clears it together with mTimerForRetryTask.
     */
    private Timer mTimerForRspTimeout;
    /**
     * timer for send cancel command.
     */
    private Timer mTimerSendCancelCmd;
    /**
     * Partial wake lock taken when the ping timer starts and released when it stops, keeping the
     * CPU awake for the periodic pings.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Pending stages; renewStageQueue replaces it with a fresh ConcurrentLinkedQueue because it is
     * polled from host callbacks, timer threads and the handler.
     */
    public Queue<ILorvevelFotaStage> mStagesQueue;
    /**
     * Stage whose responses are awaited; it stays set after a stage error or a cleared queue until
     * a new stage is polled or a disconnect or requery sets it to null.
     */
    public ILorvevelFotaStage mCurrentStage;
    /**
     * Image streams read by the stages; the dual paths open a second stream over the agent image
     * when no partner image is given, and closeFotaInputStreams closes both and sets them to null.
     */
    public InputStream mFotaInputStream;
    public InputStream mFotaInputStreamPartner;

    public LorvevelLogger mLogger = LorvevelLogger.getInstance();
    /**
     * Synchronized list so registration can happen from any thread; the notification loops skip
     * null entries.
     */
    public List<LorvevelFotaListener> mLorvevelFotaListeners = Collections.synchronizedList(new ArrayList<LorvevelFotaListener>());

    /**
     * This attribute is used to record the old state of agent.
     */
    public int mHistoryStateAgent = 0xFFFF;
    /**
     * Agent and partner states assembled little-endian by setAgentClientFotaState; they hold
     * 0xFFFF until the first query answers.
     */
    public int mAgentFotaState = 0xFFFF;
    public int mPartnerFotaState = 0xFFFF;

    /**
     * Chooses between the dual and single query, commit, ping role and cancel multiplier; start,
     * init and cancelFota set it.
     */
    public boolean mIsDualMode = false;

    /**
     * Settings whose battery threshold, page count, FOTA mode and program interval start and init
     * fill; the start...Ext methods replace them with the caller's objects and copy their sliding
     * window and page count into FotaStage.
     */
    public FotaSingleSettings mFotaSingleSettings = new FotaSingleSettings();
    public FotaDualSettings mFotaDualSettings = new FotaDualSettings();

    /**
     * When false, handleQueriedStates stops before reporting AgentQuery or PartnerQuery; stages
     * set it through setFlashOperationAllowed.
     */
    public boolean mIsFlashOperationAllowed = true;

    private int mFotaPartitionStartAddress = 0x00FF;
    private int mFotaPartitionStartAddressPartner = 0x00FF;

    /**
     * This 1-byte data is used to save in which partition the FOTA file is planned to save.
     */
    private byte mFotaStorageType = -1;
    private byte mFotaStorageTypePartner = -1;
    private byte mPartitionId = 0x00;
    private boolean mQueryAddressIsUnreasonable = false;
    /**
     * Delay in milliseconds before RetryTask runs once a stage has sent every command without
     * completing.
     */
    private int TIMEOUT_FOR_RETRY = 9000;
    /**
     * Milliseconds LongPacketTimer waits, counted in 2 ms sleeps, before it tries to send more
     * commands and then chooses between a retry and a response timer.
     */
    private int TIMEOUT_LONG_PACKET = 3500;
    /**
     * When set, schedule timeouts start LongPacketTimer instead of a response timer, and
     * actionAfterStageNotCompleted sends the next command only after all outstanding responses
     * have arrived.
     */
    private boolean mIsLongPacketMode = false;
    /**
     * Largest number of outstanding commands LongPacketTimer allows; start sets 3 in background
     * mode and 0 otherwise.
     */
    private int mLongPacketCmdCount = 1;
    private int RECONNECT_RETRY_COUNTER = 10;
    private boolean mIsReconnected = false;

    /**
     * While set, the stopped-stage paths and CancelTask do not issue another cancel.
     */
    public boolean mIsCancelInProgress = false;
    /**
     * Set by doRoleSwitch until the handover is seen through a channel change, an RHO-done packet
     * or the agent reconnect check; while set, a disconnect reopens the host instead of failing.
     */
    public boolean mIsDoingRoleSwitch = false;
    /**
     * Set by the commit starters; a disconnect while set reports completion, and the next state
     * query decides between reboot and COMMIT_FAIL.
     */
    public boolean mIsDoingCommit = false;
    /**
     * Set when the device sends its own cancel; the data listeners then refuse packets until an
     * entry method clears it.
     */
    public boolean mIsDeviceCancelled = false;
    /**
     * When set during a commit, a disconnect reopens the host so the result can be queried;
     * cleared each time queried states are handled.
     */
    public boolean mIsCommitPending = false;
    /**
     * Volatile because host callbacks, timers and the handler write it; a disconnect while set and
     * outside a commit or role switch is reported as abnormal.
     */
    public volatile boolean mIsFotaRunning = false;
    /**
     * Set by the no-argument startDualFotaExt; handleTwsQueriedStates uses it to keep reporting
     * AgentFota when the agent reports 0x0311 but the partner does not.
     */
    public boolean mIsAgentFotaStarted = false;
    /**
     * Current actions; start resets both, and commit outcome handling returns the dual or single
     * one to UNKNOWN.
     */
    public DualActionEnum mDualAction = DualActionEnum.UNKNOWN;
    public SingleActionEnum mSingleAction = SingleActionEnum.UNKNOWN;
    /**
     * Returned by getPowerMode; nothing in this class changes it.
     */
    private byte mPowerMode = 1;
    /**
     * Agent channel last reported through setAgentIsRight and returned by checkAgentIsRight.
     */
    private boolean mIsAgentRight = false;
    /**
     * doRoleSwitch and each commit starter add one; above 3, doRoleSwitch and RetryTask fail with
     * RHO_FAIL or COMMIT_FAIL. start and startCommitProcess reset it to 0.
     */
    public int mRhoOrCommitCounter = 0;

    /*battery threshold value*/
    public int mBatteryThreshold = 50;

    /**
     * Wait in milliseconds for mUnfairFlowLocker and mLongPacketLocker; mFlowLocker is tried with
     * a literal 3000 ms instead.
     */
    public final int TIMEOUT_FLOW_LOCKER = 5000;
    /**
     * The default time out value for tryLock.
     */
    public final int mTryLockTimeout = 3000;

    /**
     * Guards packet handling in all three data listeners and the ping, reconnect-check, commit and
     * no-argument start...Ext entry points; being reentrant, it lets a thread that holds it call
     * into nested methods that lock it again.
     */
    public ReentrantLock mUnfairFlowLocker = new ReentrantLock();
    /**
     * FlowLocker control the access of RACE commands of FOTA mechanism.
     */
    public ReentrantLock mFlowLocker = new ReentrantLock();
    /**
     * Guards creation and stopping of mTimerForLongPacket.
     */
    public ReentrantLock mLongPacketLocker = new ReentrantLock();

    /**
     * True only when start or init chose background mode with enableBGFOTA; returned by
     * isAdaptiveBGFOTA.
     */
    public boolean mIsAdaptiveBgFota = false;
    /**
     * Page count per write command applied by start and init in background mode;
     * setBackgroundModCmdCount must run before them to have an effect.
     */
    public int mBackgroundModCmdCount = 1;
    /**
     * Incremented on each host initialization and reset to 0 by the dual commit starters.
     */
    private int mAgentReconnectCount = 0;

    /*LEA Partner is running or not. */
    public boolean mIsLeaPartnerRunning = false;

    /**
     * Delays the handleQueriedStates decisions and the LongPacketTimer retries by 1000 ms each.
     */
    private Handler mHandler;
    public Context mContext;
    /**
     * Linker used to look up, connect and release hosts; mLinkParam identifies the agent or single
     * device.
     */
    public LorvevelLinker mLinker;
    public LinkParam mLinkParam;

    /**
     * Field initializers, including the host listeners, run before this body, so setBdAdress
     * registers non-null listeners; init must come before setBdAdress because the host lookup
     * needs mLinker.
     */
    public LorvevelLeaFotaMgr(LorvevelLinker linker, LinkParam linkParam, Handler handler) {
        this.mHandler = handler;
        this.mContext = linker.getContext();
        init(linker);

        this.mLinker = linker;
        mLinkParam = linkParam;
        setBdAdress(linkParam.getLinkAddress());

        initParam();
    }


    /**
     * Sets the linker and creates the app-level listener list; the other listener lists come from
     * initParam.
     */
    private void init(LorvevelLinker linker) {
        mLinker = linker;

        mAppLayerListeners = new LinkedList<OnLorvevelFotaStatusClientAppListener>();
    }

    /**
     * Creates the manager and LEA listener lists that the register methods and destroy expect to
     * exist.
     */
    private void initParam() {
        mFotaMgrListeners = new LinkedList<OnLorvevelFotaStatusClientAppListener>();
        mLeaFotaListeners = new LinkedList<LorvevelLeaFotaStateListener>();
    }

    public void enableFileSystemQuery(boolean enable) {
    }

    /**
     * Queues the dual query: agent channel check, battery of roles 0 and 1 when the threshold is
     * not negative, both versions, then the TWS state query, whose answer reaches
     * setAgentClientFotaState. The lock is tried at once and then for up to 3000 ms; if neither
     * succeeds nothing is queued and no error is reported.
     */
    public final void queryDualFotaInfo() {
        try {
            if (mFlowLocker.tryLock() || mFlowLocker.tryLock(3000, TimeUnit.MILLISECONDS)) {
                // Clears a previous device cancel so the data listeners handle packets again.
                mIsDeviceCancelled = false;
                mLogger.d(TAG, "function = queryDualFotaInfo");
                renewStageQueue();
                // With FOTA not marked started, mHostDataListener accepts packets whatever bit
                // 0x10 of byte 0 holds.
                RacePacket.setIsFotaStarted(false);
                mStagesQueue.offer(new FotaStage_00_CheckAgentChannel(LorvevelLeaFotaMgr.this));
                if (mBatteryThreshold >= 0) {
                    mStagesQueue.offer(new FotaStage_00_TwsGetBatery(LorvevelLeaFotaMgr.this, (byte) 0));
                    mStagesQueue.offer(new FotaStage_00_TwsGetBatery(LorvevelLeaFotaMgr.this, (byte) 1));
                }
                mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(LorvevelLeaFotaMgr.this, (byte) 0));
                mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(LorvevelLeaFotaMgr.this, (byte) 1));

                mStagesQueue.offer(new FotaStage_00_TwsQueryState(LorvevelLeaFotaMgr.this));
                // Starts the first stage while mFlowLocker is still held; as a ReentrantLock it
                // lets that stage's timer calls take the same lock on this thread.
                startPollStageQueue();
            }

        } catch (Exception e) {
            mLogger.e(e);

        } finally {

            // Released only when this thread holds it, because both tryLock calls may have failed
            // or been interrupted.
            if (mFlowLocker.isHeldByCurrentThread()) {
                mFlowLocker.unlock();
            }
        }

    }

    @Override
    public final int getFlowLockerTimeout() {
        return TIMEOUT_FLOW_LOCKER;
    }

    @Override
    public final InputStream getFotaInputStream() {
        return mFotaInputStream;
    }

    @Override
    public final InputStream getFotaInputStreamPartner() {
        return mFotaInputStreamPartner;
    }

    public final int getFotaInputStreamSize() {
        return (int) mFotaInputStreamSize;
    }

    @Override
    public final int getFotaPartitionStartAddress() {
        return mFotaPartitionStartAddress;
    }

    @Override
    public final int getFotaPartitionStartAddressPartner() {
        return mFotaPartitionStartAddressPartner;
    }

    @Override
    public final int getFotaPartitionLength() {
        return mFotaPartitionLength;
    }

    @Override
    public final int getFotaPartitionLengthPartner() {
        return mFotaPartitionLengthPartner;
    }

    @Override
    public final FotaDualSettings getFotaDualSettings() {
        return this.mFotaDualSettings;
    }

    @Override
    public final FotaSingleSettings getFotaSingleSettings() {
        return this.mFotaSingleSettings;
    }

    @Override
    public final void setClientSkipType(ILorvevelFotaStage.SKIP_TYPE skip_Type) {
        this.mClientSkipType = skip_Type;
    }

    @Override
    public final ILorvevelFotaStage.SKIP_TYPE getClientSkipType() {
        return mClientSkipType;
    }

    /**
     * Takes two-byte state arrays, low byte first, so {0x11, 0x03} becomes 0x0311. App listeners
     * get the hex text of each array, both states are stored, and handleTwsQueriedStates acts on
     * them; an array shorter than two bytes makes the indexing throw before the states are stored.
     */
    @Override
    public final void setAgentClientFotaState(byte[] agentState, byte[] clientState) {

        String agentState_str = Converter.byte2HexStr(agentState);
        mLogger.d(TAG, "RACE_FOTA_DUAL_DEVICES_QUERY_STATE agent state: " + agentState_str);
        notifyStageEnum(AgentPartnerEnum.AGENT.getId(), agentState_str, Converter.bytesToU16(agentState[1], agentState[0]));

        String partnerState_str = Converter.byte2HexStr(clientState);
        mLogger.d(TAG, "RACE_FOTA_DUAL_DEVICES_QUERY_STATE partner state: " + partnerState_str);
        notifyStageEnum(AgentPartnerEnum.PARTNER.getId(), partnerState_str, Converter.bytesToU16(clientState[1], clientState[0]));
        mAgentFotaState = agentState[0] & 0xFF | ((agentState[1] & 0xFF) << 8);
        mPartnerFotaState = clientState[0] & 0xFF | ((clientState[1] & 0xFF) << 8);


        handleTwsQueriedStates();
    }

    /**
     * Records the channel; during a role switch a value different from the snapshot taken by
     * doRoleSwitch ends the switch and triggers onRhoCompleted. App listeners are told the channel
     * in every case.
     */
    @Override
    public final void setAgentIsRight(boolean isAgentRight) {
        this.mIsAgentRight = isAgentRight;
        if (mIsDoingRoleSwitch == true) {
            if (mIsAgentRightBeforeRHO != isAgentRight) {
                //rho done.  Notify SDK client to start fota again
                mIsDoingRoleSwitch = false;
                notifyRhoCompleted();

            }
        }
        notifyAgentIsRight(isAgentRight);
    }

    @Override
    public final void setAgentVersion(byte[] ver) {
        // Converter turns the bytes into ASCII text, which app listeners receive with the agent
        // role id.
        this.mAgentVersion = Converter.hexToAsciiString(ver);

        for (OnLorvevelFotaStatusClientAppListener e : mAppLayerListeners
        ) {
            if (e != null) {
                e.onVersionReceived(AgentPartnerEnum.AGENT.getId(), mAgentVersion);
            }
        }
    }

    @Override
    public final void setClientVersion(byte[] ver) {
        // Same as setAgentVersion, reported with the partner role id.
        this.mClientVersion = Converter.hexToAsciiString(ver);

        for (OnLorvevelFotaStatusClientAppListener e : mAppLayerListeners
        ) {
            if (e != null) {
                e.onVersionReceived(AgentPartnerEnum.PARTNER.getId(), mClientVersion);
            }
        }
    }


    /**
     * Uses 0x200 as extReadPartLen, giving a read length of 0x80000 bytes.
     */
    public final void start(int batteryThreshold, boolean b, boolean mIsTWS, boolean enableBGFOTA) {
        start(batteryThreshold, b, mIsTWS, enableBGFOTA, 0x200);
    }

    /**
     * Resets the per-run counters and flags, picks the transfer mode, renews the stage queue and
     * marks FOTA running, then queries at once if the device is connected or else starts a GATT or
     * SPP connection from mLinkParam. The query itself is not issued on the connecting path.
     */
    public final void start(int batteryThreshold, boolean b, boolean mIsTWS, boolean enableBGFOTA, int extReadPartLen) {
        mLogger.d(TAG, "function = start()");
        mFotaDualSettings.batteryThreshold = batteryThreshold;
        mFotaSingleSettings.batteryThreshold = batteryThreshold;
        mBatteryThreshold = batteryThreshold;

        mRhoOrCommitCounter = 0;
        mDualAction = DualActionEnum.UNKNOWN;
        mSingleAction = SingleActionEnum.UNKNOWN;
        // Static assignment, so it changes the read length for every instance.
        LorvevelLeaFotaMgr.mExtReadPartLen = extReadPartLen * 1024;
        this.mIsDualMode = mIsTWS;
        this.mIsCancelInProgress = false;

        this.mIsDoingCommit = false;
        this.mIsDoingRoleSwitch = false;
        this.mIsDeviceCancelled = false;
        this.mIsCommitPending = false;
        this.mIsAgentFotaStarted = false;
        RacePacket.setIsFotaStarted(false);

        mIsAdaptiveBgFota = false;
        // Background path: mBackgroundModCmdCount pages per write, Adaptive mode when enableBGFOTA
        // is set or Background otherwise, program interval 200, and long-packet mode with up to 3
        // outstanding commands. The foreground path uses 2 pages, Active mode, interval 0 and no
        // long packets.
        if (b == true) {
            mFotaSingleSettings.pageCountOfWriteFlashCmd = mBackgroundModCmdCount;
            mFotaDualSettings.pageCountOfWriteFlashCmd = mBackgroundModCmdCount;
            if (enableBGFOTA == true) {
                mIsAdaptiveBgFota = true;
                mFotaDualSettings.fotaMode = FotaModeId.Adaptive;
                mFotaSingleSettings.fotaMode = FotaModeId.Adaptive;
            } else {
                mFotaDualSettings.fotaMode = FotaModeId.Background;
                mFotaSingleSettings.fotaMode = FotaModeId.Background;
            }

            mFotaDualSettings.programInterval = 200;
            mFotaSingleSettings.programInterval = 200;

            this.enableLongPacketMode(true);
            this.setLongPacketCmdCount(3);
            this.setLongPacketCmdDelay(200);
        } else {
            mFotaSingleSettings.pageCountOfWriteFlashCmd = 2;
            mFotaDualSettings.pageCountOfWriteFlashCmd = 2;

            mFotaSingleSettings.fotaMode = FotaModeId.Active;
            mFotaDualSettings.fotaMode = FotaModeId.Active;

            mFotaSingleSettings.programInterval = 0;
            mFotaDualSettings.programInterval = 0;

            this.enableLongPacketMode(false);
            this.setLongPacketCmdCount(0);
            this.setLongPacketCmdDelay(0);
        }

        renewStageQueue();

        // Set before connecting, so a disconnect during the connection attempt is reported as
        // abnormal.
        mIsFotaRunning = true;


        if (mLinker.isConnected(mBdAddress)) {
            queryAfterConnected();
        } else {
            HashMap<String, HostStateListener> hashMap = new HashMap<String, HostStateListener>();
            hashMap.put(TAG, mHostStateListener);

            mBdAddress = mLinkParam.getLinkAddress();

            // The cast follows the link type; a param whose class does not match that type throws
            // ClassCastException.
            if (mLinkParam.getLinkType() == LinkTypeEnum.GATT_LE) {

                mHost = mLinker.connect((GattLinkParam) mLinkParam, hashMap);

            } else {
                mHost = mLinker.connect((SppLinkParam) mLinkParam, hashMap);
            }

            // connect may return null, in which case no listener is attached here and mHost stays
            // null.
            if (mHost != null) {

                mHost.addHostStateListener(TAG, this.mHostStateListener);
                mHost.addHostDataListener(TAG, this.mHostDataListener);

            }
        }
    }

    public final void init(int batteryThreshold, boolean b, boolean mIsTWS, boolean enableBGFOTA) {
        init(batteryThreshold, b, mIsTWS, enableBGFOTA, 0x200);
    }

    /**
     * Applies the same threshold, mode and page settings as start without touching long-packet
     * mode, the role-switch and commit counter, the actions or the connection, then resets the
     * progress role, renews the queue and reports Initialize to LEA listeners.
     */
    public final void init(int batteryThreshold, boolean b, boolean mIsTWS, boolean enableBGFOTA, int extReadPartLen) {
        mLogger.d(TAG, "function = init()");
        mFotaDualSettings.batteryThreshold = batteryThreshold;
        mFotaSingleSettings.batteryThreshold = batteryThreshold;
        mBatteryThreshold = batteryThreshold;

        LorvevelLeaFotaMgr.mExtReadPartLen = extReadPartLen * 1024;
        this.mIsDualMode = mIsTWS;
        this.mIsCancelInProgress = false;

        this.mIsDoingCommit = false;
        this.mIsDoingRoleSwitch = false;
        this.mIsDeviceCancelled = false;
        this.mIsCommitPending = false;
        this.mIsAgentFotaStarted = false;
        RacePacket.setIsFotaStarted(false);

        mIsAdaptiveBgFota = false;
        if (b == true) {
            mFotaSingleSettings.pageCountOfWriteFlashCmd = mBackgroundModCmdCount;
            mFotaDualSettings.pageCountOfWriteFlashCmd = mBackgroundModCmdCount;
            if (enableBGFOTA == true) {
                mIsAdaptiveBgFota = true;
                mFotaDualSettings.fotaMode = FotaModeId.Adaptive;
                mFotaSingleSettings.fotaMode = FotaModeId.Adaptive;
            } else {
                mFotaDualSettings.fotaMode = FotaModeId.Background;
                mFotaSingleSettings.fotaMode = FotaModeId.Background;
            }

            mFotaDualSettings.programInterval = 200;
            mFotaSingleSettings.programInterval = 200;
        } else {
            mFotaSingleSettings.pageCountOfWriteFlashCmd = 2;
            mFotaDualSettings.pageCountOfWriteFlashCmd = 2;

            mFotaSingleSettings.fotaMode = FotaModeId.Active;
            mFotaDualSettings.fotaMode = FotaModeId.Active;

            mFotaSingleSettings.programInterval = 0;
            mFotaDualSettings.programInterval = 0;
        }

        mProgressRoleIndex = AgentPartnerEnum.AGENT;
        renewStageQueue();
        notifyLeaActionStatus(LeaActionEnum.Initialize);
    }

    /**
     * Returns early while stages are still queued so a running sequence is not replaced. Otherwise
     * it resets the progress role and runs the dual or single query; listeners get
     * onTransferStartNotification except while mIsDoingRoleSwitch is set.
     */
    public final void queryAfterConnected() {
        mLogger.d(TAG, "function = queryAfterConnected()");
        if (mStagesQueue != null && !mStagesQueue.isEmpty()) {
            mLogger.d(TAG, "state = mStagesQueue is not empty");
            return;
        }

        mProgressRoleIndex = AgentPartnerEnum.AGENT;
        if (mIsDualMode) {
            queryDualFotaInfo();

        } else {
            querySingleFotaInfo();
        }
        if (!mIsDoingRoleSwitch) {
            for (LorvevelFotaListener m_executor : mLorvevelFotaListeners
            ) {
                if (m_executor != null) {
                    m_executor.onTransferStartNotification();
                }
            }
        }
    }

    /**
     * Duplicates are ignored so each listener is called once per event.
     */
    public final void registerLorvevelOtaListener(LorvevelFotaListener listener) {
        if (!mLorvevelFotaListeners.contains(listener)) {
            mLorvevelFotaListeners.add(listener);
        }
    }

    public final void unregisterLorvevelOtaListener(LorvevelFotaListener listener) {
        mLorvevelFotaListeners.remove(listener);
    }

    public final void registerLorvevelLeaStateListener(LorvevelLeaFotaStateListener listener) {
        if (!mLeaFotaListeners.contains(listener)) {
            mLeaFotaListeners.add(listener);
        }
    }

    public final void registerFotaMgrListener(OnLorvevelFotaStatusClientAppListener listener) {
        if (!mFotaMgrListeners.contains(listener)) {
            mFotaMgrListeners.add(listener);
        }
    }

    /**
     * Single-device counterpart of queryDualFotaInfo: battery of role 0 when the threshold is not
     * negative, the agent version, then FotaStage_00_QueryState, whose answer reaches
     * setHistoryState. Nothing happens if mFlowLocker stays busy for 3000 ms.
     */
    public final void querySingleFotaInfo() {

        try {
            if (mFlowLocker.tryLock() || mFlowLocker.tryLock(3000, TimeUnit.MILLISECONDS)) {

                mIsDeviceCancelled = false;
                mLogger.d(TAG, "function = querySingleFotaInfo");
                renewStageQueue();
                RacePacket.setIsFotaStarted(false);


                if (mBatteryThreshold >= 0) {
                    mStagesQueue.offer(new FotaStage_00_TwsGetBatery(LorvevelLeaFotaMgr.this, (byte) 0));
                }
                mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(LorvevelLeaFotaMgr.this, (byte) 0));
                mStagesQueue.offer(new FotaStage_00_QueryState(LorvevelLeaFotaMgr.this));


                startPollStageQueue();
            }

        } catch (Exception e) {
            mLogger.e(e);

        } finally {
            if (mFlowLocker.isHeldByCurrentThread()) {
                mFlowLocker.unlock();
            }
        }

    }

    /**
     * Clears the old queue before replacing it, so code still holding the old reference sees it
     * empty; the completed count resets only when a queue existed. mCurrentStage and mStageCount
     * are left as they were.
     */
    public final void renewStageQueue() {
        mLogger.d(TAG, "function = renewStageQueue()");
        if (mStagesQueue != null) {
            this.mStagesQueue.clear();
            mCompletedStageCount = 0;
        }


        mStagesQueue = new ConcurrentLinkedQueue<>();
    }

    @Override
    public final boolean isAdaptiveBGFOTA() {
        return mIsAdaptiveBgFota;
    }

    /**
     * Decides from the stored states: agent and partner both 0x0311 report partner completion at
     * 100 percent; agent 0x0311 with mIsAgentFotaStarted keeps FOTA running as AgentFota; any
     * other agent state during a commit ends it with a reboot when both are 0x0101 or COMMIT_FAIL
     * otherwise. Every remaining case, including agent 0x0311 without a started agent run, reports
     * AgentQuery.
     */
    public final void handleTwsQueriedStates() {

        mLogger.d(TAG, "function = handleTwsQueriedStates()");
        mLogger.d(TAG, "state = mAgentFotaState: " + mAgentFotaState);
        mLogger.d(TAG, "state = mPartnerFotaState: " + mPartnerFotaState);
        mLogger.d(TAG, "state = mIsAgentFotaStarted: " + this.mIsAgentFotaStarted);
        mLogger.d(TAG, "state = mIsDoingCommit: " + this.mIsDoingCommit);

        // Cleared first; only the AgentFota branch sets running back.
        mIsFotaRunning = false;
        mIsCommitPending = false;

        if (this.mAgentFotaState == 0x0311) {
            if (this.mPartnerFotaState == 0x0311) {
                notifyLeaActionStatus(LeaActionEnum.PartnerFota);
                for (LorvevelFotaListener m_executor : mLorvevelFotaListeners
                ) {
                    if (m_executor != null) {
                        m_executor.onProgressChanged(100, AgentPartnerEnum.PARTNER);
                    }
                }
                for (LorvevelFotaListener m_executor : mLorvevelFotaListeners
                ) {
                    if (m_executor != null) {

                        m_executor.onTransferCompleted();
                    }
                }
                return;

            } else if (this.mIsAgentFotaStarted == true) {
                mIsFotaRunning = true;
                notifyLeaActionStatus(LeaActionEnum.AgentFota);
                return;
            }
        } else if (this.mIsDoingCommit) {
            mIsFotaRunning = false;
            mIsDoingCommit = false;
            // With both image sources dropped, a later no-argument start finds neither and only
            // logs.
            mFilePath = null;
            mBinaryFile = null;
            mDualAction = DualActionEnum.UNKNOWN;


            if (this.mAgentFotaState == 0x0101 && this.mPartnerFotaState == 0x0101) {
                notifyDeviceRebooted();
                notifyLeaActionStatus(LeaActionEnum.Finish);
            } else {
                notifyFailed(LorvevelFotaErrorEnum.COMMIT_FAIL);

            }
            return;


        }

        notifyLeaActionStatus(LeaActionEnum.AgentQuery);

    }


    /**
     * Copies mHistoryStateAgent into a final local and decides 1000 ms later on the handler, so a
     * query arriving in between does not change this decision. 0x0211 reports AgentFota or
     * PartnerFota and transfer completion; during a commit 0x0101 means reboot and Finish and
     * anything else COMMIT_FAIL; with flash operations disallowed nothing is reported; otherwise
     * mHost's address picks AgentQuery or PartnerQuery, and an address matching neither reports
     * nothing.
     */
    public final void handleQueriedStates() {


        this.mLogger.d(TAG, "function = handleQueriedStates()");
        this.mLogger.d(TAG, "state = historyState: " + mHistoryStateAgent);
        this.mIsFotaRunning = false;
        this.mIsCommitPending = false;
        final int historyState = this.mHistoryStateAgent;

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (historyState == 0x0211) {
                    if (mIsLeaPartnerRunning) {
                        notifyLeaActionStatus(LeaActionEnum.PartnerFota);
                    } else {
                        notifyLeaActionStatus(LeaActionEnum.AgentFota);
                    }
                    for (LorvevelFotaListener m_executor : mLorvevelFotaListeners
                    ) {
                        if (m_executor != null) {
                            m_executor.onTransferCompleted();
                        }
                    }

                    return;
                } else if (mIsDoingCommit) {
                    mIsFotaRunning = false;
                    mIsDoingCommit = false;
                    mFilePath = null;
                    mBinaryFile = null;
                    mSingleAction = SingleActionEnum.UNKNOWN;
                    mLogger.d(TAG, "state = mActingSingleAction: " + mSingleAction);

                    if (historyState == 0x0101) {
                        notifyDeviceRebooted();
                        notifyLeaActionStatus(LeaActionEnum.Finish);
                    } else {
                        notifyFailed(LorvevelFotaErrorEnum.COMMIT_FAIL);

                    }

                    return;
                } else if (!mIsFlashOperationAllowed) {
                    mLogger.d(TAG, "state = mIsFlashOperationAllowed: " + mIsFlashOperationAllowed);

                    return;
                } else {
                    // mHost is read when the runnable runs, so a switchHost in the meantime
                    // changes which query is reported.
                    if (mHost.getLinkParam().getLinkAddress().equalsIgnoreCase(mAgentAddress)) {
                        notifyLeaActionStatus(LeaActionEnum.AgentQuery);
                        return;
                    } else if (mHost.getLinkParam().getLinkAddress().equalsIgnoreCase(mPartnerAddress)) {

                        notifyLeaActionStatus(LeaActionEnum.PartnerQuery);
                        return;
                    }

                }
            }
        }, 1000);
    }


    /**
     * Splits the 0-100 range among stages. With more than 20 real erase commands, portion = erase
     * / (write + erase) * 100: 50 erase and 450 write commands give 10, so erase covers 0 to 10,
     * programming starts at 10 spanning 89, and the integrity check starts at 99 spanning 1. With
     * 20 or fewer, portion stays 0, erase stages fall through to (-1, 0) and programming spans 0
     * to 99.
     */
    public final StartPortion getStartPortion(ILorvevelFotaStage stage) {
        int gRealEraseCmdCount = FotaStage.gRealEraseCmdCount;
        int portion = 0;
        if (gRealEraseCmdCount > 20) {
            float eraseCount = gRealEraseCmdCount;
            // eraseCount is a float, so the division keeps its fraction instead of truncating to
            // zero.
            portion = (int) (eraseCount / (FotaStage.gTotalWriteCmdCount + eraseCount) * 100.0F);

        }

        if (stage instanceof FotaStage_21_TwsDiffFlashPartitionEraseStorage && FotaStage.gRealEraseCmdCount > 20) {
            return new StartPortion(0, portion);
        }
        if (stage instanceof FotaStage_22_TwsProgramDiffFotaStorage) {
            return new StartPortion(portion, 99 - portion);
        }
        if (stage instanceof FotaStage_04_CheckIntegrity) {
            return new StartPortion(99, 1);
        }
        if (stage instanceof FotaStage_11_DiffFlashPartitionEraseStorage && FotaStage.gRealEraseCmdCount > 20) {
            return new StartPortion(0, portion);
        }
        if (stage instanceof FotaStage_12_ProgramDiffFotaStorage) {
            return new StartPortion(portion, 99 - portion);
        }

        // A start of -1 tells notifyProgress to report nothing for this stage.
        return new StartPortion(-1, 0);
    }


    /**
     * Maps a stage's done count onto its band as start + done / total * span. Erase and program
     * stages use the global command count as total and count commands they did not need (global
     * minus taskSum) as done: 450 writes, taskSum 300, 150 done, start 10 and span 89 give 10 +
     * 300 / 450 * 89 = 69. Callers fill leftTaskCount from getCompletedTaskCount.
     */
    public void notifyProgress(AgentPartnerEnum role, ILorvevelFotaStage stage, int leftTaskCount, int taskSum) {

        StartPortion startPortion = getStartPortion(stage);
        if (startPortion.startPercent < 0)
            return;

        int percent;
        if (stage instanceof FotaStage_21_TwsDiffFlashPartitionEraseStorage) {
            percent = (int) (startPortion.startPercent + (float) (leftTaskCount + (FotaStage.gRealEraseCmdCount - taskSum)) / FotaStage.gRealEraseCmdCount * startPortion.portionPercent);
        } else if (stage instanceof FotaStage_22_TwsProgramDiffFotaStorage) {
            percent = (int) (startPortion.startPercent + (float) (leftTaskCount + (FotaStage.gTotalWriteCmdCount - taskSum)) / FotaStage.gTotalWriteCmdCount * startPortion.portionPercent);
        } else if (stage instanceof FotaStage_11_DiffFlashPartitionEraseStorage) {
            percent = (int) (startPortion.startPercent + (float) (leftTaskCount + (FotaStage.gRealEraseCmdCount - taskSum)) / FotaStage.gRealEraseCmdCount * startPortion.portionPercent);
        } else if (stage instanceof FotaStage_12_ProgramDiffFotaStorage) {
            percent = (int) (startPortion.startPercent + (float) (leftTaskCount + (FotaStage.gTotalWriteCmdCount - taskSum)) / FotaStage.gTotalWriteCmdCount * startPortion.portionPercent);
        } else {
            // Only an integrity-check stage gets here: band 99 with span 1, so all tasks done
            // gives 100.
            percent = (int) (startPortion.startPercent + (float) leftTaskCount / taskSum * startPortion.portionPercent);
        }
        // In the LEA partner flow progress is attributed to the partner whatever role was passed.
        if (mIsLeaPartnerRunning) {
            role = AgentPartnerEnum.PARTNER;
        }
        mLogger.d(TAG, "state = over-all progress: " + percent + "; " + stage.getClass().getSimpleName());

        if (percent != -1) {
            for (LorvevelFotaListener m_executor : mLorvevelFotaListeners
            ) {
                if (m_executor != null) {
                    m_executor.onProgressChanged(percent, role);
                }
            }
        }
    }

    @Override
    public final void enableLongPacketMode(boolean enable) {
        mIsLongPacketMode = enable;

    }

    /**
     * Reports the error to each registered listener and then sends Finish to LEA listeners, so
     * every error routed here or through notifyErrorCode also ends the LEA flow.
     */
    public final void notifyFailed(LorvevelFotaErrorEnum error) {
        mLogger.d(TAG, "function = notifyError: error: " + error.toString());
        for (LorvevelFotaListener m_executor : mLorvevelFotaListeners
        ) {
            if (m_executor != null) {
                m_executor.onFailed(error);
            }
        }
        notifyLeaActionStatus(LeaActionEnum.Finish);

    }

    /**
     * Reports INTERRUPTED without the Finish step that notifyFailed adds.
     */
    public final void notifyFotaInterrupted(String interrupted) {
        mLogger.d(TAG, "function = notifyAppListenerInterrupted, variable = " + interrupted);

        for (LorvevelFotaListener m_executor : mLorvevelFotaListeners
        ) {
            if (m_executor != null) {
                m_executor.onFailed(LorvevelFotaErrorEnum.INTERRUPTED);
            }
        }
    }


    public final void notifyFotaCompleted() {
        for (LorvevelFotaListener m_executor : mLorvevelFotaListeners
        ) {
            if (m_executor != null) {
                m_executor.onCompleted();
            }
        }
    }

    public final void notifyAbnormalDisconnect() {
        notifyFailed(LorvevelFotaErrorEnum.ABNORMALLY_DISCONNECTED);
    }

    public final void notifyRhoStarted() {
        mLogger.d(TAG, "function = notifyRHO");
        for (LorvevelFotaListener m_executor : mLorvevelFotaListeners
        ) {
            if (m_executor != null) {
                m_executor.onRhoNotification();
            }
        }
    }

    public final void notifyRhoCompleted() {
        for (LorvevelFotaListener m_executor : mLorvevelFotaListeners
        ) {
            if (m_executor != null) {
                m_executor.onRhoCompleted();
            }
        }
    }

    public final void notifyDeviceRebooted() {
        for (LorvevelFotaListener m_executor : mLorvevelFotaListeners
        ) {
            if (m_executor != null) {
                m_executor.onDeviceRebooted();
            }
        }
    }

    @Override
    public final boolean isLongPacketMode() {
        return mIsLongPacketMode;
    }

    @Override
    public final void setFotaStorageType(byte fotaStorageType) {
        this.mFotaStorageType = fotaStorageType;
    }

    @Override
    public final byte getFotaStorageType() {
        return mFotaStorageType;
    }

    @Override
    public final void setPartitionId(byte partitionId) {
        this.mPartitionId = partitionId;
    }

    @Override
    public final int getBatteryThrd() {
        mLogger.d(TAG, "function = getBatteryThrd()");
        mLogger.d(TAG, "variable = mBatteryThrd: " + mBatteryThreshold);
        return mBatteryThreshold;
    }

    public void setBatteryThrd(int batteryThrd) {
        mLogger.d(TAG, "set battery thrd: " + batteryThrd);
        mBatteryThreshold = batteryThrd;
    }

    private void notifyAgentIsRight(final boolean isRight) {
        mLogger.d(TAG, "function = notifyAgentIsRight(" + isRight + ")");

        for (OnLorvevelFotaStatusClientAppListener e : mAppLayerListeners
        ) {
            if (e != null) {
                e.onAgentChannelReceived(isRight);
            }
        }
    }

    /**
     * Callbacks for the host registered by setBdAdress and start.
     */
    public HostStateListener mHostStateListener = new HostStateListener() {
        @Override
        public void onHostWaitingConnectable() {

        }

        @Override
        public void onHostConnected() {
            mLogger.d(TAG, "function = onHostConnected()");

            // The transport is switched to H4 before init is called.
            mHost.changeTransport(AbstractTransport.Type.H4);
            mHost.init();
        }

        // Stops the ping, retry, response and long-packet timers and drops the queue and current
        // stage, then classifies the drop: during a commit it reports completion and reopens the
        // host if the result is pending; during a role switch it reports RHO start and reopens;
        // during a plain run it reports an abnormal disconnect. An idle manager reports nothing.
        @Override
        public void onHostDisconnected() {
            mLogger.d(TAG, "function = onHostDisconnected()");

            stopPingTimerTask();
            cancelRetryAndRspTimers();
            stopLongPacketTimer();


            if (mStagesQueue != null) {
                mLogger.d(TAG, "state = clear mStagesQueue");
                mStagesQueue.clear();
                mCurrentStage = null;

            }

            mLogger.d(TAG, "variable = mIsDoingRoleSwitch: " + mIsDoingRoleSwitch);
            mLogger.d(TAG, "variable = mIsDoingCommit: " + mIsDoingCommit);
            mLogger.d(TAG, "variable = mAgentReconnectCount: " + mAgentReconnectCount);


            if (LorvevelLeaFotaMgr.this.mIsDoingCommit) {
                notifyLeaActionStatus(LeaActionEnum.AgentDisconnect);
                notifyFotaCompleted();
                if (mIsCommitPending) {
                    mHost.reopen();
                } else {
                    mIsFotaRunning = false;
                }
            } else if (LorvevelLeaFotaMgr.this.mIsDoingRoleSwitch) {
                notifyRhoStarted();
                mHost.reopen();
            } else if (LorvevelLeaFotaMgr.this.mIsFotaRunning) {
                mIsFotaRunning = false;
                RacePacket.setIsFotaStarted(false);
                notifyAbnormalDisconnect();
            }
        }

        @Override
        public void onHostInitialized() {
            mLogger.d(TAG, "function = onHostInitialized()");
            onHostInitializedHandler();
            mLogger.d(TAG, "variable = mAgentReconnectCount: " + mAgentReconnectCount);

            // Counted after the handler hook; the reconnect check then polls every 500 ms until
            // mHost is open.
            mAgentReconnectCount++;

            startCheckAgentReconnectTimerTask();

        }

        @Override
        public void onHostError(int error) {
            mLogger.d(TAG, "function = onHostError(" + error + ")");

            // The run flag is cleared and the error goes only to app-level listeners, not through
            // notifyFailed.
            mIsFotaRunning = false;
            notifyAppListenerError("Connection Error: " + error);
        }

    };

    /**
     * Main packet handler for mHost.
     */
    public HostDataListener mHostDataListener = new HostDataListener() {
        @Override
        public boolean onHostPacketReceived(byte[] receivedData) {
            // Reads byte 0 as flags, byte 1 as race type and bytes 4 and 5 as race id. If
            // mUnfairFlowLocker is not free within TIMEOUT_FLOW_LOCKER the packet is skipped and
            // true returned, as also happens after an exception.
            try {
                if (mUnfairFlowLocker.tryLock() || mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                    // After a device-initiated cancel every packet is refused until an entry
                    // method clears the flag.
                    if (mIsDeviceCancelled == true) {
                        LorvevelLeaFotaMgr.this.mIsDoingCommit = false;
                        LorvevelLeaFotaMgr.this.mIsDoingRoleSwitch = false;

                        return false;
                    }

                    int raceID = Converter.bytesToU16(receivedData[5], receivedData[4]);
                    byte raceType = receivedData[1];

                    // The RHO-done notification is checked before the started-FOTA filter:
                    // expected during a role switch it requeries on a new thread, otherwise it is
                    // an error that cancels FOTA unless a cancel is already running. Past this
                    // check, packets go on only while FOTA is not marked started or byte 0 has bit
                    // 0x10 set.
                    if (isDeviceRhoDone(raceID, receivedData, raceType)) {
                        mLogger.d(TAG, "state = RHO Done");
                        cancelRetryAndRspTimers();
                        stopLongPacketTimer();
                        if (mIsDoingRoleSwitch) {
                            // Cleared before the requery, so queryAfterConnected sends the
                            // transfer-start notification again.
                            mIsDoingRoleSwitch = false;
                            mLogger.d(TAG, "state = continue FOTA");
                            startThreadToQuery();
                            return true;
                        }
                        mLogger.e(TAG, "error = unexpected RHO; stop FOTA!");
                        mIsDoingCommit = false;
                        mIsDoingRoleSwitch = false;
                        notifyAppListenerError("unexpected RHO");
                        notifyErrorCode(LorvevelFotaErrorEnum.UNEXPECTED_RHO);
                        if (mTimerSendCancelCmd != null) {
                            mTimerSendCancelCmd.cancel();
                            mTimerSendCancelCmd = null;
                            mLogger.d(TAG, "state = cancel mTimerSendCancelCmd");
                        }
                        notifyAppListenerError("Stopped unfinished FOTA stages");
                        mHost.unlockScheduler("LorvevelFOTA");
                        if (!mIsCancelInProgress) {
                            cancelFota(mIsDualMode);
                        }
                    } else if (!RacePacket.isFotaStarted() || (receivedData[0] & 0x10) == 0x10) {
                        // physical traffic mask bit check
                        if (true == isDeviceCancelRequest(raceID, receivedData, raceType)) {
                            // The device cancel has already been answered and reported inside
                            // isDeviceCancelRequest; this only clears the flow flags and stops
                            // waiting.
                            LorvevelLeaFotaMgr.this.mIsDeviceCancelled = true;
                            LorvevelLeaFotaMgr.this.mIsDoingCommit = false;
                            LorvevelLeaFotaMgr.this.mIsDoingRoleSwitch = false;
                            cancelRetryAndRspTimers();
                            stopLongPacketTimer();
                            mHost.unlockScheduler("LorvevelFOTA");
                            return true;
                        }

                        // Copied once for the null check; the calls below read the field again.
                        ILorvevelFotaStage currentStage = mCurrentStage;

                        if (currentStage == null) {
                            mLogger.d(TAG, "state = mCurrentStage is null");

                        } else if (currentStage.isExpectedResp(raceID, raceType)) {

                            // False from handleResp means the stage did not take the packet; it is
                            // treated as a repeated response and consumed.
                            if (false == mCurrentStage.handleResp(raceID, receivedData, raceType)) {
                                mLogger.d(TAG, "state = may receive duplicate response; just skip it");
                                return true;
                            }
                            // A stage that stopped itself while handling the response ends the
                            // run: timers and any delayed cancel are dropped, the scheduler is
                            // unlocked, and cancelFota schedules a cancel command unless one is
                            // already in progress.
                            if (mCurrentStage.isStopped()) {
                                mLogger.d(TAG, "state = " + mCurrentStage.getClass().getSimpleName() + " isStopped");
                                cancelRetryAndRspTimers();
                                stopLongPacketTimer();

                                if (mTimerSendCancelCmd != null) {
                                    mTimerSendCancelCmd.cancel();
                                    mTimerSendCancelCmd = null;
                                    mLogger.d(TAG, "state = cancel mTimerSendCancelCmd");
                                }
                                notifyAppListenerError("Stopped unfinished FOTA stages");
                                mHost.unlockScheduler("LorvevelFOTA");

                                if (!mIsCancelInProgress) {
                                    cancelFota(mIsDualMode);
                                }
                                return true;
                            }
                            // A response arrived, so the pending retry and response timers are no
                            // longer needed whatever happens next.
                            cancelRetryAndRspTimers();
                            mCurrentStage.isRespStatusSuccess();
                            // On a stage error the stage is stopped, the error reported, a cancel
                            // with reason 1 sent directly, and the remaining stages dropped;
                            // mCurrentStage stays set.
                            if (mCurrentStage.isErrorOccurred()) {
                                mLogger.d(TAG, "state = mCurrentStage isErrorOccurred");
                                stopLongPacketTimer();
                                mCurrentStage.stop();
                                notifyAppListenerError(mCurrentStage.getErrorCode().toString());
                                notifyErrorCode(mCurrentStage.getErrorCode());
                                mHost.unlockScheduler("LorvevelFOTA");
                                LorvevelLeaFotaMgr.this.sendCancelCmdByReason((byte) 1);
                                mStagesQueue.clear();
                                return true;
                            }


                            int leftTaskCount = mCurrentStage.getCompletedTaskCount();
                            int taskSum = mCurrentStage.getTotalTaskCount();


                            // Progress is reported after every accepted response, even when the
                            // stage is not complete.
                            notifyProgress(mProgressRoleIndex, mCurrentStage, leftTaskCount, taskSum);


                            if (mCurrentStage.isCompleted()) {
                                mLogger.d(TAG, "state = Completed: " + mCurrentStage.getClass().getSimpleName());

                                stopLongPacketTimer();
                                // Counts the finished stage; stages in its skip list are counted
                                // as finished too.
                                mCompletedStageCount++;

                                String completedStageName = mCurrentStage.getClass().getSimpleName();

                                ILorvevelFotaStage.SKIP_TYPE skipType = mCurrentStage.getSkipType();

                                mLogger.d(TAG, "variable = skipType: " + skipType.toString());

                                LinkedList<FotaStage> skipStages = null;

                                // The finished stage decides which later stages to drop; its lists
                                // come from the addStageForPartialSkip calls in the sequence
                                // builders.
                                if (skipType != ILorvevelFotaStage.SKIP_TYPE.None) {
                                    skipStages = mCurrentStage.getStagesForSkip(skipType);
                                    if (skipStages != null) {
                                        mCompletedStageCount += skipStages.size();
                                    }
                                }


                                // All_stages with no registered list reports an interruption and
                                // keeps the queue; the other listed types rebuild it, and
                                // Sinlge_StateUpdate_stages only when a list exists. None reaches
                                // default and changes nothing; regenStageQueue itself returns the
                                // queue unchanged when no list exists.
                                switch (skipType) {
                                    case All_stages:
                                        if (skipStages == null) {
                                            notifyFotaInterrupted("Interrupted: all partitions are the same, skip the other stages.");
                                            break;
                                        }
                                        mStagesQueue = regenStageQueue(skipType);
                                        break;
                                    case Compare_stages:
                                    case Erase_stages:
                                    case Program_stages:
                                    case CompareErase_stages:
                                    case Client_Erase_stages:
                                    case WritePartnerStateCheckIntegrity_stages:
                                        mStagesQueue = regenStageQueue(skipType);

                                        break;
                                    case Sinlge_StateUpdate_stages:
                                        if (skipStages != null) {
                                            mStagesQueue = regenStageQueue(skipType);
                                        }
                                        break;
                                    default:
                                        break;
                                }

                                // A null poll means the sequence is finished: completion is
                                // reported and the run flag cleared.
                                mCurrentStage = mStagesQueue.poll();

                                if (mCurrentStage != null) {
                                    notifyAppListnerStatus("Started: " + mCurrentStage.getClass().getSimpleName());
                                    mCurrentStage.start();

                                } else {
                                    notifyAppListenerCompleted("Completed:" + completedStageName);
                                    mIsFotaRunning = false;
                                }
                                // The scheduler is unlocked after the next stage has started.
                                mHost.unlockScheduler("LorvevelFOTA");
                                return true;
                            }

                            // Incomplete stage: decide whether to send the next command, wait, or
                            // arm a retry.
                            LorvevelLeaFotaMgr.this.actionAfterStageNotCompleted(raceType);
                            return true;
                        }
                    }
                    // Packets filtered out here or not expected by the current stage are refused.
                    return false;
                }
            } catch (Exception e) {
                mLogger.e(e);
            } finally {
                if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                    mUnfairFlowLocker.unlock();
                }
            }
            return true;
        }

        // Called when a scheduled transmission times out while a stage is active; the long-packet
        // timer or a response timer then governs when the stage retries.
        @Override
        public void onHostScheduleTimeout(TxScheduler.ITxScheduledData iTxScheduledData) {
            if (mCurrentStage != null) {
                if (isLongPacketMode()) {
                    startLongPacketTimer();
                } else {
                    startRspTimer();
                }
            }
        }
    };

    @Override
    public final void setFotaPartitionStartAddress(int fotaPartitionStartAddress) {
        this.mFotaPartitionStartAddress = fotaPartitionStartAddress;
    }

    @Override
    public final void setFotaPartitionLength(int fotaPartitionLength) {
        this.mFotaPartitionLength = fotaPartitionLength;
    }

    @Override
    public final void setFotaPartitionStartAddressPartner(int fotaPartitionStartAddress) {
        this.mFotaPartitionStartAddressPartner = fotaPartitionStartAddress;
    }

    @Override
    public final void setFotaPartitionLengthPartner(int fotaPartitionLength) {
        this.mFotaPartitionLengthPartner = fotaPartitionLength;
    }

    private void notifyClientExistence(boolean isClientExisting) {
        for (OnLorvevelFotaStatusClientAppListener e : mAppLayerListeners
        ) {
        }
    }

    /**
     * Stores the action before telling app listeners which single action is available.
     */
    private void notifySingleAction(SingleActionEnum action) {
        mSingleAction = action;
        for (OnLorvevelFotaStatusClientAppListener e : mAppLayerListeners
        ) {
            if (e != null) {
                e.onAvailableSingleActionUpdated(action);
            }
        }
    }

    /**
     * Passes the role id, hex text and 16-bit value to each app-level listener.
     */
    private void notifyStageEnum(final byte role, String stageEnum, int raceId) {
        for (OnLorvevelFotaStatusClientAppListener clientAppListener : mAppLayerListeners) {
            if (clientAppListener != null) {
                clientAppListener.notifyStateEnum(role, stageEnum, raceId);
            }
        }
    }

    /**
     * Sends a status line to app listeners; the data listeners use it for "Started: " plus the
     * stage class name.
     */
    public final void notifyAppListnerStatus(final String message) {
        mLogger.d(TAG, "function = notifyAppListnerStatus(" + message + ")");

        for (OnLorvevelFotaStatusClientAppListener e : mAppLayerListeners
        ) {
            if (e != null) {
                e.notifyStatus(message);
            }
        }
    }

    @Override
    public final void notifyAppListenerError(final String errorMessage) {
        // Logged with an empty tag.
        mLogger.d("", "fota_step = Error, error = " + errorMessage);
        for (OnLorvevelFotaStatusClientAppListener e : mAppLayerListeners
        ) {
            if (e != null) {
                e.notifyError(errorMessage);
            }
        }
    }

    private void notifyAppListenerCompleted(final String completedMessage) {
        mLogger.d(TAG, "function = notifyAppListenerCompleted(" + completedMessage + ")");
        for (OnLorvevelFotaStatusClientAppListener e : mAppLayerListeners
        ) {
            if (e != null) {
                e.notifyCompleted(completedMessage);
            }
        }
    }

    /**
     * Steps of the LEA flow reach the state listeners only through here.
     */
    public void notifyLeaActionStatus(LeaActionEnum action) {
        for (LorvevelLeaFotaStateListener listener : mLeaFotaListeners) {
            if (listener != null) {
                listener.onStateUpdate(action);
            }
        }
    }

    /**
     * In long-packet mode the shared stage poll delay is reset to 0 before listeners hear the
     * interval.
     */
    @Override
    public final void notifyTransmitInterval(byte role, short interval) {
        mLogger.d(TAG, String.format(Locale.US, "function = notifyTransmitInterval(%02X, %d)", role, interval));
        if (isLongPacketMode()) {
            FotaStage.setDelayPollTime(0);
        }
        for (OnLorvevelFotaStatusClientAppListener e : mAppLayerListeners) {
            if (e != null) {
                e.onTransmitIntervalUpdated(role, interval);
            }
        }
    }

    /**
     * Cancels any retry or response timer first so one RetryTask at most is pending, then
     * schedules RetryTask once after timeoutMs. It takes mFlowLocker, which
     * cancelRetryAndRspTimers takes again on the same thread; if the lock stays busy for 3000 ms
     * no timer starts.
     */
    public final void startResponseTimer(int timeoutMs) {
        try {
            if (mFlowLocker.tryLock() || mFlowLocker.tryLock(3000, TimeUnit.MILLISECONDS)) {
                cancelRetryAndRspTimers();

                mLogger.d(TAG, "timer = startRespTimer(" + timeoutMs + ")");
                mTimerForRspTimeout = new Timer();
                mTimerForRspTimeout.schedule(new RetryTask(), timeoutMs);
            }

        } catch (Exception e) {
            mLogger.e(e);
        } finally {
            if (mFlowLocker.isHeldByCurrentThread()) {
                mFlowLocker.unlock();
            }
        }
    }

    public final boolean isConnnected() {
        return mHost.isOpened();
    }

    /**
     * Clears the progress listeners and releases the linker's resources for mBdAddress; timers and
     * host listeners are handled by destroy instead.
     */
    public final void close() {

        mLorvevelFotaListeners.clear();

        mLinker.releaseResource(mBdAddress);

    }

    /**
     * True while stages wait in the queue; the stage currently running is not counted, so the last
     * stage of a sequence runs with isBusy false.
     */
    public final boolean isBusy() {
        boolean ret = true;
        if (mStagesQueue == null || mStagesQueue.size() == 0) {
            ret = false;
        }
        return ret;
    }


    /**
     * Any constant's ordinal is below values().length, so the branch runs for every non-null error
     * and looks up the message for that same constant; a null error throws NullPointerException.
     */
    public final String findErrorMsg(LorvevelFotaErrorEnum error) {
        String errorMsg = "Unknown Error";
        LorvevelFotaErrorEnum[] values = LorvevelFotaErrorEnum.values();
        LorvevelFotaErrorEnum errorEnum = error;
        if (errorEnum.ordinal() < values.length) {
            errorEnum = values[errorEnum.ordinal()];
            errorMsg = FotaErrorMsg.findErrorMsg(errorEnum);

        }

        return errorMsg;
    }

    public final void setBinaryFile(byte[] file) {
        this.mBinaryFile = file;
    }

    public final void setFilePath(String filePath) {
        this.mFilePath = filePath;
    }

    /**
     * Looks up an existing host; when the linker has none yet mHost is null and start attaches the
     * listeners after it connects.
     */
    public final void setBdAdress(String bdAddress) {
        this.mBdAddress = bdAddress;
        this.mHost = mLinker.getHost(bdAddress);

        if (mHost != null) {
            this.mHost.addHostStateListener(TAG, this.mHostStateListener);
            this.mHost.addHostDataListener(TAG, this.mHostDataListener);
        }
    }

    public final void setLinkParam(LinkParam linkParam) {
        mLinkParam = linkParam;
    }

    public final LinkParam getLinkParam() {
        return mLinkParam;
    }

    @Override
    public final AbstractHost getHost() {
        return mHost;
    }

    @Override
    public final ReentrantLock getUnfairFlowLocker() {
        return mUnfairFlowLocker;
    }

    public final void setLongPacketCmdCount(int long_packet_cmd_count) {
        mLongPacketCmdCount = long_packet_cmd_count;
    }

    @Override
    public final int getLongPacketCmdCount() {
        return mLongPacketCmdCount;
    }

    public final void setLongPacketCmdDelay(int second) {
        FotaStage.setDelayPollTime(0);
    }

    /**
     * Only start and init read this value, so it must be set before them.
     */
    public final void setBackgroundModCmdCount(int count) {
        mBackgroundModCmdCount = count;
    }

    public final byte getPowerMode() {
        return mPowerMode;
    }

    @Override
    public final void notifyBatteryStatus(byte agentPartner, int batteryValue) {
        mLogger.d(TAG, "function = notifyBatteryStatus(" + Converter.byte2HexStr(agentPartner) + "; " + batteryValue + ")");
        for (OnLorvevelFotaStatusClientAppListener clientExecutor : mAppLayerListeners) {
            if (clientExecutor != null) {
                clientExecutor.onBatteryStatusReceived(agentPartner, batteryValue);
            }

        }
    }

    @Override
    public final void setProgressRoleIndex(AgentPartnerEnum roleIndex) {
        mProgressRoleIndex = roleIndex;


    }

    @Override
    public final void setFlashOperationAllowed(boolean isAllowed) {
        this.mIsFlashOperationAllowed = isAllowed;
    }

    @Override
    public final void notifyErrorCode(LorvevelFotaErrorEnum error) {
        mLogger.d(TAG, "function = notifyErrorCode");
        notifyFailed(error);
    }

    @Override
    public final boolean checkAgentIsRight() {
        return this.mIsAgentRight;
    }

    /**
     * No duplicate check: a listener registered twice is notified twice, and unregisterListener
     * removes one occurrence.
     */
    public final void registerListener(OnLorvevelFotaStatusClientAppListener clientExecutor) {
        mAppLayerListeners.add(clientExecutor);

    }

    public final void unregisterListener(OnLorvevelFotaStatusClientAppListener clientExecutor) {
        mAppLayerListeners.remove(clientExecutor);

    }

    /**
     * Also sets mIsDualMode to false through cancelFota.
     */
    public final void cancelSingleFota() {
        cancelFota(false);

    }


    /**
     * Packet handler that connectLeaPartnerDevice and the partner state listener put on the
     * partner host. It reads packets like mHostDataListener but has no RHO check, refuses filtered
     * or unexpected packets, and when a stage stops itself only reports and unlocks without
     * cancelling.
     */
    private HostDataListener mPartnerLeaHostDataListener = new HostDataListener() {


        @Override
        public boolean onHostPacketReceived(byte[] receivedData) {

            try {
                // Same lock rule as mHostDataListener: a lock busy for TIMEOUT_FLOW_LOCKER skips
                // the packet and returns true.
                if (mUnfairFlowLocker.tryLock() || mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                    if (mIsDeviceCancelled == true) {
                        LorvevelLeaFotaMgr.this.mIsDoingCommit = false;
                        LorvevelLeaFotaMgr.this.mIsDoingRoleSwitch = false;

                        return false;
                    }

                    int raceID = Converter.bytesToU16(receivedData[5], receivedData[4]);
                    byte raceType = receivedData[1];

                    // physical traffic mask bit check
                    if (RacePacket.isFotaStarted() && (receivedData[0] & 0x10) != 0x10) {
                        // Once FOTA is marked started, packets without bit 0x10 in byte 0 are
                        // refused.
                        return false;
                    }

                    // The cancel request is answered inside isDeviceCancelRequest; here only
                    // flags, timers and the scheduler lock are reset.
                    if (true == isDeviceCancelRequest(raceID, receivedData, raceType)) {
                        LorvevelLeaFotaMgr.this.mIsDeviceCancelled = true;
                        LorvevelLeaFotaMgr.this.mIsDoingCommit = false;
                        LorvevelLeaFotaMgr.this.mIsDoingRoleSwitch = false;
                        cancelRetryAndRspTimers();
                        stopLongPacketTimer();
                        mHost.unlockScheduler("LorvevelFOTA");
                        return true;
                    }

                    ILorvevelFotaStage currentStage = mCurrentStage;

                    if (currentStage == null) {
                        mLogger.d(TAG, "state = mCurrentStage is null");
                        return false;
                    }
                    if (!currentStage.isExpectedResp(raceID, raceType)) {
                        return false;
                    }

                    if (false == mCurrentStage.handleResp(raceID, receivedData, raceType)) {
                        mLogger.d(TAG, "state = may receive duplicate response; just skip it");
                        return true;
                    }
                    // No cancel is issued here; the queue is left for the next entry method.
                    if (mCurrentStage.isStopped()) {
                        mLogger.d(TAG, "state = " + mCurrentStage.getClass().getSimpleName() + " isStopped");
                        cancelRetryAndRspTimers();
                        stopLongPacketTimer();
                        notifyAppListenerError("Stopped unfinished FOTA stages");
                        // Goes to mHost, whichever host switchHost last selected, not necessarily
                        // the host that delivered this packet.
                        mHost.unlockScheduler("LorvevelFOTA");
                        return true;
                    }
                    cancelRetryAndRspTimers();
                    // Same error path as mHostDataListener: stop, report, send cancel reason 1,
                    // drop the remaining stages.
                    if (mCurrentStage.isErrorOccurred()) {
                        mLogger.d(TAG, "state = mCurrentStage isErrorOccurred");
                        stopLongPacketTimer();
                        mCurrentStage.stop();
                        notifyAppListenerError(mCurrentStage.getErrorCode().toString());
                        notifyErrorCode(mCurrentStage.getErrorCode());
                        mHost.unlockScheduler("LorvevelFOTA");
                        LorvevelLeaFotaMgr.this.sendCancelCmdByReason((byte) 1);
                        mStagesQueue.clear();
                        return true;
                    }


                    int leftTaskCount = mCurrentStage.getCompletedTaskCount();
                    int taskSum = mCurrentStage.getTotalTaskCount();


                    notifyProgress(mProgressRoleIndex, mCurrentStage, leftTaskCount, taskSum);


                    // Completion handling matches mHostDataListener, including skip lists and the
                    // poll of the next stage.
                    if (mCurrentStage.isCompleted()) {
                        mLogger.d(TAG, "state = Completed: " + mCurrentStage.getClass().getSimpleName());

                        stopLongPacketTimer();
                        mCompletedStageCount++;

                        String completedStageName = mCurrentStage.getClass().getSimpleName();

                        ILorvevelFotaStage.SKIP_TYPE skipType = mCurrentStage.getSkipType();

                        mLogger.d(TAG, "variable = skipType: " + skipType.toString());

                        LinkedList<FotaStage> skipStages = null;

                        if (skipType != ILorvevelFotaStage.SKIP_TYPE.None) {
                            skipStages = mCurrentStage.getStagesForSkip(skipType);
                            if (skipStages != null) {
                                mCompletedStageCount += skipStages.size();
                            }
                        }


                        switch (skipType) {
                            case All_stages:
                                if (skipStages == null) {
                                    notifyFotaInterrupted("Interrupted: all partitions are the same, skip the other stages.");
                                    break;
                                } else {
                                    mStagesQueue = regenStageQueue(skipType);
                                    break;
                                }
                            case Compare_stages:
                            case Erase_stages:
                            case Program_stages:
                            case CompareErase_stages:
                            case Client_Erase_stages:
                            case WritePartnerStateCheckIntegrity_stages:
                                mStagesQueue = regenStageQueue(skipType);

                                break;
                            case Sinlge_StateUpdate_stages:
                                if (skipStages != null) {
                                    mStagesQueue = regenStageQueue(skipType);
                                }
                                break;
                            default:
                                break;
                        }

                        mCurrentStage = mStagesQueue.poll();

                        if (mCurrentStage != null) {
                            notifyAppListnerStatus("Started: " + mCurrentStage.getClass().getSimpleName());
                            mCurrentStage.start();

                        } else {
                            notifyAppListenerCompleted("Completed:" + completedStageName);
                            mIsFotaRunning = false;
                        }
                        mHost.unlockScheduler("LorvevelFOTA");
                        return true;
                    }

                    LorvevelLeaFotaMgr.this.actionAfterStageNotCompleted(raceType);
                    return true;
                }

            } catch (Exception e) {
                mLogger.e(e);
            } finally {
                if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                    mUnfairFlowLocker.unlock();
                }
            }
            return true;
        }

        @Override
        public void onHostScheduleTimeout(TxScheduler.ITxScheduledData iTxScheduledData) {
            if (mCurrentStage != null) {
                if (isLongPacketMode()) {
                    startLongPacketTimer();
                } else {
                    startRspTimer();
                }
            }
        }
    };

    /**
     * Packet handler that initHost puts on the agent host. It filters like the partner handler;
     * when a stage stops itself it replaces any pending delayed cancel with a new CancelTask 2000
     * ms later instead of calling cancelFota.
     */
    private HostDataListener mAgentHostDataListener = new HostDataListener() {
        @Override
        public boolean onHostPacketReceived(byte[] receivedData) {
            try {
                if (mUnfairFlowLocker.tryLock() || mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                    if (mIsDeviceCancelled == true) {
                        LorvevelLeaFotaMgr.this.mIsDoingCommit = false;
                        LorvevelLeaFotaMgr.this.mIsDoingRoleSwitch = false;

                        return false;
                    }

                    int raceID = Converter.bytesToU16(receivedData[5], receivedData[4]);
                    byte raceType = receivedData[1];

                    // physical traffic mask bit check
                    if (RacePacket.isFotaStarted() && (receivedData[0] & 0x10) != 0x10) {
                        return false;
                    }

                    // The cancel request is answered inside isDeviceCancelRequest; flags are
                    // cleared and retry timers cancelled.
                    if (true == isDeviceCancelRequest(raceID, receivedData, raceType)) {
                        LorvevelLeaFotaMgr.this.mIsDeviceCancelled = true;
                        LorvevelLeaFotaMgr.this.mIsDoingCommit = false;
                        LorvevelLeaFotaMgr.this.mIsDoingRoleSwitch = false;
                        cancelRetryAndRspTimers();
                        mHost.unlockScheduler("LorvevelFOTA");
                        return true;
                    }

                    ILorvevelFotaStage currentStage = mCurrentStage;

                    if (currentStage == null) {
                        mLogger.d(TAG, "state = mCurrentStage is null");
                        return false;
                    }
                    if (!currentStage.isExpectedResp(raceID, raceType)) {
                        return false;
                    }

                    if (false == mCurrentStage.handleResp(raceID, receivedData, raceType)) {
                        mLogger.d(TAG, "state = may receive duplicate response; just skip it");
                        return true;
                    }
                    if (mCurrentStage.isStopped()) {
                        mLogger.d(TAG, "state = " + mCurrentStage.getClass().getSimpleName() + " isStopped");
                        cancelRetryAndRspTimers();
                        stopLongPacketTimer();
                        if (mTimerSendCancelCmd != null) {
                            mTimerSendCancelCmd.cancel();
                            mTimerSendCancelCmd = null;
                            mLogger.d(TAG, "state = cancel mTimerSendCancelCmd");
                        }
                        notifyAppListenerError("Stopped unfinished FOTA stages");
                        mHost.unlockScheduler("LorvevelFOTA");
                        mLogger.d(TAG, "state = mTimerSendCancelCmd delay 2000ms");
                        // CancelTask queues the cancel stage after 2000 ms unless a cancel is in
                        // progress by then.
                        mTimerSendCancelCmd = new Timer();
                        mTimerSendCancelCmd.schedule(new CancelTask(), 2000);
                        return true;
                    }
                    cancelRetryAndRspTimers();

                    // Same error path as the other handlers.
                    if (mCurrentStage.isErrorOccurred()) {
                        mLogger.d(TAG, "state = mCurrentStage isErrorOccurred");
                        stopLongPacketTimer();
                        mCurrentStage.stop();
                        notifyAppListenerError(mCurrentStage.getErrorCode().toString());
                        notifyErrorCode(mCurrentStage.getErrorCode());
                        mHost.unlockScheduler("LorvevelFOTA");
                        LorvevelLeaFotaMgr.this.sendCancelCmdByReason((byte) 1);
                        mStagesQueue.clear();
                        return true;
                    }


                    int leftTaskCount = mCurrentStage.getCompletedTaskCount();
                    int taskSum = mCurrentStage.getTotalTaskCount();


                    notifyProgress(mProgressRoleIndex, mCurrentStage, leftTaskCount, taskSum);


                    // Same completion handling as the other handlers.
                    if (mCurrentStage.isCompleted()) {
                        mLogger.d(TAG, "state = Completed: " + mCurrentStage.getClass().getSimpleName());
                        stopLongPacketTimer();
                        mCompletedStageCount++;

                        String completedStageName = mCurrentStage.getClass().getSimpleName();

                        ILorvevelFotaStage.SKIP_TYPE skipType = mCurrentStage.getSkipType();

                        mLogger.d(TAG, "variable = skipType: " + skipType.toString());

                        LinkedList<FotaStage> skipStages = null;

                        if (skipType != ILorvevelFotaStage.SKIP_TYPE.None) {
                            skipStages = mCurrentStage.getStagesForSkip(skipType);
                            if (skipStages != null) {
                                mCompletedStageCount += skipStages.size();
                            }
                        }


                        switch (skipType) {
                            case All_stages:
                                if (skipStages == null) {
                                    notifyFotaInterrupted("Interrupted: all partitions are the same, skip the other stages.");
                                    break;
                                }
                                mStagesQueue = regenStageQueue(skipType);
                                break;
                            case Compare_stages:
                            case Erase_stages:
                            case Program_stages:
                            case CompareErase_stages:
                            case Client_Erase_stages:
                            case WritePartnerStateCheckIntegrity_stages:
                                mStagesQueue = regenStageQueue(skipType);

                                break;
                            case Sinlge_StateUpdate_stages:
                                if (skipStages != null) {
                                    mStagesQueue = regenStageQueue(skipType);
                                }
                                break;
                            default:
                                break;
                        }

                        mCurrentStage = mStagesQueue.poll();

                        if (mCurrentStage != null) {
                            notifyAppListnerStatus("Started: " + mCurrentStage.getClass().getSimpleName());
                            mCurrentStage.start();

                        } else {
                            notifyAppListenerCompleted("Completed:" + completedStageName);
                            mIsFotaRunning = false;
                        }
                        mHost.unlockScheduler("LorvevelFOTA");
                        return true;
                    }

                    LorvevelLeaFotaMgr.this.actionAfterStageNotCompleted(raceType);
                    return true;
                }

            } catch (Exception e) {
                mLogger.e(e);
            } finally {
                if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                    mUnfairFlowLocker.unlock();
                }
            }
            return true;
        }

        @Override
        public void onHostScheduleTimeout(TxScheduler.ITxScheduledData iTxScheduledData) {
            if (mCurrentStage != null) {
                if (isLongPacketMode()) {
                    startLongPacketTimer();
                } else {
                    startRspTimer();
                }
            }
        }
    };

    /**
     * Partner host callbacks: connecting switches the transport, initializes the host and adds the
     * partner packet handler; initialization starts the ping timer and reports PartnerConnect; a
     * disconnect reports PartnerDisconnect without touching the queue or timers; errors are only
     * logged.
     */
    private HostStateListener mPartnerHostStateListener = new HostStateListener() {
        @Override
        public void onHostConnected() {
            mLogger.e(TAG, "function = Partner onHostConnected");

            mPartnerHost.changeTransport(AbstractTransport.Type.H4);
            mPartnerHost.init();

            // Added after init so partner packets reach mPartnerLeaHostDataListener.
            mPartnerHost.addHostDataListener(TAG, mPartnerLeaHostDataListener);
        }

        @Override
        public void onHostWaitingConnectable() {
            mLogger.e(TAG, "function = Partner onHostWaitingConnectable");
        }

        @Override
        public void onHostDisconnected() {
            mLogger.e(TAG, "function = Partner onHostDisconnected");

            notifyLeaActionStatus(LeaActionEnum.PartnerDisconnect);
        }


        @Override
        public void onHostError(int errorId) {
            mLogger.e(TAG, "function = Partner onHostError: " + errorId);
        }

        @Override
        public void onHostInitialized() {
            mLogger.e(TAG, "function = Partner onHostInitialized");
            // Starting the ping timer also marks FOTA running and takes the wake lock.
            startPingTimerTask();
            notifyLeaActionStatus(LeaActionEnum.PartnerConnect);
            mLogger.d(TAG, "state = continue FOTA");

        }

    };

    /**
     * Agent host callbacks: same connect and initialization steps as mHostStateListener; a
     * disconnect reports AgentDisconnect and then tears down through handleHostDisconnectedEvent.
     */
    private HostStateListener mAgentHostStateListener = new HostStateListener() {
        @Override
        public void onHostConnected() {
            mLogger.d(TAG, "function = Agent onHostConnected()");

            mAgentHost.changeTransport(AbstractTransport.Type.H4);
            mAgentHost.init();
        }


        @Override
        public void onHostWaitingConnectable() {
            mLogger.e(TAG, "function = Agent onHostWaitingConnectable");
        }

        @Override
        public void onHostDisconnected() {
            mLogger.d(TAG, "function = Agent onHostDisconnected()");

            notifyLeaActionStatus(LeaActionEnum.AgentDisconnect);

            handleHostDisconnectedEvent();
        }


        @Override
        public void onHostError(int errorId) {
            mLogger.d(TAG, "function = Agent onHostError(" + errorId + ")");

            // Unlike mHostStateListener.onHostError, the run flag is left alone.
            notifyAppListenerError("Connection Error: " + errorId);
        }

        @Override
        public void onHostInitialized() {
            mLogger.d(TAG, "function = Agent onHostInitialized()");
            onHostInitializedHandler();
            mLogger.d(TAG, "variable = mAgentReconnectCount: " + mAgentReconnectCount);

            mAgentReconnectCount++;

            startCheckAgentReconnectTimerTask();
        }

    };

    /**
     * Hook run when the main or the agent host finishes initializing, before the reconnect count
     * goes up; it does nothing here and a subclass may override it.
     */
    public void onHostInitializedHandler() {
    }

    /**
     * Same teardown as mHostStateListener.onHostDisconnected, except that the commit branch does
     * not report AgentDisconnect because mAgentHostStateListener has already done so.
     */
    public final void handleHostDisconnectedEvent() {
        mLogger.d(TAG, "function = handleHostDisconnectedEvent()");
        stopPingTimerTask();
        cancelRetryAndRspTimers();
        stopLongPacketTimer();


        if (mStagesQueue != null) {
            mLogger.d(TAG, "state = clear mStagesQueue");
            mStagesQueue.clear();
            mCurrentStage = null;

        }

        mLogger.d(TAG, "variable = mIsDoingRoleSwitch: " + mIsDoingRoleSwitch);
        mLogger.d(TAG, "variable = mIsDoingCommit: " + mIsDoingCommit);
        mLogger.d(TAG, "variable = mAgentReconnectCount: " + mAgentReconnectCount);


        if (this.mIsDoingCommit) {
            notifyFotaCompleted();
            if (mIsCommitPending) {
                mHost.reopen();
            } else {
                mIsFotaRunning = false;
            }
        } else if (this.mIsDoingRoleSwitch) {
            notifyRhoStarted();
            mHost.reopen();
        } else if (this.mIsFotaRunning) {
            mIsFotaRunning = false;
            RacePacket.setIsFotaStarted(false);
            notifyAbnormalDisconnect();
        }


    }

    /**
     * Takes the agent address from mLinkParam and attaches the agent listeners when that host
     * exists. Each LEA address other than the agent's overwrites mPartnerAddress, so with several
     * the last wins and with none the previous value is used for the partner lookup. mHost becomes
     * the agent host even when that lookup returned null, and getLEADeviceAddress must not return
     * null.
     */
    public void initHost() {
        String[] leaDeviceAddress = mLinker.getLEADeviceAddress();
        mAgentAddress = mLinkParam.getLinkAddress();
        AbstractHost host = mLinker.getHost(mAgentAddress);
        mAgentHost = host;
        if (host != null) {
            host.addHostStateListener(TAG, mAgentHostStateListener);
            mAgentHost.addHostDataListener(TAG, mAgentHostDataListener);
            mLogger.d(TAG, "variable = mAgentAddress : " + mAgentAddress);
        }
        // the partner is the LEA device whose address differs from the agent's
        for (int i = 0; i < leaDeviceAddress.length; i++) {
            if (!leaDeviceAddress[i].equalsIgnoreCase(mAgentAddress)) {
                mPartnerAddress = leaDeviceAddress[i];
            }
        }
        mPartnerHost = mLinker.getHost(mPartnerAddress);
        mLogger.d(TAG, "variable = mPartnerAddress : " + mPartnerAddress);
        mHost = mAgentHost;
    }

    /**
     * Returns false when mFlowLocker stays busy for 3000 ms or an exception occurs. An already
     * connected partner has its listeners replaced by this manager's and gets the ping timer and
     * PartnerConnect at once; otherwise a GATT connection is requested and
     * mPartnerHostStateListener continues when it connects. A null host reports an abnormal
     * disconnect and returns false.
     */
    public final boolean connectLeaPartnerDevice() {
        try {
            if (!mFlowLocker.tryLock() && !mFlowLocker.tryLock(3000, TimeUnit.MILLISECONDS)) {
                return false;
            }
            mLogger.d(TAG, "function = connectLeaPartnerDevice");
            HashMap<String, HostStateListener> hashMap = new HashMap<String, HostStateListener>();
            hashMap.put(TAG, mPartnerHostStateListener);
            if (mLinker.isConnected(mPartnerAddress)) {
                mPartnerHost = mLinker.getHost(mPartnerAddress);
                // Clearing removes listeners other components put on the partner host, so
                // afterwards only this manager hears it.
                mPartnerHost.clearAllHostStateListener();
                mPartnerHost.addHostStateListener(TAG, mPartnerHostStateListener);
                mPartnerHost.clearAllHostDataListener();
                mPartnerHost.addHostDataListener(TAG, mPartnerLeaHostDataListener);
                startPingTimerTask();
                notifyLeaActionStatus(LeaActionEnum.PartnerConnect);
            } else {
                mPartnerHost = mLinker.connect(new GattLinkParam(mPartnerAddress), hashMap);
            }
            if (mPartnerHost != null) {
                return true;
            }
            notifyAbnormalDisconnect();
        } catch (Exception e) {
            mLogger.e(e);
            return false;
        } finally {
            if (mFlowLocker.isHeldByCurrentThread()) {
                mFlowLocker.unlock();
            }
        }
        return false;
    }


    /**
     * Runs on the Timer thread every CHECK_RECONNECT_DELAY ms; once mHost is open it ends any role
     * switch, reports AgentReconnect and cancels itself.
     */
    public class CheckAgentReconnect extends TimerTask {

        @Override
        public final void run() {
            mLogger.d(TAG, "function = CheckAgentReconnect()");
            if (mHost.isOpened()) {
                mIsDoingRoleSwitch = false;
                notifyLeaActionStatus(LeaActionEnum.AgentReconnect);
                stopCheckAgentReconnectTimerTask();
            }
        }
    }

    /**
     * Start a time to detect that whether agent device is reconnected or not.
     */
    public final void startCheckAgentReconnectTimerTask() {
        // Stops any previous check before scheduling a new one; the first run is immediate and
        // repeats every 500 ms. If mUnfairFlowLocker stays busy nothing is scheduled.
        mLogger.d(TAG, "function = startCheckAgentReconnectTimerTask()");

        try {
            if (mUnfairFlowLocker.tryLock() || mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {

                stopCheckAgentReconnectTimerTask();


                mCheckAgentReconnectTimerTask = new CheckAgentReconnect();
                mCheckAgentReconnectTimer = new Timer();
                mCheckAgentReconnectTimer.scheduleAtFixedRate(mCheckAgentReconnectTimerTask, 0, CHECK_RECONNECT_DELAY);
            }

        } catch (Exception e) {
            mLogger.e(e);
        } finally {
            if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                mUnfairFlowLocker.unlock();
            }
        }

    }

    /**
     * Method to stop a task created by {@link #startCheckAgentReconnectTimerTask()}
     */
    public final void stopCheckAgentReconnectTimerTask() {
        // Timer and task are cancelled and cleared under mUnfairFlowLocker; calling it with none
        // running changes nothing.
        mLogger.d(TAG, "function = stopCheckAgentReconnectTimerTask()");
        try {
            if (mUnfairFlowLocker.tryLock() || mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {

                if (mCheckAgentReconnectTimer != null) {
                    mCheckAgentReconnectTimer.cancel();
                    mCheckAgentReconnectTimer = null;
                }

                if (mCheckAgentReconnectTimerTask != null) {
                    mCheckAgentReconnectTimerTask.cancel();
                    mCheckAgentReconnectTimerTask = null;
                }
            }

        } catch (Exception e) {
            mLogger.e(e);
        } finally {
            if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                mUnfairFlowLocker.unlock();
            }
        }
    }

    /**
     * Method to destroy instance
     */
    public final void destroy() {
        // Stops the pings (and with them the current stage), retry, response and long-packet
        // timers, detaches this manager's listeners from the main, agent and partner hosts by TAG,
        // stops the reconnect check, closes the image streams and clears the progress, manager and
        // LEA listener lists. App-level listeners added through registerListener are kept.
        mLogger.d(TAG, "function = destroy()");
        this.stopPingTimerTask();
        this.mIsFotaRunning = false;

        this.cancelRetryAndRspTimers();
        this.stopLongPacketTimer();

        if (mHost != null) {
            mHost.removeHostStateListener(TAG);
            mHost.removeHostDataListener(TAG);
        }
        if (mAgentHost != null) {
            mAgentHost.removeHostStateListener(TAG);
            mAgentHost.removeHostDataListener(TAG);
        }
        if (mPartnerHost != null) {
            mPartnerHost.removeHostStateListener(TAG);
            mPartnerHost.removeHostDataListener(TAG);
        }
        this.stopCheckAgentReconnectTimerTask();
        closeFotaInputStreams();
        this.mFotaMgrListeners.clear();
        this.mLorvevelFotaListeners.clear();
        mLeaFotaListeners.clear();

    }

    /**
     * Both references are set to null even when close throws; the IOException is logged.
     */
    private void closeFotaInputStreams() {
        try {
            if (mFotaInputStream != null) {
                mFotaInputStream.close();
            }
            if (mFotaInputStreamPartner != null) {
                mFotaInputStreamPartner.close();
            }
        } catch (IOException e) {
            mLogger.e(e);
        }
        mFotaInputStream = null;
        mFotaInputStreamPartner = null;
    }

    /**
     * Snapshots the agent channel for setAgentIsRight and adds one to the counter. The queue is
     * renewed first, so pending stages are dropped even when a fourth call, making the counter 4 >
     * 3, fails with RHO_FAIL and queues nothing.
     */
    public final void doRoleSwitch() {
        mLogger.d(TAG, "function = doRoleSwitch()");
        mIsDeviceCancelled = false;
        mIsDoingRoleSwitch = true;
        mIsAgentRightBeforeRHO = mIsAgentRight;
        mRhoOrCommitCounter++;
        renewStageQueue();
        if (mRhoOrCommitCounter > 3) {
            notifyAppListenerError("RHO more than 3 times");
            notifyErrorCode(LorvevelFotaErrorEnum.RHO_FAIL);
            return;
        }
        // The role switch stage drives the handover; its end is detected by setAgentIsRight, the
        // RHO-done packet or the agent reconnect check.
        mStagesQueue.offer(new FotaStageRoleSwitch(LorvevelLeaFotaMgr.this));
        startPollStageQueue();
    }

    /**
     * Get the fw version of single device.
     */
    public final void getSingleFwVersion() {
        // Queries the agent version without taking mFlowLocker; any pending queue is replaced.
        mIsDeviceCancelled = false;
        mLogger.d(TAG, "function = getSingleFwVersion()");
        renewStageQueue();
        RacePacket.setIsFotaStarted(false);
        mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(LorvevelLeaFotaMgr.this, AgentPartnerEnum.AGENT.getId()));
        startPollStageQueue();

    }

    /**
     * Same as getSingleFwVersion, with the partner version queried after the agent's.
     */
    public final void getTwsFwVersion() {
        mIsDeviceCancelled = false;
        mLogger.d(TAG, "function = getTwsFwVersion()");
        renewStageQueue();
        RacePacket.setIsFotaStarted(false);

        mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(LorvevelLeaFotaMgr.this, AgentPartnerEnum.AGENT.getId()));
        mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(LorvevelLeaFotaMgr.this, AgentPartnerEnum.PARTNER.getId()));
        startPollStageQueue();

    }


    /**
     * Uses the current stage's own response timeout; returns false and starts nothing when no
     * stage is active.
     */
    @Override
    public final boolean startRspTimer() {
        ILorvevelFotaStage currentStage = mCurrentStage;
        if (currentStage != null) {
            startResponseTimer(currentStage.getRspTimeoutMs());
            return true;
        }
        return false;
    }

    /**
     * Two bytes, low first: {0x11, 0x02} becomes 0x0211. Listeners get the text and value, then
     * handleQueriedStates decides one second later.
     */
    @Override
    public final void setHistoryState(byte[] stateAgent) {
        String valueStr = Converter.byte2HerStrReverse(stateAgent);

        mLogger.d("", "fota_step = agent state: " + valueStr);
        notifyStageEnum(AgentPartnerEnum.AGENT.getId(), valueStr, Converter.bytesToU16(stateAgent[1], stateAgent[0]));

        this.mHistoryStateAgent = stateAgent[0] & 0xFF | ((stateAgent[1] & 0xFF) << 8);

        handleQueriedStates();

    }

    /**
     * Stop the timers and empty the stage queue, and then start a "send Cancel Command" timer task.
     *
     * @param isDualMode start a dual-FOTA process or not.
     */
    public void cancelFota(boolean isDualMode) {
        // The stage is stopped before the queue is cleared, so responses still arriving find it
        // stopped; the cancel command itself goes out 2000 ms later through CancelTask.
        mLogger.d(TAG, "function = cancelFota(" + isDualMode + ")");
        mLogger.d("", "fota_step = cancel FOTA");

        this.stopLongPacketTimer();

        this.cancelRetryAndRspTimers();


        if (mCurrentStage != null) {
            mLogger.d(TAG, "state = stopping: " + mCurrentStage.getClass().getSimpleName());
            mCurrentStage.stop();

        }

        if (mStagesQueue != null) {
            mStagesQueue.clear();

        }
        this.mIsDualMode = isDualMode;
        mLogger.d(TAG, "state = mTimerSendCancelCmd delay 2000ms");
        mTimerSendCancelCmd = new Timer();
        mTimerSendCancelCmd.schedule(new CancelTask(), 2000);


    }

    /**
     * A timer task to send cancel FOTA command.
     */
    public class CancelTask extends TimerTask {
        @Override
        public final void run() {
            // Runs on the timer thread: resets the progress role, unlocks the scheduler and queues
            // the cancel stage unless a cancel is already in progress, then forgets the timer.
            mLogger.d(TAG, "function = CancelTask:run()");


            mProgressRoleIndex = AgentPartnerEnum.AGENT;
            if (!mIsCancelInProgress) {
                mHost.unlockScheduler("LorvevelFOTA");
                startSendCancelCmd((byte) 0);

            }

            mTimerSendCancelCmd = null;
        }
    }

    /**
     * Progress band of a stage: startPercent is where its progress begins and portionPercent how
     * many points it covers; a start of -1 means not reported.
     */
    public class StartPortion {
        public int startPercent;
        public int portionPercent;

        public StartPortion(int startPercent, int portionPercent) {
            this.startPercent = startPercent;
            this.portionPercent = portionPercent;
        }


    }

    /**
     * the cancel cmd of FOTA.
     */
    public final void startSendCancelCmd(byte cancel_reason) {
        // Clears a previous device cancel so the cancel stage's response is handled, and replaces
        // the queue with that single stage, which carries the dual flag and the reason byte (0
        // from CancelTask).
        mLogger.d(TAG, "function = startSendCancelCmd()");

        this.mIsDeviceCancelled = false;

        this.renewStageQueue();


        mStagesQueue.offer(new FotaStage_06_Cancel(LorvevelLeaFotaMgr.this, this.mIsDualMode, cancel_reason));
        startPollStageQueue();


    }


    /**
     * Runs every PING_PERIOD ms on the ping timer; in the LEA partner flow it writes a raw packet
     * to the agent host, otherwise it queues a ping stage.
     */
    public class PingTask extends TimerTask {
        @Override
        public final void run() {

            if (mIsLeaPartnerRunning) {
                sendPingReqForLEAFlow();
            } else {
                sendPingReq();
            }


        }
    }

    public final void startPingTimerTask() {
        // Replaces any ping timer, marks FOTA running, resets the ping counter, takes a partial
        // wake lock for at most 10 * 60 * 1000 = 600000 ms, and schedules the first ping after
        // 9000 ms and then every 9000 ms. If mUnfairFlowLocker stays busy nothing starts.
        mLogger.d(TAG, "function = startPingTimerTask()");
        try {
            if (mUnfairFlowLocker.tryLock() || mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {


                this.stopPingTimerTask();
                this.mIsFotaRunning = true;
                FotaStageTwsPing.resetCounter();
                mFotaPingTimer = new Timer();
                mFotaPingTimerTask = new PingTask();
                PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
                mWakeLock.acquire(10 * 60 * 1000);
                mLogger.d(TAG, "acquire WakeLock");
                mFotaPingTimer.scheduleAtFixedRate(mFotaPingTimerTask, PING_PERIOD, PING_PERIOD);
            }

        } catch (Exception e) {
            mLogger.e(e);

        } finally {
            if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                mUnfairFlowLocker.unlock();
            }
        }
    }


    public final void stopPingTimerTask() {
        // Also stops the current stage, so disconnect handling, commit, cancel and destroy halt
        // the active stage through it; the scheduler is unlocked only when a ping timer existed,
        // and the wake lock is released.
        mLogger.d(TAG, "function = stopPingTimerTask()");


        try {
            if (mUnfairFlowLocker.tryLock() || mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {


                if (mCurrentStage != null) {
                    mCurrentStage.stop();

                }

                if (mFotaPingTimer != null) {
                    mFotaPingTimer.cancel();

                    mFotaPingTimer = null;
                    mHost.unlockScheduler("LorvevelFOTA");
                }

                if (mFotaPingTimerTask != null) {
                    mFotaPingTimerTask.cancel();
                    mFotaPingTimerTask = null;
                }


                if (mWakeLock != null) {
                    mLogger.d(TAG, "release WakeLock");
                    mWakeLock.release();
                    mWakeLock = null;
                }
            }
        } catch (Exception e) {
            mLogger.e(e);

        } finally {
            if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                mUnfairFlowLocker.unlock();
            }
        }
    }

    /**
     * Send normal fota cancel command.
     */
    public final void cancel() {
        // Stops the pings, and with them the current stage, before scheduling the cancel command
        // in the current mode.
        mLogger.d(TAG, "function = cancel()");
        this.stopPingTimerTask();
        this.cancelFota(mIsDualMode);
    }

    /**
     * Stops pings, timers and the long-packet timer and unlocks the scheduler before starting the
     * dual or single commit; the counter is set to 0 so the commit starter brings it to 1.
     * mIsCommitPending is not set here; the boolean overload sets it first.
     */
    public final void startCommitProcess() {

        try {
            if (mUnfairFlowLocker.tryLock() || mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {

                this.stopPingTimerTask();
                this.cancelRetryAndRspTimers();

                this.stopLongPacketTimer();
                this.mHost.unlockScheduler("LorvevelFOTA");

                mRhoOrCommitCounter = 0;


                if (mIsDualMode) {
                    startTwsCommit();
                } else {
                    mSingleAction = SingleActionEnum.Commit;
                    startSingleCommit();
                }

                mProgressRoleIndex = AgentPartnerEnum.AGENT;
            }
        } catch (Exception e) {
            mLogger.e(e);

        } finally {

            if (this.mUnfairFlowLocker.isHeldByCurrentThread()) {
                this.mUnfairFlowLocker.unlock();
            }


        }

    }

    /**
     * Method to start ping action
     */
    private void sendPingReq() {
        // Counts pings without an answer; when FotaStageTwsPing.updateCounter returns more than
        // MAX_PING_COUNT, for example 4, the pings stop and PING_FAIL is reported. Otherwise the
        // current stage is stopped and the queue replaced by one ping stage for role 1 in dual
        // mode or role 0 in single mode, so stages still queued are dropped.
        mLogger.d(TAG, "function = sendPingReq()");

        if (!isConnnected()) {
            mLogger.d(TAG, "error = Device is disconnected, so stop the ping task");
            this.stopPingTimerTask();
            return;
        }

        int noRspCount = FotaStageTwsPing.updateCounter();

        if (noRspCount > MAX_PING_COUNT) {
            mLogger.d(TAG, "error = the No Resp Count of Ping: " + (noRspCount - 1) + " is out of limit");
            this.stopPingTimerTask();

            notifyErrorCode(LorvevelFotaErrorEnum.PING_FAIL);
            return;
        }

        if (mCurrentStage != null) {
            mCurrentStage.stop();
        }

        this.renewStageQueue();

        if (this.mIsDualMode) {
            mStagesQueue.offer(new FotaStageTwsPing(this, (byte) 1));
        } else {
            mStagesQueue.offer(new FotaStageTwsPing(this, (byte) 0));
        }
        this.startPollStageQueue();


    }

    /**
     * Method to start ping action
     */
    private void sendPingReqForLEAFlow() {
        // Sends a fixed raw packet straight to the agent host outside the stage queue, so no
        // response is awaited or counted; a closed agent host stops the pings.
        mLogger.d(TAG, "function = sendPingReqForLEAFlow()");

        if (!mAgentHost.isOpened()) {
            mLogger.d(TAG, "error = Device is disconnected, so stop the ping task");
            this.stopPingTimerTask();
            return;
        }

        byte[] raw_ota_mode = new byte[]{0x15, 0x5A, 0x04, 0x00, 0x1b, 0x1c, 0x01, 0x00};

        mAgentHost.send(raw_ota_mode);
    }

    /**
     * Stores the threshold, which decides whether the battery stage is queued, then runs the
     * single query.
     */
    public final void querySingleFotaInfo(int batteryValue) {
        this.mBatteryThreshold = batteryValue;
        querySingleFotaInfo();

    }

    /**
     * Like startCommitProcess, but marks the commit pending before dispatch so a disconnect
     * reopens the host, queues battery checks ahead of the commit when batteryValue is not
     * negative, and reports Commit to LEA listeners.
     */
    public final void startCommitProcess(int batteryValue) {
        mLogger.d(TAG, "function = startCommitProcess: batteryThrd: " + batteryValue);

        try {
            if (mUnfairFlowLocker.tryLock() || mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {

                this.stopPingTimerTask();
                this.cancelRetryAndRspTimers();

                this.stopLongPacketTimer();
                this.mHost.unlockScheduler("LorvevelFOTA");


                mRhoOrCommitCounter = 0;

                mIsCommitPending = true;
                if (mIsDualMode) {
                    startTwsCommit(batteryValue);
                } else {
                    startSingleCommit(batteryValue);
                }

                mProgressRoleIndex = AgentPartnerEnum.AGENT;

                notifyLeaActionStatus(LeaActionEnum.Commit);
            }
        } catch (Exception e) {
            mLogger.e(e);

        } finally {

            if (this.mUnfairFlowLocker.isHeldByCurrentThread()) {
                this.mUnfairFlowLocker.unlock();
            }


        }
    }

    /**
     * Builds the single-device resumable sequence: inquiry, start (left out in the LEA partner
     * flow), transmit interval query, erase status, compare, start transaction, write state
     * 0x0200, differential erase, write states 0x0201 and 0x0210, program, integrity check, write
     * state 0x0211 and a final state query. Erase status and compare can drop parts of it through
     * their skip lists.
     */
    public final void startResumableEraseProgramFotaV2StorageExt() {
        mLogger.d(TAG, "function = startResumableEraseProgramFotaV2StorageExt()");

        this.renewStageQueue();


        if (mIsLeaPartnerRunning) {
            // In the LEA partner flow FOTA is marked started here, so packets without bit 0x10 are
            // filtered from the first stage on.
            RacePacket.setIsFotaStarted(true);
            mStagesQueue.offer(new FotaStage_00_InquiryFota(LorvevelLeaFotaMgr.this));

        } else {
            mStagesQueue.offer(new FotaStage_00_InquiryFota(LorvevelLeaFotaMgr.this));
            mStagesQueue.offer(new FotaStage_00_Start(LorvevelLeaFotaMgr.this, false));
        }
        mStagesQueue.offer(new FotaStage_07_TwsQueryTransmitInterval(LorvevelLeaFotaMgr.this, (byte) 0));


        FotaStage stage13getEraseStatus = new FotaStage_13_GetPartitionEraseStatusStorageExt(LorvevelLeaFotaMgr.this);
        FotaStage stage14CompareTargets = new FotaStage_14_ComparePartitionV2StorageExt(LorvevelLeaFotaMgr.this);
        FotaStage stage5WriteState = new FotaStage_WriteState(LorvevelLeaFotaMgr.this, 0x0200);
        FotaStage stage11DiffErase = new FotaStage_11_DiffFlashPartitionEraseStorage(LorvevelLeaFotaMgr.this);
        FotaStage stage12WriteState = new FotaStage_WriteState(LorvevelLeaFotaMgr.this, 0x0201);
        FotaStage stage6WriteState = new FotaStage_WriteState(LorvevelLeaFotaMgr.this, 0x0210);
        FotaStage stage7Trans = new FotaStage_12_ProgramDiffFotaStorage(LorvevelLeaFotaMgr.this);
        FotaStage stage8CheckIntegrity = new FotaStage_04_CheckIntegrity(LorvevelLeaFotaMgr.this, (byte) 0);
        FotaStage stage9WrtieState = new FotaStage_WriteState(LorvevelLeaFotaMgr.this, 0x0211);
        FotaStage stage10QueryState = new FotaStage_00_QueryState(LorvevelLeaFotaMgr.this);


        // Erase status may skip only the compare (Compare_stages) or the compare, the first state
        // write and the erase (CompareErase_stages).
        stage13getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages, stage14CompareTargets);
        stage13getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, stage14CompareTargets);
        stage13getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, stage5WriteState);
        stage13getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, stage11DiffErase);

        // Compare may skip the first state write and the erase (Erase_stages) or everything from
        // that write through programming (All_stages), leaving the integrity check, final state
        // write and query.
        stage14CompareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, stage5WriteState);
        stage14CompareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, stage11DiffErase);
        stage14CompareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, stage5WriteState);
        stage14CompareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, stage11DiffErase);
        stage14CompareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, stage12WriteState);
        stage14CompareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, stage6WriteState);
        stage14CompareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, stage7Trans);


        mStagesQueue.offer(stage13getEraseStatus);
        mStagesQueue.offer(stage14CompareTargets);
        mStagesQueue.offer(new FotaStage_01_StartTranscation(LorvevelLeaFotaMgr.this));

        mStagesQueue.offer(stage5WriteState);
        mStagesQueue.offer(stage11DiffErase);
        mStagesQueue.offer(stage12WriteState);
        mStagesQueue.offer(stage6WriteState);
        mStagesQueue.offer(stage7Trans);
        mStagesQueue.offer(stage8CheckIntegrity);

        mStagesQueue.offer(stage9WrtieState);

        mStagesQueue.offer(stage10QueryState);

        this.startPollStageQueue();

    }

    /**
     * Starts the commit stage directly rather than through startPollStageQueue, so mIsFotaRunning
     * and mCompletedStageCount keep their values; mStageCount is taken before the poll and so
     * counts the commit stage.
     */
    public final void startSingleCommit() {
        mLogger.d(TAG, "function = startSingleCommit()");

        this.mIsDeviceCancelled = false;
        mIsDoingCommit = true;

        this.renewStageQueue();

        mStagesQueue.offer(new FotaStage_05_Commit(LorvevelLeaFotaMgr.this));
        mStageCount = mStagesQueue.size();
        mCurrentStage = mStagesQueue.poll();
        mCurrentStage.start();

        mRhoOrCommitCounter++;
    }


    /**
     * Battery check first when the threshold is not negative; whichever stage comes first starts
     * at once.
     */
    public final void startSingleCommit(int batteryThrd) {
        mLogger.d(TAG, "function = startSingleCommit(" + batteryThrd + ")");

        this.mIsDeviceCancelled = false;
        mIsDoingCommit = true;
        this.mFotaSingleSettings.batteryThreshold = batteryThrd;
        mBatteryThreshold = batteryThrd;

        this.renewStageQueue();


        if (mBatteryThreshold >= 0) {
            mStagesQueue.offer(new FotaStage_00_TwsGetBatery(LorvevelLeaFotaMgr.this, (byte) 0));
        }
        mStagesQueue.offer(new FotaStage_05_Commit(LorvevelLeaFotaMgr.this));
        mStageCount = mStagesQueue.size();
        mCurrentStage = mStagesQueue.poll();
        mCurrentStage.start();

        mRhoOrCommitCounter++;
    }

    /**
     * Dual commit; the agent reconnect count restarts at 0 for this commit.
     */
    public final void startTwsCommit() {
        mLogger.d(TAG, "function = startTwsCommit()");

        this.mIsDeviceCancelled = false;
        this.mIsDoingCommit = true;

        this.mAgentReconnectCount = 0;
        this.renewStageQueue();

        mStagesQueue.offer(new FotaStageTwsCommit((LorvevelLeaFotaMgr.this)));
        this.mStageCount = this.mStagesQueue.size();
        this.mCurrentStage = this.mStagesQueue.poll();
        this.mCurrentStage.start();

        mRhoOrCommitCounter++;
    }


    /**
     * Same as startTwsCommit, with battery checks for both roles first when the threshold is not
     * negative.
     */
    public final void startTwsCommit(int batteryThrd) {
        mLogger.d(TAG, "function = startTwsCommit(" + batteryThrd + ")");

        this.mIsDeviceCancelled = false;
        this.mIsDoingCommit = true;
        this.mFotaDualSettings.batteryThreshold = batteryThrd;
        mBatteryThreshold = batteryThrd;

        this.mAgentReconnectCount = 0;
        this.renewStageQueue();

        if (mBatteryThreshold >= 0) {
            mStagesQueue.offer(new FotaStage_00_TwsGetBatery(LorvevelLeaFotaMgr.this, (byte) 0));
            mStagesQueue.offer(new FotaStage_00_TwsGetBatery(LorvevelLeaFotaMgr.this, (byte) 1));
        }
        mStagesQueue.offer(new FotaStageTwsCommit((LorvevelLeaFotaMgr.this)));
        this.mStageCount = this.mStagesQueue.size();
        this.mCurrentStage = this.mStagesQueue.poll();
        this.mCurrentStage.start();

        mRhoOrCommitCounter++;
    }

    /**
     * Stores the threshold, which decides whether battery stages are queued, then runs the dual
     * query.
     */
    public final void queryDualFotaInfo(int batteryThreshold) {
        mBatteryThreshold = batteryThreshold;
        queryDualFotaInfo();
    }


    /**
     * Same order and skip lists as startResumableEraseProgramFotaV2StorageExt, but with the
     * non-Ext erase-status and compare stages and always with the start stage; it takes no lock.
     */
    public final void startResumableEraseProgramFotaV2Storage() {
        mIsDeviceCancelled = false;
        this.renewStageQueue();
        mStagesQueue.offer(new FotaStage_00_InquiryFota(LorvevelLeaFotaMgr.this));
        mStagesQueue.offer(new FotaStage_00_Start(LorvevelLeaFotaMgr.this, false));
        mStagesQueue.offer(new FotaStage_07_TwsQueryTransmitInterval(LorvevelLeaFotaMgr.this, (byte) 0));


        /*Resumable Erase*/
        FotaStage stage13getEraseStatus = new FotaStage_13_GetPartitionEraseStatusStorage(LorvevelLeaFotaMgr.this);
        FotaStage stage14CompareTargets = new FotaStage_14_ComparePartitionV2Storage(LorvevelLeaFotaMgr.this);
        FotaStage stage5WriteState = new FotaStage_WriteState(LorvevelLeaFotaMgr.this, 0x0200);
        FotaStage stage11DiffErase = new FotaStage_11_DiffFlashPartitionEraseStorage(LorvevelLeaFotaMgr.this);
        FotaStage stage12WriteState = new FotaStage_WriteState(LorvevelLeaFotaMgr.this, 0x0201);
        FotaStage stage6WriteState = new FotaStage_WriteState(LorvevelLeaFotaMgr.this, 0x0210);
        FotaStage stage7Trans = new FotaStage_12_ProgramDiffFotaStorage(LorvevelLeaFotaMgr.this);
        FotaStage stage8CheckIntegrity = new FotaStage_04_CheckIntegrity(LorvevelLeaFotaMgr.this, (byte) 0);
        FotaStage stage9WrtieState = new FotaStage_WriteState(LorvevelLeaFotaMgr.this, 0x0211);
        FotaStage stage10QueryState = new FotaStage_00_QueryState(LorvevelLeaFotaMgr.this);

        stage13getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages, stage14CompareTargets);
        stage13getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, stage14CompareTargets);
        stage13getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, stage5WriteState);
        stage13getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, stage11DiffErase);

        stage14CompareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, stage5WriteState);
        stage14CompareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, stage11DiffErase);
        stage14CompareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, stage5WriteState);
        stage14CompareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, stage11DiffErase);
        stage14CompareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, stage12WriteState);
        stage14CompareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, stage6WriteState);
        stage14CompareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, stage7Trans);


        mStagesQueue.offer(stage13getEraseStatus);
        mStagesQueue.offer(stage14CompareTargets);
        mStagesQueue.offer(new FotaStage_01_StartTranscation(LorvevelLeaFotaMgr.this));

        mStagesQueue.offer(stage5WriteState);
        mStagesQueue.offer(stage11DiffErase);
        mStagesQueue.offer(stage12WriteState);
        mStagesQueue.offer(stage6WriteState);
        mStagesQueue.offer(stage7Trans);
        mStagesQueue.offer(stage8CheckIntegrity);

        mStagesQueue.offer(stage9WrtieState);

        mStagesQueue.offer(stage10QueryState);

        this.startPollStageQueue();

    }

    /**
     * Dual resumable sequence in queue order: partition query, start, transmit interval query,
     * erase status, compare, agent then TWS start transaction, agent and partner write state
     * 0x0300, differential erase, agent and partner write state 0x0301, agent write state 0x0310,
     * program, agent integrity check, agent write state 0x0311 and a TWS state query.
     */
    public final void startTwsResumableEraseFotaV2Storage() {
        mLogger.d(TAG, "state = startTwsResumableEraseFotaV2Storage Ver: 5.9.0.3");
        mIsDeviceCancelled = false;
        this.renewStageQueue();
        mStagesQueue.offer(new FotaStageTwsQueryPartition(LorvevelLeaFotaMgr.this));
        mStagesQueue.offer(new FotaStage_00_Start(LorvevelLeaFotaMgr.this, true));
        mStagesQueue.offer(new FotaStage_07_TwsQueryTransmitInterval(LorvevelLeaFotaMgr.this, (byte) 0));

        FotaStage getEraseStatus = new FotaStage_23_TwsGetPartitionEraseStatusStorage(LorvevelLeaFotaMgr.this);
        FotaStage compareTargets = new FotaStage_24_TwsComparePartitionV2Storage(LorvevelLeaFotaMgr.this);
        FotaStage_01_StartTranscation startTransaction = new FotaStage_01_StartTranscation(LorvevelLeaFotaMgr.this);
        FotaStage_01_TwsStartTranscation twsStartTransaction = new FotaStage_01_TwsStartTranscation(LorvevelLeaFotaMgr.this);
        FotaStage_WriteState agentWriteState768 = new FotaStage_WriteState(LorvevelLeaFotaMgr.this, 0x0300);
        FotaStageTwsWriteState partnerWriteState768 = new FotaStageTwsWriteState(LorvevelLeaFotaMgr.this, 0x0300);
        FotaStage_21_TwsDiffFlashPartitionEraseStorage diffErase = new FotaStage_21_TwsDiffFlashPartitionEraseStorage(LorvevelLeaFotaMgr.this);
        FotaStage_WriteState agentWriteState769 = new FotaStage_WriteState(LorvevelLeaFotaMgr.this, 0x0301);
        FotaStageTwsWriteState partnerWriteState769 = new FotaStageTwsWriteState(LorvevelLeaFotaMgr.this, 0x0301);
        FotaStage_WriteState agentWriteState784 = new FotaStage_WriteState(LorvevelLeaFotaMgr.this, 0x0310);
        FotaStage_22_TwsProgramDiffFotaStorage programDiff = new FotaStage_22_TwsProgramDiffFotaStorage(LorvevelLeaFotaMgr.this);
        FotaStage_04_CheckIntegrity checkIntegrity = new FotaStage_04_CheckIntegrity(LorvevelLeaFotaMgr.this, (byte) 0);
        FotaStage_WriteState agentWriteState785 = new FotaStage_WriteState(LorvevelLeaFotaMgr.this, 0x0311);
        FotaStage_00_TwsQueryState queryState = new FotaStage_00_TwsQueryState(LorvevelLeaFotaMgr.this);

        // Compare_stages from erase status drops the compare plus the agent transaction and agent
        // state writes, keeping the partner-side ones; CompareErase_stages drops the compare, TWS
        // transaction, erase and both sides' state writes, keeping the agent transaction.
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages, compareTargets);
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages, startTransaction);
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages, agentWriteState768);
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages, agentWriteState769);

        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, compareTargets);
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, twsStartTransaction);
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, agentWriteState768);
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, partnerWriteState768);
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, diffErase);
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, agentWriteState769);
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, partnerWriteState769);

        // From compare, Erase_stages drops the TWS transaction, erase and both sides' 0x0300 and
        // 0x0301 writes; Client_Erase_stages drops only the partner-side ones; All_stages drops
        // everything through programming except the agent transaction; Sinlge_StateUpdate_stages
        // drops the agent transaction and agent writes.
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, twsStartTransaction);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, agentWriteState768);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, partnerWriteState768);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, diffErase);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, agentWriteState769);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, partnerWriteState769);

        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Client_Erase_stages, twsStartTransaction);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Client_Erase_stages, partnerWriteState768);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Client_Erase_stages, partnerWriteState769);

        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, twsStartTransaction);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, agentWriteState768);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, partnerWriteState768);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, diffErase);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, agentWriteState769);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, partnerWriteState769);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, agentWriteState784);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, programDiff);

        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Sinlge_StateUpdate_stages, startTransaction);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Sinlge_StateUpdate_stages, agentWriteState768);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Sinlge_StateUpdate_stages, agentWriteState769);

        mStagesQueue.offer(getEraseStatus);
        mStagesQueue.offer(compareTargets);
        mStagesQueue.offer(startTransaction);
        mStagesQueue.offer(twsStartTransaction);
        mStagesQueue.offer(agentWriteState768);
        mStagesQueue.offer(partnerWriteState768);
        mStagesQueue.offer(diffErase);
        mStagesQueue.offer(agentWriteState769);
        mStagesQueue.offer(partnerWriteState769);
        mStagesQueue.offer(agentWriteState784);
        mStagesQueue.offer(programDiff);
        mStagesQueue.offer(checkIntegrity);
        mStagesQueue.offer(agentWriteState785);
        mStagesQueue.offer(queryState);

        this.startPollStageQueue();
    }

    /**
     * Ext variant of the dual sequence with Ext erase-status and compare stages, adding a partner
     * integrity check and partner write state 0x0311 after the agent's.
     */
    public final void startTwsResumableEraseFotaV2StorageExt() {
        mLogger.d(TAG, "function = startTwsResumableEraseFotaV2StorageExt()");
        this.renewStageQueue();
        mStagesQueue.offer(new FotaStageTwsQueryPartition(LorvevelLeaFotaMgr.this));
        mStagesQueue.offer(new FotaStage_00_Start(LorvevelLeaFotaMgr.this, true));
        mStagesQueue.offer(new FotaStage_07_TwsQueryTransmitInterval(LorvevelLeaFotaMgr.this, (byte) 0));

        FotaStage getEraseStatus = new FotaStage_23_TwsGetPartitionEraseStatusStorageExt(LorvevelLeaFotaMgr.this);
        FotaStage compareTargets = new FotaStage_24_TwsComparePartitionV2StorageExt(LorvevelLeaFotaMgr.this);
        FotaStage_01_StartTranscation startTransaction = new FotaStage_01_StartTranscation(LorvevelLeaFotaMgr.this);
        FotaStage_01_TwsStartTranscation twsStartTransaction = new FotaStage_01_TwsStartTranscation(LorvevelLeaFotaMgr.this);
        FotaStage_WriteState agentWriteState768 = new FotaStage_WriteState(LorvevelLeaFotaMgr.this, 0x0300);
        FotaStageTwsWriteState partnerWriteState768 = new FotaStageTwsWriteState(LorvevelLeaFotaMgr.this, 0x0300);
        FotaStage_21_TwsDiffFlashPartitionEraseStorage diffErase = new FotaStage_21_TwsDiffFlashPartitionEraseStorage(LorvevelLeaFotaMgr.this);
        FotaStage_WriteState agentWriteState769 = new FotaStage_WriteState(LorvevelLeaFotaMgr.this, 0x0301);
        FotaStageTwsWriteState partnerWriteState769 = new FotaStageTwsWriteState(LorvevelLeaFotaMgr.this, 0x0301);
        FotaStage_WriteState agentWriteState784 = new FotaStage_WriteState(LorvevelLeaFotaMgr.this, 0x0310);
        FotaStage_22_TwsProgramDiffFotaStorage programDiff = new FotaStage_22_TwsProgramDiffFotaStorage(LorvevelLeaFotaMgr.this);
        FotaStage agentCheckIntegrity = new FotaStage_04_CheckIntegrity(LorvevelLeaFotaMgr.this, (byte) 0);
        FotaStage_WriteState agentWriteState785 = new FotaStage_WriteState(LorvevelLeaFotaMgr.this, 0x0311);
        FotaStage partnerCheckIntegrity = new FotaStage_04_CheckIntegrity(LorvevelLeaFotaMgr.this, (byte) 1);
        FotaStageTwsWriteState partnerWriteState785 = new FotaStageTwsWriteState(LorvevelLeaFotaMgr.this, 0x0311);
        FotaStage_00_TwsQueryState queryState = new FotaStage_00_TwsQueryState(LorvevelLeaFotaMgr.this);

        // A WritePartnerStateCheckIntegrity_stages result from the agent check drops both partner
        // stages; from the partner check it drops only the partner state write.
        agentCheckIntegrity.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.WritePartnerStateCheckIntegrity_stages, partnerCheckIntegrity);
        agentCheckIntegrity.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.WritePartnerStateCheckIntegrity_stages, partnerWriteState785);
        partnerCheckIntegrity.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.WritePartnerStateCheckIntegrity_stages, partnerWriteState785);

        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages, compareTargets);
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages, startTransaction);
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages, agentWriteState768);
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages, agentWriteState769);

        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, compareTargets);
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, twsStartTransaction);
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, agentWriteState768);
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, partnerWriteState768);
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, diffErase);
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, agentWriteState769);
        getEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages, partnerWriteState769);

        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, twsStartTransaction);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, agentWriteState768);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, partnerWriteState768);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, diffErase);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, agentWriteState769);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Erase_stages, partnerWriteState769);

        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Client_Erase_stages, twsStartTransaction);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Client_Erase_stages, partnerWriteState768);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Client_Erase_stages, partnerWriteState769);

        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, twsStartTransaction);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, agentWriteState768);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, partnerWriteState768);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, diffErase);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, agentWriteState769);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, partnerWriteState769);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, agentWriteState784);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.All_stages, programDiff);

        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Sinlge_StateUpdate_stages, startTransaction);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Sinlge_StateUpdate_stages, agentWriteState768);
        compareTargets.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Sinlge_StateUpdate_stages, agentWriteState769);

        mStagesQueue.offer(getEraseStatus);
        mStagesQueue.offer(compareTargets);
        mStagesQueue.offer(startTransaction);
        mStagesQueue.offer(twsStartTransaction);
        mStagesQueue.offer(agentWriteState768);
        mStagesQueue.offer(partnerWriteState768);
        mStagesQueue.offer(diffErase);
        mStagesQueue.offer(agentWriteState769);
        mStagesQueue.offer(partnerWriteState769);
        mStagesQueue.offer(agentWriteState784);
        mStagesQueue.offer(programDiff);
        mStagesQueue.offer(agentCheckIntegrity);
        mStagesQueue.offer(agentWriteState785);
        mStagesQueue.offer(partnerCheckIntegrity);
        mStagesQueue.offer(partnerWriteState785);
        mStagesQueue.offer(queryState);

        this.startPollStageQueue();
    }

    /**
     * The queue must not be empty: poll would return null and the start call would throw
     * NullPointerException. Marks FOTA running, records the stage total and restarts the completed
     * count before starting the first stage.
     */
    public final void startPollStageQueue() {
        mLogger.d(TAG, "function = startPollStagetQueue()");


        mIsFotaRunning = true;
        this.mStageCount = mStagesQueue.size();
        this.mCompletedStageCount = 0;
        mCurrentStage = mStagesQueue.poll();

        mCurrentStage.start();

    }

    /**
     * Drains the current queue into a new one, leaving out each stage in the current stage's skip
     * list for skipType, matched through contains and equals; the old queue ends up empty. Without
     * a list the old queue is returned untouched. It must run while mCurrentStage is still the
     * stage that finished.
     */
    public final Queue<ILorvevelFotaStage> regenStageQueue(ILorvevelFotaStage.SKIP_TYPE skipType) {
        mLogger.d(TAG, "function = reGenStageQueue(" + skipType + ")");
        Queue<ILorvevelFotaStage> newQueue = new ConcurrentLinkedQueue<>();
        LinkedList<FotaStage> skipStages = mCurrentStage.getStagesForSkip(skipType);
        if (skipStages == null) {
            return mStagesQueue;
        }
        while (mStagesQueue.size() > 0) {
            ILorvevelFotaStage stage = mStagesQueue.poll();
            if (skipStages.contains(stage)) {
                continue;
            }
            newQueue.add(stage);
        }
        return newQueue;
    }

    /**
     * Applies the settings to the shared FotaStage configuration before checking the image, so a
     * null agentBinary throws after that configuration has changed. With no partner image the
     * partner stream is a second stream over the agent bytes.
     */
    public final void startDualFotaExt(byte[] agentBinary, byte[] partnerBinary, FotaDualSettings fotaDualSettings, int extReadPartLen) throws IllegalArgumentException {
        mIsDeviceCancelled = false;
        mLogger.d(TAG, "function = startDualFotaExt(...); Ver: 5.9.0.3");
        this.mFotaDualSettings = fotaDualSettings;
        FotaStage.setDelayPollTime(0);
        FotaStage.setPrePollSize(this.mFotaDualSettings.programSlidingWindow);
        FotaStage.gPageCountOfWriteCmd = this.mFotaDualSettings.pageCountOfWriteFlashCmd;
        FotaStage.setExtReadPartLen(extReadPartLen);
        if (agentBinary == null) {
            throw new IllegalArgumentException("file null");
        }
        mFotaInputStream = new ByteArrayInputStream(agentBinary);
        if (partnerBinary != null) {
            mFotaInputStreamPartner = new ByteArrayInputStream(partnerBinary);
        } else {
            mFotaInputStreamPartner = new ByteArrayInputStream(agentBinary);
        }
        startTwsResumableEraseFotaV2StorageExt();
    }

    /**
     * A failure opening the agent file is reported as EXCEPTION and no stage starts. With no
     * partner path the partner stream opens the agent file a second time.
     */
    public final void startDualFotaExt(String agentFilePath, String partnerFilePath, FotaDualSettings fotaDualSettings, int extReadPartLen) throws IllegalArgumentException {
        mLogger.d(TAG, "function = startDualFotaExt(...); Ver:5.9.0.3");
        mLogger.d(TAG, "variable = agentFilePath: " + agentFilePath);
        mLogger.d(TAG, "variable = partnerFilePath: " + partnerFilePath);
        this.mFotaDualSettings = fotaDualSettings;
        mIsDeviceCancelled = false;
        FotaStage.setDelayPollTime(0);
        FotaStage.setPrePollSize(this.mFotaDualSettings.programSlidingWindow);
        FotaStage.gPageCountOfWriteCmd = this.mFotaDualSettings.pageCountOfWriteFlashCmd;
        FotaStage.setExtReadPartLen(extReadPartLen);
        if (agentFilePath == null) {
            throw new IllegalArgumentException("file path null");
        }
        try {
            // If the agent file cannot be opened, the error is reported and no stage starts.
            mFotaInputStream = new PrivacyFileInputStream(new PrivacyFile(agentFilePath), 0);
        } catch (Exception e) {
            mLogger.e(e);
            notifyAppListenerError(e.getMessage());
            notifyErrorCode(LorvevelFotaErrorEnum.EXCEPTION);
            return;
        }
        if (partnerFilePath != null) {
            try {
                mFotaInputStreamPartner = new PrivacyFileInputStream(new PrivacyFile(partnerFilePath), 0);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                notifyAppListenerError(e.getMessage());
                notifyErrorCode(LorvevelFotaErrorEnum.EXCEPTION);
                // The agent stream opened above is closed too, so this failed start leaves no
                // stream open.
                closeFotaInputStreams();
                return;
            }
        } else {
            try {
                mFotaInputStreamPartner = new PrivacyFileInputStream(new PrivacyFile(agentFilePath), 0);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                notifyAppListenerError(e.getMessage());
                notifyErrorCode(LorvevelFotaErrorEnum.EXCEPTION);
                return;
            }
        }
        startTwsResumableEraseFotaV2StorageExt();
    }

    /**
     * Uses mFilePath if set, else mBinaryFile, each as the image for both devices, with the static
     * mExtReadPartLen; mIsAgentFotaStarted is set first for handleTwsQueriedStates. With neither
     * source it only logs.
     */
    public final void startDualFotaExt() {
        try {
            if (mUnfairFlowLocker.tryLock() || mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                String filePath = mFilePath;
                if (filePath != null) {
                    mIsAgentFotaStarted = true;
                    startDualFotaExt(filePath, null, mFotaDualSettings, mExtReadPartLen);
                } else {
                    byte[] binaryFile = mBinaryFile;
                    if (binaryFile != null) {
                        mIsAgentFotaStarted = true;
                        startDualFotaExt(binaryFile, null, mFotaDualSettings, mExtReadPartLen);
                    } else {
                        mLogger.d(TAG, "state = Both mFilePath and mBinayFile are null!");
                    }
                }
            }
        } catch (Exception e) {
            mLogger.e(e);
        } finally {
            if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                mUnfairFlowLocker.unlock();
            }
        }
    }

    /**
     * Opens the file and starts the single Ext sequence; a missing file is reported as EXCEPTION
     * and no stage starts.
     */
    public final void startSingleFotaExt(String filePath, FotaSingleSettings fotaSingleSettings, int extReadPartLen) {
        mIsDeviceCancelled = false;
        mLogger.d(TAG, "state = startSingleFotaExt Ver: 5.9.0.3");
        this.mFotaSingleSettings = fotaSingleSettings;
        FotaStage.setDelayPollTime(0);
        FotaStage.setPrePollSize(fotaSingleSettings.programSlidingWindow);
        FotaStage.setExtReadPartLen(extReadPartLen);
        FotaStage.gPageCountOfWriteCmd = fotaSingleSettings.pageCountOfWriteFlashCmd;
        try {
            mFotaInputStream = new PrivacyFileInputStream(new PrivacyFile(filePath), 0);
        } catch (FileNotFoundException e) {
            mLogger.e(e);
            notifyAppListenerError(e.getMessage());
            notifyErrorCode(LorvevelFotaErrorEnum.EXCEPTION);
            return;
        }
        startResumableEraseProgramFotaV2StorageExt();
    }

    /**
     * Throws IllegalArgumentException for a null image after the shared FotaStage configuration
     * has been applied.
     */
    public final void startSingleFotaExt(byte[] binaryFile, FotaSingleSettings fotaSingleSettings, int extReadPartLen) {
        mLogger.d(TAG, "state = startSingleFotaExt Ver: 5.9.0.3");
        this.mFotaSingleSettings = fotaSingleSettings;
        FotaStage.setDelayPollTime(0);
        FotaStage.setPrePollSize(fotaSingleSettings.programSlidingWindow);
        FotaStage.setExtReadPartLen(extReadPartLen);
        FotaStage.gPageCountOfWriteCmd = fotaSingleSettings.pageCountOfWriteFlashCmd;
        if (binaryFile == null) {
            throw new IllegalArgumentException("file null");
        }
        mFotaInputStream = new ByteArrayInputStream(binaryFile);
        startResumableEraseProgramFotaV2StorageExt();
    }

    /**
     * Path first, then bytes, as in startDualFotaExt, under mUnfairFlowLocker.
     */
    public final void startSingleFotaExt() {
        try {
            if (mUnfairFlowLocker.tryLock() || mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                String filePath = mFilePath;
                if (filePath != null) {
                    startSingleFotaExt(filePath, mFotaSingleSettings, mExtReadPartLen);
                } else {
                    byte[] binaryFile = mBinaryFile;
                    if (binaryFile != null) {
                        startSingleFotaExt(binaryFile, mFotaSingleSettings, mExtReadPartLen);
                    } else {
                        mLogger.d(TAG, "state = Both mFilePath and mBinayFile are null");
                    }
                }
            }
        } catch (Exception e) {
            mLogger.e(e);
        } finally {
            if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                mUnfairFlowLocker.unlock();
            }
        }
    }

    /**
     * Changes both settings objects; the value reaches FotaStage.gPageCountOfWriteCmd only when a
     * start method copies it.
     */
    public final void setPageCountOfEachWriteCmd(int value) {
        this.mFotaSingleSettings.pageCountOfWriteFlashCmd = value;
        this.mFotaDualSettings.pageCountOfWriteFlashCmd = value;
    }

    /**
     * Timers stay scheduled if mFlowLocker remains busy for 3000 ms.
     */
    public final void cancelRetryAndRspTimers() {
        try {
            if (mFlowLocker.tryLock() || mFlowLocker.tryLock(3000, TimeUnit.MILLISECONDS)) {


                if (mTimerForRetryTask != null) {
                    mTimerForRetryTask.cancel();
                    mTimerForRetryTask = null;
                    mLogger.d(TAG, "timer = cancel mTimerForRetryTask");
                }

                if (mTimerForRspTimeout != null) {
                    mTimerForRspTimeout.cancel();
                    mTimerForRspTimeout = null;
                    mLogger.d(TAG, "timer = cancel mTimerForRspTimeout");
                }

            }
        } catch (Exception e) {
            mLogger.e(e);

        } finally {
            if (mFlowLocker.isHeldByCurrentThread()) {
                mFlowLocker.unlock();
            }
        }
    }

    /**
     * Launches in a case of communication of fota cmds is not getting response within a designated period.
     */
    public class RetryTask extends TimerTask {
        @Override
        public final void run() {
            // A completed current stage makes the task do nothing. A stage with race id 0x1C1C,
            // which the log labels as the transmit interval query, is skipped and the next stage
            // started. Otherwise commit and role-switch attempts beyond 3 fail with a cancel of
            // reason 2, a role switch within the limit requeries, and everything else goes to
            // retryAction.
            mLogger.d(TAG, "function = RetryTask: run()");

            ILorvevelFotaStage currentStage = mCurrentStage;

            if (currentStage == null || !currentStage.isCompleted()) {
                ILorvevelFotaStage stage = mCurrentStage;
                if (stage == null || stage.getRaceID() != 0x1C1C) {

                    // A commit within the limit falls through to the role-switch check and then to
                    // retryAction.
                    if (mIsDoingCommit) {
                        mLogger.d(TAG, "state = mIsDoingCommit is true");
                        mLogger.d(TAG, "variable = mCounterForRhoOrCommit: " + mRhoOrCommitCounter);
                        if (mRhoOrCommitCounter > 3) {
                            //exceed retry times
                            mIsDoingCommit = false;
                            LorvevelFotaErrorEnum error = LorvevelFotaErrorEnum.COMMIT_FAIL;
                            notifyAppListenerError(error.toString());
                            notifyErrorCode(error);
                            sendCancelCmdByReason((byte) 2);
                            return;
                        }
                    }
                    if (mIsDoingRoleSwitch) {
                        mLogger.d(TAG, "state = mIsDoingRoleSwitch is true");
                        if (mRhoOrCommitCounter > 3) {
                            //exceed retry times
                            notifyAppListenerError("RHO more than 3 times");
                            notifyErrorCode(LorvevelFotaErrorEnum.RHO_FAIL);
                            sendCancelCmdByReason((byte) 2);
                            return;
                        }

                        startThreadToQuery();
                    } else {
                        retryAction();

                    }


                } else {
                    mLogger.d(TAG, "state = RACE_FOTA_QUERY_TRANSMIT_INTERVAL timeout; skip it!");

                    LorvevelLeaFotaMgr.this.cancelRetryAndRspTimers();
                    LorvevelLeaFotaMgr.this.stopLongPacketTimer();
                    // The timed-out stage is dropped without retry; an empty queue leaves
                    // mCurrentStage null and reports nothing.
                    LorvevelLeaFotaMgr.this.mCurrentStage = mStagesQueue.poll();

                    if (mCurrentStage != null) {
                        notifyAppListnerStatus("Started: " + mCurrentStage.getClass().getSimpleName());
                        mCurrentStage.start();

                    }
                }


            }
        }
    }

    /**
     * Query the device again on a new thread after a short delay.
     */
    private void startThreadToQuery() {
        // Waits 100 ms on a new thread, clears the queue and current stage so the non-empty check
        // in queryAfterConnected passes, then reruns the dual or single query.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (Exception ex) {
                    LorvevelLeaFotaMgr.this.mLogger.e(ex);

                }

                if (LorvevelLeaFotaMgr.this.mStagesQueue != null) {

                    LorvevelLeaFotaMgr.this.mStagesQueue.clear();
                    mCurrentStage = null;
                }

                queryAfterConnected();
            }
        }).start();
    }

    private void actionAfterStageNotCompleted(int raceType) {
        // A stage with no commands left but not complete waits TIMEOUT_FOR_RETRY (9000 ms) for
        // RetryTask. In long-packet mode the next command goes out only when no responses are
        // outstanding; otherwise it goes out when the response type matches the stage's, so other
        // packet types do not advance it.
        mLogger.d(TAG, "function = actionAfterStageNotCompleted(" + raceType + ")");
        if (mCurrentStage.isCmdQueueEmpty()) {
            mLogger.d(TAG, "state = mCurrentStage isCmdQueueEmpty");
            mTimerForRetryTask = new Timer();
            mTimerForRetryTask.schedule(new RetryTask(), TIMEOUT_FOR_RETRY);
            return;
        }
        if (mIsLongPacketMode) {
            mLogger.d(TAG, "state = LongPacketMode");
            if (mCurrentStage.getWaitingRespCount() == 0) {
                stopLongPacketTimer();
                mLogger.d(TAG, "state = send next LongPacket cmd");
                mCurrentStage.pollCmdQueue();
                return;
            }
            mLogger.d(TAG, "state = WaitingRespCount= " + mCurrentStage.getWaitingRespCount());
            return;
        }
        if (raceType == mCurrentStage.getRespType()) {
            mLogger.d(TAG, "state = send next cmd");
            mCurrentStage.pollCmdQueue();
        }
    }

    /**
     * Recognizes the device's cancel packet (type 0x5A, id 0x1C03) and reads sender, recipient and
     * reason from bytes 6 to 8. It answers with a response carrying 0, stops the current stage,
     * clears the queue, sends a notification repeating the three bytes, and maps reasons 0 to 4 to
     * specific errors and any other value to the unknown-reason error.
     */
    private boolean isDeviceCancelRequest(int raceId, byte[] packet, int raceType) {
        if (raceType == 0x5A && raceId == 0x1C03) {
            byte sender = packet[6];
            byte recipient = packet[7];
            byte reason = packet[8];
            String info = String.format("sender:%02X; recipient:%02X; reason:%02X", sender, recipient, reason);
            mLogger.d(TAG, "notify = Device Cancel FOTA, race_id = 0x" + Converter.shortToHexStr((short) raceId) + ", race_type = 0x"
                    + Converter.byte2HexStr((byte) raceType) + ", variable = " + info);
            notifyAppListenerError(info);
            RacePacket ackPacket = new RacePacket(RacePacket.TYPE_RESPONSE, 0x1C03, new byte[]{0});
            mHost.send(ackPacket.getRawFotaMode());
            ILorvevelFotaStage currentStage = this.mCurrentStage;
            if (currentStage != null) {
                currentStage.stop();
            }
            mStagesQueue.clear();
            RacePacket notifyPacket = new RacePacket(RacePacket.TYPE_NOTIFICATION, 0x1C03, new byte[]{sender, recipient, reason});
            mHost.send(notifyPacket.getRawFotaMode());
            switch (reason) {
                case 0:
                    notifyErrorCode(LorvevelFotaErrorEnum.DEVICE_CANCELLED);
                    break;
                case 1:
                    notifyErrorCode(LorvevelFotaErrorEnum.Device_Cancelled_FOTA_FAIL);
                    break;
                case 2:
                    notifyErrorCode(LorvevelFotaErrorEnum.Device_Cancelled_FOTA_TIMEOUT);
                    break;
                case 3:
                    notifyErrorCode(LorvevelFotaErrorEnum.Device_Cancelled_PartnerLoss);
                    break;
                case 4:
                    notifyErrorCode(LorvevelFotaErrorEnum.Device_Cancelled_FOTA_NOT_ALLOWED);
                    break;
                default:
                    notifyErrorCode(LorvevelFotaErrorEnum.FotaCanceled_ByDevice_UnKnownReason);
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Accepts only type 0x5A, id 0x0900 packets whose bytes 6 and 7 give 20; a result byte 8 of 0
     * reports RHO completion and returns true, while a non-zero result returns false so the packet
     * is handled as an ordinary response. Byte 9 is only logged.
     */
    private boolean isDeviceRhoDone(int raceId, byte[] packet, int raceType) {
        if (raceType == 0x5A && raceId == 0x0900) {
            if (Converter.bytesToShort(packet[7], packet[6]) != 20) {
                mLogger.d(TAG, "state = module is not 20");
                return false;
            }
            byte result = packet[8];
            byte agentChannel = packet[9];
            mLogger.d(TAG, "notify = RhoDone, race_id = 0x" + Converter.shortToHexStr((short) raceId) + ", race_type = 0x"
                    + Converter.byte2HexStr((byte) raceType) + ", variable = result: " + Converter.byte2HexStr(result)
                    + "; agentChannel: " + Converter.byte2HexStr(agentChannel));
            if (result == 0) {
                notifyRhoCompleted();
                return true;
            }
        }
        return false;
    }


    /**
     * Do retry action of current fota command; once the retry limit is reached, send fota cancel command to module.
     */
    private void retryAction() {
        // Nothing happens when disconnected or without a stage. A cancel stage timing out is
        // reported as a user cancel and ends the run; a stage at its retry limit reports
        // CMD_RETRY_FAIL and sends a cancel of reason 2; otherwise the scheduler is unlocked and
        // prePoolCmdQueue resends the stage's commands.
        mLogger.d(TAG, "function = retryAction()");

        if (!isConnnected()) {

            mLogger.d(TAG, "state = device is disconnected");
            return;
        }

        if (mCurrentStage == null) {

            mLogger.d(TAG, "state = mCurrentStage is null");
            return;
        }
        try {

            if (this.mCurrentStage instanceof FotaStage_06_Cancel) {

                //that means cancel FOTA
                this.notifyAppListenerError("FOTA Cancelled by User");
                notifyErrorCode(LorvevelFotaErrorEnum.USER_CANCELED);
                this.mHost.unlockScheduler("LorvevelFOTA");
                mIsFotaRunning = false;
                return;
            } else if (this.mCurrentStage.isRetryUpToLimit()) {
                this.notifyAppListenerError(mCurrentStage.getClass()
                        .getSimpleName() + " retry failed");
                notifyErrorCode(LorvevelFotaErrorEnum.CMD_RETRY_FAIL);
                sendCancelCmdByReason((byte) 2);
                this.mHost.unlockScheduler("LorvevelFOTA");
                mIsFotaRunning = false;
                return;
            }

            this.mHost.unlockScheduler("LorvevelFOTA");
            mCurrentStage.prePoolCmdQueue();


        } catch (Exception e) {

            mLogger.e(e);
        }
    }

    /**
     * Sends the cancel command directly, not as a stage, so it is not retried; the second payload
     * byte is 3 in dual mode and 1 in single mode and the third is the reason. Clearing the
     * role-switch and commit flags makes a following disconnect count as a plain one.
     */
    private void sendCancelCmdByReason(byte reason) {
        int multiple = 1;
        if (mIsDualMode) {
            multiple = 3;
        }

        mIsDoingRoleSwitch = false;
        mIsDoingCommit = false;

        final RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 0x1C03
                , new byte[]{(byte) 0x07, (byte) multiple, reason});
        mHost.send(packet.getRawFotaMode());
    }


    /**
     * Replaces any running timer thread with a new one under mLongPacketLocker.
     */
    @Override
    public final void startLongPacketTimer() {
        try {
            if (mLongPacketLocker.tryLock() || mLongPacketLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {

                stopLongPacketTimer();

                mTimerForLongPacket = new LongPacketTimer();
                mTimerForLongPacket.start();

                mLogger.d(TAG, "timer = new LongPacketTimer start()");

            }
        } catch (Exception e) {
            mLogger.e(e);
        } finally {
            if (mLongPacketLocker.isHeldByCurrentThread()) {
                mLongPacketLocker.unlock();
            }
        }
    }

    /**
     * interrupt is overridden to set a flag, so the thread ends after its current 2 ms sleep
     * rather than being woken.
     */
    @Override
    public final void stopLongPacketTimer() {
        try {
            if (mLongPacketLocker.tryLock() || mLongPacketLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {


                if (mTimerForLongPacket != null && mTimerForLongPacket.isAlive()) {
                    mTimerForLongPacket.interrupt();
                    mTimerForLongPacket = null;
                    mLogger.d(TAG, "mTimerForLongPacket = null");
                }

            }
        } catch (Exception e) {
            mLogger.e(e);
        } finally {
            if (mLongPacketLocker.isHeldByCurrentThread()) {
                mLongPacketLocker.unlock();
            }
        }
    }

    /**
     * Redirects mHost, and with it sends, unlocks and retries, to the agent or partner host; the
     * listeners on each host stay as they were. If mFlowLocker stays busy for mTryLockTimeout ms
     * mHost is unchanged.
     */
    public void switchHost(AgentPartnerEnum a_or_p) {
        try {
            if (mFlowLocker.tryLock() || mFlowLocker.tryLock(mTryLockTimeout, TimeUnit.MILLISECONDS)) {

                mLogger.d(TAG, "function = switchHost, variable = " + a_or_p.toString());
                if (a_or_p == AgentPartnerEnum.AGENT) {
                    mHost = mAgentHost;

                } else if (a_or_p == AgentPartnerEnum.PARTNER) {
                    mHost = mPartnerHost;
                }
            }

        } catch (Exception e) {
            mLogger.e(e);
        } finally {
            if (mFlowLocker.isHeldByCurrentThread()) {
                mFlowLocker.unlock();
            }
        }


    }

    /**
     * Shared by all stages through FotaStage; the start methods overwrite it from the settings'
     * sliding window.
     */
    public final void setFotaStagePrePollSize(int prePollSize) {
        FotaStage.setPrePollSize(prePollSize);

    }

    public final int getFotaStagePrePollSize() {
        return FotaStage.getPrePollSize();


    }

    /**
     * Non-Ext single start: sets the settings and image stream, then runs the resumable sequence
     * without the Ext stages; the extended read length is not set, and a null image throws after
     * the shared settings changed.
     */
    public final void startSingleFota(byte[] bytes, FotaSingleSettings fotaSingleSettings) {
        this.mFotaSingleSettings = fotaSingleSettings;
        FotaStage.setDelayPollTime(0);
        FotaStage.setPrePollSize(fotaSingleSettings.programSlidingWindow);

        FotaStage.gPageCountOfWriteCmd = fotaSingleSettings.pageCountOfWriteFlashCmd;

        if (bytes == null) {
            throw new IllegalArgumentException("file null");
        }

        this.mFotaInputStream = new ByteArrayInputStream(bytes);
        this.startResumableEraseProgramFotaV2Storage();
    }

    public final void startCommitProcess(boolean b) {
        // Marks the commit pending so a disconnect reopens the host, then runs the normal commit.
        this.mIsCommitPending = true;
        startCommitProcess();

    }

    /**
     * Polls the long packet commands and starts the retry handling once the long packet timeout has elapsed.
     */
    public class LongPacketTimer extends Thread {
        /**
         * Set by the overridden interrupt; the loop checks it after each sleep.
         */
        public boolean mIsStopped = false;

        @Override
        public final void interrupt() {
            mLogger.d(TAG, "timer = LongPacketTimer: interrupt()");
            mIsStopped = true;
        }

        @Override
        public final void run() {
            super.run();
            mLogger.d(TAG, "timer = LongPacketTimer: run()");
            // timeoutMs stays 0 unless the wait runs its full length, where it becomes
            // TIMEOUT_LONG_PACKET.
            int timeoutMs = 0;
            int elapsedMs = 0;
            // Sleeps 2 ms per pass, so 3500 ms takes 1750 passes; it returns early when stopped,
            // when the host closes or when no stage is active, and breaks at once for a stage
            // without a positive response timeout.
            while (!mIsStopped) {
                try {
                    Thread.sleep(2);
                } catch (Exception e) {
                    mLogger.e(e);
                }
                if (mIsStopped) {
                    mLogger.d(TAG, "timer = LongPacketTimer: return");
                    return;
                }
                if (!mHost.isOpened()) {
                    mLogger.d(TAG, "timer = LongPacketTimer: disconnected");
                    return;
                }
                ILorvevelFotaStage currentStage = mCurrentStage;
                if (currentStage == null) {
                    mLogger.d(TAG, "timer = LongPacketTimer: mCurrentStage is null ");
                    return;
                }
                if (currentStage.getRspTimeoutMs() <= 0) {
                    break;
                }
                if (elapsedMs < TIMEOUT_LONG_PACKET) {
                    elapsedMs += 2;
                    continue;
                }
                timeoutMs = TIMEOUT_LONG_PACKET;
                // Room left in the window: with mLongPacketCmdCount 3 and 1 response outstanding,
                // 2 more commands may go, so the stage's command queue is polled.
                int nextPktCmdCount = mLongPacketCmdCount - mCurrentStage.getWaitingRespCount();
                if (!mCurrentStage.isCmdQueueEmpty() && nextPktCmdCount > 0) {
                    mLogger.d(TAG, "timer = LongPacketTimer next_pkt_cmd_count is " + nextPktCmdCount);
                    mCurrentStage.pollCmdQueue();
                    mLogger.d(TAG, "LongPacketTimer: return");
                }
                break;
            }
            // Unless stopped, a wait at least as long as the stage's response timeout, including
            // the zero wait for a non-positive timeout, leads to retryAction after 1000 ms on the
            // handler; a shorter wait starts the stage's own response timer.
            if (!mIsStopped) {
                if (timeoutMs >= mCurrentStage.getRspTimeoutMs()) {
                    mLogger.d(TAG, "timer = LongPacketTimer: delay 1000 ms to retryAction");
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            retryAction();
                        }
                    }, 1000);
                } else {
                    mLogger.d(TAG, "timer = LongPacketTimer: startRspTimer to retry");
                    startRspTimer();
                }
            }
            mLogger.d(TAG, "timer = LongPacketTimer: stopped");
        }
    }


}
