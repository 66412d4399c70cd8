/*
 * The manager keeps a queue of stage objects and runs them one at a time: each public flow method
 * builds a queue and hands it to run, which replaces any queue in progress. nextStage has the
 * current stage generate its packets and sends them a few at a time through the host's scheduler.
 * Answers come back through hostDataListener into handlePacket, which matches them to the current
 * stage by id and type, reports progress, resends failures and moves to the next stage on success.
 * When a queue empties, onFlowDone chains onward: a finished transfer is followed by a fresh
 * query, whose subclass hook decides what comes next. A timer per stage, the stage queue, the
 * pending packets and the current stage are shared state, and methods that touch them lock the
 * manager.
 */
package com.lorvevel.libfota155x;

import android.os.Handler;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.model.FotaConfig;
import com.lorvevel.libfota155x.stage.FotaStage;
import com.lorvevel.libfota155x.stage.ILorvevelFotaStage;
import com.lorvevel.libfota155x.stage.ILorvevelFotaStage.SKIP_TYPE;
import com.lorvevel.libfota155x.stage.common.FotaStage_00_Cancel;
import com.lorvevel.libfota155x.stage.common.FotaStage_00_CheckIntegrity;
import com.lorvevel.libfota155x.stage.common.FotaStage_00_GetAgentClientVersion;
import com.lorvevel.libfota155x.stage.common.FotaStage_00_Start;
import com.lorvevel.libfota155x.stage.common.FotaStage_00_TwsActiveFotaPreparation;
import com.lorvevel.libfota155x.stage.common.FotaStage_00_TwsGetBatery;
import com.lorvevel.libfota155x.stage.common.FotaStage_00_WriteState;
import com.lorvevel.libfota155x.stage.forSingle.FotaStage_10_QueryState;
import com.lorvevel.libfota155x.stage.forSingle.FotaStage_11_StartTranscation;
import com.lorvevel.libfota155x.stage.forSingle.FotaStage_12_GetEraseStatus;
import com.lorvevel.libfota155x.stage.forSingle.FotaStage_13_ComparePartition;
import com.lorvevel.libfota155x.stage.forSingle.FotaStage_14_ErasePartition;
import com.lorvevel.libfota155x.stage.forSingle.FotaStage_15_WriteFlash;
import com.lorvevel.libfota155x.stage.forSingle.FotaStage_19_Commit;
import com.lorvevel.libfota155x.stage.forTws.FotaStage_20_CheckAgentChannel;
import com.lorvevel.libfota155x.stage.forTws.FotaStage_20_GetAvaDst;
import com.lorvevel.libfota155x.stage.forTws.FotaStage_20_TwsQueryPartition;
import com.lorvevel.libfota155x.stage.forTws.FotaStage_20_TwsQueryState;
import com.lorvevel.libfota155x.stage.forTws.FotaStage_20_TwsStartTranscation;
import com.lorvevel.libfota155x.stage.forTws.FotaStage_20_TwsWriteState;
import com.lorvevel.libfota155x.stage.forTws.FotaStage_23_TwsComparePartition;
import com.lorvevel.libfota155x.stage.forTws.FotaStage_24_TwsErasePartition;
import com.lorvevel.libfota155x.stage.forTws.FotaStage_25_TwsWriteFlash;
import com.lorvevel.libfota155x.stage.forTws.FotaStage_29_RoleSwitch;
import com.lorvevel.libfota155x.stage.forTws.FotaStage_29_TwsCommit;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.HostDataListener;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs the update of an AB155x device (or a pair of them) as queues of stages over the link: a
 * query of the device's update state, then the transfer (partition query, start, erase status,
 * compare, erase, page program, integrity check, state write), the role switch between the two
 * halves of a pair, commit and cancel. One stage runs at a time; its packets go out through the
 * host's scheduler and each answer is handed to the stage that waits for its id and type.
 * Subclasses decide what follows a query (the hooks ending in 2) and turn stage progress into
 * percentages.
 */
public class LorvevelRaceOtaMgr {
    /**
     * Also the key under which the data and state listeners are added to and removed from the
     * host.
     */
    private static final String TAG = "LorvevelRaceOtaMgr";
    /**
     * Every scheduled packet carries this key; each matched answer and every failure unlock the
     * scheduler with it.
     */
    private static final String LOCKER_KEY = "LorvevelFOTA155x";
    /** Packets of a stage that may wait for their answers at once. */
    private static final int WINDOW = 4;
    /** Update states the device reports (low byte first on the wire). */
    protected static final int STATE_TRANSFERRING = 0x0201;
    /**
     * Written after the integrity check of a single-device transfer; STATE_TWS_TRANSFER_DONE is
     * the pair's counterpart.
     */
    protected static final int STATE_SINGLE_TRANSFER_DONE = 0x0211;
    protected static final int STATE_TWS_TRANSFER_DONE = 0x0311;

    /** What the stage queue being run is for; it decides what follows when the queue is done. */
    private enum Flow { NONE, QUERY_SINGLE, QUERY_DUAL, VERSION, SINGLE_FOTA, DUAL_FOTA, ROLE_SWITCH, COMMIT, CANCEL }

    /**
     * Shared logger instance used for the stage trace and for failures.
     */
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    protected LorvevelLinker linker;
    protected Handler handler;
    protected String linkAddress;
    /**
     * Fallback host when the linker has none for linkAddress.
     */
    protected AbstractHost connection;
    /**
     * Passed to the cancel stage.
     */
    protected boolean isTws;
    protected FotaConfig singleFotaConfig = new FotaConfig();
    protected FotaConfig dualFotaConfig = new FotaConfig();
    /**
     * Read by the battery stages through getBatteryThrd; the commit overloads that take a
     * threshold replace it before their battery stage runs.
     */
    protected int fotaBatteryThreshold = 50;
    protected int retryCount = 0;
    protected boolean isPaused = false;
    /**
     * Set when the link drops during a commit; restoreCommitState clears it.
     */
    protected boolean isRebooting = false;
    /**
     * Set by every commit flow; a disconnect is then taken as the reboot and not reported as an
     * error, and a timeout of the pair's commit stage fails with that stage's own error.
     */
    protected boolean isDoingCommit = false;
    protected boolean isCancelled = false;
    /**
     * Checked on disconnect: when true outside a commit, the state is reset and an abnormal
     * disconnect is reported; cancel, fail and destroy clear it.
     */
    protected boolean isActive = false;
    /**
     * Set by stages through setFlashOperationAllowed; resetFotaState and restoreCommitState put it
     * back to true.
     */
    protected boolean isFlashOperationAllowed = true;
    /**
     * 0xFFFF until a single-device query stores the device's state; resetFotaState restores it.
     */
    protected int historyState = 0xFFFF;
    /**
     * Agent and partner states from the pair query, also 0xFFFF until filled.
     */
    protected int agentFotaState = 0xFFFF;
    protected int partnerFotaState = 0xFFFF;
    /**
     * Static, so shared by every manager: AGENT until a role switch sets PARTNER, and passed to
     * onStageProgress so percentages can be given per earbud.
     */
    public static AgentPartnerEnum mProgressRoleIndex = AgentPartnerEnum.AGENT;

    private final LorvevelFotaListenerMgr mListenerMgr = new LorvevelFotaListenerMgr();
    /**
     * Stages still to run in the current flow; run replaces it, skipStages removes from it, fail
     * and resetFotaState clear it.
     */
    private final Queue<FotaStage> mStagesQueue = new LinkedList<>();
    /**
     * The stage whose answers are awaited, or null when idle; answers, timer firings and delayed
     * sends check against it to drop events for a stage that is gone.
     */
    private FotaStage mCurrentStage;
    /** The current stage's packets not sent yet. */
    private final LinkedList<RacePacket> mPending = new LinkedList<>();
    /**
     * What onFlowDone does once the queue is empty.
     */
    private Flow mFlow = Flow.NONE;
    /**
     * At most one at a time: startRspTimer cancels the previous one.
     */
    private Timer mRspTimer;
    /**
     * Makes a response timeout report RHO_FAIL.
     */
    private boolean mIsRoleSwitching = false;
    /**
     * In long packet mode a positive mLongPacketCmdCount replaces WINDOW for the first burst, and
     * a positive mLongPacketCmdDelay spaces each later send.
     */
    private boolean mIsLongPacketMode = false;
    private int mLongPacketCmdCount = 1;
    private int mLongPacketCmdDelay = 0;
    /**
     * When false, the preparation stage is left out of the single and pair transfer queues.
     */
    private boolean mSingleActivePreparation = true;
    private boolean mTwsActivePreparation = true;
    /**
     * Decides whether the agent image is cut into the right or the left earbud's partition map.
     */
    private boolean mIsAgentRight = false;
    private Dst mAwsPeerDst;
    private byte mFotaStorageType = 0;
    /**
     * Base addresses and lengths stored by the stages; cutTwsPartitions starts each image's
     * partitions at its start address.
     */
    private int mAgentPartitionStartAddress = 0;
    private int mAgentPartitionLength = 0;
    private int mPartnerPartitionStartAddress = 0;
    private int mPartnerPartitionLength = 0;
    /**
     * Only the single transfer sets this stream; the pair transfer sets the agent and partner
     * streams and nulls it.
     */
    private InputStream mFotaInputStream;
    private InputStream mFotaInputStreamAgent;
    private InputStream mFotaInputStream_Partner;
    /**
     * Whole images kept so cutTwsPartitions can cut them when the compare stage is reached.
     */
    private byte[] mAgentImage;
    private byte[] mPartnerImage;
    private byte[] mPhoneBleAddress;
    private byte mPhoneBleAddressType;

    /**
     * Only stores its arguments; the data listener is added when a flow runs or when the host is
     * initialised.
     */
    public LorvevelRaceOtaMgr(String linkIdName, LorvevelLinker lorvevelLinker, Handler messageHandler) {
        linkAddress = linkIdName;
        linker = lorvevelLinker;
        handler = messageHandler;
    }

    // ---- hooks for subclasses ----

    /** The link is up: query what the device needs. */
    public void queryAfterConnected2() {
    }

    /** A single-device query has filled historyState. */
    public void handleQueriedStates2() {
    }

    /** A two-device query has filled agentFotaState and partnerFotaState. */
    public void handleTwsQueriedStates2() {
    }

    /** A stage answered: currentProgress of totalProgress of its commands are done. */
    public void onStageProgress(AgentPartnerEnum roleIndex, ILorvevelFotaStage fotaStage, int currentProgress, int totalProgress) {
    }

    /** Every packet from the device: data, race type (opcode), race id (extra), status index. */
    public void onPacketReceived(byte[] data, int opcode, int extra, int startIndex) {
    }

    // ---- listeners and settings ----

    public final LorvevelFotaListenerMgr getListenerMgr() {
        return mListenerMgr;
    }

    public final void addListener(String tag, LorvevelFotaListener listener) {
        // The same tag removes the listener again.
        mListenerMgr.addListener(tag, listener);
    }

    public final void removeListener(String tag) {
        mListenerMgr.removeListener(tag);
    }

    public final void enableLongPacketMode(boolean isLongPacketMode) {
        mIsLongPacketMode = isLongPacketMode;
    }

    public final boolean isLongPacketMode() {
        return mIsLongPacketMode;
    }

    public final void setLongPacketCmdCount(int count) {
        // A count of zero or less makes pump fall back to WINDOW.
        mLongPacketCmdCount = count;
    }

    public final void setLongPacketCmdDelay(int delayMs) {
        // Zero or less sends each follow-up packet as soon as an answer comes.
        mLongPacketCmdDelay = delayMs;
    }

    public final void enableSingleActiveFotaPreparation(boolean enable) {
        mSingleActivePreparation = enable;
    }

    public final void enableTwsActiveFotaPreparation(boolean enable) {
        mTwsActivePreparation = enable;
    }

    // ---- what the stages read and store ----

    public final int getBatteryThrd() {
        return fotaBatteryThreshold;
    }

    public final void setFlashOperationAllowed(boolean allowed) {
        isFlashOperationAllowed = allowed;
    }

    public final byte getFotaStorageType() {
        return mFotaStorageType;
    }

    public final void setFotaStorageType(byte storageType) {
        mFotaStorageType = storageType;
    }

    public final int getFotaAgentPartitionStartAddress() {
        return mAgentPartitionStartAddress;
    }

    public final void setFotaAgentPartitionStartAddress(int address) {
        mAgentPartitionStartAddress = address;
    }

    public final int getFotaAgentPartitionLength() {
        return mAgentPartitionLength;
    }

    public final void setFotaAgentPartitionLength(int length) {
        mAgentPartitionLength = length;
    }

    public final void setFotaPartnerPartitionStartAddress(int address) {
        mPartnerPartitionStartAddress = address;
    }

    public final int getFotaPartnerPartitionLength() {
        return mPartnerPartitionLength;
    }

    public final void setFotaPartnerPartitionLength(int length) {
        mPartnerPartitionLength = length;
    }

    public final InputStream getFotaInputStream() {
        return mFotaInputStream;
    }

    public final InputStream getFotaInputStreamAgent() {
        return mFotaInputStreamAgent;
    }

    public final InputStream getmFotaInputStream_Partner() {
        return mFotaInputStream_Partner;
    }

    public final boolean checkAgentIsRight() {
        return mIsAgentRight;
    }

    public final void setAgentIsRight(boolean isRight) {
        mIsAgentRight = isRight;
        // Besides storing the side, tells the listeners which channel the agent is.
        mListenerMgr.notifyAgentChannelReceived(isRight);
    }

    public final void setAwsPeerDst(Dst dst) {
        mAwsPeerDst = dst;
    }

    public final void setSmartPhoneBleInfo(byte[] address, byte addressType) {
        mPhoneBleAddress = address;
        mPhoneBleAddressType = addressType;
    }

    public final void setAgentVersion(byte[] version) {
        // The version bytes are read as US-ASCII text and reported under the agent's role id; the
        // partner version uses the partner's id.
        mListenerMgr.notifyVersion(AgentPartnerEnum.AGENT.getId(), new String(version, StandardCharsets.US_ASCII));
    }

    public final void setClientVersion(byte[] version) {
        mListenerMgr.notifyVersion(AgentPartnerEnum.PARTNER.getId(), new String(version, StandardCharsets.US_ASCII));
    }

    /** [low, high] of the single device's update state. */
    public final void setHistoryState(byte[] state) {
        // Needs at least two bytes; in the [low, high] order, {0x11, 0x02} reads as 0x0211,
        // STATE_SINGLE_TRANSFER_DONE.
        historyState = Converter.bytesToU16(state[1], state[0]);
    }

    public final void setAgentClientFotaState(byte[] agentState, byte[] partnerState) {
        // Each array needs two bytes, read low byte first like setHistoryState.
        agentFotaState = Converter.bytesToU16(agentState[1], agentState[0]);
        partnerFotaState = Converter.bytesToU16(partnerState[1], partnerState[0]);
    }

    // ---- the flows ----

    public final void querySingleFotaInfo() {
        // State first, then the agent's battery; when both are done, onFlowDone calls
        // handleQueriedStates2.
        FotaStage[] stages = {new FotaStage_10_QueryState(this),
                new FotaStage_00_TwsGetBatery(this, AgentPartnerEnum.AGENT.getId())};
        run(Flow.QUERY_SINGLE, stages);
    }

    public final void queryDualFotaInfo() {
        // Available destination, agent channel and pair state come before the battery of each
        // earbud; onFlowDone then calls handleTwsQueriedStates2.
        FotaStage[] stages = {new FotaStage_20_GetAvaDst(this), new FotaStage_20_CheckAgentChannel(this),
                new FotaStage_20_TwsQueryState(this),
                new FotaStage_00_TwsGetBatery(this, AgentPartnerEnum.AGENT.getId()),
                new FotaStage_00_TwsGetBatery(this, AgentPartnerEnum.PARTNER.getId())};
        run(Flow.QUERY_DUAL, stages);
    }

    public final void getSingleFwVersion() {
        // Nothing follows a version flow when it ends.
        run(Flow.VERSION, new FotaStage[]{new FotaStage_00_GetAgentClientVersion(this, AgentPartnerEnum.AGENT.getId())});
    }

    public final void getTwsFwVersion() {
        run(Flow.VERSION, new FotaStage[]{new FotaStage_20_CheckAgentChannel(this),
                new FotaStage_00_GetAgentClientVersion(this, AgentPartnerEnum.AGENT.getId()),
                new FotaStage_00_GetAgentClientVersion(this, AgentPartnerEnum.PARTNER.getId())});
    }

    public final void startSingleFota(String filePath, FotaConfig config) {
        try {
            startSingleFota(readFile(filePath), config);
        } catch (IOException e) {
            // A file that can't be read ends at once with EXCEPTION under stage None, before any
            // stage runs.
            fail(FotaStageEnum.None, FotaErrorEnum.EXCEPTION);
        }
    }

    public final void startSingleFota(byte[] image, FotaConfig config) {
        logger.d(TAG, "startSingleFota: " + image.length + " bytes");
        // Nulling the two pair streams leaves only the single stream for the stages to read.
        mFotaInputStream = new ByteArrayInputStream(image);
        mFotaInputStreamAgent = null;
        mFotaInputStream_Partner = null;
        LinkedList<FotaStage> stages = new LinkedList<>();
        stages.add(new FotaStage_20_TwsQueryPartition(this));
        if (mSingleActivePreparation) {
            stages.add(new FotaStage_00_TwsActiveFotaPreparation(this, AgentPartnerEnum.AGENT.getId()));
        }
        stages.add(new FotaStage_00_Start(this, false));
        stages.add(new FotaStage_11_StartTranscation(this));
        // Erase and write are bracketed by two state writes: transferring before them, transfer
        // done after the integrity check.
        stages.add(new FotaStage_00_WriteState(this, STATE_TRANSFERRING));
        stages.add(new FotaStage_12_GetEraseStatus(this));
        stages.add(new FotaStage_13_ComparePartition(this));
        stages.add(new FotaStage_14_ErasePartition(this));
        stages.add(new FotaStage_15_WriteFlash(this));
        stages.add(new FotaStage_00_CheckIntegrity(this));
        stages.add(new FotaStage_00_WriteState(this, STATE_SINGLE_TRANSFER_DONE));
        run(Flow.SINGLE_FOTA, stages.toArray(new FotaStage[0]));
    }

    public final void startDualFota(String agentFilePath, String partnerFilePath, FotaConfig config) {
        try {
            startDualFota(readFile(agentFilePath), readFile(partnerFilePath), config);
        } catch (IOException e) {
            fail(FotaStageEnum.None, FotaErrorEnum.EXCEPTION);
        }
    }

    /** The agent's image first. Each round writes the agent; the role switch brings the other. */
    public final void startDualFota(byte[] agentImage, byte[] partnerImage, FotaConfig config) {
        logger.d(TAG, "startDualFota: " + agentImage.length + " / " + partnerImage.length + " bytes");
        mAgentImage = agentImage;
        mPartnerImage = partnerImage;
        mFotaInputStream = null;
        // Two separate streams over the agent and partner images.
        mFotaInputStreamAgent = new ByteArrayInputStream(agentImage);
        mFotaInputStream_Partner = new ByteArrayInputStream(partnerImage);
        LinkedList<FotaStage> stages = new LinkedList<>();
        stages.add(new FotaStage_20_TwsQueryPartition(this));
        if (mTwsActivePreparation) {
            stages.add(new FotaStage_00_TwsActiveFotaPreparation(this, AgentPartnerEnum.AGENT.getId()));
        }
        stages.add(new FotaStage_00_Start(this, true));
        stages.add(new FotaStage_20_TwsStartTranscation(this));
        // partnerFotaState is read now, when the queue is built, so it is the value from the last
        // pair query.
        stages.add(new FotaStage_20_TwsWriteState(this, STATE_TRANSFERRING, partnerFotaState));
        stages.add(new FotaStage_23_TwsComparePartition(this));
        stages.add(new FotaStage_24_TwsErasePartition(this));
        stages.add(new FotaStage_25_TwsWriteFlash(this));
        stages.add(new FotaStage_00_CheckIntegrity(this));
        stages.add(new FotaStage_20_TwsWriteState(this, STATE_TWS_TRANSFER_DONE, partnerFotaState));
        run(Flow.DUAL_FOTA, stages.toArray(new FotaStage[0]));
    }

    /** Hands the agent role to the partner, whose half of the update comes next. */
    public final void doRoleSwitch() {
        // Set before the stage runs so a timeout reports RHO_FAIL; the device's answer is handled
        // in handlePacket, which calls onRoleSwitched.
        mIsRoleSwitching = true;
        run(Flow.ROLE_SWITCH, new FotaStage[]{new FotaStage_29_RoleSwitch(this)});
    }

    public final void startSingleCommit() {
        // Set before the stage runs so the link drop that follows is taken as the reboot.
        isDoingCommit = true;
        run(Flow.COMMIT, new FotaStage[]{new FotaStage_19_Commit(this)});
    }

    public final void startSingleCommit(int batteryThrd) {
        // Stored before the battery stage runs so that stage reads the new threshold.
        fotaBatteryThreshold = batteryThrd;
        isDoingCommit = true;
        run(Flow.COMMIT, new FotaStage[]{new FotaStage_00_TwsGetBatery(this, AgentPartnerEnum.AGENT.getId()),
                new FotaStage_19_Commit(this)});
    }

    public final void startTwsCommit() {
        isDoingCommit = true;
        run(Flow.COMMIT, new FotaStage[]{new FotaStage_29_TwsCommit(this)});
    }

    public final void startTwsCommit(int batteryThrd) {
        fotaBatteryThreshold = batteryThrd;
        isDoingCommit = true;
        run(Flow.COMMIT, new FotaStage[]{new FotaStage_00_TwsGetBatery(this, AgentPartnerEnum.AGENT.getId()),
                new FotaStage_00_TwsGetBatery(this, AgentPartnerEnum.PARTNER.getId()), new FotaStage_29_TwsCommit(this)});
    }

    /** The transfer is done and waits for the commit. */
    public final void restoreCommitState() {
        // Clears the commit and reboot flags and allows flash operations again.
        isDoingCommit = false;
        isRebooting = false;
        isFlashOperationAllowed = true;
    }

    /** Drops whatever runs and tells the device to stop its update. */
    public void cancel() {
        isCancelled = true;
        // Cleared first, so a disconnect while cancelling isn't reported as abnormal unless a
        // commit is under way.
        isActive = false;
        // Replaces any queue in progress; once the cancel stage ends, onFlowDone clears the
        // started flag on RacePacket.
        run(Flow.CANCEL, new FotaStage[]{new FotaStage_00_Cancel(this, isTws, (byte) 0)});
    }

    public final synchronized void resetFotaState() {
        // Drops the timer, queue, current stage and flow, so late answers and timer firings find
        // no stage and are ignored.
        stopRspTimer();
        mStagesQueue.clear();
        mCurrentStage = null;
        mFlow = Flow.NONE;
        mIsRoleSwitching = false;
        historyState = 0xFFFF;
        agentFotaState = 0xFFFF;
        partnerFotaState = 0xFFFF;
        isFlashOperationAllowed = true;
        mProgressRoleIndex = AgentPartnerEnum.AGENT;
        // These counters are static on FotaStage and shared by its stages, so they are zeroed for
        // the next transfer.
        FotaStage.gTotalEraseCmdCount = 0;
        FotaStage.gTotalWriteCmdCount = 0;
        FotaStage.gRealEraseCmdCount = 0;
        FotaStage.gRealWriteCmdCount = 0;
        RacePacket.setIsFotaStarted(false);
    }

    public void destroy() {
        // Resets first, then removes both listeners by TAG when a host is found.
        resetFotaState();
        isActive = false;
        AbstractHost host = getHost();
        if (host != null) {
            host.removeHostDataListener(TAG);
            host.removeHostStateListener(TAG);
        }
    }

    /** Called by stages that wait for the link to drop (commit, role switch). */
    public final synchronized void startRspTimer(int timeoutMs) {
        stopRspTimer();
        // The stage is captured now; onResponseTimeout ignores the firing if another stage is
        // current by then.
        final FotaStage stage = mCurrentStage;
        mRspTimer = new Timer();
        // Fires on the timer's own thread; onResponseTimeout locks the manager before it reads any
        // state.
        mRspTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onResponseTimeout(stage);
            }
        }, timeoutMs);
    }

    // ---- running the stages ----

    private synchronized void run(Flow flow, FotaStage[] stages) {
        // A flow already running is dropped without being reported: its timer stops and its queue
        // is replaced.
        stopRspTimer();
        mStagesQueue.clear();
        mStagesQueue.addAll(Arrays.asList(stages));
        mFlow = flow;
        AbstractHost host = getHost();
        if (host != null) {
            // Added on each run under the same TAG.
            host.addHostDataListener(TAG, hostDataListener);
        }
        nextStage();
    }

    private AbstractHost getHost() {
        // The linker's host for linkAddress wins; connection is used only when the linker has
        // none.
        AbstractHost host = linker.getHost(linkAddress);
        return host != null ? host : connection;
    }

    private void nextStage() {
        // Loops so that stages needing no answer finish here, one after another, without waiting.
        while (true) {
            mCurrentStage = mStagesQueue.poll();
            if (mCurrentStage == null) {
                // An empty queue ends the flow.
                onFlowDone();
                return;
            }
            // The partitions are cut just before the compare stage, once the earlier stages have
            // stored the start addresses, so compare, erase and write see both maps.
            if (mFlow == Flow.DUAL_FOTA && mCurrentStage instanceof FotaStage_23_TwsComparePartition) {
                cutTwsPartitions();
            }
            logger.d(TAG, "stage: " + mCurrentStage.stageName);
            // The stage fills packetQueue and packetMap here and may flag an error, which ends the
            // flow before anything is sent.
            mCurrentStage.genRacePackets();
            if (mCurrentStage.hasError) {
                fail(mCurrentStage.stageEnum, mCurrentStage.errorEnum);
                return;
            }
            // Packets move out of the stage into mPending, so the stage's own queue is empty from
            // here on.
            mPending.clear();
            mPending.addAll(mCurrentStage.packetQueue);
            mCurrentStage.packetQueue.clear();
            // First burst: with 16 packets and WINDOW 4, four go now and each answer sends one
            // more until all 16 are out.
            pump(mCurrentStage, mIsLongPacketMode && mLongPacketCmdCount > 0 ? mLongPacketCmdCount : WINDOW);
            // No packets, or all of them already Success because none needs an answer, means
            // there's nothing to wait for and the next stage starts.
            if (mCurrentStage.packetMap.isEmpty() || (mCurrentStage.isCompleted() && mCurrentStage.isRespStatusSuccess())) {
                continue;
            }
            // Otherwise the stage waits for answers within its own timeout.
            startRspTimer(mCurrentStage.timeoutMs);
            return;
        }
    }

    /**
     * Sends the next count packets of the stage. At most WINDOW packets wait for an answer at a
     * time: each answer lets one more go (in long packet mode, mLongPacketCmdDelay later).
     */
    private void pump(FotaStage stage, int count) {
        AbstractHost host = getHost();
        // Stops early when mPending runs out, so a count larger than the packets left is fine.
        for (int i = 0; i < count && !mPending.isEmpty(); i++) {
            final RacePacket packet = mPending.poll();
            // A packet that needs no answer counts as done at once; others wait as Sent until
            // their answer comes.
            packet.setPacketStatusEnum(packet.isNeedResp() ? PacketStatusEnum.Sent : PacketStatusEnum.Success);
            // Packets that need no answer go at low priority; the rest use the stage's priority.
            final TxSchedulePriority priority = packet.isNeedResp() ? stage.txPriority : TxSchedulePriority.Low;
            // One scheduled item per packet, all under LOCKER_KEY.
            host.sendToScheduler(new TxScheduler.ITxScheduledData() {
                @Override
                public byte[] getData() {
                    return packet.getRaw();
                }

                @Override
                public String getLockerKey() {
                    return LOCKER_KEY;
                }

                @Override
                public TxSchedulePriority getPriority() {
                    return priority;
                }
            });
        }
    }

    private void pumpAfterAnswer(final FotaStage stage) {
        // Outside long packet mode, or with no delay, the next packet goes at once.
        if (!mIsLongPacketMode || mLongPacketCmdDelay <= 0) {
            pump(stage, 1);
            return;
        }
        // Runs later on the handler's thread and sends only if the same stage is still current,
        // since a failure or the next stage may have come in between.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (LorvevelRaceOtaMgr.this) {
                    if (mCurrentStage == stage) {
                        pump(stage, 1);
                    }
                }
            }
        }, mLongPacketCmdDelay);
    }

    private synchronized boolean handlePacket(byte[] packet) {
        // The race id is read from header bytes 4 and 5 and the type from byte 1; the listener
        // only passes packets of at least 6 bytes.
        int raceId = Converter.bytesToU16(packet[5], packet[4]);
        int raceType = packet[1];
        // The subclass sees every packet, matched or not, with the status index 6.
        onPacketReceived(packet, raceType, raceId, 6);
        FotaStage stage = mCurrentStage;
        // Packets with no current stage, or with another id or type, aren't handled and return
        // false.
        if (stage == null || stage.raceId != raceId || stage.responseRaceId != raceType) {
            return false;
        }
        getHost().unlockScheduler(LOCKER_KEY);
        // 0xFF stands in as the status when the packet ends at the header.
        byte status = packet.length > 6 ? packet[6] : (byte) 0xFF;
        // The stage reads the answer and updates its packets' statuses and its completed and error
        // flags.
        stage.parsePayloadAndCheckCompeted(raceId, packet, status, packet.length);
        if (stage.hasError) {
            fail(stage.stageEnum, stage.errorEnum);
            return true;
        }
        // Progress is packets in Success over all mapped packets: 5 of 16 done calls
        // onStageProgress with 5 and 16.
        int done = 0;
        for (RacePacket p : stage.packetMap.values()) {
            if (p.getPacketStatusEnum() == PacketStatusEnum.Success) {
                done++;
            }
        }
        onStageProgress(mProgressRoleIndex, stage, done, stage.packetMap.size());
        if (!stage.isCompleted()) {
            // resendFailed may end the flow with fail, which nulls mCurrentStage; the check below
            // keeps the timer and the next send from starting then.
            resendFailed(stage);
            if (mCurrentStage == stage) {
                // The wait for an answer counts from the last one.
                startRspTimer(stage.timeoutMs);
                pumpAfterAnswer(stage);
            }
            return true;
        }
        if (!stage.isRespStatusSuccess()) {
            // Commit and role switch: the device answered and is about to drop or hand over.
            if (stage instanceof FotaStage_29_RoleSwitch) {
                onRoleSwitched();
            }
            return true;
        }
        stopRspTimer();
        // The finished stage may have found that later compare, erase or write stages aren't
        // needed.
        skipStages(stage.getSkipType());
        nextStage();
        return true;
    }

    /** Packets answered with a failure go again, until their retries run out. */
    private void resendFailed(FotaStage stage) {
        // Packets in NotSend that aren't already pending are collected first and then put at the
        // head of mPending in their map order, ahead of the unsent ones.
        LinkedList<RacePacket> again = new LinkedList<>();
        for (RacePacket p : stage.packetMap.values()) {
            if (p.getPacketStatusEnum() == PacketStatusEnum.NotSend && !mPending.contains(p)) {
                // One packet the stage may not resend, or that has reached its retry limit, fails
                // the whole flow with COMMAND_FAIL.
                if (!stage.resendOnFail || p.isRetryUpperLimit()) {
                    fail(stage.stageEnum, FotaErrorEnum.COMMAND_FAIL);
                    return;
                }
                p.increaseRetryCounter();
                again.add(p);
            }
        }
        mPending.addAll(0, again);
    }

    private void skipStages(SKIP_TYPE skipType) {
        if (skipType == SKIP_TYPE.None) {
            return;
        }
        // Compare_stages drops compare stages, Erase_stages drops erase stages,
        // CompareErase_stages drops both, All_stages drops erase and write stages.
        boolean compare = skipType == SKIP_TYPE.Compare_stages || skipType == SKIP_TYPE.CompareErase_stages;
        boolean erase = skipType == SKIP_TYPE.Erase_stages || skipType == SKIP_TYPE.CompareErase_stages || skipType == SKIP_TYPE.All_stages;
        boolean write = skipType == SKIP_TYPE.All_stages;
        // Loops over a copy so stages can be removed from the queue while it is walked.
        for (FotaStage s : new LinkedList<>(mStagesQueue)) {
            if ((compare && (s instanceof FotaStage_13_ComparePartition || s instanceof FotaStage_23_TwsComparePartition))
                    || (erase && (s instanceof FotaStage_14_ErasePartition || s instanceof FotaStage_24_TwsErasePartition))
                    || (write && (s instanceof FotaStage_15_WriteFlash || s instanceof FotaStage_25_TwsWriteFlash))) {
                logger.d(TAG, "skip " + s.stageName + ": " + skipType);
                mStagesQueue.remove(s);
            }
        }
    }

    private void onFlowDone() {
        Flow flow = mFlow;
        // Cleared before the hooks run, so a hook or the query chained below can start a new flow.
        mFlow = Flow.NONE;
        logger.d(TAG, "flow done: " + flow);
        switch (flow) {
            case QUERY_SINGLE:
                handleQueriedStates2();
                break;
            case QUERY_DUAL:
                handleTwsQueriedStates2();
                break;
            case SINGLE_FOTA:
                // After a transfer the device is queried again, and handleQueriedStates2 sees the
                // new state and decides what follows.
                querySingleFotaInfo();
                break;
            case DUAL_FOTA:
                queryDualFotaInfo();
                break;
            case CANCEL:
                RacePacket.setIsFotaStarted(false);
                break;
            default:
                break;
        }
    }

    /** The partner holds the agent role now: its half follows, after a fresh query. */
    private void onRoleSwitched() {
        // Clears the current stage so late answers to the switch are ignored, and moves progress
        // reporting to the partner before its half starts with a new pair query.
        stopRspTimer();
        mIsRoleSwitching = false;
        mCurrentStage = null;
        mProgressRoleIndex = AgentPartnerEnum.PARTNER;
        mListenerMgr.notifyPartnerTransferComplete();
        queryDualFotaInfo();
    }

    /** Cuts each image into 4 KB partitions at its earbud's start address. */
    private void cutTwsPartitions() {
        FotaStage.newTwsDeviceDiffPartitions();
        // With the agent on the right, the agent image goes into the right map and the partner
        // image into the left; otherwise the other way round.
        Map<String, FotaStage.PARTITION_DATA> agent = mIsAgentRight ? FotaStage.getTwsRightDeviceDiffPartitions() : FotaStage.getTwsLeftDeviceDiffPartitions();
        Map<String, FotaStage.PARTITION_DATA> partner = mIsAgentRight ? FotaStage.getTwsLeftDeviceDiffPartitions() : FotaStage.getTwsRightDeviceDiffPartitions();
        cut(mAgentImage, mAgentPartitionStartAddress, agent);
        cut(mPartnerImage, mPartnerPartitionStartAddress, partner);
        // Erase count is the larger map; write count is 16 per agent partition, so 3 partitions
        // give 48.
        FotaStage.gTotalEraseCmdCount = Math.max(agent.size(), partner.size());
        FotaStage.gTotalWriteCmdCount = agent.size() * 16;
    }

    private static void cut(byte[] image, int startAddress, Map<String, FotaStage.PARTITION_DATA> into) {
        // A 10,000-byte image at start S gives pieces at S, S+0x1000 and S+0x2000 of 4096, 4096
        // and 1808 bytes; an empty image gives none.
        for (int off = 0; off < image.length; off += 0x1000) {
            byte[] addr = Converter.intToByteArray(startAddress + off);
            int len = Math.min(0x1000, image.length - off);
            // Keys are the hex text of each piece's address, so pieces of one image never
            // overwrite each other.
            into.put(Converter.byte2HexStr(addr), new FotaStage.PARTITION_DATA(addr, Arrays.copyOfRange(image, off, off + len), len));
        }
    }

    private synchronized void onResponseTimeout(FotaStage stage) {
        // Firings for a stage that has already finished or failed are dropped.
        if (stage == null || stage != mCurrentStage) {
            return;
        }
        logger.d(TAG, "response timeout: " + stage.stageName);
        if (isDoingCommit && stage instanceof FotaStage_29_TwsCommit) {
            // The device answered the commit but never dropped the link to reboot.
            fail(stage.stageEnum, stage.errorEnum);
            return;
        }
        // During a role switch the timeout is reported as RHO_FAIL.
        fail(stage.stageEnum, mIsRoleSwitching ? FotaErrorEnum.RHO_FAIL : FotaErrorEnum.RESPONSE_TIMEOUT);
    }

    private void fail(FotaStageEnum stageEnum, FotaErrorEnum errorEnum) {
        logger.e(TAG, "fail: " + stageEnum + ", " + errorEnum);
        // The timer, queue, current stage, flow and active flag are all cleared and the scheduler
        // unlocked before the listeners hear of the error.
        stopRspTimer();
        mStagesQueue.clear();
        mCurrentStage = null;
        mFlow = Flow.NONE;
        isActive = false;
        RacePacket.setIsFotaStarted(false);
        AbstractHost host = getHost();
        if (host != null) {
            host.unlockScheduler(LOCKER_KEY);
        }
        mListenerMgr.notifyAppListenerError(stageEnum, errorEnum);
    }

    private void stopRspTimer() {
        if (mRspTimer != null) {
            mRspTimer.cancel();
            mRspTimer = null;
        }
    }

    private static byte[] readFile(String path) throws IOException {
        // The whole file is read into memory in 4 KB chunks; try-with-resources closes the stream
        // even when a read fails.
        try (InputStream in = new FileInputStream(path)) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[0x1000];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    protected final HostDataListener hostDataListener = new HostDataListener() {
        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            // Packets shorter than 6 bytes are refused before handlePacket reads the header bytes.
            return packet.length >= 6 && handlePacket(packet);
        }

        @Override
        public void onHostScheduleTimeout(TxScheduler.ITxScheduledData txData) {
        }
    };

    protected final HostStateListener hostStateListener = new HostStateListener() {
        @Override
        public void onHostConnected() {
            // The host's link is set up once connected; onHostInitialized follows.
            linker.init(linkAddress);
        }

        @Override
        public void onHostDisconnected() {
            logger.d(TAG, "onHostDisconnected");
            // During a commit the drop is the expected reboot: state is reset and no error
            // reported.
            if (isDoingCommit) {
                // The device reboots into the new firmware.
                isRebooting = true;
                synchronized (LorvevelRaceOtaMgr.this) {
                    resetFotaState();
                }
            } else if (isActive) {
                // Outside a commit, a drop while active resets the state and is reported as
                // abnormal.
                synchronized (LorvevelRaceOtaMgr.this) {
                    resetFotaState();
                }
                mListenerMgr.notifyAbnormallyDisconnected();
            }
        }

        @Override
        public void onHostInitialized() {
            // The data listener is added before the subclass starts its first query, so the
            // answers are received.
            getHost().addHostDataListener(TAG, hostDataListener);
            queryAfterConnected2();
        }

        @Override
        public void onHostError(int errorCode) {
            // Host errors are only logged; no flow is failed here.
            logger.e(TAG, "onHostError: " + errorCode);
        }

        @Override
        public void onHostWaitingConnectable() {
        }
    };
}
