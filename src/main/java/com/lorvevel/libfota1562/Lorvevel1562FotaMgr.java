/*
 * Each public flow method builds stages and passes them to run, which replaces any queued stages,
 * records the Flow and calls nextStage. nextStage starts stages in turn until one waits for an
 * answer, then arms the response timer. handlePacket gives each answer from mHostDataListener to
 * that stage, sends one more of its packets and moves on once the stage completes. When the queue
 * empties, onFlowDone acts on the Flow and sometimes starts another flow. Errors and timeouts end
 * in fail, which drops the queue and reports; a link loss resets state and reports completion if a
 * commit was under way.
 */
package com.lorvevel.libfota1562;

import android.content.Context;
import android.os.Handler;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.constant.FotaDualInfo;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaSingleInfo;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.model.FotaDualSettings;
import com.lorvevel.libfota1562.model.FotaSingleSettings;
import com.lorvevel.libfota1562.model.MgrFotaData;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.libfota1562.stage.ILorvevelFotaStage;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_00_GetRofsVersion;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_01_StartTranscation;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_04_CheckIntegrityStorage;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_05_Commit;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_05_DetachReset;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_11_EraseFlashPartition;
import com.lorvevel.libfota1562.stage.forSingle.FotaStage_12_WriteFlash;
import com.lorvevel.libfota1562.stage.forTws.FotaStageDualCommit;
import com.lorvevel.libfota1562.stage.forTws.FotaStageDualReset;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_00_FotaStartRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_00_GetAudioChannelRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_00_GetAvaDst;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_00_GetBatteryRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_00_GetRofsVersionRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_00_GetVersionRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_00_QueryPartitionInfoRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_00_QueryStateRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_01_StartTranscationRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_04_CheckIntegrityStorageRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_21_EraseFlashPartitionRelay;
import com.lorvevel.libfota1562.stage.forTws.FotaStage_22_WriteFlashRelay;
import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.HostDataListener;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs the update of an AB1562 device, or of a pair through the agent with relayed commands to
 * the partner, as queues of stages: the query of partitions, states and versions; the transfer
 * (start, transaction, erase, page program, integrity check); commit, reset and cancel. One stage
 * runs at a time; its packets go out through the host's scheduler and each answer is handed to
 * it. Subclasses decide what follows a query (the hooks ending in 3) and report progress.
 * Commands to the agent that have no stage of their own (the agent's twins of the relayed
 * queries) are sent as plain stages built here; every command names its recipient 0xFF, the
 * earbud that receives it.
 */
public class Lorvevel1562FotaMgr {
    private static final String TAG = "Lorvevel1562FotaMgr";
    /**
     * Every scheduled packet carries this key. The scheduler is unlocked with it after each
     * handled answer and on failure.
     */
    private static final String LOCKER_KEY = "Lorvevel1562FOTA";
    private static final byte RECIPIENT = (byte) 0xFF;
    /**
     * This many packets go out when a stage starts, then one more per handled answer. For example,
     * a stage of 40 page commands has at most four sent before its first answer.
     */
    private static final int WINDOW = 4;

    /** What the stage queue being run is for; it decides what follows when the queue is done. */
    private enum Flow { NONE, QUERY_SINGLE, QUERY_DUAL, ROFS, SINGLE_FOTA, DUAL_FOTA, COMMIT, CANCEL }

    public LorvevelLogger mLogger = LorvevelLogger.getInstance();
    public Context mContext;
    public Handler mHandler;
    public LorvevelLinker mLorvevelLinker;
    public AbstractHost mHost;
    public String mBdAddr;
    public boolean mIsTws = false;
    public FotaSingleSettings mSingleFotaParam = new FotaSingleSettings();
    public FotaDualSettings mDualFotaParam = new FotaDualSettings();
    public boolean gIsFirstQueryAfterStart = false;
    /**
     * Cleared on failure, on cancel completion and in destroy. A link loss reports a disconnect
     * only while it is true.
     */
    public boolean gIsFotaRunning = false;
    public Lorvevel1562FotaListenerMgr gLorvevel1562FotaListenerMgr = new Lorvevel1562FotaListenerMgr();
    /**
     * 0xFFFF stands for a state not known yet; resetFotaState puts both fields back to it. The
     * agent's state is filled by the state query's reader, the partner's in onFlowDone.
     */
    public int mAgentFotaState = 0xFFFF;
    public int mPartnerFotaState = 0xFFFF;
    public boolean mIsFlashOperationAllowed = true;
    public boolean mIsNeedToUpdateFileSystem = false;
    public boolean mIsReOpen = false;
    /**
     * True when the queried audio channel setting is 2, for both single and dual queries.
     */
    public boolean mIsAgentRightSide = false;
    public AgentPartnerEnum mProgressRoleIndex = AgentPartnerEnum.AGENT;
    public Queue<FotaStage> mStagesQueue = new ConcurrentLinkedQueue<>();
    public long mFotaFileSystemInputStreamSize = 0;

    private final MgrFotaData mFotaData = MgrFotaData.getInstance();
    /**
     * The stage that answers are given to; it is null between flows. A timer compares its captured
     * stage against this field to drop stale timeouts.
     */
    private FotaStage mCurrentStage;
    private Flow mFlow = Flow.NONE;
    /**
     * At most one timer at a time, because starting one always cancels the previous one.
     */
    private Timer mRspTimer;
    private boolean mIsBackgroundMode = false;
    /**
     * Set when a transfer flow finishes. Cleared by every commit and reset start and by
     * resetFotaState.
     */
    private boolean mIsWaitingUserCommit = false;
    /**
     * The last image read. After a dual start it holds the partner's image, since that file is
     * read second.
     */
    private byte[] mLastImage = new byte[0];

    /**
     * With no linker, getHost falls back to mHost. mHost must then be set before a flow runs,
     * since pump sends through it.
     */
    public Lorvevel1562FotaMgr(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    /**
     * The context comes from the linker. mHost is filled in when the host reports that it is
     * initialized.
     */
    public Lorvevel1562FotaMgr(String bdAddress, LorvevelLinker linker, Handler handler) {
        mBdAddr = bdAddress;
        mLorvevelLinker = linker;
        mHandler = handler;
        mContext = linker.getContext();
    }

    // ---- hooks for subclasses ----

    /** A two-device query has filled mAgentFotaState and mPartnerFotaState. */
    public void handleTwsQueriedStates3() {
    }

    /** A single-device query found the agent's state. */
    public void handleQueriedStates3(int state) {
    }

    /** A commit or reset has been sent. */
    public void resetActionState() {
    }

    /** A stage answered: indexOnPartition of totalOnPartition of its commands are done. */
    public void reportStageProgress(AgentPartnerEnum roleIndex, ILorvevelFotaStage stage, int indexOnPartition, int totalOnPartition) {
    }

    // ---- settings and what the stages store ----

    public final void addListener(String tag, Lorvevel1562FotaListener listener) {
        gLorvevel1562FotaListenerMgr.addListener(tag, listener);
    }

    public final void setBackgroundMode(boolean isBackgroundMode) {
        mIsBackgroundMode = isBackgroundMode;
    }

    public final boolean isWaitingUserCommit() {
        return mIsWaitingUserCommit;
    }

    public final void setAgentFwInfo(byte[] fwInfo) {
        // Only logged; nothing is kept.
        mLogger.d(TAG, "agent fw info: " + Converter.byte2HexStr(fwInfo));
    }

    public final void setAgentRofsVersion(byte[] rofsVersion) {
        // A null array passes through ascii as null.
        gLorvevel1562FotaListenerMgr.onFileSystemVersionReceived(AgentPartnerEnum.AGENT, ascii(rofsVersion));
    }

    public final InputStream getFotaFileSystemInputStream() {
        // Each call gives a new stream over mLastImage, starting at its first byte.
        return new ByteArrayInputStream(mLastImage);
    }

    public final int getFotaFileSystemInputStreamSize() {
        return (int) mFotaFileSystemInputStreamSize;
    }

    // ---- the flows ----

    /** The link is up: query what the device needs. */
    public final void startFotaFlow() {
        if (mIsTws) {
            queryDualFotaInfo();
        } else {
            querySingleFotaInfo();
        }
    }

    public final void querySingleFotaInfo() {
        // The readers of these stages fill MgrFotaData's single and dual info; the QUERY_SINGLE
        // end reports it.
        run(Flow.QUERY_SINGLE, queryPartitionInfo(), queryState(), getVersion(), getAudioChannel());
    }

    public final void queryDualFotaInfo() {
        // Each agent query is followed by its relayed twin for the partner. Battery is read only
        // through the relay.
        run(Flow.QUERY_DUAL, new FotaStage_00_GetAvaDst(this), queryPartitionInfo(),
                new FotaStage_00_QueryPartitionInfoRelay(this, new FotaStage.QueryPartitionInfo[]{new FotaStage.QueryPartitionInfo(RECIPIENT, (byte) 0)}),
                queryState(), new FotaStage_00_QueryStateRelay(this, new byte[]{RECIPIENT}),
                getVersion(), new FotaStage_00_GetVersionRelay(this, new byte[]{RECIPIENT}),
                getAudioChannel(), new FotaStage_00_GetAudioChannelRelay(this), new FotaStage_00_GetBatteryRelay(this));
    }

    /** The ROFS (file system) version of the agent, or of both earbuds. */
    public final void getRofsVersion(AgentPartnerEnum role) {
        if (role == AgentPartnerEnum.AGENT) {
            run(Flow.ROFS, new FotaStage_00_GetRofsVersion(this));
        } else {
            // The partner's version is reported in onFlowDone once the relay has stored it.
            run(Flow.ROFS, new FotaStage_00_GetAvaDst(this), new FotaStage_00_GetRofsVersion(this), new FotaStage_00_GetRofsVersionRelay(this));
        }
    }

    public final void startSingleFota(String filePath, FotaSingleSettings settings, byte role) {
        byte[] image = readImage(filePath);
        // readImage has already reported EXCEPTION, so a bad path just stops here.
        if (image == null) {
            return;
        }
        // cut uses the partition address from the last partition query, so a query flow should run
        // first. The partner list is empty.
        FotaStage.setDiffPartitions(cut(image), new ArrayList<FotaStage.PARTITION_DATA>());
        if (settings != null) {
            // Null settings keep the previous ones.
            mSingleFotaParam = settings;
        }
        mProgressRoleIndex = AgentPartnerEnum.AGENT;
        run(Flow.SINGLE_FOTA, start(), new FotaStage_01_StartTranscation(this), new FotaStage_11_EraseFlashPartition(this),
                new FotaStage_12_WriteFlash(this), new FotaStage_04_CheckIntegrityStorage(this));
    }

    /** The agent's image first. */
    public final void startDualFota(String agentFilePath, String partnerFilePath, FotaDualSettings settings) {
        byte[] agentImage = readImage(agentFilePath);
        // Both files are read before the check, so each file that fails is reported on its own.
        byte[] partnerImage = readImage(partnerFilePath);
        if (agentImage == null || partnerImage == null) {
            return;
        }
        // Both images are cut from the same first partition address.
        FotaStage.setDiffPartitions(cut(agentImage), cut(partnerImage));
        if (settings != null) {
            mDualFotaParam = settings;
        }
        // Each agent stage is followed by its relayed twin, so the agent finishes a step before
        // the partner starts it.
        run(Flow.DUAL_FOTA, start(), new FotaStage_00_FotaStartRelay(this, new byte[]{RECIPIENT}),
                new FotaStage_01_StartTranscation(this), new FotaStage_01_StartTranscationRelay(this),
                new FotaStage_11_EraseFlashPartition(this), new FotaStage_21_EraseFlashPartitionRelay(this),
                new FotaStage_12_WriteFlash(this), new FotaStage_22_WriteFlashRelay(this),
                new FotaStage_04_CheckIntegrityStorage(this), new FotaStage_04_CheckIntegrityStorageRelay(this));
    }

    public final void startSingleCommit() {
        mIsWaitingUserCommit = false;
        run(Flow.COMMIT, new FotaStage_05_Commit(this));
    }

    public final void startSingleCommit(int batteryThrd) {
        mSingleFotaParam.batteryThreshold = batteryThrd;
        startSingleCommit();
    }

    public final void startTwsCommit() {
        mIsWaitingUserCommit = false;
        run(Flow.COMMIT, new FotaStage_00_GetAvaDst(this), new FotaStageDualCommit(this));
    }

    public final void startTwsCommit(int batteryThrd) {
        // This overload also sets MgrFotaData's dual threshold and adds a relayed battery read
        // before the commit, which the overload without a threshold does not do.
        mDualFotaParam.batteryThreshold = batteryThrd;
        mFotaData.dualSettings.batteryThreshold = batteryThrd;
        mIsWaitingUserCommit = false;
        run(Flow.COMMIT, new FotaStage_00_GetAvaDst(this), new FotaStage_00_GetBatteryRelay(this), new FotaStageDualCommit(this));
    }

    public final void startSingleReset() {
        mIsWaitingUserCommit = false;
        run(Flow.COMMIT, new FotaStage_05_DetachReset(this));
    }

    public final void startSingleReset(int batteryThrd) {
        // Only the threshold kept here changes; MgrFotaData's settings stay as they are.
        mSingleFotaParam.batteryThreshold = batteryThrd;
        startSingleReset();
    }

    public final void startTwsReset() {
        mIsWaitingUserCommit = false;
        run(Flow.COMMIT, new FotaStage_00_GetAvaDst(this), new FotaStageDualReset(this));
    }

    public final void startTwsReset(int batteryThrd) {
        mDualFotaParam.batteryThreshold = batteryThrd;
        startTwsReset();
    }

    public final void cancelSingleFota() {
        // A plain stage with no reader. When it succeeds, the CANCEL flow end reports completion.
        run(Flow.CANCEL, plain(0x1C03, RacePacket.TYPE_RESPONSE, new byte[]{0x07, 0x01, 0x00}, null));
    }

    public final void cancelDualFota() {
        // Differs from the single cancel only in the second payload byte.
        run(Flow.CANCEL, plain(0x1C03, RacePacket.TYPE_RESPONSE, new byte[]{0x07, 0x03, 0x00}, null));
    }

    /**
     * Stops the flow without reporting anything; the host data listener stays registered.
     */
    public final synchronized void resetFotaState() {
        stopRspTimer();
        mStagesQueue.clear();
        mCurrentStage = null;
        mFlow = Flow.NONE;
        mAgentFotaState = 0xFFFF;
        mPartnerFotaState = 0xFFFF;
        mIsFlashOperationAllowed = true;
        mIsWaitingUserCommit = false;
        mFotaData.setFlashOperationAllowed(true);
        // Clearing the commit flag keeps a later link loss from being taken as a finished commit.
        FotaStage.gIsDoingCommit = false;
        RacePacket.setIsFotaStarted(false);
    }

    public void destroy() {
        // Runs the reset before the listeners are removed from the host found through getHost.
        resetFotaState();
        gIsFotaRunning = false;
        AbstractHost host = getHost();
        if (host != null) {
            host.removeHostDataListener(TAG);
            host.removeHostStateListener(TAG);
        }
    }

    /** Called by stages that wait for the link to drop (commit). */
    public final synchronized void startRspTimer(int timeoutMs) {
        // Any earlier timer is cancelled first, so only the latest wait can fire.
        stopRspTimer();
        // The stage is captured now, so a timer that fires after the flow has moved on is ignored
        // in onResponseTimeout.
        final FotaStage stage = mCurrentStage;
        mRspTimer = new Timer();
        // java.util.Timer runs the task on its own thread, which is why onResponseTimeout takes
        // the manager lock.
        mRspTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onResponseTimeout(stage);
            }
        }, timeoutMs);
    }

    // ---- the agent's commands that have no stage class ----

    /** What a plain stage does with its answer. */
    private interface Reader {
        void read(byte[] packet);
    }

    /** A stage of one command to the agent; the reader (if any) takes a successful answer. */
    private FotaStage plain(int raceId, int respType, byte[] payload, final Reader reader) {
        // The packet is built once; each genRacePackets call offers that same instance again.
        final RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, payload);
        FotaStage stage = new FotaStage(this) {
            @Override
            public void genRacePackets() {
                packetQueue.offer(packet);
                // genRacePackets runs when the stage starts, by which time plain has set
                // stageName, so the map key is the hex race id.
                packetMap.put(stageName, packet);
            }

            @Override
            public PacketStatusEnum parsePayloadAndCheckCompeted(int id, byte[] answer, byte status, int type) {
                // An NV key read answers with the value's length where others put the status.
                byte result = id == 0x0A00 ? 0 : status;
                // The reader runs only on a successful answer; a failure goes straight to
                // finishStage.
                if (result == 0 && reader != null) {
                    reader.read(answer);
                }
                return finishStage(result);
            }
        };
        // For example, 0x1C04 gives "0x1C04", which is both the log name and the packetMap key.
        stage.stageName = String.format("0x%04X", raceId);
        stage.raceId = raceId;
        // The answer type the stage waits for: a notification for the FOTA queries, a response for
        // the NV key read and the cancel.
        stage.raceRespType = respType;
        return stage;
    }

    private FotaStage queryPartitionInfo() {
        return plain(0x1C00, RacePacket.TYPE_NOTIFICATION, new byte[]{1, RECIPIENT, 0}, new Reader() {
            @Override
            public void read(byte[] packet) {
                // Replaces the static partition list that cut reads its start address from.
                FotaStage.gRespQueryPartitionInfos = FotaStage.RespQueryPartitionInfo.extractRespPartitionInfo(packet);
            }
        });
    }

    private FotaStage queryState() {
        return plain(0x1C04, RacePacket.TYPE_NOTIFICATION, new byte[]{1, RECIPIENT}, new Reader() {
            @Override
            public void read(byte[] packet) {
                // Each state found overwrites the fields, so with several states the last one
                // wins.
                for (FotaStage.RespFotaState state : FotaStage.RespFotaState.extractRespFotaStates(packet)) {
                    mFotaData.singleInfo.agentFotaState = MgrFotaData.stateString(state.FotaState);
                    mFotaData.dualInfo.agentFotaState = mFotaData.singleInfo.agentFotaState;
                    // The two state bytes are read in the same order as the race id bytes in
                    // handlePacket.
                    mAgentFotaState = Converter.bytesToU16(state.FotaState[1], state.FotaState[0]);
                }
            }
        });
    }

    /** Answer: [7] count, [8] recipient, [9] length, then the version. */
    private FotaStage getVersion() {
        return plain(0x1C07, RacePacket.TYPE_NOTIFICATION, new byte[]{1, RECIPIENT}, new Reader() {
            @Override
            public void read(byte[] packet) {
                // The version starts at byte 10, so at least 11 bytes are needed.
                if (packet.length > 10) {
                    // The length is clamped to the bytes present. For example, a 14-byte answer
                    // with a length byte of 8 yields 4 version bytes.
                    int length = Math.min(packet[9] & 0xFF, packet.length - 10);
                    mFotaData.singleInfo.agentVersion = ascii(Arrays.copyOfRange(packet, 10, 10 + length));
                    mFotaData.dualInfo.agentVersion = mFotaData.singleInfo.agentVersion;
                }
            }
        });
    }

    /** NV key 0xF2B5: [6..7] length, then the value, whose second byte is the channel. */
    private FotaStage getAudioChannel() {
        // The key goes low byte first. The answer's status byte is ignored because plain treats
        // 0x0A00 as success.
        return plain(0x0A00, RacePacket.TYPE_RESPONSE, new byte[]{(byte) 0xB5, (byte) 0xF2, 0x00, 0x01}, new Reader() {
            @Override
            public void read(byte[] packet) {
                // Byte 9 must exist; a shorter answer leaves the stored channel as it was.
                if (packet.length >= 10) {
                    mFotaData.singleInfo.agentAudioChannelSetting = packet[9];
                    mFotaData.dualInfo.agentAudioChannelSetting = packet[9];
                }
            }
        });
    }

    /** The agent's start: count and recipients. */
    private FotaStage start() {
        return plain(0x1C08, RacePacket.TYPE_NOTIFICATION, new byte[]{1, RECIPIENT}, null);
    }

    // ---- running the stages ----

    private synchronized void run(Flow flow, FotaStage... stages) {
        // A new flow discards the stages and timer of any earlier one; the current stage is
        // replaced by nextStage.
        stopRspTimer();
        mStagesQueue.clear();
        mStagesQueue.addAll(Arrays.asList(stages));
        mFlow = flow;
        AbstractHost host = getHost();
        if (host != null) {
            // The data listener is added on every run under the same TAG.
            host.addHostDataListener(TAG, mHostDataListener);
        }
        // The first stages start on the caller's thread while it holds the manager lock.
        nextStage();
    }

    private AbstractHost getHost() {
        // Prefers the linker's host for mBdAddr and falls back to mHost.
        AbstractHost host = mLorvevelLinker == null ? null : mLorvevelLinker.getHost(mBdAddr);
        return host != null ? host : mHost;
    }

    private void nextStage() {
        while (true) {
            mCurrentStage = mStagesQueue.poll();
            if (mCurrentStage == null) {
                // An empty queue, including a flow built with no stages, ends the flow at once.
                onFlowDone();
                return;
            }
            mLogger.d(TAG, "stage: " + mCurrentStage.stageName);
            mCurrentStage.start();
            // An error raised while starting fails the whole flow before any timer is armed.
            if (mCurrentStage.isErrorOccurred()) {
                fail(mCurrentStage);
                return;
            }
            // A stage that needs no answer, tracks no packets or is already complete gives way to
            // the next one at once.
            if (!mCurrentStage.expectsResponse || mCurrentStage.packetMap.isEmpty() || mCurrentStage.isCompleted()) {
                continue;
            }
            // The timer is what ends a stage whose answers never come.
            startRspTimer(mCurrentStage.timeoutMs);
            return;
        }
    }

    /** Sends the stage's first packets; the rest go one an answer (called by FotaStage.start). */
    public final synchronized void sendStagePackets(FotaStage stage) {
        pump(stage, WINDOW);
    }

    private void pump(FotaStage stage, int count) {
        AbstractHost host = getHost();
        // Stops early when the stage runs out of packets.
        for (int i = 0; i < count && !stage.packetQueue.isEmpty(); i++) {
            final RacePacket packet = stage.packetQueue.poll();
            // Marked Sent before scheduling, so a stage's completion check sees it as pending
            // rather than unsent.
            packet.setPacketStatusEnum(PacketStatusEnum.Sent);
            // A stage that expects no answer always goes at Low priority, whatever its txPriority
            // is.
            final TxSchedulePriority priority = stage.expectsResponse ? stage.txPriority : TxSchedulePriority.Low;
            host.sendToScheduler(new TxScheduler.ITxScheduledData() {
                @Override
                public byte[] getData() {
                    // The raw bytes are taken when the scheduler asks for them, not when the
                    // packet is queued.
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

    private synchronized boolean handlePacket(byte[] packet) {
        // The race id comes from bytes 4 and 5, with byte 5 as the high byte; the type comes from
        // byte 1.
        int raceId = Converter.bytesToU16(packet[5], packet[4]);
        int raceType = packet[1];
        FotaStage stage = mCurrentStage;
        // Returns false when no flow runs or the stage does not claim the answer; nothing is
        // unlocked then.
        if (stage == null || !stage.handleResp(raceId, packet, raceType)) {
            return false;
        }
        // Each answer the stage claims unlocks the scheduler for the next locked packet.
        getHost().unlockScheduler(LOCKER_KEY);
        if (stage.isErrorOccurred()) {
            if (stage instanceof FotaStage_05_Commit && !stage.disconnected) {
                // The commit failed or waits for the reboot; the timer started for it decides.
                return true;
            }
            fail(stage);
            return true;
        }
        // Successes are counted under the map's lock so the count matches one snapshot of the map.
        int done = 0;
        synchronized (stage.packetMap) {
            for (RacePacket p : stage.packetMap.values()) {
                if (p.getPacketStatusEnum() == PacketStatusEnum.Success) {
                    done++;
                }
            }
        }
        // Relayed stages report progress for the partner, all others for the agent.
        reportStageProgress(stage.inRelay() ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT, stage, done, stage.packetMap.size());
        if (!stage.isCompleted()) {
            // The wait for an answer counts from the last one.
            startRspTimer(stage.timeoutMs);
            // One more packet per answer keeps the number in flight at the initial window.
            pump(stage, 1);
            return true;
        }
        // The timer is stopped before the next stage, which arms its own if it waits.
        stopRspTimer();
        nextStage();
        return true;
    }

    private void onFlowDone() {
        Flow flow = mFlow;
        // The flow is cleared before the switch, so flows started inside it, such as the query
        // after a transfer, set their own.
        mFlow = Flow.NONE;
        mLogger.d(TAG, "flow done: " + flow);
        // Both flags are copied from what the stages stored during the flow.
        mIsFlashOperationAllowed = mFotaData.isFlashOperationAllowed();
        mIsNeedToUpdateFileSystem = mFotaData.isNeedToUpdateFileSystem();
        switch (flow) {
            case QUERY_SINGLE: {
                FotaSingleInfo info = mFotaData.singleInfo;
                mIsAgentRightSide = info.agentAudioChannelSetting == 2;
                gLorvevel1562FotaListenerMgr.onSingleFotaInfoUpdated(info);
                handleQueriedStates3(mAgentFotaState);
                gIsFirstQueryAfterStart = false;
                break;
            }
            case QUERY_DUAL: {
                FotaDualInfo info = mFotaData.dualInfo;
                mIsAgentRightSide = info.agentAudioChannelSetting == 2;
                // The partner state is stored with spaces and parsed as hex. For example, "02 11"
                // becomes 0x0211. Non-hex text throws NumberFormatException.
                String partnerState = mFotaData.getClientFotaState();
                if (partnerState != null) {
                    mPartnerFotaState = Integer.parseInt(partnerState.replace(" ", ""), 16);
                }
                gLorvevel1562FotaListenerMgr.onDualFotaInfoUpdated(info);
                handleTwsQueriedStates3();
                gIsFirstQueryAfterStart = false;
                break;
            }
            case ROFS:
                if (mFotaData.getPartnerRofsVersion() != null) {
                    gLorvevel1562FotaListenerMgr.onFileSystemVersionReceived(AgentPartnerEnum.PARTNER, ascii(mFotaData.getPartnerRofsVersion()));
                }
                break;
            case SINGLE_FOTA:
                // The transfer is done: wait for the user's commit and query again so the reported
                // states follow the transfer.
                mIsWaitingUserCommit = true;
                querySingleFotaInfo();
                break;
            case DUAL_FOTA:
                mIsWaitingUserCommit = true;
                queryDualFotaInfo();
                break;
            case COMMIT:
                // A commit or reset flow ends only in the hook. The link loss that follows is
                // handled in onHostDisconnected.
                resetActionState();
                break;
            case CANCEL:
                // A cancel clears the running state and reports completion with the device
                // address.
                RacePacket.setIsFotaStarted(false);
                gIsFotaRunning = false;
                gLorvevel1562FotaListenerMgr.notifyAppListenerCompleted(mBdAddr);
                break;
            default:
                break;
        }
    }

    private synchronized void onResponseTimeout(FotaStage stage) {
        // Drops a timer that belongs to a stage no longer current.
        if (stage == null || stage != mCurrentStage) {
            return;
        }
        mLogger.d(TAG, "response timeout: " + stage.stageName);
        // Keeps an error code the stage set itself. Otherwise a timeout during a commit counts as
        // INTERRUPTED and any other as RESPONSE_TIMEOUT.
        if (stage.errorCode == null) {
            stage.errorCode = FotaStage.gIsDoingCommit ? FotaErrorEnum.INTERRUPTED : FotaErrorEnum.RESPONSE_TIMEOUT;
        }
        fail(stage);
    }

    private void fail(FotaStage stage) {
        FotaStageEnum stageEnum = stage.stageEnum;
        // The stage fields are read before the reset below drops the stage.
        FotaErrorEnum errorEnum = stage.errorCode != null ? stage.errorCode : FotaErrorEnum.COMMAND_FAIL;
        mLogger.e(TAG, "fail: " + stage.stageName + ", " + errorEnum);
        stopRspTimer();
        mStagesQueue.clear();
        mCurrentStage = null;
        mFlow = Flow.NONE;
        gIsFotaRunning = false;
        mIsFlashOperationAllowed = mFotaData.isFlashOperationAllowed();
        RacePacket.setIsFotaStarted(false);
        AbstractHost host = getHost();
        if (host != null) {
            // Unlocks so packets waiting under the key are not held after the flow ends.
            host.unlockScheduler(LOCKER_KEY);
        }
        gLorvevel1562FotaListenerMgr.notifyAppListenerError(stageEnum, errorEnum);
    }

    private void stopRspTimer() {
        if (mRspTimer != null) {
            mRspTimer.cancel();
            mRspTimer = null;
        }
    }

    /** The image in 4 KB partitions from the first queried partition's address. */
    private static List<FotaStage.PARTITION_DATA> cut(byte[] image) {
        // With no queried partition the image starts at 0. For example, 10000 bytes from 0x100000
        // give 0x100000 (4096 bytes), 0x101000 (4096) and 0x102000 (1808). An empty image gives an
        // empty list.
        int start = FotaStage.gRespQueryPartitionInfos.length > 0 ? Converter.bytesToInt32(FotaStage.gRespQueryPartitionInfos[0].Address) : 0;
        List<FotaStage.PARTITION_DATA> partitions = new ArrayList<>();
        for (int off = 0; off < image.length; off += 0x1000) {
            int len = Math.min(0x1000, image.length - off);
            partitions.add(new FotaStage.PARTITION_DATA(Converter.intToByteArray(start + off), Arrays.copyOfRange(image, off, off + len), len));
        }
        return partitions;
    }

    private byte[] readImage(String path) {
        // try-with-resources closes the file on both success and failure.
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[0x1000];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
            // mLastImage and its size change only when the whole file was read.
            mLastImage = out.toByteArray();
            mFotaFileSystemInputStreamSize = mLastImage.length;
            return mLastImage;
        } catch (IOException e) {
            mLogger.e(e);
            // A read failure is reported with stage None, since no stage ran.
            gLorvevel1562FotaListenerMgr.notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.EXCEPTION);
            return null;
        }
    }

    private static String ascii(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.US_ASCII);
    }

    public HostDataListener mHostDataListener = new HostDataListener() {
        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            // Packets shorter than 6 bytes are rejected before bytes 4 and 5 are read.
            return packet.length >= 6 && handlePacket(packet);
        }

        @Override
        public void onHostScheduleTimeout(TxScheduler.ITxScheduledData txData) {
        }
    };

    public HostStateListener mHostStateListener = new HostStateListener() {
        @Override
        public void onHostConnected() {
            // Initializing the linker for the address leads to onHostInitialized, which sets mHost
            // and starts the query.
            mLorvevelLinker.init(mBdAddr);
        }

        @Override
        public void onHostDisconnected() {
            mLogger.d(TAG, "onHostDisconnected");
            // Read before the reset, because resetFotaState clears gIsDoingCommit.
            boolean committing = FotaStage.gIsDoingCommit;
            // Takes the manager lock, as the other state changes do.
            synchronized (Lorvevel1562FotaMgr.this) {
                resetFotaState();
            }
            if (committing) {
                // The device reboots into the new firmware.
                gLorvevel1562FotaListenerMgr.notifyAppListenerCompleted(mBdAddr);
            } else if (gIsFotaRunning) {
                // Cleared first, so a second link loss reports no further disconnect.
                gIsFotaRunning = false;
                gLorvevel1562FotaListenerMgr.notifyAppListenerDisconnected();
            }
        }

        @Override
        public void onHostInitialized() {
            mHost = mLorvevelLinker.getHost(mBdAddr);
            mHost.addHostDataListener(TAG, mHostDataListener);
            // mIsTws, set beforehand, decides whether the single or dual query runs.
            startFotaFlow();
        }

        @Override
        public void onHostError(int errorCode) {
            mLogger.e(TAG, "onHostError: " + errorCode);
        }

        @Override
        public void onHostWaitingConnectable() {
        }
    };
}
