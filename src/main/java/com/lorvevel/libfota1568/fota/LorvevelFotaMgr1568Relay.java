/*
 * Runs a firmware-over-the-air update for one device or an agent/partner pair as a queue of stage
 * objects, executed one at a time. Public entry points rebuild mStagesQueue through
 * renewStageQueue and launch it with startPollStageQueue. Each incoming packet then passes through
 * mHostDataListener, which feeds mCurrentStage, reports progress, drops skipped stages and starts
 * the next stage when the current one completes. Response, retry and long-packet timers call
 * retryAction when a stage stalls, and a ping timer polls the device after the transfer until the
 * commit. Link events in mHostStateListener resume, reopen or fail the run based on shared flags,
 * most of them guarded by mUnfairFlowLocker.
 */
package com.lorvevel.libfota1568.fota;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import androidx.annotation.NonNull;

import com.lorvevel.libbase.RaceCommand.constant.FotaModeId;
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
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_00_InquiryFota;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_00_QueryState;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_01_StartTranscation;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_04_CheckIntegrity;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_04_CheckIntegrityRelay;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_05_Commit;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_11_DiffFlashPartitionEraseStorage;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_12_ProgramDiffFotaStorage;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_13_GetPartitionEraseStatusStorage;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_13_GetPartitionEraseStatusStorageExt;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_14_ComparePartitionV2Storage;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_14_ComparePartitionV2StorageExt;
import com.lorvevel.libfota1568.fota.stage.forSingle.FotaStage_WriteState;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStageTwsCommit;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStageTwsPing;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStageTwsQueryPartition;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStageTwsWriteState;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_00_GetAgentClientVersion;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_00_TwsGetBatery;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_00_TwsQueryState;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_01_TwsStartTranscation;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_21_TwsDiffFlashPartitionEraseStorage;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_22_TwsProgramDiffFotaStorage;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_22_TwsProgramDiffFotaStorageRelay;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_23_TwsGetPartitionEraseStatusStorage;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_23_TwsGetPartitionEraseStatusStorageExt;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_24_TwsComparePartitionV2Storage;
import com.lorvevel.libfota1568.fota.stage.forTws.FotaStage_24_TwsComparePartitionV2StorageExt;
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
 * Each stage is built with this object as its first argument. The ILorvevelFotaMgr methods below
 * expose the image streams, settings, partition values and host to any holder of that reference,
 * and carry results back to the listeners.
 */
public class LorvevelFotaMgr1568Relay implements ILorvevelFotaMgr{
    /**
     * Returned by getFotaInputStreamSize after a cast to int.
     */
    private long mFotaInputStreamSize;

    /**
     * Builds a private linker for the context. host, mLinkParam and mBdAddress stay null here, so
     * setLinkParam must run before start(), which reads mLinkParam to connect.
     */
    public LorvevelFotaMgr1568Relay(Context context, Handler handler) {
        this.mHandler = handler;
        this.mContext = context;
        init(new LorvevelLinker(context, handler));
    }

    /**
     * Reuses a linker the caller already holds; init assigns mLinker, and the next line assigns
     * the same object again. setBdAdress at the end attaches the data and state listeners only if
     * the linker already has a host for that address; otherwise start() attaches them after it
     * connects.
     */
    public LorvevelFotaMgr1568Relay(LorvevelLinker linker, LinkParam linkParam, Handler handler) {
        this.mHandler = handler;
        mContext = linker.getContext();
        init(linker);
        this.mLinker = linker;
        mLinkParam = linkParam;
        setBdAdress(linkParam.getLinkAddress());
    }

    /**
     * The app-layer listener list exists only after this runs, so both constructors call it before
     * registerListener can be reached.
     */
    private void init(LorvevelLinker linker) {
        mLinker = linker;
        mAppLayerListeners= new LinkedList<OnLorvevelFotaStatusClientAppListener>();
    }

    /**
     * Empty hook that onHostInitialized calls before it decides whether to resume, cancel or stay
     * idle.
     */
    public void onInitialized() {
    }

    /**
     * Background thread that takes the place of the response timer in long-packet mode. It waits
     * TIMEOUT_LONG_PACKET in 2 ms steps and pushes at most one more command if the stage has room
     * in its send window. It then either posts retryAction after 1 s or starts the normal response
     * timer. startLongPacketTimer and stopLongPacketTimer manage it under mLongPacketLocker.
     */
    public class LongPacketTimer extends Thread{
        public boolean stopped =false;

        /**
         * Overridden so that stopping never raises an InterruptedException in the sleep; it only
         * sets the flag, which the loop sees within about 2 ms.
         */
        @Override
        public final void interrupt() {
            logger.d(TAG, "timer = LongPacketTimer: interrupt()");
            stopped=true;
        }

        @Override
        public final void run() {
            // Thread.run with no Runnable does nothing, so this call has no effect on the loop
            // below.
            super.run();
            logger.d(TAG, "timer = LongPacketTimer: run()");

            // timeOut stays 0 unless the full long-packet wait elapses; after the loop it decides
            // between a delayed retry and a fresh response timer.
            int timeOut=0;
            int countToTimeout=0;

            while(!stopped) {

                try {
                    Thread.sleep(2);
                } catch (Exception e) {
                    logger.e(e);
                }

                if(stopped){
                    logger.d(TAG, "timer = LongPacketTimer: return");
                    return;
                }
                // A closed link or a missing stage ends the thread with no retry scheduled.
                if(!host.isOpened()) {
                    logger.d(TAG, "timer = LongPacketTimer: disconnected");
                    return;
                }

                if (mCurrentStage == null) {
                    logger.d(TAG, "timer = LongPacketTimer: mCurrentStage is null ");
                    return;
                }

                // A stage with no positive response timeout skips the wait. The loop breaks with
                // timeOut 0, and because 0 >= 0 the check after the loop posts retryAction after 1
                // s.
                if(mCurrentStage.getRspTimeoutMs() <= 0){
                    break;
                }
                // wait in steps of 2 ms until the long packet timeout is reached
                if (countToTimeout < TIMEOUT_LONG_PACKET) {
                    // Counts nominal time, not wall time: 3500 / 2 gives 1750 sleeps, and each
                    // sleep can overrun, so the real wait is at least 3.5 s.
                    countToTimeout += 2;
                    continue;
                }

                timeOut = TIMEOUT_LONG_PACKET;

                // Room left in the send window. With mLongPacketCmdCount 3 and 1 response
                // outstanding this is 2, so one more command is polled; with 3 outstanding it is 0
                // and nothing is sent. At most one command goes out per timer run.
                int next_pkt_cmd_count = mLongPacketCmdCount - mCurrentStage.getWaitingRespCount();
                //more long packet to send
                if ((!mCurrentStage.isCmdQueueEmpty()) && next_pkt_cmd_count > 0) {
                    logger.d(TAG, "timer = LongPacketTimer next_pkt_cmd_count is " + next_pkt_cmd_count);
                    mCurrentStage.pollCmdQueue();
                    logger.d(TAG, "LongPacketTimer: return");
                }
                // The loop always ends after the first full wait; any further wait needs a new
                // timer thread.
                break;
            }

            // Skipped when stopLongPacketTimer ended the thread. Example: a stage timeout of 3000
            // ms is no more than the 3500 ms already waited, so retryAction is posted after 1000
            // ms. A timeout of 5000 ms instead makes startRspTimer schedule RetryTask for the full
            // 5000 ms.
            if(!stopped) {
                if(timeOut >= mCurrentStage.getRspTimeoutMs()){
                    logger.d(TAG, "timer = LongPacketTimer: delay 1000 ms to retryAction");
                    // Posted to mHandler, so the retry runs on the handler's thread and not on
                    // this one.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LorvevelFotaMgr1568Relay.this.retryAction();
                        }
                    }, 1000);
                }
                else {
                    logger.d(TAG, "timer = LongPacketTimer: startRspTimer to retry");
                    startRspTimer();
                }

            }
            logger.d(TAG, "timer = LongPacketTimer: stopped");
        }
    }

    /**
     * Query fota info before start to do fota
     */
    public final void queryDualFotaInfo(){
        // A device-initiated cancel leaves this flag set and makes the data listener refuse every
        // packet, so each query and start path clears it first.
        mIsCancelledByDevice=false;
        logger.d(TAG,"function = queryDualFotaInfo");
        // Drops any stages left from a previous run and resets mStagesCompleted.
        renewStageQueue();
        // With the started flag cleared, the data listener no longer requires the 0x10 bit in byte
        // 0, so plain query responses get through.
        RacePacket.setIsFotaStarted(false);

        // Three stages run in order: battery, version, then the two-role state query. The battery
        // and version stages get the byte argument 0x00.
        mStagesQueue.offer(new FotaStage_00_TwsGetBatery(LorvevelFotaMgr1568Relay.this, (byte) 0x00));

        mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(LorvevelFotaMgr1568Relay.this, (byte) 0x00));


        mStagesQueue.offer(new FotaStage_00_TwsQueryState(LorvevelFotaMgr1568Relay.this));
        startPollStageQueue();
    }

    /**
     * Stores the threshold that getBatteryThrd returns, then runs the same query.
     */
    public final void queryDualFotaInfo(int batteryThreshold){
        mBatteryThreshold = batteryThreshold;
        queryDualFotaInfo();
    }

    /**
     * Queues one version stage per role id, agent first and then partner.
     */
    public final void getTwsFwVersion(){
        mIsCancelledByDevice=false;
        logger.d(TAG,"function = getTwsFwVersion()");
        renewStageQueue();
        RacePacket.setIsFotaStarted(false);
        mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(LorvevelFotaMgr1568Relay.this, AgentPartnerEnum.AGENT.getId()));
        mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(LorvevelFotaMgr1568Relay.this, AgentPartnerEnum.PARTNER.getId()));
        startPollStageQueue();
    }

    /**
     * Single-device form of the query; the last stage is the one-role state query instead of the
     * two-role one.
     */
    public final void querySingleFotaInfo(){
        mIsCancelledByDevice=false;
        logger.d(TAG,"function = querySingleFotaInfo");
        renewStageQueue();
        RacePacket.setIsFotaStarted(false);

        mStagesQueue.offer(new FotaStage_00_TwsGetBatery(LorvevelFotaMgr1568Relay.this, (byte) 0x00));
        mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(LorvevelFotaMgr1568Relay.this, (byte) 0x00));
        mStagesQueue.offer(new FotaStage_00_QueryState(LorvevelFotaMgr1568Relay.this));
        startPollStageQueue();
    }

    public final void querySingleFotaInfo(int batteryThreshold){
        mBatteryThreshold = batteryThreshold;
        querySingleFotaInfo();
    }

    /**
     * Reads the version of the agent role only.
     */
    public final void getSingleFwVersion(){
        mIsCancelledByDevice=false;
        logger.d(TAG,"function = getSingleFwVersion()");
        renewStageQueue();
        RacePacket.setIsFotaStarted(false);
        mStagesQueue.offer(new FotaStage_00_GetAgentClientVersion(LorvevelFotaMgr1568Relay.this, AgentPartnerEnum.AGENT.getId()));
        startPollStageQueue();
    }

    /**
     * Second half of a dual update, reached only through doRoleSwitch. It programs the partner
     * image over the relay and checks it, writing state 0x0310 before and 0x0311 after, and ends
     * with a two-role state query. getStartPortion maps the relay program stage to 0..99 percent.
     */
    private void doRelayFOTA(){
        logger.d(TAG,"function = doRelayFOTA Ver:5.9.0.3");
        logger.d(TAG,"state = relayFilePath:"+ mFilePathPartner);
        renewStageQueue();
        // StartFota keeps notifyProgress forwarding progress, and it makes notifyDualAction ignore
        // a repeated StartFota coming from the closing query.
        mDualAction=DualActionEnum.StartFota;
        // Progress from these stages is reported for the partner role.
        mProgressRoleIndex=AgentPartnerEnum.PARTNER;

        FotaStage_WriteState writeRelayStartState = new FotaStage_WriteState(LorvevelFotaMgr1568Relay.this, 0x0310);
        FotaStage_22_TwsProgramDiffFotaStorageRelay programRelayStorage = new FotaStage_22_TwsProgramDiffFotaStorageRelay(this);
        FotaStage_04_CheckIntegrity checkIntegrity = new FotaStage_04_CheckIntegrity(this, (byte) 0);
        FotaStage_WriteState writeEndState = new FotaStage_WriteState(this, 0x0311);
        FotaStage checkIntegrityRelay = new FotaStage_04_CheckIntegrityRelay(this);
        FotaStageTwsWriteState stageTwsWriteState =new FotaStageTwsWriteState(this, 0x0311);
        FotaStage_00_TwsQueryState queryState = new FotaStage_00_TwsQueryState(LorvevelFotaMgr1568Relay.this);
        // If the relay integrity check completes with this skip type, reGenStageQueue removes the
        // partner state write that follows it, so the agent check runs next.
        checkIntegrityRelay.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.WritePartnerStateCheckIntegrity_stages, stageTwsWriteState);

        mStagesQueue.offer(writeRelayStartState);
        mStagesQueue.offer(programRelayStorage);
        mStagesQueue.offer(checkIntegrityRelay);
        mStagesQueue.offer(stageTwsWriteState);
        mStagesQueue.offer(checkIntegrity);
        mStagesQueue.offer(writeEndState);
        mStagesQueue.offer(queryState);
        startPollStageQueue();

    }


    /**
     * Stops both timers before the queue is rebuilt, so no retry fires for the stage being
     * replaced. doRelayFOTA then runs on a new thread, and the caller returns at once.
     */
    public final void doRoleSwitch(){
        logger.d(TAG,"function = doRoleSwitch(): don't need RHO, continue to relay fota");
        stopRespTimers();
        stopLongPacketTimer();

        new Thread(new Runnable() {
            @Override
            public void run() {
                doRelayFOTA();
            }
        }).start();

    }

    /**
     * The single-device and dual start paths prefer this path over mBinaryFile when both are set.
     */
    public final void setFilePath(String filePath) {
        this.mFilePath = filePath;
    }

    public final void setBinaryFile(byte[] binaryFile) {
        mBinaryFile = binaryFile;
    }

    /**
     * Called after a stage accepts a response but is not yet complete. It decides whether to send
     * the next command now, wait for more responses, or arm a retry.
     */
    private void actionAfterStageNotCompleted(int respType){
        logger.d(TAG, "function = actionAfterStageNotCompleted("+respType + ")");
        // Nothing is left to send but the stage is still incomplete. RetryTask runs after
        // TIMEOUT_FOR_RETRY (9000 ms) unless stopRespTimers cancels it when the next response
        // arrives.
        if(mCurrentStage.isCmdQueueEmpty()){
            logger.d(TAG, "state = mCurrentStage isCmdQueueEmpty");
            mTimerForRetryTask=new Timer();
            mTimerForRetryTask.schedule(new RetryTask(), TIMEOUT_FOR_RETRY);
            return;
        }
        // In long-packet mode, commands go out in batches. The next one is sent only after every
        // outstanding response has come back; otherwise this waits for more responses or for the
        // long-packet timer.
        if(mIsLongPacketMode){
            logger.d(TAG, "state = LongPacketMode");
            if( 0 == mCurrentStage.getWaitingRespCount()) {
                stopLongPacketTimer();
                logger.d(TAG, "state = send next LongPacket cmd");
                mCurrentStage.pollCmdQueue();
                return;
            }
            logger.d(TAG, "state = WaitingRespCount= " + mCurrentStage.getWaitingRespCount());
            return;
        }
        // Normal mode sends one command per response, and only when the response type matches the
        // stage's own; a response of another type sends nothing.
        if( respType == mCurrentStage.getRespType()) {
            logger.d(TAG, "state = send next cmd");
            mCurrentStage.pollCmdQueue();
        }
    }

    /**
     * Uses a read part of 512 KB.
     */
    public final void start(int batteryThreshold, boolean isBackgroundFota, boolean isDual, boolean isAdaptive) {
        start(batteryThreshold, isBackgroundFota, isDual, isAdaptive, 512);
    }

    /**
     * Resets every per-run flag and chooses background or active transfer settings. It then either
     * queries at once on an existing connection, or connects and lets onHostInitialized start the
     * query.
     */
    public final void start(int batteryThreshold, boolean isBackgroundFota, boolean isDual, boolean isAdaptive, int readPartLenKb) {
        logger.d(TAG, "function = start()");
        mDualSettings.batteryThreshold = batteryThreshold;
        mSingleSettings.batteryThreshold = batteryThreshold;
        mBatteryThreshold = batteryThreshold;
        mRhoOrCommitCounter = 0;
        mDualAction = DualActionEnum.UNKNOWN;
        mSingleAction = SingleActionEnum.UNKNOWN;
        // Converts kilobytes to bytes: the default of 512 gives 524288.
        mReadPartLen = readPartLenKb * 1024;
        mIsDual = isDual;
        mIsCancelPending = false;
        mIsDoingCommit = false;
        mIsDoingRoleSwitch = false;
        mIsCancelledByDevice = false;
        mIsCommitRequested = false;
        RacePacket.setIsFotaStarted(false);
        mIsAdaptiveBgFota = false;
        // Background mode uses mBackgroundModCmdCount pages per write command, a 200 ms program
        // interval, and long-packet mode with 3 commands in flight and a 200 ms poll delay. Active
        // mode uses 2 pages, no interval, and no long-packet mode. Both branches overwrite page
        // counts set earlier through setPageCountOfEachWriteCmd.
        if (isBackgroundFota) {
            // The chained assignment sets the single-settings page count and the local in one
            // step; the dual settings copy it on the next line.
            int pageCount = mSingleSettings.pageCountOfWriteFlashCmd = mBackgroundModCmdCount;
            mDualSettings.pageCountOfWriteFlashCmd = pageCount;
            if (isAdaptive) {
                mIsAdaptiveBgFota = true;
                mDualSettings.fotaMode = mSingleSettings.fotaMode = FotaModeId.Adaptive;
            } else {
                mDualSettings.fotaMode = mSingleSettings.fotaMode = FotaModeId.Background;
            }
            mDualSettings.programInterval = 200;
            mSingleSettings.programInterval = 200;
            enableLongPacketMode(true);
            setLongPacketCmdCount(3);
            setLongPacketCmdDelay(200);
        } else {
            mSingleSettings.pageCountOfWriteFlashCmd = 2;
            mDualSettings.pageCountOfWriteFlashCmd = 2;
            FotaModeId fotaMode = mSingleSettings.fotaMode = FotaModeId.Active;
            mSingleSettings.programInterval = 0;
            mDualSettings.fotaMode = fotaMode;
            mDualSettings.programInterval = 0;
            enableLongPacketMode(false);
            setLongPacketCmdCount(0);
            setLongPacketCmdDelay(0);
        }
        renewStageQueue();
        // Marked as running before connecting, because onHostInitialized resumes only when a run,
        // role switch or requested commit is in progress; this lets it start the query once the
        // link is up.
        mIsFotaRunning = true;
        // On a live link the query starts at once; queryAfterConnected returns early if stages are
        // still queued.
        if (mLinker.isConnected(mBdAddress)) {
            queryAfterConnected();
            return;
        }
        HashMap<String, HostStateListener> stateListeners = new HashMap<>();
        stateListeners.put(TAG, mHostStateListener);
        // The connect target comes from mLinkParam and replaces any address set through
        // setBdAdress.
        mBdAddress = mLinkParam.getLinkAddress();
        // The link type picks the connect overload, and mLinkParam must be the matching subclass
        // or the cast throws.
        if (mLinkParam.getLinkType() == LinkTypeEnum.GATT_LE) {
            host = mLinker.connect((GattLinkParam) mLinkParam, stateListeners);
        } else {
            host = mLinker.connect((SppLinkParam) mLinkParam, stateListeners);
        }
        // The listeners are also registered on the returned host under TAG, the key destroy uses
        // to remove them.
        if (host != null) {
            host.addHostStateListener(TAG, mHostStateListener);
            host.addHostDataListener(TAG, mHostDataListener);
        }
    }

    /**
     * Dual update from in-memory images. It writes the shared static FotaStage settings, wraps
     * each image in its own stream, and launches the Ext two-role stage queue.
     */
    public final void startDualFotaExt(byte[] agentBinary, byte[] partnerBinary, FotaDualSettings dualSettings, int readPartLen) throws IllegalArgumentException {
        mIsCancelledByDevice = false;
        logger.d(TAG, "function = startDualFotaExt(...); Ver: 5.9.0.3");
        mDualSettings = dualSettings;
        // These FotaStage values are static, so they apply to every stage and every manager
        // instance until they are set again.
        FotaStage.setDelayPollTime(dualSettings.programInterval);
        FotaStage.setPrePollSize(mDualSettings.programSlidingWindow);
        FotaStage.gPageCountOfWriteCmd = mDualSettings.pageCountOfWriteFlashCmd;
        FotaStage.setExtReadPartLen(readPartLen);
        // The static settings above are already written when this throws.
        if (agentBinary == null) {
            throw new IllegalArgumentException("file null");
        }
        mFotaInputStream = new ByteArrayInputStream(agentBinary);
        // A null partner image sends the agent image to both roles. A second stream over the same
        // array lets each role read from its own offset.
        if (partnerBinary != null) {
            mFotaInputStreamPartner = new ByteArrayInputStream(partnerBinary);
        } else {
            mFotaInputStreamPartner = new ByteArrayInputStream(agentBinary);
        }
        startTwsResumableEraseFotaV2StorageExt();
    }

    /**
     * Path-based dual update. When a file cannot be opened, app listeners get the message, FOTA
     * listeners get EXCEPTION, and no stages are queued.
     */
    public final void startDualFotaExt(String agentFilePath, String partnerFilePath, FotaDualSettings dualSettings, int readPartLen) throws IllegalArgumentException {
        logger.d(TAG, "function = startDualFotaExt(...); Ver:5.9.0.3");
        logger.d(TAG, "variable = agentFilePath: " + agentFilePath);
        logger.d(TAG, "variable = partnerFilePath: " + partnerFilePath);
        mDualSettings = dualSettings;
        mIsCancelledByDevice = false;
        FotaStage.setDelayPollTime(dualSettings.programInterval);
        FotaStage.setPrePollSize(mDualSettings.programSlidingWindow);
        FotaStage.gPageCountOfWriteCmd = mDualSettings.pageCountOfWriteFlashCmd;
        FotaStage.setExtReadPartLen(readPartLen);
        if (agentFilePath == null) {
            throw new IllegalArgumentException("file path null");
        }
        try {
            mFotaInputStream = new PrivacyFileInputStream(new PrivacyFile(agentFilePath), 0);
        } catch (Exception e) {
            logger.e(e);
            notifyAppListenerError(e.getMessage());
            notifyErrorCode(LorvevelFotaErrorEnum.EXCEPTION);
            return;
        }
        // Without a partner path the agent file is opened a second time, so agent and partner
        // stages read separate streams.
        if (partnerFilePath != null) {
            try {
                mFotaInputStreamPartner = new PrivacyFileInputStream(new PrivacyFile(partnerFilePath), 0);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                notifyAppListenerError(e.getMessage());
                notifyErrorCode(LorvevelFotaErrorEnum.EXCEPTION);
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
     * Single update from a file. It applies the static stage settings from singleSettings, opens
     * the file, and launches the Ext single queue; a file that cannot be opened reports EXCEPTION
     * and stops.
     */
    public final void startSingleFotaExt(String filePath, FotaSingleSettings singleSettings, int readPartLen) {
        mIsCancelledByDevice = false;
        logger.d(TAG, "state = startSingleFotaExt Ver: 5.9.0.3");
        mSingleSettings = singleSettings;
        FotaStage.setDelayPollTime(singleSettings.programInterval);
        FotaStage.setPrePollSize(singleSettings.programSlidingWindow);
        FotaStage.setExtReadPartLen(readPartLen);
        FotaStage.gPageCountOfWriteCmd = singleSettings.pageCountOfWriteFlashCmd;
        try {
            mFotaInputStream = new PrivacyFileInputStream(new PrivacyFile(filePath), 0);
        } catch (FileNotFoundException e) {
            logger.e(e);
            notifyAppListenerError(e.getMessage());
            notifyErrorCode(LorvevelFotaErrorEnum.EXCEPTION);
            return;
        }
        startResumableEraseProgramFotaV2StorageExt();
    }

    /**
     * Byte-array form; a null array throws after the static settings are written.
     */
    public final void startSingleFotaExt(byte[] binaryFile, FotaSingleSettings singleSettings, int readPartLen) {
        logger.d(TAG, "state = startSingleFotaExt Ver: 5.9.0.3");
        mSingleSettings = singleSettings;
        FotaStage.setDelayPollTime(singleSettings.programInterval);
        FotaStage.setPrePollSize(singleSettings.programSlidingWindow);
        FotaStage.setExtReadPartLen(readPartLen);
        FotaStage.gPageCountOfWriteCmd = singleSettings.pageCountOfWriteFlashCmd;
        if (binaryFile == null) {
            throw new IllegalArgumentException("file null");
        }
        mFotaInputStream = new ByteArrayInputStream(binaryFile);
        startResumableEraseProgramFotaV2StorageExt();
    }

    /**
     * Non-Ext single update. It uses the same settings except the Ext read length, and runs the
     * non-Ext erase-status and compare stages.
     */
    public final void startSingleFota(byte[] binaryFile, FotaSingleSettings singleSettings) {
        mSingleSettings = singleSettings;
        FotaStage.setDelayPollTime(singleSettings.programInterval);
        FotaStage.setPrePollSize(singleSettings.programSlidingWindow);
        FotaStage.gPageCountOfWriteCmd = singleSettings.pageCountOfWriteFlashCmd;
        if (binaryFile == null) {
            throw new IllegalArgumentException("file null");
        }
        mFotaInputStream = new ByteArrayInputStream(binaryFile);
        startResumableEraseProgramFotaV2Storage();
    }

    /**
     * Runs the commit stage alone and starts it directly instead of through startPollStageQueue,
     * so mIsFotaRunning and mStagesCompleted keep their values.
     */
    public final void startSingleCommit() {
        logger.d(TAG, "function = startSingleCommit()");
        mIsCancelledByDevice = false;
        // While this is set, cancelFota does nothing, and onHostDisconnected treats the loss of
        // the link as the end of the commit.
        mIsDoingCommit = true;
        renewStageQueue();
        mStagesQueue.offer(new FotaStage_05_Commit(this));
        mStagesTotal = mStagesQueue.size();
        mCurrentStage = (ILorvevelFotaStage) mStagesQueue.poll();
        mCurrentStage.start();
        // Counts commit attempts; RetryTask fails the commit once this exceeds 3.
        mRhoOrCommitCounter++;
    }

    /**
     * Same as the no-argument commit, but it checks the battery against the given threshold first.
     */
    public final void startSingleCommit(int batteryThreshold) {
        logger.d(TAG, "function = startSingleCommit(" + batteryThreshold + ")");
        mIsCancelledByDevice = false;
        mIsDoingCommit = true;
        mSingleSettings.batteryThreshold = batteryThreshold;
        mBatteryThreshold = batteryThreshold;
        renewStageQueue();
        mStagesQueue.offer(new FotaStage_00_TwsGetBatery(this, (byte) 0x00));
        mStagesQueue.offer(new FotaStage_05_Commit(this));
        mStagesTotal = mStagesQueue.size();
        mCurrentStage = (ILorvevelFotaStage) mStagesQueue.poll();
        mCurrentStage.start();
        mRhoOrCommitCounter++;
    }

    /**
     * Two-role commit; the same counter and flags apply as for the single commit.
     */
    public final void startTwsCommit() {
        logger.d(TAG, "function = startTwsCommit()");
        mIsCancelledByDevice = false;
        mIsDoingCommit = true;
        renewStageQueue();
        mStagesQueue.offer(new FotaStageTwsCommit(this));
        mStagesTotal = mStagesQueue.size();
        mCurrentStage = (ILorvevelFotaStage) mStagesQueue.poll();
        mCurrentStage.start();
        mRhoOrCommitCounter++;
    }

    public final void startTwsCommit(int batteryThreshold) {
        logger.d(TAG, "function = startTwsCommit(): batteryThrd: " + batteryThreshold);
        mIsCancelledByDevice = false;
        mIsDoingCommit = true;
        // The threshold goes into mDualSettings only; mBatteryThreshold, which getBatteryThrd
        // returns, keeps its value.
        mDualSettings.batteryThreshold = batteryThreshold;
        renewStageQueue();
        mStagesQueue.offer(new FotaStage_00_TwsGetBatery(this, (byte) 0x00));
        mStagesQueue.offer(new FotaStageTwsCommit(this));
        mStagesTotal = mStagesQueue.size();
        mCurrentStage = (ILorvevelFotaStage) mStagesQueue.poll();
        mCurrentStage.start();
        mRhoOrCommitCounter++;
    }

    /**
     * Called from onHostDisconnected when the link drops during a role switch, just before the
     * host is reopened.
     */
    public final void notifyRho()
    {
        logger.d(TAG,"function = notifyRHO");
        for (LorvevelFotaListener listener : mLorvevelFotaListeners) {
            if (listener != null)
                listener.onRhoNotification();
        }
    }
    /**
     * Reached from three places: an RHO-done packet with result 0, an agent-channel change during
     * a role switch, and host initialisation after a role switch.
     */
    public final void notifyRhoCompleted()
    {
        for (LorvevelFotaListener listener : mLorvevelFotaListeners) {
            if (listener != null)
                listener.onRhoCompleted();
        }
    }

    /**
     * Starts the state query for the current mode and tells FOTA listeners that the transfer
     * started, unless this is a resume after a role switch.
     */
    public final void queryAfterConnected(){
        logger.d(TAG,"function = queryAfterConnected()");

        // Returns without a query while stages are still queued. startThreadToQuery clears the
        // queue before calling, so its restart is never blocked here.
        if(mStagesQueue!=null && !mStagesQueue.isEmpty()){
            logger.d(TAG,"state = mStagesQueue is not empty");
            return;
        }
        // Progress from the new run is attributed to the agent again.
        mProgressRoleIndex=AgentPartnerEnum.AGENT;
        if(mIsDual){
            queryDualFotaInfo();
        }
        else{
            querySingleFotaInfo();
        }

        if(!mIsDoingRoleSwitch){
            for (LorvevelFotaListener listener : mLorvevelFotaListeners) {
                if (listener != null)
                    listener.onTransferStartNotification();
            }
        }
    }

    /**
     * Combines the two state bytes with the low byte first: {0x11, 0x02} gives 0x0211. The array
     * needs at least two bytes.
     */
    @Override
    public final void setHistoryState(byte[] historyState)
    {
        String state =Converter.byte2HerStrReverse(historyState);
        logger.d("","fota_step = agent state: "+state);
        notifyStageEnum(AgentPartnerEnum.AGENT.getId(), state, Converter.bytesToU16(historyState[1],historyState[0]));
        mHistoryState=historyState[1]  & 0xff;
        mHistoryState=( mHistoryState<< 8 ) | ( historyState[0] & 0xff );
        handleQueriedStates();
    }

    /**
     * Acts on the single-device state after a 1 s delay on mHandler. State 0x0211 starts pinging
     * and reports the transfer as completed. Any other value either ends a commit or starts a
     * transfer, unless a transfer is already the current action.
     */
    public final void handleQueriedStates()
    {
        logger.d(TAG,"function = handleQueriedStates()");
        logger.d(TAG,"state = historyState: " +mHistoryState);
        mIsFotaRunning=false;
        mIsCommitRequested=false;
        // Copied into a final local so the delayed runnable sees the state as it was when this
        // method ran.
        final int resBaseOnAgent=mHistoryState;

        mHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {

                        if(resBaseOnAgent==0x0211)
                        {
                            startPingTimerTask();
                            for (LorvevelFotaListener listener : mLorvevelFotaListeners) {
                                if (listener != null)
                                    listener.onTransferCompleted();
                            }
                        }
                        else
                        {
                            logger.d(TAG,"state = mActingSingleAction: "+ mSingleAction);
                            logger.d(TAG,"state = mIsDoingCommit: "+ mIsDoingCommit);
                            // When StartFota is already the action, nothing happens, so the state
                            // query at the end of a transfer cannot launch a second transfer.
                            if(SingleActionEnum.StartFota != mSingleAction) {

                                if (mIsDoingCommit) {
                                    mIsFotaRunning=false;
                                    mIsDoingCommit=false;
                                    mFilePath=null;
                                    mBinaryFile=null;
                                    mSingleAction = SingleActionEnum.UNKNOWN;
                                    logger.d(TAG,"state = mActingSingleAction: "+ mSingleAction);
                                    // During a commit, only 0x0101 counts as success and is
                                    // reported as a reboot; every other state reports COMMIT_FAIL.
                                    // The source fields are cleared first, so a new run needs
                                    // setFilePath or setBinaryFile again.
                                    if(resBaseOnAgent==0x0101) {
                                        notifyDeviceRebooted();
                                    }else{
                                        notifyError(LorvevelFotaErrorEnum.COMMIT_FAIL);
                                    }
                                }
                                else
                                {
                                    // The action is recorded before the flash check, so a blocked
                                    // start still leaves StartFota set.
                                    mSingleAction=SingleActionEnum.StartFota;


                                    // setFlashOperationAllowed(false) stops the transfer here.
                                    if (!mIsFlashOperationAllowed) {
                                        logger.d(TAG, "state = mIsFlashOperationAllowed: "+ mIsFlashOperationAllowed);
                                        return;
                                    }

                                    // The file path wins over the byte array; with neither set,
                                    // the query ends without a transfer.
                                    if(mFilePath !=null){
                                        startSingleFotaExt(mFilePath,mSingleSettings,mReadPartLen);
                                    }
                                    else if(mBinaryFile !=null) {
                                        startSingleFotaExt(mBinaryFile, mSingleSettings,mReadPartLen);
                                    }else {
                                        logger.d(TAG,"state = Both mFilePath and mBinayFile are null");
                                    }
                                }
                            }

                        }
                    }
                },
                1000);
    }

    /**
     * Picks the next dual action from the two states after clearing the running and
     * commit-requested flags. When both are 0x0311, the action is TwsCommit if a transfer was the
     * current action, otherwise StartFota. When only the agent is 0x0311 during a transfer, the
     * action is RoleSwitch. Any other combination gives StartFota.
     */
    public final void handleTwsQueriedStates() {
        logger.d(TAG, "function = handleTwsQueriedStates()");
        logger.d(TAG, "state = mAgentFotaState: " + mAgentFotaState);
        logger.d(TAG, "state = mPartnerFotaState: " + mPartnerFotaState);
        mIsFotaRunning = false;
        mIsCommitRequested = false;
        if (mAgentFotaState == 0x0311) {
            if (mPartnerFotaState == 0x0311) {
                if (mDualAction == DualActionEnum.StartFota) {
                    notifyDualAction(DualActionEnum.TwsCommit);
                    return;
                }
                notifyDualAction(DualActionEnum.StartFota);
                return;
            }
            if (mDualAction == DualActionEnum.StartFota) {
                // Set again after being cleared above, so the run still counts as in progress
                // while doRoleSwitch sends the partner image.
                mIsFotaRunning = true;
                notifyDualAction(DualActionEnum.RoleSwitch);
                return;
            }
            notifyDualAction(DualActionEnum.StartFota);
            return;
        }
        notifyDualAction(DualActionEnum.StartFota);
    }

    /**
     * Both states are two bytes with the low byte first, so {0x11, 0x03} gives 0x0311; both arrays
     * need at least two bytes.
     */
    @Override
    public final void setAgentClientFotaState(byte[] agentFotaState, byte[] partnerFotaState) {
        String agentState = Converter.byte2HexStr(agentFotaState);
        logger.d(TAG, "RACE_FOTA_DUAL_DEVICES_QUERY_STATE agent state: " + agentState);
        notifyStageEnum(AgentPartnerEnum.AGENT.getId(), agentState, Converter.bytesToU16(agentFotaState[1], agentFotaState[0]));
        String partnerState = Converter.byte2HexStr(partnerFotaState);
        logger.d(TAG, "RACE_FOTA_DUAL_DEVICES_QUERY_STATE partner state: " + partnerState);
        notifyStageEnum(AgentPartnerEnum.PARTNER.getId(), partnerState, Converter.bytesToU16(partnerFotaState[1], partnerFotaState[0]));
        int agentLow = agentFotaState[0] & 0xff;
        mAgentFotaState = (agentFotaState[1] & 0xff) << 8 | agentLow;
        mPartnerFotaState = partnerFotaState[0] & 0xff | (partnerFotaState[1] & 0xff) << 8;
        handleTwsQueriedStates();
    }

    /**
     * Records the chosen dual action and acts on it after 1 s on mHandler. StartFota launches the
     * dual transfer; TwsCommit starts pinging and reports 100 percent and completion; RoleSwitch
     * continues with the relay transfer.
     */
    public final void notifyDualAction(final DualActionEnum actionEnum) {
        logger.d(TAG, "function = notifyDualAction()");
        logger.d(TAG, "state = actionEnum: " + actionEnum);
        logger.d(TAG, "state = mActingDualAction: " + mDualAction);
        logger.d(TAG, "state = mIsDoingCommit: " + mIsDoingCommit);
        DualActionEnum actingDualAction = mDualAction;
        // A StartFota arriving while a transfer is already the action is dropped, so the state
        // query that closes the transfer queue cannot restart it.
        if (DualActionEnum.StartFota == actingDualAction && DualActionEnum.StartFota == actionEnum) {
            return;
        }
        // During a commit the action is TwsCommit, set by the earlier post-transfer query. The
        // states after the commit decide the result, and only 0x0101 on both roles counts as a
        // reboot.
        if (mIsDoingCommit && DualActionEnum.TwsCommit == actingDualAction) {
            mIsFotaRunning = false;
            mIsDoingCommit = false;
            mFilePath = null;
            mBinaryFile = null;
            mDualAction = DualActionEnum.UNKNOWN;
            logger.d(TAG, "state = mActingDualAction: " + mDualAction);
            if (mAgentFotaState == 0x0101 && mPartnerFotaState == 0x0101) {
                notifyDeviceRebooted();
                return;
            }
            notifyError(LorvevelFotaErrorEnum.COMMIT_FAIL);
            return;
        }
        // Stored before the flash check, so a blocked start still updates the action.
        mDualAction = actionEnum;
        if (!mIsFlashOperationAllowed) {
            logger.d(TAG, "error: mIsFlashOperationAllowed: " + mIsFlashOperationAllowed);
            return;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Path before byte array, as in the single flow; with neither set it logs, and no
                // other branch matches StartFota.
                if (DualActionEnum.StartFota == actionEnum) {
                    if (mFilePath != null) {
                        startDualFotaExt(mFilePath, mFilePathPartner, mDualSettings, mReadPartLen);
                        return;
                    }
                    if (mBinaryFile != null) {
                        startDualFotaExt(mBinaryFile, mBinaryFilePartner, mDualSettings, mReadPartLen);
                        return;
                    }
                    logger.d(TAG, "state = Both mFilePath and mBinayFile are null!");
                }
                // The ping timer keeps polling the device until startCommitProcess stops it.
                if (DualActionEnum.TwsCommit == actionEnum) {
                    startPingTimerTask();
                    for (LorvevelFotaListener listener : mLorvevelFotaListeners) {
                        if (listener != null)
                            listener.onProgressChanged(100, AgentPartnerEnum.PARTNER);
                    }
                    for (LorvevelFotaListener listener : mLorvevelFotaListeners) {
                        if (listener != null)
                            listener.onTransferCompleted();
                    }
                }
                if (DualActionEnum.RoleSwitch == actionEnum) {
                    doRoleSwitch();
                }
            }
        }, 1000);
    }

    /**
     * Has no effect; the argument is ignored.
     */
    public void enableFileSystemQuery(boolean isDoFileSystemQuery) {
    }

    /**
     * Partition values are held here for any holder of this manager. The agent start address
     * begins at 0xFF and the storage type at -1 until they are set.
     */
    @Override
    public final void setFotaPartitionStartAddress(int fotaPartitionStartAddress) {
        this.mFotaPartitionStartAddress = fotaPartitionStartAddress;
    }
    @Override
    public final int getFotaPartitionStartAddress() {
        return mFotaPartitionStartAddress;
    }

    @Override
    public final void setFotaPartitionLength(int fotaPartitionLength) {
        this.mFotaPartitionLength = fotaPartitionLength;
    }
    @Override
    public final int getFotaPartitionLength() {
        return mFotaPartitionLength;
    }

    @Override
    public final void setPartitionId(byte partitionId) {
        this.mPartitionId = partitionId;
    }

    @Override
    public final byte getFotaStorageType() {
        return mFotaStorageType;
    }

    @Override
    public final void setFotaStorageType(byte fotaStorageType) {
        this.mFotaStorageType = fotaStorageType;
    }

    @Override
    public final int getLongPacketCmdCount() {
        return mLongPacketCmdCount;
    }
    /**
     * Size of the long-packet send window that LongPacketTimer reads; start() sets 3 in background
     * mode and 0 in active mode.
     */
    public final void setLongPacketCmdCount(int packetCount) {
        this.mLongPacketCmdCount = packetCount;
    }
    //set delay time between each long packet cmd
    public final void setLongPacketCmdDelay(int delayTime) {
        // Writes the static poll delay shared by all stages. The start methods set the same value
        // from programInterval, and notifyTransmitInterval may replace it.
        FotaStage.setDelayPollTime(delayTime);
    }
    /**
     * Also static: it changes the pre-poll size for every stage.
     */
    public final void setFotaStagePrePollSize(int prePollSize) {
        FotaStage.setPrePollSize(prePollSize);
    }
    public final int  getFotaStagePrePollSize() {
        return FotaStage.getPrePollSize();
    }
    public final int getFotaInputStreamSize() {
        return (int)mFotaInputStreamSize;
    }

    @Override
    public final boolean isLongPacketMode() {
        return mIsLongPacketMode;
    }

    @Override
    public final void enableLongPacketMode(boolean isLongPacketMode) {
        this.mIsLongPacketMode = isLongPacketMode;
    }

    /**
     * The same 5000 ms bounds every timed tryLock on the flow lock and the long-packet lock in
     * this class.
     */
    @Override
    public final int getFlowLockerTimeout() {
        return TIMEOUT_FLOW_LOCKER;
    }

    /**
     * Returns the threshold set by start, by the query overloads, or by startSingleCommit(int).
     */
    @Override
    public final int getBatteryThrd() {
        logger.d(TAG, "function = getBatteryThrd()");
        logger.d(TAG, "variable = mBatteryThrd: " + mBatteryThreshold);
        return mBatteryThreshold;
    }

    @Override
    public final FotaDualSettings getFotaDualSettings() {
        return mDualSettings;
    }

    @Override
    public final FotaSingleSettings getFotaSingleSettings() {
        return mSingleSettings;
    }

    /**
     * Returns the stored stream object itself, so every caller shares one read position.
     */
    @Override
    public final InputStream getFotaInputStream() {
        return mFotaInputStream;
    }

    @Override
    public final InputStream getFotaInputStreamPartner() {
        return mFotaInputStreamPartner;
    }

    @Override
    public final AbstractHost getHost() {
        return host;
    }

    /**
     * The same lock that the data listener holds while it handles each packet.
     */
    @Override
    public final ReentrantLock getUnfairFlowLocker() {
        return mUnfairFlowLocker;
    }

    public final byte getPowerMode() {
        return mPowerMode;
    }

    public final String findErrorMsg(LorvevelFotaErrorEnum errorEnum) {
        LorvevelFotaErrorEnum[] errorEnums = LorvevelFotaErrorEnum.values();
        if (errorEnum.ordinal() < errorEnums.length) {
            return FotaErrorMsg.findErrorMsg(errorEnums[errorEnum.ordinal()]);
        }
        return "Unknown Error";
    }

    /**
     * Handles a device-initiated cancel, recognised by type 90 (0x5A) and race id 0x1C03. Bytes 6,
     * 7 and 8 are sender, recipient and reason, so the packet must be at least 9 bytes long. It
     * stops the current stage, clears the queue, echoes the three bytes back and maps the reason
     * to an error. For example, reason 3 gives Device_Cancelled_PartnerLoss, and any value above 4
     * gives the unknown-reason code.
     */
    private boolean isDeviceCancelRequest(int respRaceId, byte[] resp, int respType){
        boolean isCancelReq=false;
        if( respType== 90 && respRaceId == 0x1C03)
        {
            String msgInfo =String.format("sender:%02X; recipient:%02X; reason:%02X", resp[6],resp[7],resp[8]);

            logger.d(TAG, "notify = Device Cancel FOTA, race_id = 0x"
                    + Converter.shortToHexStr((short)respRaceId)
                     +", race_type = 0x"+Converter.byte2HexStr((byte)respType)+", variable = "+ msgInfo);
            notifyAppListenerError(msgInfo);
            isCancelReq=true;
            //send 0x1C5B response
            byte mID = (byte) 0x5B;
            RacePacket pCmd = new RacePacket(mID, 0x1C03, new byte[]{0x00});
            host.send(pCmd.getRawFotaMode());

            // The stage is stopped, but mCurrentStage is not cleared.
            if(mCurrentStage !=null){
                mCurrentStage.stop();
            }
            mStagesQueue.clear();
            //send 0x1C5D [senderID recipientID reason]
            mID = (byte) 0x5D;
            byte senderID=resp[6];
            byte reason =resp[8];
            byte[] params=new byte[]{senderID, resp[7], reason};
            RacePacket racePacket =new RacePacket(mID, 0x1C03, params);
            host.send(racePacket.getRawFotaMode());

            switch (reason){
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
            }
        }

        return  isCancelReq;
    }



    @Override
    public final void setClientSkipType(ILorvevelFotaStage.SKIP_TYPE clientSkipType) {
        this.mClientSkipType = clientSkipType;
    }

    @Override
    public final ILorvevelFotaStage.SKIP_TYPE getClientSkipType() {
        return mClientSkipType;
    }

    public final LinkParam getLinkParam() {
        return mLinkParam;
    }
    public final void setLinkParam(LinkParam linkParam) {
        mLinkParam=linkParam;
    }

    /**
     * Recognises an RHO result by type 90 and race id 0x0900. Bytes 6 and 7 form the module id,
     * low byte first, and it must equal 20; byte 8 is the result and byte 9 the agent channel.
     * Only result 0 counts as done and notifies completion. Any other result returns false, and
     * the packet then continues through the remaining checks in the data listener.
     */
    private boolean isDeviceRhoDone(int respRaceId, byte[] resp, int respType)
    {
        boolean isRhoDone=false;
        if( respType== 90 && respRaceId == 0x0900)
        {
            int module=Converter.bytesToShort(resp[7],resp[6]);
            if(module!=20){
                logger.d(TAG,"state = module is not 20");
                return isRhoDone;
            }
            byte resultCode=resp[8];
            byte agentChannel=resp[9];

            logger.d(TAG, "notify = RhoDone, race_id = 0x"
                    + Converter.shortToHexStr((short)respRaceId)
                    +", race_type = 0x"+Converter.byte2HexStr((byte)respType)
                    +", variable = result: "+Converter.byte2HexStr(resultCode)
                    +"; agentChannel: "+ Converter.byte2HexStr(agentChannel));

            if(resultCode == 0) {
                isRhoDone=true;
                notifyRhoCompleted();
            }
        }
        return  isRhoDone;
    }

    /**
     * These notify helpers skip null entries; app listeners are kept in a list separate from the
     * FOTA listeners.
     */
    private void notifyAgentIsRight(boolean isRight) {
        logger.d(TAG, "function = notifyAgentIsRight("+isRight + ")");
        for(OnLorvevelFotaStatusClientAppListener listener :mAppLayerListeners ){
            if(listener!=null)
                listener.onAgentChannelReceived(isRight);
        }

    }

    private void notifyAppListenerCompleted(String msg) {
        logger.d(TAG, "function = notifyAppListenerCompleted("+msg + ")");
        for(OnLorvevelFotaStatusClientAppListener listener :mAppLayerListeners ){
            if(listener!=null)
                listener.notifyCompleted(msg);
        }

    }

    private void notifySingleAction(SingleActionEnum singleAction) {

        mSingleAction=singleAction;
        for(OnLorvevelFotaStatusClientAppListener listener :mAppLayerListeners ){
            if(listener!=null)
                listener.onAvailableSingleActionUpdated(singleAction);
        }

    }


    private void notifyClientExistence(boolean isClientExisting) {
        for(OnLorvevelFotaStatusClientAppListener listener :mAppLayerListeners ){
        }
    }

    /**
     * Forwards the raw state of a role to app listeners, as text and as a number.
     */
    private void notifyStageEnum(byte role, String enumStr , int enumCode) {
        for(OnLorvevelFotaStatusClientAppListener listener :mAppLayerListeners ){
            if(listener!=null)
                listener.notifyStateEnum(role,enumStr,enumCode);
        }
    }

    @Override
    public final void notifyBatteryStatus(byte role, int batteryLevel) {
        logger.d(TAG, "function = notifyBatteryStatus(" + Converter.byte2HexStr(role) + "; " + batteryLevel + ")");
        for (OnLorvevelFotaStatusClientAppListener listener : mAppLayerListeners) {
            if (listener != null)
                listener.onBatteryStatusReceived(role, batteryLevel);
        }
    }

    /**
     * In long-packet mode, the interval reported by the device replaces the static poll delay: a
     * value of 50 becomes a 50 ms gap between long-packet commands instead of the 200 ms that
     * start() set. In active mode the value is only forwarded.
     */
    @Override
    public final void notifyTransmitInterval(byte role, short interval) {
        logger.d(TAG, String.format(Locale.US, "function = notifyTransmitInterval(%02X, %d)", Byte.valueOf(role),
                Short.valueOf(interval)));
        if (isLongPacketMode()) {
            FotaStage.setDelayPollTime(interval);
        }
        for (OnLorvevelFotaStatusClientAppListener listener : mAppLayerListeners) {
            if (listener != null)
                listener.onTransmitIntervalUpdated(role, interval);
        }
    }


    /**
     * Timeouts in milliseconds: TIMEOUT_FLOW_LOCKER bounds waits on the flow and long-packet
     * locks, and TIMEOUT_RSP_LOCKER bounds waits on mRspTimerLocker.
     */
    public final int TIMEOUT_FLOW_LOCKER =5000;
    public final int TIMEOUT_RSP_LOCKER=3000;
    /**
     * sendPingReq fails the ping once the counter exceeds this. Pings run every PING_PERIOD ms,
     * the first one PING_PERIOD after the timer starts.
     */
    private static final long MAX_PING_COUNT =3L;
    private static  final long PING_PERIOD=9000;
    /**
     * Also the key under which the host listeners are added and removed.
     */
    public static String TAG = "AirohaFotaMgr1568Relay";
    /**
     * Static, so it is shared by every manager instance; it is passed to onProgressChanged as the
     * role of each progress report.
     */
    public static AgentPartnerEnum mProgressRoleIndex = AgentPartnerEnum.AGENT;

    private boolean mIsLongPacketMode =false;
    /**
     * Window of one until start() sets it.
     */
    private int mLongPacketCmdCount=1;
    /**
     * Wait before RetryTask runs when a stage has nothing left to send; TIMEOUT_LONG_PACKET is the
     * LongPacketTimer wait.
     */
    private int TIMEOUT_FOR_RETRY =9000;
    private int TIMEOUT_LONG_PACKET =3500;

    private Handler mHandler;
    public Context mContext;
    public LorvevelLinker mLinker;

    /**
     * retryAction, sendPingReq and isConnnected call it directly, so setBdAdress or start() must
     * have produced a host first.
     */
    public AbstractHost host;
    public LinkParam mLinkParam;

    private ILorvevelFotaStage.SKIP_TYPE mClientSkipType;
    private int mFotaPartitionStartAddress=0xFF;
    private int mFotaPartitionLength;
    private byte mFotaStorageType=-1;
    private byte mPartitionId=0;

    /**
     * Streams from which the stages read the agent and partner images; set by the start*Ext
     * methods and startSingleFota.
     */
    public InputStream mFotaInputStream;
    public InputStream mFotaInputStreamPartner;
    /**
     * Image sources kept for the state handlers. Paths win over byte arrays, and the partner
     * fields may stay null so the agent image is reused.
     */
    public byte[] mBinaryFile;
    public byte[] mBinaryFilePartner=null;
    public String mFilePath;
    public String mFilePathPartner=null;
    public FotaSingleSettings mSingleSettings=new FotaSingleSettings();
    public  FotaDualSettings mDualSettings =new FotaDualSettings();

    /**
     * Run flags shared by the handler, timer threads and host listeners. mIsDual selects the TWS
     * stages; mIsCancelPending defers a cancel until the host reinitialises; mIsDoingCommit and
     * mIsCommitRequested drive disconnect handling.
     */
    public boolean mIsDual=false;
    public boolean mIsCancelPending =false;
    public boolean mIsDoingRoleSwitch=false;
    public boolean mIsDoingCommit =false;
    public boolean mIsCancelledByDevice=false;
    public boolean mIsCommitRequested=false;

    public LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * volatile because timer threads, the handler and the host listeners all read it.
     */
    public volatile boolean mIsFotaRunning = false;
    public String mBdAddress;
    /**
     * Stage counts for the current queue; skipped stages count as completed.
     */
    public int mStagesTotal, mStagesCompleted;
    public ILorvevelFotaStage mCurrentStage;
    /**
     * Raw Queue of stages, a ConcurrentLinkedQueue from renewStageQueue or reGenStageQueue. The
     * current stage has been polled out of it, so it holds only the stages still to run.
     */
    public Queue mStagesQueue;

    public DualActionEnum mDualAction =DualActionEnum.UNKNOWN;
    public SingleActionEnum mSingleAction =SingleActionEnum.UNKNOWN;
    /**
     * Synchronized wrapper, so listeners can be added or removed from any thread.
     */
    public List<LorvevelFotaListener> mLorvevelFotaListeners = Collections.synchronizedList(new ArrayList<LorvevelFotaListener>());

    /**
     * Reset by startCommitProcess and increased once per commit start; RetryTask fails a commit or
     * a role switch once it exceeds 3.
     */
    public int mRhoOrCommitCounter=0;
    public int mBatteryThreshold =50;

    /**
     * 0xFFFF until a state query stores a real value; the two-role states below work the same way.
     */
    public int mHistoryState=0xFFFF;
    private int mFotaPartitionStartAddressPartner = 0xFF;
    private int mFotaPartitionLengthPartner;
    private byte mFotaStorageTypePartner=-1;
    public int mAgentFotaState =0xFFFF;
    public int mPartnerFotaState =0xFFFF;
    private boolean mQueryAddressIsUnreasonable =false;
    private LinkedList<OnLorvevelFotaStatusClientAppListener> mAppLayerListeners;
    private String mAgentVersion;
    private String mClientVersion;
    /**
     * Partial wake lock held while the ping timer runs.
     */
    private PowerManager.WakeLock mWakeLock;
    private byte mPowerMode=1;
    private boolean mIsCientExisting;
    /**
     * Ping timer and its task; stopPingTimerTask cancels both.
     */
    private Timer mFotaPingTimer;
    private TimerTask mFotaPingTimerTask;
    /**
     * Retry timer armed by actionAfterStageNotCompleted and response timer armed by
     * startRspTimerDelay; stopRespTimers cancels both under mRspTimerLocker.
     */
    private Timer mTimerForRetryTask;
    private Timer mTimerForRspTimeout;
    private boolean mIsAgentRight=false;
    private boolean mIsAgentRightBeforeRHO;
    private Timer mTimerSendCancelCmd;
    private Timer mTimerActiveDisconnect;
    /**
     * Current LongPacketTimer thread, replaced under mLongPacketLocker.
     */
    private LongPacketTimer mTimerForLongPacket;
    private Timer mTimerReconnect;

    private  int RECONNECT_RETRY_COUNTER=10;


    private boolean mIsReconnected=false;
    /**
     * The state handlers check this before a transfer starts; the actions are still recorded when
     * it is false.
     */
    public boolean mIsFlashOperationAllowed=true;

    /**
     * Non-fair ReentrantLock. Reentrancy matters here: startPingTimerTask and startCommitProcess
     * call stopPingTimerTask while holding it, and that call takes it again on the same thread.
     */
    public ReentrantLock mUnfairFlowLocker = new ReentrantLock();
    /**
     * Serialises arming and cancelling of the response and retry timers.
     */
    public ReentrantLock mRspTimerLocker = new ReentrantLock();
    /**
     * Serialises replacement of the LongPacketTimer thread; stopLongPacketTimer takes it again
     * inside startLongPacketTimer.
     */
    public ReentrantLock mLongPacketLocker = new ReentrantLock();

    /**
     * The argument is ignored. Setting mIsCommitRequested makes onHostDisconnected reopen the host
     * after the commit drops the link, and makes onHostInitialized query again.
     */
    public final void startCommitProcess(boolean hasCommitTask){
        mIsCommitRequested=true;
        startCommitProcess();
    }

    /**
     * Stops pinging, the timers and the long-packet thread, frees the scheduler, and starts the
     * commit for the current mode. If the lock cannot be taken within 5000 ms, nothing happens and
     * no error is reported. This overload leaves mIsCommitRequested unchanged.
     */
    public final void startCommitProcess() {
        try {
            // The first tryLock takes a free lock at once; the timed tryLock waits only if the
            // lock is busy.
            if (mUnfairFlowLocker.tryLock() || mUnfairFlowLocker.tryLock(getFlowLockerTimeout(), TimeUnit.MILLISECONDS)) {
                stopPingTimerTask();
                stopRespTimers();
                stopLongPacketTimer();
                host.unlockScheduler("LorvevelFOTA");
                mRhoOrCommitCounter = 0;

                if (mIsDual) {
                    startTwsCommit();
                }
                else {
                    mSingleAction = SingleActionEnum.Commit;
                    startSingleCommit();
                }
                // Progress of the commit is attributed to the agent.
                mProgressRoleIndex= AgentPartnerEnum.AGENT;
            }
        }
        catch (Exception e){
            logger.e(e);
        }
        finally {
            // The tryLock may have failed, or an exception may have escaped before locking, so
            // unlock only when this thread holds the lock.
            if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                mUnfairFlowLocker.unlock();
            }
        }
    }

    public final void startCommitProcess(int batteryThreshold) {
        logger.d(TAG, "function = startCommitProcess: batteryThrd: " + batteryThreshold);
        try {
            if (mUnfairFlowLocker.tryLock() || mUnfairFlowLocker.tryLock(getFlowLockerTimeout(), TimeUnit.MILLISECONDS)) {
                stopPingTimerTask();
                stopRespTimers();
                stopLongPacketTimer();
                host.unlockScheduler("LorvevelFOTA");
                mRhoOrCommitCounter = 0;
                // After the commit drops the link, this makes onHostDisconnected reopen it and the
                // query run again.
                mIsCommitRequested = true;

                if (mIsDual) {
                    startTwsCommit(batteryThreshold);
                }
                else {
                    mSingleAction = SingleActionEnum.Commit;
                    startSingleCommit(batteryThreshold);
                }
                mProgressRoleIndex= AgentPartnerEnum.AGENT;
            }
        }
        catch (Exception e){
            logger.e(e);
        }
        finally {
            if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                mUnfairFlowLocker.unlock();
            }
        }
    }
    /**
     * Sets both paths before checking them, so a missing file throws IllegalArgumentException with
     * the fields already assigned. A null partner path passes the check and later means the agent
     * image is sent to both roles.
     */
    public final void setFilePath(@NonNull String agentFilePath, @NonNull String partnerFilePath) {
        this.mFilePath = agentFilePath;
        this.mFilePathPartner = partnerFilePath;
        if(agentFilePath!=null && !new PrivacyFile(this.mFilePath).exists()){
            throw new IllegalArgumentException("file(filePath) not found");
        }
        if( mFilePathPartner!=null && !new PrivacyFile(this.mFilePathPartner).exists()){
            throw new IllegalArgumentException("file(relayFilePath) not found");
        }
    }
    /**
     * A null partner array later makes startDualFotaExt send the agent image to both roles.
     */
    public final void setBinaryFile(@NonNull byte[] agentBinary, @NonNull byte[] partnerBinary) {
        mBinaryFile = agentBinary;
        mBinaryFilePartner = partnerBinary;
    }
    /**
     * Pages per write command in background mode; start() copies it into both settings, so set it
     * before calling start().
     */
    public final void setBackgroundModCmdCount(int count){
        this.mBackgroundModCmdCount=count;
    }

    /**
     * start() overwrites both page counts.
     */
    public final void setPageCountOfEachWriteCmd(int pageCountOfWriteFlashCmd) {
        mSingleSettings.pageCountOfWriteFlashCmd = pageCountOfWriteFlashCmd;
        mDualSettings.pageCountOfWriteFlashCmd = pageCountOfWriteFlashCmd;
    }

    /**
     * Static read part length in bytes, 512 KB by default; start() replaces it for every instance.
     */
    public static int mReadPartLen=512*1024;
    /**
     * Reported by isAdaptiveBGFOTA; start() sets it for adaptive background runs.
     */
    public boolean mIsAdaptiveBgFota=false;
    public int mBackgroundModCmdCount=1;

    /**
     * Single-device queue: inquiry, start, transmit-interval query, erase status, compare, start
     * transaction, state 0x0200, erase, 0x0201, 0x0210, program, integrity check, 0x0211, and a
     * state query. The skip tables let a resumed transfer drop work. With All_stages from the
     * compare stage, everything from the 0x0200 write through programming is removed, leaving
     * start transaction, check, 0x0211 and the query.
     */
    public final void startResumableEraseProgramFotaV2Storage() {
        mIsCancelledByDevice = false;
        renewStageQueue();
        mStagesQueue.offer(new FotaStage_00_InquiryFota(this));
        mStagesQueue.offer(new FotaStage_00_Start(this, false));
        mStagesQueue.offer(new FotaStage_07_TwsQueryTransmitInterval(this, (byte) 0));
        FotaStage getPartitionEraseStatus = new FotaStage_13_GetPartitionEraseStatusStorage(this);
        FotaStage comparePartition = new FotaStage_14_ComparePartitionV2Storage(this);
        FotaStage_WriteState writeStateBeforeErase = new FotaStage_WriteState(this, 0x0200);
        FotaStage_11_DiffFlashPartitionEraseStorage diffFlashPartitionEraseStorage = new FotaStage_11_DiffFlashPartitionEraseStorage(this);
        FotaStage_WriteState writeStateAfterErase = new FotaStage_WriteState(this, 0x0201);
        FotaStage_WriteState writeStateBeforeProgram = new FotaStage_WriteState(this, 0x0210);
        FotaStage_12_ProgramDiffFotaStorage programFotaStorage = new FotaStage_12_ProgramDiffFotaStorage(this);
        FotaStage_04_CheckIntegrity checkIntegrity = new FotaStage_04_CheckIntegrity(this, (byte) 0);
        FotaStage_WriteState writeStateAfterCheck = new FotaStage_WriteState(this, 0x0211);
        FotaStage_00_QueryState queryState = new FotaStage_00_QueryState(this);
        // Skip tables for the erase-status stage: Compare_stages drops only the compare;
        // CompareErase_stages also drops the 0x0200 write and the erase.
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages, comparePartition);
        ILorvevelFotaStage.SKIP_TYPE compareEraseSkip = ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages;
        getPartitionEraseStatus.addStageForPartialSkip(compareEraseSkip, comparePartition);
        getPartitionEraseStatus.addStageForPartialSkip(compareEraseSkip, writeStateBeforeErase);
        getPartitionEraseStatus.addStageForPartialSkip(compareEraseSkip, diffFlashPartitionEraseStorage);
        ILorvevelFotaStage.SKIP_TYPE eraseSkip = ILorvevelFotaStage.SKIP_TYPE.Erase_stages;
        // From the compare stage, Erase_stages drops the 0x0200 write and the erase but keeps the
        // 0x0201 write before programming.
        comparePartition.addStageForPartialSkip(eraseSkip, writeStateBeforeErase);
        comparePartition.addStageForPartialSkip(eraseSkip, diffFlashPartitionEraseStorage);
        ILorvevelFotaStage.SKIP_TYPE allSkip = ILorvevelFotaStage.SKIP_TYPE.All_stages;
        comparePartition.addStageForPartialSkip(allSkip, writeStateBeforeErase);
        comparePartition.addStageForPartialSkip(allSkip, diffFlashPartitionEraseStorage);
        comparePartition.addStageForPartialSkip(allSkip, writeStateAfterErase);
        comparePartition.addStageForPartialSkip(allSkip, writeStateBeforeProgram);
        comparePartition.addStageForPartialSkip(allSkip, programFotaStorage);
        mStagesQueue.offer(getPartitionEraseStatus);
        mStagesQueue.offer(comparePartition);
        mStagesQueue.offer(new FotaStage_01_StartTranscation(this));
        mStagesQueue.offer(writeStateBeforeErase);
        mStagesQueue.offer(diffFlashPartitionEraseStorage);
        mStagesQueue.offer(writeStateAfterErase);
        mStagesQueue.offer(writeStateBeforeProgram);
        mStagesQueue.offer(programFotaStorage);
        mStagesQueue.offer(checkIntegrity);
        mStagesQueue.offer(writeStateAfterCheck);
        mStagesQueue.offer(queryState);
        startPollStageQueue();
    }

    /**
     * Same order and skip tables as the non-Ext queue, using the Ext erase-status and compare
     * stages; this method does not clear mIsCancelledByDevice itself.
     */
    public final void startResumableEraseProgramFotaV2StorageExt() {
        logger.d(TAG, "function = startResumableEraseProgramFotaV2StorageExt()");
        renewStageQueue();
        mStagesQueue.offer(new FotaStage_00_InquiryFota(this));
        mStagesQueue.offer(new FotaStage_00_Start(this, false));
        mStagesQueue.offer(new FotaStage_07_TwsQueryTransmitInterval(this, (byte) 0));
        FotaStage getPartitionEraseStatus = new FotaStage_13_GetPartitionEraseStatusStorageExt(this);
        FotaStage comparePartition = new FotaStage_14_ComparePartitionV2StorageExt(this);
        FotaStage_WriteState writeStateBeforeErase = new FotaStage_WriteState(this, 0x0200);
        FotaStage_11_DiffFlashPartitionEraseStorage diffFlashPartitionEraseStorage = new FotaStage_11_DiffFlashPartitionEraseStorage(this);
        FotaStage_WriteState writeStateAfterErase = new FotaStage_WriteState(this, 0x0201);
        FotaStage_WriteState writeStateBeforeProgram = new FotaStage_WriteState(this, 0x0210);
        FotaStage_12_ProgramDiffFotaStorage programFotaStorage = new FotaStage_12_ProgramDiffFotaStorage(this);
        FotaStage_04_CheckIntegrity checkIntegrity = new FotaStage_04_CheckIntegrity(this, (byte) 0);
        FotaStage_WriteState writeStateAfterCheck = new FotaStage_WriteState(this, 0x0211);
        FotaStage_00_QueryState queryState = new FotaStage_00_QueryState(this);
        getPartitionEraseStatus.addStageForPartialSkip(ILorvevelFotaStage.SKIP_TYPE.Compare_stages, comparePartition);
        ILorvevelFotaStage.SKIP_TYPE compareEraseSkip = ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages;
        getPartitionEraseStatus.addStageForPartialSkip(compareEraseSkip, comparePartition);
        getPartitionEraseStatus.addStageForPartialSkip(compareEraseSkip, writeStateBeforeErase);
        getPartitionEraseStatus.addStageForPartialSkip(compareEraseSkip, diffFlashPartitionEraseStorage);
        ILorvevelFotaStage.SKIP_TYPE eraseSkip = ILorvevelFotaStage.SKIP_TYPE.Erase_stages;
        comparePartition.addStageForPartialSkip(eraseSkip, writeStateBeforeErase);
        comparePartition.addStageForPartialSkip(eraseSkip, diffFlashPartitionEraseStorage);
        ILorvevelFotaStage.SKIP_TYPE allSkip = ILorvevelFotaStage.SKIP_TYPE.All_stages;
        comparePartition.addStageForPartialSkip(allSkip, writeStateBeforeErase);
        comparePartition.addStageForPartialSkip(allSkip, diffFlashPartitionEraseStorage);
        comparePartition.addStageForPartialSkip(allSkip, writeStateAfterErase);
        comparePartition.addStageForPartialSkip(allSkip, writeStateBeforeProgram);
        comparePartition.addStageForPartialSkip(allSkip, programFotaStorage);
        mStagesQueue.offer(getPartitionEraseStatus);
        mStagesQueue.offer(comparePartition);
        mStagesQueue.offer(new FotaStage_01_StartTranscation(this));
        mStagesQueue.offer(writeStateBeforeErase);
        mStagesQueue.offer(diffFlashPartitionEraseStorage);
        mStagesQueue.offer(writeStateAfterErase);
        mStagesQueue.offer(writeStateBeforeProgram);
        mStagesQueue.offer(programFotaStorage);
        mStagesQueue.offer(checkIntegrity);
        mStagesQueue.offer(writeStateAfterCheck);
        mStagesQueue.offer(queryState);
        startPollStageQueue();
    }

    /**
     * Two-role queue: partition query, start, transmit-interval query, erase status, compare,
     * agent and TWS start transactions, agent and TWS writes of 0x0300, TWS erase, agent and TWS
     * writes of 0x0301, agent 0x0310, TWS program, agent integrity check, agent 0x0311, and the
     * two-role query. Agent-only and TWS stages sit side by side, so each skip type can remove one
     * side.
     */
    public final void startTwsResumableEraseFotaV2Storage() {
        logger.d(TAG, "state = startTwsResumableEraseFotaV2Storage Ver: 5.9.0.3");
        mIsCancelledByDevice = false;
        renewStageQueue();
        mStagesQueue.offer(new FotaStageTwsQueryPartition(this));
        mStagesQueue.offer(new FotaStage_00_Start(this, true));
        mStagesQueue.offer(new FotaStage_07_TwsQueryTransmitInterval(this, (byte) 0));
        FotaStage getPartitionEraseStatus = new FotaStage_23_TwsGetPartitionEraseStatusStorage(this);
        FotaStage comparePartition = new FotaStage_24_TwsComparePartitionV2Storage(this);
        FotaStage_01_StartTranscation startTransaction = new FotaStage_01_StartTranscation(this);
        FotaStage_01_TwsStartTranscation twsStartTransaction = new FotaStage_01_TwsStartTranscation(this);
        FotaStage_WriteState writeStateBeforeErase = new FotaStage_WriteState(this, 0x0300);
        FotaStageTwsWriteState twsWriteStateBeforeErase = new FotaStageTwsWriteState(this, 0x0300);
        FotaStage_21_TwsDiffFlashPartitionEraseStorage twsDiffFlashPartitionEraseStorage = new FotaStage_21_TwsDiffFlashPartitionEraseStorage(this);
        FotaStage_WriteState writeStateAfterErase = new FotaStage_WriteState(this, 0x0301);
        FotaStageTwsWriteState twsWriteStateAfterErase = new FotaStageTwsWriteState(this, 0x0301);
        FotaStage_WriteState writeStateBeforeProgram = new FotaStage_WriteState(this, 0x0310);
        FotaStage_22_TwsProgramDiffFotaStorage twsProgramFotaStorage = new FotaStage_22_TwsProgramDiffFotaStorage(this);
        FotaStage_04_CheckIntegrity checkIntegrity = new FotaStage_04_CheckIntegrity(this, (byte) 0);
        FotaStage_WriteState writeStateAfterCheck = new FotaStage_WriteState(this, 0x0311);
        FotaStage_00_TwsQueryState queryState = new FotaStage_00_TwsQueryState(this);
        // From erase status, Compare_stages drops the compare, the agent start transaction, and
        // the agent 0x0300 and 0x0301 writes; the TWS transaction, the TWS state writes and the
        // erase remain.
        ILorvevelFotaStage.SKIP_TYPE compareSkip = ILorvevelFotaStage.SKIP_TYPE.Compare_stages;
        getPartitionEraseStatus.addStageForPartialSkip(compareSkip, comparePartition);
        getPartitionEraseStatus.addStageForPartialSkip(compareSkip, startTransaction);
        getPartitionEraseStatus.addStageForPartialSkip(compareSkip, writeStateBeforeErase);
        getPartitionEraseStatus.addStageForPartialSkip(compareSkip, writeStateAfterErase);
        // CompareErase_stages drops the compare and all erase work but keeps the agent start
        // transaction.
        ILorvevelFotaStage.SKIP_TYPE compareEraseSkip = ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages;
        getPartitionEraseStatus.addStageForPartialSkip(compareEraseSkip, comparePartition);
        getPartitionEraseStatus.addStageForPartialSkip(compareEraseSkip, twsStartTransaction);
        getPartitionEraseStatus.addStageForPartialSkip(compareEraseSkip, writeStateBeforeErase);
        getPartitionEraseStatus.addStageForPartialSkip(compareEraseSkip, twsWriteStateBeforeErase);
        getPartitionEraseStatus.addStageForPartialSkip(compareEraseSkip, twsDiffFlashPartitionEraseStorage);
        getPartitionEraseStatus.addStageForPartialSkip(compareEraseSkip, writeStateAfterErase);
        getPartitionEraseStatus.addStageForPartialSkip(compareEraseSkip, twsWriteStateAfterErase);
        // From compare, Erase_stages drops the TWS transaction and every erase-related stage,
        // leaving the agent start transaction, 0x0310, program, check, 0x0311 and the query.
        ILorvevelFotaStage.SKIP_TYPE eraseSkip = ILorvevelFotaStage.SKIP_TYPE.Erase_stages;
        comparePartition.addStageForPartialSkip(eraseSkip, twsStartTransaction);
        comparePartition.addStageForPartialSkip(eraseSkip, writeStateBeforeErase);
        comparePartition.addStageForPartialSkip(eraseSkip, twsWriteStateBeforeErase);
        comparePartition.addStageForPartialSkip(eraseSkip, twsDiffFlashPartitionEraseStorage);
        comparePartition.addStageForPartialSkip(eraseSkip, writeStateAfterErase);
        comparePartition.addStageForPartialSkip(eraseSkip, twsWriteStateAfterErase);
        // Client_Erase_stages removes only the TWS transaction and the TWS state writes; the agent
        // writes and the erase still run.
        ILorvevelFotaStage.SKIP_TYPE clientEraseSkip = ILorvevelFotaStage.SKIP_TYPE.Client_Erase_stages;
        comparePartition.addStageForPartialSkip(clientEraseSkip, twsStartTransaction);
        comparePartition.addStageForPartialSkip(clientEraseSkip, twsWriteStateBeforeErase);
        comparePartition.addStageForPartialSkip(clientEraseSkip, twsWriteStateAfterErase);
        // All_stages removes everything from the TWS transaction through programming, except the
        // agent start transaction.
        ILorvevelFotaStage.SKIP_TYPE allSkip = ILorvevelFotaStage.SKIP_TYPE.All_stages;
        comparePartition.addStageForPartialSkip(allSkip, twsStartTransaction);
        comparePartition.addStageForPartialSkip(allSkip, writeStateBeforeErase);
        comparePartition.addStageForPartialSkip(allSkip, twsWriteStateBeforeErase);
        comparePartition.addStageForPartialSkip(allSkip, twsDiffFlashPartitionEraseStorage);
        comparePartition.addStageForPartialSkip(allSkip, writeStateAfterErase);
        comparePartition.addStageForPartialSkip(allSkip, twsWriteStateAfterErase);
        comparePartition.addStageForPartialSkip(allSkip, writeStateBeforeProgram);
        comparePartition.addStageForPartialSkip(allSkip, twsProgramFotaStorage);
        // Sinlge_StateUpdate_stages removes the agent start transaction and the agent 0x0300 and
        // 0x0301 writes; the data listener applies it only when this table exists.
        ILorvevelFotaStage.SKIP_TYPE singleStateUpdateSkip = ILorvevelFotaStage.SKIP_TYPE.Sinlge_StateUpdate_stages;
        comparePartition.addStageForPartialSkip(singleStateUpdateSkip, startTransaction);
        comparePartition.addStageForPartialSkip(singleStateUpdateSkip, writeStateBeforeErase);
        comparePartition.addStageForPartialSkip(singleStateUpdateSkip, writeStateAfterErase);
        mStagesQueue.offer(getPartitionEraseStatus);
        mStagesQueue.offer(comparePartition);
        mStagesQueue.offer(startTransaction);
        mStagesQueue.offer(twsStartTransaction);
        mStagesQueue.offer(writeStateBeforeErase);
        mStagesQueue.offer(twsWriteStateBeforeErase);
        mStagesQueue.offer(twsDiffFlashPartitionEraseStorage);
        mStagesQueue.offer(writeStateAfterErase);
        mStagesQueue.offer(twsWriteStateAfterErase);
        mStagesQueue.offer(writeStateBeforeProgram);
        mStagesQueue.offer(twsProgramFotaStorage);
        mStagesQueue.offer(checkIntegrity);
        mStagesQueue.offer(writeStateAfterCheck);
        mStagesQueue.offer(queryState);
        startPollStageQueue();
    }

    /**
     * Ext two-role queue with the same skip tables as the non-Ext one. It adds a partner integrity
     * check (argument 1) and a TWS 0x0311 write after the agent check and its 0x0311 write.
     */
    public final void startTwsResumableEraseFotaV2StorageExt() {
        logger.d(TAG, "function = startTwsResumableEraseFotaV2StorageExt()");
        renewStageQueue();
        mStagesQueue.offer(new FotaStageTwsQueryPartition(this));
        mStagesQueue.offer(new FotaStage_00_Start(this, true));
        mStagesQueue.offer(new FotaStage_07_TwsQueryTransmitInterval(this, (byte) 0));
        FotaStage getPartitionEraseStatus = new FotaStage_23_TwsGetPartitionEraseStatusStorageExt(this);
        FotaStage comparePartition = new FotaStage_24_TwsComparePartitionV2StorageExt(this);
        FotaStage_01_StartTranscation startTransaction = new FotaStage_01_StartTranscation(this);
        FotaStage_01_TwsStartTranscation twsStartTransaction = new FotaStage_01_TwsStartTranscation(this);
        FotaStage_WriteState writeStateBeforeErase = new FotaStage_WriteState(this, 0x0300);
        FotaStageTwsWriteState twsWriteStateBeforeErase = new FotaStageTwsWriteState(this, 0x0300);
        FotaStage_21_TwsDiffFlashPartitionEraseStorage twsDiffFlashPartitionEraseStorage = new FotaStage_21_TwsDiffFlashPartitionEraseStorage(this);
        FotaStage_WriteState writeStateAfterErase = new FotaStage_WriteState(this, 0x0301);
        FotaStageTwsWriteState twsWriteStateAfterErase = new FotaStageTwsWriteState(this, 0x0301);
        FotaStage_WriteState writeStateBeforeProgram = new FotaStage_WriteState(this, 0x0310);
        FotaStage_22_TwsProgramDiffFotaStorage twsProgramFotaStorage = new FotaStage_22_TwsProgramDiffFotaStorage(this);
        FotaStage checkIntegrityAgent = new FotaStage_04_CheckIntegrity(this, (byte) 0);
        FotaStage_WriteState writeStateAfterCheck = new FotaStage_WriteState(this, 0x0311);
        FotaStage checkIntegrityPartner = new FotaStage_04_CheckIntegrity(this, (byte) 1);
        FotaStageTwsWriteState twsWriteStateAfterCheck = new FotaStageTwsWriteState(this, 0x0311);
        FotaStage_00_TwsQueryState queryState = new FotaStage_00_TwsQueryState(this);
        // From the agent check, WritePartnerStateCheckIntegrity_stages drops the partner check and
        // the TWS write; from the partner check it drops only the TWS write.
        ILorvevelFotaStage.SKIP_TYPE partnerCheckSkip = ILorvevelFotaStage.SKIP_TYPE.WritePartnerStateCheckIntegrity_stages;
        checkIntegrityAgent.addStageForPartialSkip(partnerCheckSkip, checkIntegrityPartner);
        checkIntegrityAgent.addStageForPartialSkip(partnerCheckSkip, twsWriteStateAfterCheck);
        checkIntegrityPartner.addStageForPartialSkip(partnerCheckSkip, twsWriteStateAfterCheck);
        ILorvevelFotaStage.SKIP_TYPE compareSkip = ILorvevelFotaStage.SKIP_TYPE.Compare_stages;
        getPartitionEraseStatus.addStageForPartialSkip(compareSkip, comparePartition);
        getPartitionEraseStatus.addStageForPartialSkip(compareSkip, startTransaction);
        getPartitionEraseStatus.addStageForPartialSkip(compareSkip, writeStateBeforeErase);
        getPartitionEraseStatus.addStageForPartialSkip(compareSkip, writeStateAfterErase);
        ILorvevelFotaStage.SKIP_TYPE compareEraseSkip = ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages;
        getPartitionEraseStatus.addStageForPartialSkip(compareEraseSkip, comparePartition);
        getPartitionEraseStatus.addStageForPartialSkip(compareEraseSkip, twsStartTransaction);
        getPartitionEraseStatus.addStageForPartialSkip(compareEraseSkip, writeStateBeforeErase);
        getPartitionEraseStatus.addStageForPartialSkip(compareEraseSkip, twsWriteStateBeforeErase);
        getPartitionEraseStatus.addStageForPartialSkip(compareEraseSkip, twsDiffFlashPartitionEraseStorage);
        getPartitionEraseStatus.addStageForPartialSkip(compareEraseSkip, writeStateAfterErase);
        getPartitionEraseStatus.addStageForPartialSkip(compareEraseSkip, twsWriteStateAfterErase);
        ILorvevelFotaStage.SKIP_TYPE eraseSkip = ILorvevelFotaStage.SKIP_TYPE.Erase_stages;
        comparePartition.addStageForPartialSkip(eraseSkip, twsStartTransaction);
        comparePartition.addStageForPartialSkip(eraseSkip, writeStateBeforeErase);
        comparePartition.addStageForPartialSkip(eraseSkip, twsWriteStateBeforeErase);
        comparePartition.addStageForPartialSkip(eraseSkip, twsDiffFlashPartitionEraseStorage);
        comparePartition.addStageForPartialSkip(eraseSkip, writeStateAfterErase);
        comparePartition.addStageForPartialSkip(eraseSkip, twsWriteStateAfterErase);
        ILorvevelFotaStage.SKIP_TYPE clientEraseSkip = ILorvevelFotaStage.SKIP_TYPE.Client_Erase_stages;
        comparePartition.addStageForPartialSkip(clientEraseSkip, twsStartTransaction);
        comparePartition.addStageForPartialSkip(clientEraseSkip, twsWriteStateBeforeErase);
        comparePartition.addStageForPartialSkip(clientEraseSkip, twsWriteStateAfterErase);
        ILorvevelFotaStage.SKIP_TYPE allSkip = ILorvevelFotaStage.SKIP_TYPE.All_stages;
        comparePartition.addStageForPartialSkip(allSkip, twsStartTransaction);
        comparePartition.addStageForPartialSkip(allSkip, writeStateBeforeErase);
        comparePartition.addStageForPartialSkip(allSkip, twsWriteStateBeforeErase);
        comparePartition.addStageForPartialSkip(allSkip, twsDiffFlashPartitionEraseStorage);
        comparePartition.addStageForPartialSkip(allSkip, writeStateAfterErase);
        comparePartition.addStageForPartialSkip(allSkip, twsWriteStateAfterErase);
        comparePartition.addStageForPartialSkip(allSkip, writeStateBeforeProgram);
        comparePartition.addStageForPartialSkip(allSkip, twsProgramFotaStorage);
        ILorvevelFotaStage.SKIP_TYPE singleStateUpdateSkip = ILorvevelFotaStage.SKIP_TYPE.Sinlge_StateUpdate_stages;
        comparePartition.addStageForPartialSkip(singleStateUpdateSkip, startTransaction);
        comparePartition.addStageForPartialSkip(singleStateUpdateSkip, writeStateBeforeErase);
        comparePartition.addStageForPartialSkip(singleStateUpdateSkip, writeStateAfterErase);
        mStagesQueue.offer(getPartitionEraseStatus);
        mStagesQueue.offer(comparePartition);
        mStagesQueue.offer(startTransaction);
        mStagesQueue.offer(twsStartTransaction);
        mStagesQueue.offer(writeStateBeforeErase);
        mStagesQueue.offer(twsWriteStateBeforeErase);
        mStagesQueue.offer(twsDiffFlashPartitionEraseStorage);
        mStagesQueue.offer(writeStateAfterErase);
        mStagesQueue.offer(twsWriteStateAfterErase);
        mStagesQueue.offer(writeStateBeforeProgram);
        mStagesQueue.offer(twsProgramFotaStorage);
        mStagesQueue.offer(checkIntegrityAgent);
        mStagesQueue.offer(writeStateAfterCheck);
        mStagesQueue.offer(checkIntegrityPartner);
        mStagesQueue.offer(twsWriteStateAfterCheck);
        mStagesQueue.offer(queryState);
        startPollStageQueue();
    }

    /**
     * Ignores a listener that is already registered; the app-layer list below accepts duplicates.
     */
    public final void registerLorvevelOtaListener(LorvevelFotaListener listener) {
        if(!mLorvevelFotaListeners.contains(listener))
        {
            mLorvevelFotaListeners.add(listener);
        }
    }
    public final void unregisterLorvevelOtaListener(LorvevelFotaListener listener) {
        mLorvevelFotaListeners.remove(listener);
    }
    public final void registerListener(OnLorvevelFotaStatusClientAppListener listener){
        mAppLayerListeners.add(listener);
    }
    public final void unregisterListener(OnLorvevelFotaStatusClientAppListener listener) {
        mAppLayerListeners.remove(listener);
    }

    /**
     * The message is only logged; listeners receive INTERRUPTED.
     */
    public final void notifyInterrupted(String errorStr){
        logger.d(TAG, "function = notifyAppListenerInterrupted, variable = " + errorStr);
        for (LorvevelFotaListener listener :mLorvevelFotaListeners) {
            if(listener!=null)
                listener.onFailed(LorvevelFotaErrorEnum.INTERRUPTED);
        }
    }

    /**
     * Maps a stage to the part of the 0..100 bar it fills, as a start and a span. Example: 30 real
     * erase commands and 270 write commands give 30 / 300 * 100 = 10, so erase fills 0..10,
     * programming 10..99, and the integrity check 99..100. A start of -1 means the stage reports
     * no progress.
     */
    public final StartPortion getStartPortion(ILorvevelFotaStage currentStage) {
        if (currentStage instanceof FotaStage_22_TwsProgramDiffFotaStorageRelay) {
            return new StartPortion(0, 99);
        }
        int eraseCmdCount = FotaStage.gRealEraseCmdCount;
        int erasePortion;
        // the erase part gets its share of the bar only when there are enough erase commands
        if (eraseCmdCount > 20) {
            float eraseCount = eraseCmdCount;
            // Float division; in integers, 30 / 300 would give 0.
            erasePortion = (int) (eraseCount / (FotaStage.gTotalWriteCmdCount + eraseCount) * 100.0F);
        } else {
            erasePortion = 0;
        }
        // With 20 or fewer erase commands, the erase stages fall through to -1, so they show no
        // progress and programming starts at 0.
        if (currentStage instanceof FotaStage_21_TwsDiffFlashPartitionEraseStorage && FotaStage.gRealEraseCmdCount > 20) {
            return new StartPortion(0, erasePortion);
        }
        if (currentStage instanceof FotaStage_22_TwsProgramDiffFotaStorage) {
            return new StartPortion(erasePortion, 99 - erasePortion);
        }
        if (currentStage instanceof FotaStage_04_CheckIntegrity) {
            return new StartPortion(99, 1);
        }
        if (currentStage instanceof FotaStage_11_DiffFlashPartitionEraseStorage && FotaStage.gRealEraseCmdCount > 20) {
            return new StartPortion(0, erasePortion);
        }
        if (currentStage instanceof FotaStage_12_ProgramDiffFotaStorage) {
            return new StartPortion(erasePortion, 99 - erasePortion);
        }
        // Inquiry, start, query, state-write and commit stages end here, and notifyProgress drops
        // their reports.
        return new StartPortion(-1, 0);
    }

    /**
     * Turns the counts of a stage into an overall percent. For erase and program stages, the
     * global count minus the stage's own total counts as already done, which covers a stage that
     * resumes with fewer tasks. Example: a global count of 270, a stage total of 200 and current
     * 50 give (50 + 70) / 270 = 0.444; with start 10 and span 89, this reports 49.
     */
    public final void notifyProgress(AgentPartnerEnum agentPartnerEnum, ILorvevelFotaStage currentStage, int current, int total) {

        StartPortion startPortion = getStartPortion(currentStage);
        if(0 <= startPortion.start) {
            float progress;

            if(currentStage instanceof FotaStage_21_TwsDiffFlashPartitionEraseStorage) {
                int eraseCmdCount = FotaStage.gRealEraseCmdCount;
                progress = (float) (current + (eraseCmdCount - total)) / eraseCmdCount;
            }
            else if (currentStage instanceof FotaStage_22_TwsProgramDiffFotaStorage) {
                int writeCmdCount = FotaStage.gTotalWriteCmdCount;
                progress = (float) (current + (writeCmdCount - total)) / writeCmdCount;
            }
            else if (currentStage instanceof FotaStage_22_TwsProgramDiffFotaStorageRelay) {
                int relayWriteCmdCount = FotaStage.gTotalRelayWriteCmdCount;
                progress = (float) (current + (relayWriteCmdCount - total)) / relayWriteCmdCount;
            }
            else
                progress= (float) current / total;
            // Truncating cast: 49.56 becomes 49.
            int fotaProgress = (int) (startPortion.start + progress * startPortion.span);

            logger.d(TAG, "state = over-all progress: " + fotaProgress + "; " + currentStage.getClass().getSimpleName());

            // Listeners get progress only while mDualAction is StartFota or TwsCommit, or
            // mSingleAction is StartFota; start() resets both to UNKNOWN.
            if (DualActionEnum.StartFota == mDualAction || DualActionEnum.TwsCommit == mDualAction || SingleActionEnum.StartFota == mSingleAction) {
                for (LorvevelFotaListener listener : mLorvevelFotaListeners) {
                    if (listener != null)
                        listener.onProgressChanged(fotaProgress, agentPartnerEnum);
                }
            }
        }

    }


    @Override
    public final void notifyAppListenerError(String errorStr){
        logger.d("", "fota_step = Error, error = " + errorStr);
        for(OnLorvevelFotaStatusClientAppListener listener :mAppLayerListeners ){
            if(listener!=null)
                listener.notifyError(errorStr);
        }
    }

    public final void notifyAppListnerStatus(String statusStr){
        logger.d(TAG, "function = notifyAppListnerStatus("+statusStr + ")");
        for(OnLorvevelFotaStatusClientAppListener listener :mAppLayerListeners ){
            if(listener!=null)
                listener.notifyStatus(statusStr);
        }
    }
    public final void notifyDeviceRebooted(){

        for (LorvevelFotaListener listener : mLorvevelFotaListeners) {
            if (listener != null)
                listener.onDeviceRebooted();
        }
    }

    public final void notifyCompleted() {

        for (LorvevelFotaListener listener : mLorvevelFotaListeners) {
            if (listener != null)
                listener.onCompleted();
        }
    }
    /**
     * Called from onHostDisconnected when the link drops during a run that is neither a commit nor
     * a role switch.
     */
    public final void notifyAbnormalDisconnect(){
        notifyError(LorvevelFotaErrorEnum.ABNORMALLY_DISCONNECTED);
    }

    public final void notifyError(LorvevelFotaErrorEnum errorEnum) {
        logger.d(TAG, "function = notifyError: error: " + errorEnum.toString());
        for (LorvevelFotaListener listener : mLorvevelFotaListeners) {
            if (listener != null)
                listener.onFailed(errorEnum);
        }
    }

    /**
     * Only logs and forwards to notifyError.
     */
    @Override
    public final void notifyErrorCode(LorvevelFotaErrorEnum errorEnum){
        logger.d(TAG,"function = notifyErrorCode");
        notifyError(errorEnum);
    }

    /**
     * Replaces any running LongPacketTimer with a fresh one; if mLongPacketLocker stays busy for
     * 5000 ms, no timer starts.
     */
    @Override
    public final void startLongPacketTimer(){
        try {

            if(mLongPacketLocker.tryLock() || mLongPacketLocker.tryLock(getFlowLockerTimeout(),TimeUnit.MILLISECONDS)) {
                stopLongPacketTimer();
                mTimerForLongPacket = new LongPacketTimer();
                mTimerForLongPacket.start();
                logger.d(TAG, "timer = new LongPacketTimer start()");
            }
        }
        catch (Exception e){
            logger.e(e);
        }
        finally {
            if (mLongPacketLocker.isHeldByCurrentThread()) {
                mLongPacketLocker.unlock();
            }
        }
    }
    @Override
    public final void stopLongPacketTimer() {
        try {

            if(mLongPacketLocker.tryLock() || mLongPacketLocker.tryLock(getFlowLockerTimeout(),TimeUnit.MILLISECONDS)) {

                // A finished thread stays referenced; the next start replaces it.
                if (mTimerForLongPacket != null && mTimerForLongPacket.isAlive()) {
                    mTimerForLongPacket.interrupt();
                    mTimerForLongPacket = null;
                    logger.d(TAG,"mTimerForLongPacket = null");
                }
            }
        } catch (Exception e) {
            logger.e(e);

        } finally {
            if (mLongPacketLocker.isHeldByCurrentThread()) {
                mLongPacketLocker.unlock();
            }
        }
    }

    /**
     * The decoded text is reported as the partner version; setAgentVersion below reports the agent
     * version.
     */
    @Override
    public final void setClientVersion(byte[] version) {
        mClientVersion=Converter.hexToAsciiString(version);
        for(OnLorvevelFotaStatusClientAppListener listener :mAppLayerListeners ){
            if(listener!=null)
                listener.onVersionReceived(AgentPartnerEnum.PARTNER.getId(),mClientVersion);
        }
    }

    @Override
    public final void setAgentVersion(byte[] version) {
        this.mAgentVersion =Converter.hexToAsciiString(version);
        for(OnLorvevelFotaStatusClientAppListener listener :mAppLayerListeners ){
            if(listener!=null)
                listener.onVersionReceived(AgentPartnerEnum.AGENT.getId(),mAgentVersion);
        }
    }
    @Override
    public final void setFotaPartitionStartAddressPartner(int fotaPartitionStartAddr){
        this.mFotaPartitionStartAddressPartner=fotaPartitionStartAddr;
    }

    @Override
    public final int getFotaPartitionStartAddressPartner() {
        return mFotaPartitionStartAddressPartner;
    }

    @Override
    public final void setFotaPartitionLengthPartner(int fotaPartitionLengthPartner){
        this.mFotaPartitionLengthPartner=fotaPartitionLengthPartner;
    }
    @Override
    public final int getFotaPartitionLengthPartner() {
        return mFotaPartitionLengthPartner;
    }
    @Override
    public final boolean checkAgentIsRight() {
        return mIsAgentRight;
    }

    @Override
    public final void setAgentIsRight(boolean isAgentRight) {
        this.mIsAgentRight=isAgentRight;
        //agent channel changed during RHO: the role switch is done
        if(mIsDoingRoleSwitch && mIsAgentRightBeforeRHO!=isAgentRight){
            mIsDoingRoleSwitch=false;
            notifyRhoCompleted();
        }
        // App listeners are told the channel on every call, after any role-switch completion.
        notifyAgentIsRight(isAgentRight);
    }

    @Override
    public final void setFlashOperationAllowed(boolean isFlashOperationAllowed) {
        this.mIsFlashOperationAllowed = isFlashOperationAllowed;
    }

    /**
     * Static, so the role changes for every instance.
     */
    @Override
    public final void setProgressRoleIndex(AgentPartnerEnum progressRoleIndex) {
        LorvevelFotaMgr1568Relay.mProgressRoleIndex = progressRoleIndex;
    }


    /**
     * Stops pinging, then cancels in the current mode.
     */
    public final void cancel() {
        logger.d(TAG,"function = cancel()");
        stopPingTimerTask();
        cancelFota(mIsDual);
    }
    public final void cancelSingleFota() {
        cancelFota(false);
    }



    /**
     * Ignored while a commit runs. Otherwise it stops the timers and the current stage, empties
     * the queue, and after 2000 ms lets CancelTask send the cancel stage.
     */
    private void cancelFota(boolean isDual){

        logger.d(TAG,"function = cancelFota(" +isDual + ")");
        if(mIsDoingCommit){
            logger.d(TAG,"variable = mIsDoingCommit: "+mIsDoingCommit);
            return ;
        }
        logger.d("","fota_step = cancel FOTA");

        if(mIsDoingRoleSwitch){
            //wait for RHO finish
            mIsCancelPending =true;
        }

        // Timers are stopped first so no pending retry resends a command of the stage being
        // stopped.
        stopLongPacketTimer();
        stopRespTimers();
        // An earlier cancel that is still waiting is replaced, so only one cancel goes out.
        if(mTimerSendCancelCmd!=null){
            mTimerSendCancelCmd.cancel();
            mTimerSendCancelCmd=null;
            logger.d(TAG,"state = cancel mTimerSendCancelCmd");
        }
        if(mCurrentStage!=null) {
            logger.d(TAG,"state = stopping: "+ mCurrentStage.getClass().getSimpleName());
            mCurrentStage.stop();
        }

        if(mStagesQueue!=null){
            mStagesQueue.clear();
        }
        // Recorded because sendCancelCmdByReason and the cancel stage take their form from
        // mIsDual.
        this.mIsDual=isDual;
        logger.d(TAG,"state = mTimerSendCancelCmd delay 2000ms");
        mTimerSendCancelCmd = new Timer();
        mTimerSendCancelCmd.schedule(new CancelTask(), 2000);
    }

    /**
     * Sends a cancel packet directly, outside the stage queue, so no response is awaited. It uses
     * type 0x5A and race id 0x1C03, with parameters 0x07, a count of 3 for dual or 1 for single,
     * and the reason. This class uses reason 1 on a stage error and reason 2 when retries, commit
     * attempts or role-switch attempts run out.
     */
    private void sendCancelCmdByReason(byte reason){

        int packageCount =mIsDual? 3 : 1;
        byte mID = (byte) 0x5A;
        mIsDoingRoleSwitch=false;
        mIsDoingCommit = false;
        byte[] params = new byte[]{
                (byte) 0x07, (byte) packageCount, reason
        };
        RacePacket racePacket =new RacePacket(mID, 0x1C03, params);
        host.send(racePacket.getRawFotaMode());
    }
    /**
     * Stops the timers and pinging, and detaches the listeners by TAG; the link and the FOTA
     * listener list stay as they are, and close() handles those.
     */
    public final void destroy() {
        logger.d(TAG,"function = destroy()");
        stopPingTimerTask();
        mIsFotaRunning = false;
        stopRespTimers();
        stopLongPacketTimer();
        if(host!=null)
        {
            host.removeHostStateListener(TAG);
            host.removeHostDataListener(TAG);
        }

    }

    /**
     * Drops every FOTA listener and asks the linker to release the connection for mBdAddress.
     */
    public final void close() {
        mLorvevelFotaListeners.clear();
        mLinker.releaseResource(mBdAddress);
    }

    /**
     * Counts only stages still queued. The running stage has been polled out, so this returns
     * false while the last stage runs.
     */
    public final boolean isBusy() {
        if(this.mStagesQueue!=null && this.mStagesQueue.size()!=0)
            return true;
        return false;
    }
    public final boolean isConnnected() {
        return host.isOpened();

    }

    /**
     * Takes the host the linker already has for the address and attaches both listeners under TAG;
     * when there is none, host becomes null.
     */
    public final void setBdAdress(String mBdAdress) {
        this.mBdAddress =mBdAdress;
        this.host =mLinker.getHost(mBdAdress);
        if(this.host !=null)
        {
            this.host.addHostStateListener(TAG,mHostStateListener);
            this.host.addHostDataListener(TAG,mHostDataListener);
        }
    }

    /**
     * Entry point for every packet from the host. It runs under mUnfairFlowLocker, so packet
     * handling, commit starts and ping start or stop do not run together. It filters RHO and
     * cancel packets, passes the rest to mCurrentStage, and advances the queue when the stage
     * completes.
     */
    public HostDataListener mHostDataListener = new HostDataListener() {
        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            try {
                // If the lock stays busy for 5000 ms, the packet is dropped and true is returned.
                if (!mUnfairFlowLocker.tryLock()
                        && !mUnfairFlowLocker.tryLock(getFlowLockerTimeout(), TimeUnit.MILLISECONDS)) {
                    return true;
                }
                // After a device cancel, every packet is refused until a start, query, commit or
                // cancel method clears the flag.
                if (mIsCancelledByDevice) {
                    mIsDoingCommit = false;
                    mIsDoingRoleSwitch = false;
                    return false;
                }
                // The race id is bytes 4 and 5, low byte first ({0x03, 0x1C} gives 0x1C03); the
                // type is byte 1.
                int raceId = Converter.bytesToU16(packet[5], packet[4]);
                byte raceType = packet[1];
                // Checked before the FOTA-flag filter below, so an RHO result is seen even after
                // FOTA has started. During a role switch it resumes with a fresh query; otherwise
                // the run is reported as UNEXPECTED_RHO and cancelled, unless a cancel is already
                // pending.
                if (isDeviceRhoDone(raceId, packet, raceType)) {
                    logger.d(TAG, "state = RHO Done");
                    stopRespTimers();
                    stopLongPacketTimer();
                    if (mIsDoingRoleSwitch) {
                        mIsDoingRoleSwitch = false;
                        logger.d(TAG, "state = continue FOTA");
                        startThreadToQuery();
                        return true;
                    }
                    logger.e(TAG, "error = unexpected RHO; stop FOTA!");
                    mIsDoingCommit = false;
                    mIsDoingRoleSwitch = false;
                    notifyAppListenerError("unexpected RHO");
                    notifyErrorCode(LorvevelFotaErrorEnum.UNEXPECTED_RHO);
                    if (mTimerSendCancelCmd != null) {
                        mTimerSendCancelCmd.cancel();
                        mTimerSendCancelCmd = null;
                        logger.d(TAG, "state = cancel mTimerSendCancelCmd");
                    }
                    notifyAppListenerError("Stopped unfinished FOTA stages");
                    host.unlockScheduler("LorvevelFOTA");
                    if (!mIsCancelPending) {
                        cancelFota(mIsDual);
                    }
                    return false;
                }
                // once FOTA has started, only packets with the FOTA flag are handled
                if (RacePacket.isFotaStarted() && (packet[0] & 0x10) != 16) {
                    return false;
                }
                // A device cancel ends the run here; isDeviceCancelRequest has already answered
                // the device and reported the error.
                if (isDeviceCancelRequest(raceId, packet, raceType)) {
                    mIsCancelledByDevice = true;
                    mIsDoingCommit = false;
                    mIsDoingRoleSwitch = false;
                    stopRespTimers();
                    stopLongPacketTimer();
                    host.unlockScheduler("LorvevelFOTA");
                    return true;
                }
                if (mCurrentStage == null) {
                    logger.d(TAG, "state = mCurrentStage is null");
                    return false;
                }
                // Packets that the current stage does not expect return false.
                if (!mCurrentStage.isExpectedResp(raceId, raceType)) {
                    return false;
                }
                // A false result from handleResp means the response was already handled, so it is
                // dropped.
                if (!mCurrentStage.handleResp(raceId, packet, raceType)) {
                    logger.d(TAG, "state = may receive duplicate response; just skip it");
                    return true;
                }
                // A stage stopped elsewhere, for example by stopPingTimerTask or sendPingReq, has
                // its late response turned into a cancel unless one is pending.
                if (mCurrentStage.isStopped()) {
                    logger.d(TAG, "state = " + mCurrentStage.getClass().getSimpleName() + " isStopped");
                    stopRespTimers();
                    stopLongPacketTimer();
                    if (mTimerSendCancelCmd != null) {
                        mTimerSendCancelCmd.cancel();
                        mTimerSendCancelCmd = null;
                        logger.d(TAG, "state = cancel mTimerSendCancelCmd");
                    }
                    notifyAppListenerError("Stopped unfinished FOTA stages");
                    host.unlockScheduler("LorvevelFOTA");
                    if (!mIsCancelPending) {
                        cancelFota(mIsDual);
                    }
                    return true;
                }
                // A response has arrived, so the retry and response timers no longer apply.
                stopRespTimers();
                mCurrentStage.isRespStatusSuccess();
                // A stage error ends the run: the device is sent a cancel with reason 1, and the
                // queue is emptied.
                if (mCurrentStage.isErrorOccurred()) {
                    logger.d(TAG, "state = mCurrentStage isErrorOccurred");
                    stopLongPacketTimer();
                    mCurrentStage.stop();
                    notifyAppListenerError(mCurrentStage.getErrorCode().toString());
                    notifyErrorCode(mCurrentStage.getErrorCode());
                    host.unlockScheduler("LorvevelFOTA");
                    sendCancelCmdByReason((byte) 1);
                    mStagesQueue.clear();
                    return true;
                }
                // Progress is reported before the completion check, so the final count of a stage
                // also reaches the listeners.
                int completedTaskCount = mCurrentStage.getCompletedTaskCount();
                int totalTaskCount = mCurrentStage.getTotalTaskCount();
                notifyProgress(mProgressRoleIndex, mCurrentStage, completedTaskCount, totalTaskCount);
                if (mCurrentStage.isCompleted()) {
                    logger.d(TAG, "state = Completed: " + mCurrentStage.getClass().getSimpleName());
                    stopLongPacketTimer();
                    mStagesCompleted++;
                    String completedStageName = mCurrentStage.getClass().getSimpleName();
                    ILorvevelFotaStage.SKIP_TYPE skipType = mCurrentStage.getSkipType();
                    logger.d(TAG, "variable = skipType: " + skipType.toString());
                    LinkedList<FotaStage> skipStages = null;
                    if (skipType != ILorvevelFotaStage.SKIP_TYPE.None) {
                        skipStages = mCurrentStage.getStagesForSkip(skipType);
                        if (skipStages != null) {
                            // Skipped stages count as done: completing the compare stage with
                            // All_stages in the single queue adds 1 + 5.
                            mStagesCompleted += skipStages.size();
                        }
                    }
                    switch (skipType) {
                        // All_stages without a table only reports an interruption; the queue is
                        // left as it is, so the next stage still starts.
                        case All_stages:
                            if (skipStages == null) {
                                notifyInterrupted("Interrupted: all partitions are the same, skip the other stages.");
                                break;
                            }
                            mStagesQueue = reGenStageQueue(skipType);
                            break;
                        case Compare_stages:
                        case Erase_stages:
                        case Program_stages:
                        case CompareErase_stages:
                        case Client_Erase_stages:
                        case WritePartnerStateCheckIntegrity_stages:
                            mStagesQueue = reGenStageQueue(skipType);
                            break;
                        // Applied only when the stage has a table for this type; the other skip
                        // types rely on reGenStageQueue returning the queue unchanged when there
                        // is none.
                        case Sinlge_StateUpdate_stages:
                            if (skipStages != null) {
                                mStagesQueue = reGenStageQueue(skipType);
                            }
                            break;
                        default:
                            break;
                    }
                    // The next stage starts on this thread while the lock is held; an empty queue
                    // ends the run and reports the last completed stage.
                    mCurrentStage = (ILorvevelFotaStage) mStagesQueue.poll();
                    if (mCurrentStage != null) {
                        notifyAppListnerStatus("Started: " + mCurrentStage.getClass().getSimpleName());
                        mCurrentStage.start();
                    } else {
                        notifyAppListenerCompleted("Completed:" + completedStageName);
                        mIsFotaRunning = false;
                    }
                    // The scheduler is freed after each finished stage, whatever comes next.
                    host.unlockScheduler("LorvevelFOTA");
                    return true;
                }
                // For an incomplete stage, the packet type decides in normal mode whether the next
                // command goes out.
                actionAfterStageNotCompleted(raceType);
                return true;
            } catch (Exception e) {
                logger.e(e);
                return true;
            } finally {
                if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                    mUnfairFlowLocker.unlock();
                }
            }
        }

        // With a stage active, starts the long-packet timer in long-packet mode and the response
        // timer otherwise.
        @Override
        public void onHostScheduleTimeout(TxScheduler.ITxScheduledData data) {
            if (mCurrentStage != null) {
                if (isLongPacketMode()) {
                    startLongPacketTimer();
                    return;
                }
                startRspTimer();
            }
        }
    };

    public HostStateListener mHostStateListener = new HostStateListener() {
            @Override
            public void onHostConnected() {
            logger.d(TAG, "function = onHostConnected()");
            // Switches the transport before init; onHostInitialized below then decides whether to
            // resume.
            host.changeTransport(AbstractTransport.Type.H4);
            host.init();
        }

        // Stops pinging and the timers and empties the queue, then decides by flags. A commit
        // counts as finished and reopens the link only if the commit was requested. A role switch
        // notifies and reopens. A plain running transfer is reported as an abnormal disconnect.
        @Override
        public void onHostDisconnected() {
            logger.d(TAG, "function = onHostDisconnected()");
            stopPingTimerTask();
            stopRespTimers();
            stopLongPacketTimer();
            if(mStagesQueue!=null){
                logger.d(TAG,"state = clear mStagesQueue");
                mStagesQueue.clear();
                mCurrentStage=null;
            }
            logger.d(TAG,"variable = mIsDoingRoleSwitch: "+mIsDoingRoleSwitch);
            logger.d(TAG,"variable = mIsDoingCommit: "+mIsDoingCommit);
            if(mIsDoingCommit) {
                notifyCompleted();
                // Reopening lets onHostInitialized start a new state query.
                if(mIsCommitRequested) {
                    host.reopen();
                }
                else{
                    mIsFotaRunning = false;
                }
                return;
            }
            if(mIsDoingRoleSwitch){
                notifyRho();
                host.reopen();
            }
            else if(mIsFotaRunning){
                // The FOTA-flag filter is lifted, so query packets pass after a reconnect.
                mIsFotaRunning=false;
                RacePacket.setIsFotaStarted(false);
                notifyAbnormalDisconnect();
            }
        }

        @Override
        public void onHostError(int errorCode) {
            logger.d(TAG, "function = onHostError(" + errorCode + ")");
            mIsFotaRunning = false;
            notifyAppListenerError("Connection Error: " + errorCode);
        }
        @Override
        public void onHostWaitingConnectable() {
        }

        // After host init, a pending cancel is sent first. Otherwise a requested commit, a role
        // switch or a running transfer resumes with a fresh query. mIsDoingRoleSwitch is cleared
        // on every path.
        @Override
        public void onHostInitialized() {
            logger.d(TAG, "function = onHostInitialized()");
            LorvevelFotaMgr1568Relay.this.onInitialized();
            if (mIsCancelPending) {
                startSendCancelCmd((byte) 0);
                mIsCancelPending = false;
                mIsDoingRoleSwitch = false;
                mIsFotaRunning = false;
                return;
            }
            else if ((mIsCommitRequested && mIsDoingCommit) || mIsDoingRoleSwitch || mIsFotaRunning) {
                if(mIsDoingRoleSwitch) {
                    notifyRhoCompleted();
                }
                startThreadToQuery();
            }
            mIsDoingRoleSwitch=false;
    }
    };

    /**
     * Restarts the state query on a new thread after 100 ms. It clears the queue and the current
     * stage first, so the non-empty guard in queryAfterConnected cannot block it.
     */
    private void startThreadToQuery(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    Thread.sleep(100);}
                catch (Exception e){
                    logger.e(e);
                }

                if(mStagesQueue!=null) {
                    mStagesQueue.clear();
                    mCurrentStage=null;
                }
                queryAfterConnected();
            }
        }).start();
    }

    /**
     * Sends the cancel through the stage queue, so it gets normal response handling and timeouts;
     * if it times out, retryAction reports USER_CANCELED.
     */
    public final void startSendCancelCmd(byte reason) {
        logger.d(TAG,"function = startSendCancelCmd()");
        mIsCancelledByDevice=false;
        renewStageQueue();
        mStagesQueue.offer(new FotaStage_06_Cancel(LorvevelFotaMgr1568Relay.this, mIsDual,reason));
        startPollStageQueue();
    }

    /**
     * Returns a new queue that keeps the remaining stages in order, minus the skip list of the
     * current stage for this type. The old queue is drained, so callers must store the result.
     * With no list for the type, the current queue is returned untouched.
     */
    public final Queue reGenStageQueue(ILorvevelFotaStage.SKIP_TYPE skipType) {
        logger.d(TAG, "function = reGenStageQueue(" + skipType + ")");
        Queue newQueue = new ConcurrentLinkedQueue<>();
        // The skip list comes from the stage that just completed, which the data listener still
        // holds as mCurrentStage when it calls this.
        LinkedList<FotaStage> stagesForSkip = mCurrentStage.getStagesForSkip(skipType);
        if (stagesForSkip == null) {
            return mStagesQueue;
        }
        while (mStagesQueue.size() > 0) {
            ILorvevelFotaStage stage = (ILorvevelFotaStage) mStagesQueue.poll();
            // Stages are matched with List.contains against the objects registered through
            // addStageForPartialSkip.
            if (stagesForSkip.contains(stage)) {
                continue;
            }
            newQueue.add(stage);
        }
        return newQueue;
    }

    /**
     * Empties the old queue, so any reference to it sees no stages, resets mStagesCompleted, and
     * installs a fresh ConcurrentLinkedQueue.
     */
    public final void renewStageQueue() {
        logger.d(TAG, "function = renewStageQueue()");
        if (mStagesQueue != null) {
            mStagesQueue.clear();
            mStagesCompleted = 0;
        }
        mStagesQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * Polls and starts the first stage; the queue must not be empty, or start() is called on null.
     */
    public final void startPollStageQueue() {
        logger.d(TAG, "function = startPollStagetQueue()");
        mIsFotaRunning = true;
        mStagesTotal = mStagesQueue.size();
        mStagesCompleted = 0;
        mCurrentStage = (ILorvevelFotaStage) mStagesQueue.poll();
        mCurrentStage.start();
    }


    /**
     * Fires 2000 ms after cancelFota.
     */
    public class CancelTask extends TimerTask{
        @Override
        public final void run() {

            logger.d(TAG,"function = CancelTask:run()");
            mProgressRoleIndex= AgentPartnerEnum.AGENT;
            //a pending cancel is sent after the role switch has finished
            if(!mIsCancelPending) {
                host.unlockScheduler("LorvevelFOTA");
                startSendCancelCmd((byte) 0);
            }
            // Cleared so that a later cancelFota finds no pending cancel timer.
            mTimerSendCancelCmd=null;
        }
    }

    /**
     * Runs when a response timer or a retry timer expires, with checks in this order. A completed
     * stage needs nothing. The transmit-interval query, race id 0x1C1C per the log, is skipped,
     * and the next stage is started. A commit or role switch past 3 attempts fails with a reason-2
     * cancel. A role switch otherwise restarts the query. Anything else goes to retryAction.
     */
    public class RetryTask extends TimerTask {
        @Override
        public final void run() {
            logger.d(TAG, "function = RetryTask: run()");
            ILorvevelFotaStage stage = mCurrentStage;
            if (stage != null && stage.isCompleted()) {
                return;
            }
            stage = mCurrentStage;
            if (stage != null && stage.getRaceID() == 0x1C1C) {
                logger.d(TAG, "state = RACE_FOTA_QUERY_TRANSMIT_INTERVAL timeout; skip it!");
                stopRespTimers();
                stopLongPacketTimer();
                mCurrentStage = (ILorvevelFotaStage) mStagesQueue.poll();
                if (mCurrentStage != null) {
                    notifyAppListnerStatus("Started: " + mCurrentStage.getClass().getSimpleName());
                    mCurrentStage.start();
                }
                return;
            }
            // A commit with 3 or fewer attempts falls through to the role-switch check and then to
            // retryAction.
            if (mIsDoingCommit) {
                logger.d(TAG, "state = mIsDoingCommit is true");
                logger.d(TAG, "variable = mCounterForRhoOrCommit: " + mRhoOrCommitCounter);
                if (mRhoOrCommitCounter > 3) {
                    mIsDoingCommit = false;
                    LorvevelFotaErrorEnum errorEnum = LorvevelFotaErrorEnum.COMMIT_FAIL;
                    notifyAppListenerError(errorEnum.toString());
                    notifyErrorCode(errorEnum);
                    sendCancelCmdByReason((byte) 2);
                    return;
                }
            }
            if (mIsDoingRoleSwitch) {
                logger.d(TAG, "state = mIsDoingRoleSwitch is true");
                if (mRhoOrCommitCounter > 3) {
                    notifyAppListenerError("RHO more than 3 times");
                    notifyErrorCode(LorvevelFotaErrorEnum.RHO_FAIL);
                    sendCancelCmdByReason((byte) 2);
                    return;
                }
                startThreadToQuery();
                return;
            }
            retryAction();
        }
    }

    /**
     * Part of the progress bar in percent: a start of -1 means no progress, and span is the width
     * the stage fills.
     */
    public class StartPortion {
        public int start;
        public int span;

        public StartPortion(int start, int span) {
            this.start = start;
            this.span = span;
        }
    }

    /**
     * Returns false when there is no current stage, leaving no timer armed.
     */
    @Override
    public final boolean startRspTimer(){
        ILorvevelFotaStage stage = mCurrentStage;
        if(stage!=null) {
            startRspTimerDelay(stage.getRspTimeoutMs());
            return true;
        }
        return false;
    }

    /**
     * Cancels both timers and arms one RetryTask after timeout ms; if mRspTimerLocker stays busy
     * for 3000 ms, nothing is armed.
     */
    public final void startRspTimerDelay(int timeout) {
        try {
            if (mRspTimerLocker.tryLock() || mRspTimerLocker.tryLock(TIMEOUT_RSP_LOCKER, TimeUnit.MILLISECONDS)) {
                stopRespTimers();
                logger.d(TAG, "timer = startRespTimer(" + timeout + ")");
                mTimerForRspTimeout = new Timer();
                mTimerForRspTimeout.schedule(new RetryTask(), timeout);
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (mRspTimerLocker.isHeldByCurrentThread()) {
                mRspTimerLocker.unlock();
            }
        }
    }

    public final void stopRespTimers() {
        try {
            if (mRspTimerLocker.tryLock() || mRspTimerLocker.tryLock(TIMEOUT_RSP_LOCKER, TimeUnit.MILLISECONDS)) {
                if (mTimerForRetryTask != null) {
                    mTimerForRetryTask.cancel();
                    mTimerForRetryTask = null;
                    logger.d(TAG, "timer = cancel mTimerForRetryTask");
                }
                if (mTimerForRspTimeout != null) {
                    mTimerForRspTimeout.cancel();
                    mTimerForRspTimeout = null;
                    logger.d(TAG, "timer = cancel mTimerForRspTimeout");
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (mRspTimerLocker.isHeldByCurrentThread()) {
                mRspTimerLocker.unlock();
            }
        }
    }

    /**
     * Resends the commands of the current stage, with three exceptions. It does nothing when the
     * link is closed. For the cancel stage, the timeout counts as the user cancel being done. When
     * the retry limit is reached, it reports CMD_RETRY_FAIL and sends a reason-2 cancel.
     */
    private void retryAction() {
        logger.d(TAG, "function = retryAction()");
        if (!host.isOpened()) {
            logger.d(TAG, "state = device is disconnected");
            return;
        }
        ILorvevelFotaStage stage = mCurrentStage;
        if (stage == null) {
            logger.d(TAG, "state = mCurrentStage is null");
            return;
        }
        try {
            if (stage instanceof FotaStage_06_Cancel) {
                notifyAppListenerError("FOTA Cancelled by User");
                notifyErrorCode(LorvevelFotaErrorEnum.USER_CANCELED);
                host.unlockScheduler("LorvevelFOTA");
                mIsFotaRunning = false;
                return;
            }
            if (stage.isRetryUpToLimit()) {
                notifyAppListenerError(mCurrentStage.getClass().getSimpleName() + " retry failed");
                notifyErrorCode(LorvevelFotaErrorEnum.CMD_RETRY_FAIL);
                sendCancelCmdByReason((byte) 2);
                host.unlockScheduler("LorvevelFOTA");
                mIsFotaRunning = false;
                return;
            }
            host.unlockScheduler("LorvevelFOTA");
            mCurrentStage.prePoolCmdQueue();
        } catch (Exception e) {
            logger.e(e);
        }
    }


    /**
     * Each tick bumps the ping counter; above MAX_PING_COUNT, pinging stops with PING_FAIL.
     * Otherwise the whole queue is replaced by one ping stage, with argument 1 in dual mode and 0
     * in single mode.
     */
    private void sendPingReq() {
        logger.d(TAG,"function = sendPingReq()");
        if(!host.isOpened()) {
            logger.d(TAG,"error = Device is disconnected, so stop the ping task");
            this.stopPingTimerTask();
            return;
        }

        int count= FotaStageTwsPing.updateCounter();
        if(count > MAX_PING_COUNT){
            logger.d(TAG,"error = the No Resp Count of Ping: " +(count-1)+ " is out of limit");
            stopPingTimerTask();
            notifyErrorCode(LorvevelFotaErrorEnum.PING_FAIL);
        }else {
            // Any stage still running is stopped, so a ping always replaces it.
            if(mCurrentStage!=null)
                mCurrentStage.stop();
            renewStageQueue();
            if(mIsDual) {
                mStagesQueue.offer(new FotaStageTwsPing(this, (byte) 1));

            }else {
                mStagesQueue.offer(new FotaStageTwsPing(this, (byte) 0));

            }
            startPollStageQueue();
        }

    }

    public class PingTask extends TimerTask {

        @Override
        public final void run() {
            sendPingReq();
        }
    }

    /**
     * Restarts pinging under the flow lock. It stops a previous timer, marks the run active and
     * resets the counter. It holds a partial wake lock for up to 600000 ms (10 minutes) so the CPU
     * keeps running, and pings every 9000 ms starting 9000 ms from now.
     */
    public final void startPingTimerTask() {
        logger.d(TAG, "function = startPingTimerTask()");
        try {
            if (mUnfairFlowLocker.tryLock() || mUnfairFlowLocker.tryLock(getFlowLockerTimeout(), TimeUnit.MILLISECONDS)) {
                stopPingTimerTask();
                mIsFotaRunning = true;
                FotaStageTwsPing.resetCounter();
                mFotaPingTimer = new Timer();
                mFotaPingTimerTask = new PingTask();
                mWakeLock = ((PowerManager) mContext.getSystemService(Context.POWER_SERVICE))
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
                mWakeLock.acquire(600000L);
                logger.d(TAG, "acquire WakeLock");
                mFotaPingTimer.scheduleAtFixedRate(mFotaPingTimerTask, PING_PERIOD, PING_PERIOD);
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                mUnfairFlowLocker.unlock();
            }
        }
    }

    /**
     * Also stops the current stage, so every caller ends the running stage; startCommitProcess
     * calls it before queuing the commit. The scheduler is freed only when a ping timer existed,
     * and the wake lock is released.
     */
    public final void stopPingTimerTask() {

        logger.d(TAG,"function = stopPingTimerTask()");
        try {
            if (mUnfairFlowLocker.tryLock() ||mUnfairFlowLocker.tryLock(getFlowLockerTimeout(), TimeUnit.MILLISECONDS)) {
                if(mCurrentStage !=null){
                    mCurrentStage.stop();
                }
                if (mFotaPingTimer != null) {
                    mFotaPingTimer.cancel();
                    mFotaPingTimer = null;
                    host.unlockScheduler("LorvevelFOTA");
                }
                if (mFotaPingTimerTask != null) {
                    mFotaPingTimerTask.cancel();
                    mFotaPingTimerTask = null;
                }
                if (mWakeLock != null) {
                    logger.d(TAG, "release WakeLock");
                    mWakeLock.release();
                    mWakeLock = null;
                }
            }
        } catch (Exception e) {
            logger.e(e);
        }
        finally {
            if (mUnfairFlowLocker.isHeldByCurrentThread()) {
                mUnfairFlowLocker.unlock();
            }
        }
    }

    @Override
    public final boolean isAdaptiveBGFOTA() {
        return mIsAdaptiveBgFota;
    }
}
