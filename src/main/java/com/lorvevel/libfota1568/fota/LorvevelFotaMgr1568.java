/*
 * Runs a firmware update of a single device, or of an agent/partner pair when twsMode is set, over
 * a host link by working through a queue of stage objects one at a time. Entry points such as
 * start, the commit methods, cancel and the query methods build a fresh stage queue and start its
 * first stage. Each reply then reaches hostDataListener, which lets the current stage consume it,
 * reports progress, applies skip rules and polls the next stage. Retry, response, long-packet,
 * ping and cancel timers recover from missing replies, and hostStateListener resumes the flow
 * after the reconnects that follow a role switch or commit. The stage queue, currentStage and the
 * doing/cancelling flags are shared by all these paths and are guarded in part by
 * mUnfairFlowLocker, respLock and longPacketLock.
 */
package com.lorvevel.libfota1568.fota;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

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
 * Every stage is built with this manager, so each stage can call back through ILorvevelFotaMgr for
 * settings, input streams, partition data, timers and notifications.
 */
public class LorvevelFotaMgr1568 implements ILorvevelFotaMgr {
    /**
     * Upper bound on the value returned by FotaStageTwsPing.updateCounter in sendPingReq; a value
     * above 3 stops pinging and reports PING_FAIL.
     */
    private static final long MAX_PING_COUNT = 3;
    public static String logTag = "AirohaFotaMgr1568";
    /**
     * Period of the ping task in ms; the first ping also waits one full period, so it goes out 9 s
     * after startPingTimerTask2.
     */
    private static final long PING_PERIOD = 9000;
    /**
     * Static, so every manager instance shares it; it tags progress reports with a role and is
     * reset to AGENT by queryAfterConnected3, the commit entry points and CancelTask.
     */
    public static AgentPartnerEnum mProgressRoleIndex = AgentPartnerEnum.AGENT;
    /**
     * Bytes per read part; start() overwrites it with readPartLengthKb * 1024, e.g. 512 gives
     * 524288, and it is handed to the transfer entry points as extReadPartLen.
     */
    public static int readPartLength = 512 * 1024;

    /**
     * Image bytes used by the transfer start in handleHistoryState and notifyDualAction2 when
     * filePath is null; both image fields are cleared once a commit result is reported.
     */
    public byte[] binaryFile;
    /**
     * Image path; preferred over binaryFile when both are set.
     */
    public String filePath;
    public AbstractHost host;
    public String bdAddress;
    /**
     * stageTotal is taken from the queue size when polling starts; stageCompleted counts finished
     * stages plus any stages dropped by a skip.
     */
    public int stageTotal;
    public int stageCompleted;
    private String mAgentVersion;
    private LinkedList<OnLorvevelFotaStatusClientAppListener> mAppLayerListeners;
    private SKIP_TYPE mClientSkipType;
    private String mClientVersion;
    private long mFotaInputStreamSize;
    private int mFotaPartitionLength;
    private int mFotaPartitionLengthPartner;
    private Timer mFotaPingTimer;
    private TimerTask mFotaPingTimerTask;
    private boolean mIsAgentRightBeforeRHO;
    private boolean mIsCientExisting;
    private Timer mTimerActiveDisconnect;
    private LongPacketTimer mTimerForLongPacket;
    private Timer mTimerForRetryTask;
    private Timer mTimerForRspTimeout;
    private Timer mTimerReconnect;
    private Timer mTimerSendCancelCmd;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Pending stages in run order; renewStageQueue2 always installs a ConcurrentLinkedQueue, and
     * reGenStageQueue2 replaces it whole when a stage asks to skip others.
     */
    public Queue stagesQueue;
    /**
     * The stage that owns the exchange in progress; it has been polled out of stagesQueue, so
     * stagesQueue.size() does not count it.
     */
    public ILorvevelFotaStage currentStage;
    public InputStream fotaInputStream;
    public InputStream fotaInputStreamPartner;
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    public List listeners = Collections.synchronizedList(new ArrayList<>());
    /**
     * Device state words, read as 16-bit little-endian values from the query replies; 0xFFFF until
     * the first reply is parsed.
     */
    public int historyState = 0xFFFF;
    public int agentFotaState = 0xFFFF;
    public int partnerFotaState = 0xFFFF;
    /**
     * Selects the dual flows over the single-device flows in queries, commit, cancel and ping.
     */
    public boolean twsMode = false;
    public FotaSingleSettings singleSettings = new FotaSingleSettings();
    public FotaDualSettings dualSettings = new FotaDualSettings();
    /**
     * Checked before a transfer or role switch is launched after a state query; when false, the
     * query result is only logged.
     */
    public boolean flashOperationAllowed = true;
    /**
     * Partition data that stages store through the setters; 255 and -1 are the values before any
     * stage has set them.
     */
    private int mFotaPartitionStartAddress = 255;
    private int mFotaPartitionStartAddressPartner = 255;
    private byte mFotaStorageType = -1;
    private byte mFotaStorageTypePartner = -1;
    private byte mPartitionId = 0;
    private boolean mQueryAddressIsUnreasonable = false;
    /**
     * Delay before RetryTask runs when the current stage has no commands left to send but is not
     * yet complete.
     */
    private int TIMEOUT_FOR_RETRY = 9000;
    /**
     * Time in ms that LongPacketTimer waits before it tops up the send window or gives up on a
     * reply.
     */
    private int TIMEOUT_LONG_PACKET = 3500;
    private boolean mIsLongPacketMode = false;
    /**
     * Maximum commands in flight in long-packet mode; start() sets 3 for background mode and 0
     * otherwise.
     */
    private int mLongPacketCmdCount = 1;
    private int RECONNECT_RETRY_COUNTER = 10;
    private boolean mIsReconnected = false;
    /**
     * Flags for the flow in progress, read by hostDataListener, RetryTask and the connection
     * callbacks to decide what the next event means. cancelling defers the cancel command until
     * the link is initialized again; deviceCancelled makes the packet handler refuse every later
     * packet until a new flow clears it.
     */
    public boolean cancelling = false;
    public boolean doingRoleSwitch = false;
    public boolean doingCommit = false;
    public boolean deviceCancelled = false;
    public boolean commitWithBattery = false;
    /**
     * Volatile because timer threads, handler tasks and link callbacks all write it; true while a
     * query, transfer or ping cycle is meant to be running.
     */
    public volatile boolean fotaActive = false;
    /**
     * Action most recently chosen from a state query; notifyProgress reports only while dualAction
     * is StartFota or TwsCommit, or singleAction is StartFota.
     */
    public DualActionEnum dualAction = DualActionEnum.UNKNOWN;
    public SingleActionEnum singleAction = SingleActionEnum.UNKNOWN;
    private byte mPowerMode = 1;
    private boolean mIsAgentRight = false;
    /**
     * Counts commit and role-switch attempts since the last start or commit request; above 3,
     * doRoleSwitch and RetryTask end the flow with RHO_FAIL or COMMIT_FAIL.
     */
    public int rhoOrCommitCounter = 0;
    /**
     * A negative value leaves the battery stages out of the query and commit queues.
     */
    public int batteryThreshold = 50;
    /**
     * Wait times for the lock pattern used below: each guarded method first tries the lock without
     * waiting, then waits up to this many ms, and gives up silently if the lock is still busy.
     */
    public final int TIMEOUT_FLOW_LOCKER = 5000;
    public final int tryLockTimeout = 3000;
    /**
     * Serializes reply handling with commit start and with ping start and stop. It must stay
     * reentrant, because startCommitProcess and startPingTimerTask2 call stopPingTimerTask2 while
     * they already hold it.
     */
    public ReentrantLock mUnfairFlowLocker = new ReentrantLock();
    /**
     * respLock guards the retry and response timers; longPacketLock guards the long-packet timer
     * thread.
     */
    public ReentrantLock respLock = new ReentrantLock();
    public ReentrantLock longPacketLock = new ReentrantLock();
    /**
     * adaptiveBgFota is true only after start() in background mode with isAdaptive set;
     * backgroundCmdCount is the write-flash page count used in background mode.
     */
    public boolean adaptiveBgFota = false;
    public int backgroundCmdCount = 1;
    /**
     * True from start() until an error or a commit result is reported; an unexpected role switch
     * is reported as an error only while it is true.
     */
    private boolean is_fota_running = false;

    /**
     * Entry point for every packet from the host. The checks run in a fixed order: the
     * device-cancelled state, then the role-switch notice, then the fota-mode filter, then a
     * device cancel request, and only then the current stage's response path.
     */
    public HostDataListener hostDataListener = new HostDataListener() {
        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            try {
                // The flow lock is held for the whole packet, so a commit or ping start cannot
                // replace the queue mid-step; if the lock is still busy after 5000 ms, the packet
                // returns true without being processed.
                if (!mUnfairFlowLocker.tryLock()) {
                    if (!mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                        return true;
                    }
                }

                // After the device has cancelled, every packet is refused until a new flow resets
                // deviceCancelled.
                if (deviceCancelled) {
                    doingCommit = false;
                    doingRoleSwitch = false;
                    return false;
                }

                // Race ID comes from bytes 4 and 5 and the packet type from byte 1; the helpers
                // below and the stage all match on these two values.
                int raceIDNumber = Converter.bytesToU16(packet[5], packet[4]);
                byte type = packet[1];

                // Checked before the fota-mode filter below, so a role-switch notice is seen even
                // without that bit.
                if (isDeviceRhoDone(raceIDNumber, packet, type)) {
                    logger.d(logTag, "state = RHO Done");
                    cancelRetryTimers();
                    stopLongPacketTimer();

                    // Expected role switch: the flow resumes by querying state again on a fresh
                    // thread instead of continuing the old queue.
                    if (doingRoleSwitch) {
                        doingRoleSwitch = false;
                        logger.d(logTag, "state = continue FOTA");
                        startThreadToQuery();
                        return true;
                    }

                    // A role switch that nobody asked for ends the flow; it is reported only while
                    // a transfer runs, and the cancel is sent unless one is already pending.
                    logger.e(logTag, "error = unexpected RHO; stop FOTA!");
                    doingCommit = false;
                    doingRoleSwitch = false;
                    if (is_fota_running) {
                        notifyAppListenerError("unexpected RHO");
                        notifyErrorCode(LorvevelFotaErrorEnum.UNEXPECTED_RHO);
                        if (mTimerSendCancelCmd != null) {
                            mTimerSendCancelCmd.cancel();
                            mTimerSendCancelCmd = null;
                            logger.d(logTag, "state = cancel mTimerSendCancelCmd");
                        }
                        notifyAppListenerError("Stopped unfinished FOTA stages");
                        host.unlockScheduler("LorvevelFOTA");
                        if (!cancelling) {
                            cancelFota(twsMode);
                        }
                    }
                    return false;
                }

                // once FOTA has started, only packets with bit 0x10 set in the first byte are handled
                if (RacePacket.isFotaStarted() && ((packet[0] & 0x10) != 0x10)) return false;

                // The cancel request was already answered and reported inside
                // isDeviceCancelRequest; here only the local timers, flags and scheduler lock are
                // torn down.
                if (isDeviceCancelRequest(raceIDNumber, packet, type)) {
                    deviceCancelled = true;
                    doingCommit = false;
                    doingRoleSwitch = false;
                    cancelRetryTimers();
                    stopLongPacketTimer();
                    host.unlockScheduler("LorvevelFOTA");
                    return true;
                }

                if (null == currentStage) {
                    logger.d(logTag, "state = mCurrentStage is null");
                    return false;
                }

                //skip it
                if (!currentStage.isExpectedResp(raceIDNumber, type)) return false;
                // A false result means the stage did not take the packet, for example a repeated
                // reply; nothing is advanced or re-armed.
                if (!currentStage.handleResp(raceIDNumber, packet, type)) {
                    logger.d(logTag, "state = may receive duplicate response; just skip it");
                    return true;
                }

                // A stage can stop itself while handling a reply; the rest of the queue is then
                // abandoned through cancelFota, which sends the cancel command 2 s later.
                if (currentStage.isStopped()) {
                    logger.d(logTag, "state = " + currentStage.getClass().getSimpleName() + " isStopped");
                    cancelRetryTimers();
                    stopLongPacketTimer();
                    if (mTimerSendCancelCmd != null) {
                        mTimerSendCancelCmd.cancel();
                        mTimerSendCancelCmd = null;
                        logger.d(logTag, "state = cancel mTimerSendCancelCmd");
                    }

                    notifyAppListenerError("Stopped unfinished FOTA stages");

                    host.unlockScheduler("LorvevelFOTA");
                    if (!cancelling) {
                        cancelFota(twsMode);
                    }
                    return true;
                }

                // A valid reply arrived, so the pending retry or response timeout is no longer
                // needed.
                cancelRetryTimers();

                // Called for its effect on the stage; the result is read through isErrorOccurred
                // on the next line.
                currentStage.isRespStatusSuccess();
                // On a stage error, the device is told to cancel with reason 1 and the queue is
                // emptied, so no later stage runs.
                if (currentStage.isErrorOccurred()) {

                    logger.d(logTag, "state = mCurrentStage isErrorOccurred");
                    stopLongPacketTimer();
                    currentStage.stop();

                    notifyAppListenerError(currentStage.getErrorCode().toString());
                    notifyErrorCode(currentStage.getErrorCode());

                    host.unlockScheduler("LorvevelFOTA");

                    sendCancelCmdByReason((byte) 1);
                    stagesQueue.clear();
                    return true;
                }

                // Progress inside the stage, which notifyProgress turns into an overall
                // percentage.
                int completed = currentStage.getCompletedTaskCount();
                int all = currentStage.getTotalTaskCount();

                notifyProgress(mProgressRoleIndex, currentStage, completed, all);

                // The stage still has work, so actionAfterStageNotCompleted decides whether to
                // send its next command now or wait.
                if (!currentStage.isCompleted()) {
                    actionAfterStageNotCompleted(type);
                    return true;
                }

                logger.d(logTag, "state = Completed: " + currentStage.getClass().getSimpleName());

                stopLongPacketTimer();

                // Skipped stages also count as completed, so stageCompleted can reach stageTotal
                // even when stages are dropped; if the single-flow compare stage returns
                // All_stages, its five registered stages are removed and stageCompleted grows by 1
                // + 5.
                stageCompleted++;
                String preStageClsName = currentStage.getClass().getSimpleName();

                SKIP_TYPE skipType = currentStage.getSkipType();
                logger.d(logTag, "variable = skipType: " + skipType.toString());

                LinkedList<FotaStage> skipStages = null;
                if (skipType != SKIP_TYPE.None) {
                    skipStages = currentStage.getStagesForSkip(skipType);

                    if (skipStages != null) {
                        stageCompleted += skipStages.size();
                    }
                }

                // Each skip type rebuilds the queue without the stages the finished stage
                // registered for it. For All_stages with no registered list, listeners get
                // INTERRUPTED but the queue is polled on unchanged; Sinlge_StateUpdate_stages with
                // no list also leaves the queue as it is.
                switch (skipType) {
                    case All_stages:
                        if (skipStages == null) {
                            notifyInterrupted("Interrupted: all partitions are the same, skip the other stages.");
                            break;
                        }
                        stagesQueue = reGenStageQueue2(skipType);
                        break;
                    case Compare_stages:
                    case Erase_stages:
                    case Program_stages:
                    case CompareErase_stages:
                    case Client_Erase_stages:
                    case WritePartnerStateCheckIntegrity_stages:
                        stagesQueue = reGenStageQueue2(skipType);
                        break;
                    case Sinlge_StateUpdate_stages:
                        if (skipStages != null) {
                            stagesQueue = reGenStageQueue2(skipType);
                        }
                        break;
                    default:
                        break;
                }

                // An empty queue here means the whole flow has finished.
                currentStage = (ILorvevelFotaStage) stagesQueue.poll();
                if (null != currentStage) {
                    notifyAppListnerStatus("Started: " + currentStage.getClass().getSimpleName());

                    currentStage.start();
                } else {
                    notifyAppListenerCompleted("Completed:" + preStageClsName);
                    fotaActive = false;
                }
                // The scheduler is released with the same "LorvevelFOTA" key after every handled
                // step. Every unlock in this class uses that one key.
                host.unlockScheduler("LorvevelFOTA");
                return true;
            } catch (Exception e) {
                logger.e(e);
                return true;
            } finally {
                if (mUnfairFlowLocker.isHeldByCurrentThread()) mUnfairFlowLocker.unlock();
            }
        }

        @Override
        public void onHostScheduleTimeout(TxScheduler.ITxScheduledData txScheduledItem) {
            if (currentStage != null) {
                if (isLongPacketMode()) {
                    startLongPacketTimer();
                    return;
                }
                startRspTimer();
            }
        }
    };

    /**
     * Connection lifecycle: onHostConnected initializes the host, onHostInitialized resumes the
     * flow, and onHostDisconnected decides whether the drop was expected (commit or role switch)
     * or a failure.
     */
    public HostStateListener hostStateListener = new HostStateListener() {
        @Override
        public void onHostConnected() {
            logger.d(logTag, "function = onHostConnected()");
            host.changeTransport(AbstractTransport.Type.H4);
            host.init();
        }

        @Override
        public void onHostDisconnected() {
            logger.d(logTag, "function = onHostDisconnected()");
            // All timers stop first so no retry fires against a closed link; the queue is dropped
            // because any stage in flight has lost its reply path.
            stopPingTimerTask2();
            cancelRetryTimers();
            stopLongPacketTimer();
            if (null != stagesQueue) {
                logger.d(logTag, "state = clear mStagesQueue");
                stagesQueue.clear();
                currentStage = null;
            }

            logger.d(logTag, "variable = mIsDoingRoleSwitch: " + doingRoleSwitch);
            logger.d(logTag, "variable = mIsDoingCommit: " + doingCommit);
            // A drop during commit is expected. With commitWithBattery, the link is reopened so
            // the state query can confirm the result; otherwise completion is final.
            if (doingCommit) {
                notifyFotaCompleted();
                if (commitWithBattery) {
                    host.reopen();
                } else {
                    fotaActive = false;
                }
            } else if (doingRoleSwitch) {
                // A drop during a role switch is expected too; the link is reopened and
                // onHostInitialized restarts the query.
                notifyRho();
                host.reopen();
            } else {
                // Any other drop while active is an abnormal disconnect; clearing the fota-started
                // flag turns off the 0x10 filter for the next session.
                if (fotaActive) {
                    fotaActive = false;
                    RacePacket.setIsFotaStarted(false);
                    notifyDisconnected();
                }
            }
        }

        @Override
        public void onHostError(int error) {
            logger.d(logTag, "function = onHostError(" + error + ")");
            // Only the app-layer listeners hear of it, as text carrying the error number.
            fotaActive = false;
            notifyAppListenerError("Connection Error: " + error);
        }

        @Override
        public void onHostInitialized() {
            logger.d(logTag, "function = onHostInitialized()");
            // Empty hook that a subclass can override to run before the flow resumes.
            onInitialize();
            // A cancel requested during a role switch was held back until now, when the link is up
            // again; it is sent with reason 0 and the flow ends.
            if (cancelling) {
                startSendCancelCmd((byte) 0x00);
                cancelling = false;
                doingRoleSwitch = false;
                fotaActive = false;
                return;
            }
            // Resumes by querying state again: after a commit that waits for a battery check,
            // after a role switch, or after any reconnect while a flow was active.
            if ((commitWithBattery && doingCommit) || doingRoleSwitch || fotaActive) {
                if (doingRoleSwitch) notifyRhoCompleted();
                startThreadToQuery();
            }
            doingRoleSwitch = false;
        }

        @Override
        public void onHostWaitingConnectable() {
        }
    };

    private Handler mHandler;
    public Context context;
    public LorvevelLinker linker;
    public LinkParam linkParam;

    /**
     * Builds its own linker; host and bdAddress stay unset until setBdAdress, and linkParam until
     * setLinkParam, which start() reads when no link is open yet.
     */
    public LorvevelFotaMgr1568(Context context, Handler handler) {
        mHandler = handler;
        this.context = context;
        init(new LorvevelLinker(context, handler));
    }

    /**
     * Reuses an existing linker and takes the context from it.
     */
    public LorvevelFotaMgr1568(LorvevelLinker linker, Handler handler) {
        mHandler = handler;
        this.context = linker.getContext();
        init(linker);
    }

    /**
     * Also binds to the host the linker already knows for the link address, through setBdAdress.
     */
    public LorvevelFotaMgr1568(LorvevelLinker linker, LinkParam linkParam, Handler handler) {
        mHandler = handler;
        this.context = linker.getContext();
        init(linker);
        this.linker = linker;
        this.linkParam = linkParam;
        setBdAdress(linkParam.getLinkAddress());
    }

    private void init(LorvevelLinker linker) {
        this.linker = linker;
        mAppLayerListeners = new LinkedList<>();
    }

    /**
     * Queues the dual-device state query: agent channel, battery of roles 0 and 1 (left out for a
     * negative threshold), versions of roles 0 and 1, then the dual state query, whose result
     * setAgentClientFotaState passes to handleTwsState.
     */
    public final void queryDualFotaInfo() {
        deviceCancelled = false;
        logger.d(logTag, "function = queryDualFotaInfo");

        renewStageQueue2();
        // With the fota-started flag cleared, the 0x10 filter in hostDataListener is off for the
        // replies to these queries.
        RacePacket.setIsFotaStarted(false);
        stagesQueue.offer(new FotaStage_00_CheckAgentChannel(this));

        if (batteryThreshold >= 0) {
            stagesQueue.offer(new FotaStage_00_TwsGetBatery(this, (byte) 0));
            stagesQueue.offer(new FotaStage_00_TwsGetBatery(this, (byte) 1));
        }

        stagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, (byte) 0));
        stagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, (byte) 1));
        stagesQueue.offer(new FotaStage_00_TwsQueryState(this));
        startPollStageQueue();
    }

    /**
     * Single-device counterpart: battery of role 0 unless the threshold is negative, version of
     * role 0, then the state query whose result reaches handleHistoryState through
     * setHistoryState.
     */
    public final void querySingleFotaInfo() {
        deviceCancelled = false;
        logger.d(logTag, "function = querySingleFotaInfo");

        renewStageQueue2();
        RacePacket.setIsFotaStarted(false);

        if (batteryThreshold >= 0) {
            stagesQueue.offer(new FotaStage_00_TwsGetBatery(this, (byte) 0));
        }
        stagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, (byte) 0));
        stagesQueue.offer(new FotaStage_00_QueryState(this));
        startPollStageQueue();
    }

    /**
     * Uses a 512 KB read part, so readPartLength becomes 524288.
     */
    public final void start(int batteryThreshold, boolean isBackgroundMode, boolean isTws, boolean isAdaptive) {
        start(batteryThreshold, isBackgroundMode, isTws, isAdaptive, 512);
    }

    /**
     * Leaves the transfer phase and sends the commit. The ping and retry timers stop and the
     * scheduler lock is released before the commit queue replaces whatever ran before. If the flow
     * lock stays busy for 5000 ms, the request is dropped.
     */
    public final void startCommitProcess() {
        try {
            if (mUnfairFlowLocker.tryLock() || mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {

                stopPingTimerTask2();
                cancelRetryTimers();
                stopLongPacketTimer();
                host.unlockScheduler("LorvevelFOTA");

                // Each commit or role-switch attempt from here counts toward the limit of 3.
                rhoOrCommitCounter = 0;

                if (twsMode) {
                    startTwsCommit();
                } else {
                    singleAction = SingleActionEnum.Commit;
                    startSingleCommit();
                }
                mProgressRoleIndex = AgentPartnerEnum.AGENT;
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (mUnfairFlowLocker.isHeldByCurrentThread()) mUnfairFlowLocker.unlock();
        }
    }

    /**
     * Starts the dual transfer from memory. The settings go into static FotaStage values that
     * every stage reads. Without a partner image, the agent bytes are sent to both devices, each
     * through its own stream.
     */
    public final void startDualFotaExt(byte[] agentBinaryFile, byte[] partnerBinaryFile, FotaDualSettings dualFotaSettings, int extReadPartLen) throws IllegalArgumentException {
        deviceCancelled = false;
        logger.d(logTag, "function = startDualFotaExt(...); Ver: 5.9.0.3");
        dualSettings = dualFotaSettings;

        // programInterval becomes the delay between polled commands and programSlidingWindow the
        // number of commands polled ahead; both are static, so they also apply to any other
        // manager instance.
        FotaStage.setDelayPollTime(dualFotaSettings.programInterval);
        FotaStage.setPrePollSize(dualSettings.programSlidingWindow);

        FotaStage.gPageCountOfWriteCmd = dualSettings.pageCountOfWriteFlashCmd;
        FotaStage.setExtReadPartLen(extReadPartLen);

        if (null == agentBinaryFile) {
            throw new IllegalArgumentException("file null");
        }

        fotaInputStream = new ByteArrayInputStream(agentBinaryFile);
        if (null != partnerBinaryFile) {
            fotaInputStreamPartner = new ByteArrayInputStream(partnerBinaryFile);
        } else {
            fotaInputStreamPartner = new ByteArrayInputStream(agentBinaryFile);
        }

        startTwsResumableEraseFotaV2StorageExt();
    }

    /**
     * Commit without a battery check, as a single FotaStage_05_Commit stage; doingCommit makes the
     * coming disconnect count as completion.
     */
    public final void startSingleCommit() {
        logger.d(logTag, "function = startSingleCommit()");
        deviceCancelled = false;
        doingCommit = true;

        renewStageQueue2();
        stagesQueue.offer(new FotaStage_05_Commit(this));
        stageTotal = stagesQueue.size();
        currentStage = (ILorvevelFotaStage) stagesQueue.poll();
        currentStage.start();
        rhoOrCommitCounter++;
    }

    /**
     * Opens the agent image from a file path; a missing file is reported as EXCEPTION and nothing
     * is queued.
     */
    public final void startSingleFotaExt(String agentFilePath, FotaSingleSettings singleFotaSettings, int extReadPartLen) {
        deviceCancelled = false;
        logger.d(logTag, "state = startSingleFotaExt Ver: 5.9.0.3");

        singleSettings = singleFotaSettings;
        FotaStage.setDelayPollTime(singleFotaSettings.programInterval);
        FotaStage.setPrePollSize(singleFotaSettings.programSlidingWindow);

        FotaStage.setExtReadPartLen(extReadPartLen);
        FotaStage.gPageCountOfWriteCmd = singleFotaSettings.pageCountOfWriteFlashCmd;

        // The previous stream is closed before it is replaced, so a restarted transfer does not
        // keep the old file open.
        closeStream(fotaInputStream);
        try {
            fotaInputStream = new PrivacyFileInputStream(new PrivacyFile(agentFilePath), 0);
        } catch (FileNotFoundException e) {
            logger.e(e);
            notifyAppListenerError(e.getMessage());
            notifyErrorCode(LorvevelFotaErrorEnum.EXCEPTION);
            return;
        }

        startResumableEraseProgramFotaV2StorageExt();
    }

    /**
     * Dual commit without a battery check, as a single FotaStageTwsCommit stage.
     */
    public final void startTwsCommit() {
        logger.d(logTag, "function = startTwsCommit()");
        deviceCancelled = false;
        doingCommit = true;

        renewStageQueue2();

        stagesQueue.offer(new FotaStageTwsCommit(this));

        stageTotal = stagesQueue.size();
        currentStage = (ILorvevelFotaStage) stagesQueue.poll();
        currentStage.start();
        rhoOrCommitCounter++;
    }

    /**
     * Resets every flow flag and counter, picks the transfer profile from the mode, and then
     * either queries state on the open link or connects and lets onHostInitialized run the query.
     * bdAddress must already be set for isConnected, and linkParam is needed when a connection has
     * to be made.
     */
    public final void start(int batteryThreshold, boolean isBackgroundMode, boolean isTws, boolean isAdaptive, int readPartLengthKb) {
        logger.d(logTag, "function = start()");
        is_fota_running = true;
        dualSettings.batteryThreshold = batteryThreshold;
        singleSettings.batteryThreshold = batteryThreshold;
        this.batteryThreshold = batteryThreshold;
        rhoOrCommitCounter = 0;
        dualAction = DualActionEnum.UNKNOWN;
        singleAction = SingleActionEnum.UNKNOWN;
        readPartLength = readPartLengthKb * 1024;
        twsMode = isTws;
        cancelling = false;
        doingCommit = false;
        doingRoleSwitch = false;
        deviceCancelled = false;
        commitWithBattery = false;
        RacePacket.setIsFotaStarted(false);
        adaptiveBgFota = false;

        // Background profile: page count from backgroundCmdCount, 200 ms between commands, and
        // long-packet mode with up to 3 commands in flight. Active profile: 2 pages per write
        // command, no delay and no long-packet mode.
        if (isBackgroundMode) {
            singleSettings.pageCountOfWriteFlashCmd = backgroundCmdCount;
            dualSettings.pageCountOfWriteFlashCmd = backgroundCmdCount;
            if (isAdaptive) {
                adaptiveBgFota = true;
                singleSettings.fotaMode = FotaModeId.Adaptive;
                dualSettings.fotaMode = FotaModeId.Adaptive;
            } else {
                singleSettings.fotaMode = FotaModeId.Background;
                dualSettings.fotaMode = FotaModeId.Background;
            }
            dualSettings.programInterval = 200;
            singleSettings.programInterval = 200;
            enableLongPacketMode(true);
            setLongPacketCmdCount(3);
            setLongPacketCmdDelay(200);
        } else {
            singleSettings.pageCountOfWriteFlashCmd = 2;
            dualSettings.pageCountOfWriteFlashCmd = 2;
            singleSettings.fotaMode = FotaModeId.Active;
            singleSettings.programInterval = 0;
            dualSettings.fotaMode = FotaModeId.Active;
            dualSettings.programInterval = 0;
            enableLongPacketMode(false);
            setLongPacketCmdCount(0);
            setLongPacketCmdDelay(0);
        }

        // The queue is emptied before the new run, so queryAfterConnected3 finds no leftovers and
        // does not return early.
        renewStageQueue2();
        fotaActive = true;

        // When already connected, the query runs right away; otherwise it runs later from
        // onHostInitialized, because fotaActive is now true.
        if (linker.isConnected(bdAddress)) {
            queryAfterConnected3();
            return;
        }

        // The state listener is passed with the connect call; both listeners are also added to the
        // returned host under the same logTag key.
        HashMap<String, HostStateListener> stateListeners = new HashMap<>();
        stateListeners.put(logTag, hostStateListener);
        bdAddress = linkParam.getLinkAddress();
        if (linkParam.getLinkType() == LinkTypeEnum.GATT_LE) {
            host = linker.connect((GattLinkParam) linkParam, stateListeners);
        } else {
            host = linker.connect((SppLinkParam) linkParam, stateListeners);
        }

        if (null != host) {
            host.addHostStateListener(logTag, hostStateListener);
            host.addHostDataListener(logTag, hostDataListener);
        }
    }

    /**
     * The threshold is stored first because querySingleFotaInfo reads it to decide whether to
     * queue the battery stage.
     */
    public final void querySingleFotaInfo(int batteryThreshold) {
        this.batteryThreshold = batteryThreshold;
        querySingleFotaInfo();
    }

    /**
     * Commit with an optional battery check: a negative threshold leaves out the battery stage;
     * otherwise role 0's battery is read before FotaStage_05_Commit.
     */
    public final void startSingleCommit(int batteryThreshold) {
        logger.d(logTag, "function = startSingleCommit(" + batteryThreshold + ")");
        deviceCancelled = false;
        doingCommit = true;
        singleSettings.batteryThreshold = batteryThreshold;
        this.batteryThreshold = batteryThreshold;

        renewStageQueue2();
        if (this.batteryThreshold >= 0) {
            stagesQueue.offer(new FotaStage_00_TwsGetBatery(this, (byte) 0));
        }
        stagesQueue.offer(new FotaStage_05_Commit(this));
        stageTotal = stagesQueue.size();
        currentStage = (ILorvevelFotaStage) stagesQueue.poll();
        currentStage.start();
        rhoOrCommitCounter++;
    }

    /**
     * Dual version: battery stages for roles 0 and 1 come before FotaStageTwsCommit unless the
     * threshold is negative.
     */
    public final void startTwsCommit(int batteryThreshold) {
        logger.d(logTag, "function = startTwsCommit(" + batteryThreshold + ")");
        deviceCancelled = false;
        doingCommit = true;
        dualSettings.batteryThreshold = batteryThreshold;
        this.batteryThreshold = batteryThreshold;

        renewStageQueue2();
        if (this.batteryThreshold >= 0) {
            stagesQueue.offer(new FotaStage_00_TwsGetBatery(this, (byte) 0));
            stagesQueue.offer(new FotaStage_00_TwsGetBatery(this, (byte) 1));
        }

        stagesQueue.offer(new FotaStageTwsCommit(this));
        stageTotal = stagesQueue.size();
        currentStage = (ILorvevelFotaStage) stagesQueue.poll();
        currentStage.start();
        rhoOrCommitCounter++;
    }

    /**
     * Stores the threshold that queryDualFotaInfo reads for its battery stages.
     */
    public final void queryDualFotaInfo(int batteryThreshold) {
        this.batteryThreshold = batteryThreshold;
        queryDualFotaInfo();
    }

    /**
     * File-path version of the dual transfer; the old agent and partner streams are closed first.
     * A null partner path opens a second stream on the agent file, so each device reads its own
     * copy. If an open fails, any stream already opened is closed and EXCEPTION is reported.
     */
    public final void startDualFotaExt(String agentFilePath, String partnerFilePath, FotaDualSettings dualFotaSettings, int extReadPartLen) throws IllegalArgumentException {
        logger.d(logTag, "function = startDualFotaExt(...); Ver:5.9.0.3");
        logger.d(logTag, "variable = agentFilePath: " + agentFilePath);
        logger.d(logTag, "variable = partnerFilePath: " + partnerFilePath);
        dualSettings = dualFotaSettings;
        deviceCancelled = false;

        FotaStage.setDelayPollTime(dualFotaSettings.programInterval);
        FotaStage.setPrePollSize(dualSettings.programSlidingWindow);

        FotaStage.gPageCountOfWriteCmd = dualSettings.pageCountOfWriteFlashCmd;
        FotaStage.setExtReadPartLen(extReadPartLen);

        if (null == agentFilePath) {
            throw new IllegalArgumentException("file path null");
        }

        closeStream(fotaInputStream);
        closeStream(fotaInputStreamPartner);
        try {
            fotaInputStream = new PrivacyFileInputStream(new PrivacyFile(agentFilePath), 0);
        } catch (Exception e) {
            logger.e(e);
            notifyAppListenerError(e.getMessage());
            notifyErrorCode(LorvevelFotaErrorEnum.EXCEPTION);
            return;
        }

        if (null != partnerFilePath) {
            try {
                fotaInputStreamPartner = new PrivacyFileInputStream(new PrivacyFile(partnerFilePath), 0);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                closeStream(fotaInputStream);
                notifyAppListenerError(e.getMessage());
                notifyErrorCode(LorvevelFotaErrorEnum.EXCEPTION);
                return;
            }
        } else {
            try {
                fotaInputStreamPartner = new PrivacyFileInputStream(new PrivacyFile(agentFilePath), 0);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                closeStream(fotaInputStream);
                notifyAppListenerError(e.getMessage());
                notifyErrorCode(LorvevelFotaErrorEnum.EXCEPTION);
                return;
            }
        }

        startTwsResumableEraseFotaV2StorageExt();
    }

    /**
     * In-memory single transfer; a null array throws IllegalArgumentException after the static
     * stage settings have already been applied.
     */
    public final void startSingleFotaExt(byte[] binaryFile, FotaSingleSettings singleFotaSettings, int extReadPartLen) {
        logger.d(logTag, "state = startSingleFotaExt Ver: 5.9.0.3");
        singleSettings = singleFotaSettings;

        FotaStage.setDelayPollTime(singleFotaSettings.programInterval);
        FotaStage.setPrePollSize(singleFotaSettings.programSlidingWindow);
        FotaStage.setExtReadPartLen(extReadPartLen);

        FotaStage.gPageCountOfWriteCmd = singleFotaSettings.pageCountOfWriteFlashCmd;

        if (null == binaryFile) {
            throw new IllegalArgumentException("file null");
        }

        fotaInputStream = new ByteArrayInputStream(binaryFile);
        startResumableEraseProgramFotaV2StorageExt();
    }

    /**
     * Sets commitWithBattery, so the link is reopened after the device drops it and the state
     * query reports the commit result; batteryCheck itself is not read.
     */
    public final void startCommitProcess(boolean batteryCheck) {
        commitWithBattery = true;
        startCommitProcess();
    }

    /**
     * Battery-checked commit: same teardown as startCommitProcess, but the commit queue begins
     * with battery stages unless batteryThreshold is negative.
     */
    public final void startCommitProcess(int batteryThreshold) {
        logger.d(logTag, "function = startCommitProcess: batteryThrd: " + batteryThreshold);

        try {
            if (!mUnfairFlowLocker.tryLock()) {
                if (!mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                    return;
                }
            }

            stopPingTimerTask2();
            cancelRetryTimers();
            stopLongPacketTimer();
            host.unlockScheduler("LorvevelFOTA");

            rhoOrCommitCounter = 0;

            commitWithBattery = true;
            if (twsMode) {
                startTwsCommit(batteryThreshold);
            } else {
                singleAction = SingleActionEnum.Commit;
                startSingleCommit(batteryThreshold);
            }
            mProgressRoleIndex = AgentPartnerEnum.AGENT;
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (mUnfairFlowLocker.isHeldByCurrentThread()) mUnfairFlowLocker.unlock();
        }
    }

    /**
     * Picks the next move for a stage that is not complete after a reply. With nothing left to
     * send, it waits 9000 ms for RetryTask. In long-packet mode it sends more only once every
     * outstanding reply is in. Otherwise it sends the next command only when the reply type
     * matches the stage's response type.
     */
    private void actionAfterStageNotCompleted(int type) {
        logger.d(logTag, "function = actionAfterStageNotCompleted(" + type + ")");

        if (currentStage.isCmdQueueEmpty()) {
            logger.d(logTag, "state = mCurrentStage isCmdQueueEmpty");

            mTimerForRetryTask = new Timer();
            mTimerForRetryTask.schedule(new RetryTask(), TIMEOUT_FOR_RETRY);

            return;
        }

        if (mIsLongPacketMode) {
            logger.d(logTag, "state = LongPacketMode");
            if (0 == currentStage.getWaitingRespCount()) {
                stopLongPacketTimer();
                logger.d(logTag, "state = send next LongPacket cmd");

                currentStage.pollCmdQueue();
            } else {
                logger.d(logTag, "state = WaitingRespCount= " + currentStage.getWaitingRespCount());
            }
            return;
        }

        if (type == currentStage.getRespType()) {
            logger.d(logTag, "state = send next cmd");
            currentStage.pollCmdQueue();
        }
    }

    /**
     * Stops the local flow and schedules the cancel command for 2 s later through CancelTask; a
     * cancel during commit is ignored.
     */
    private void cancelFota(boolean twsMode) {
        logger.d(logTag, "function = cancelFota(" + twsMode + ")");

        if (doingCommit) {
            logger.d(logTag, "variable = mIsDoingCommit: " + doingCommit);
            return;
        }

        logger.d("", "fota_step = cancel FOTA");

        // During a role switch the link is about to drop; cancelling makes CancelTask skip
        // sending, and onHostInitialized sends the cancel after the reconnect.
        if (doingRoleSwitch) cancelling = true;

        stopLongPacketTimer();
        cancelRetryTimers();

        // Any earlier scheduled cancel is replaced, so this method never leaves two CancelTasks
        // pending.
        if (mTimerSendCancelCmd != null) {
            mTimerSendCancelCmd.cancel();
            mTimerSendCancelCmd = null;
            logger.d(logTag, "state = cancel mTimerSendCancelCmd");
        }

        if (null != currentStage) {
            logger.d(logTag, "state = stopping: " + currentStage.getClass().getSimpleName());
            currentStage.stop();
        }

        if (null != stagesQueue) {
            stagesQueue.clear();
        }

        this.twsMode = twsMode;
        logger.d(logTag, "state = mTimerSendCancelCmd delay 2000ms");

        mTimerSendCancelCmd = new Timer();
        mTimerSendCancelCmd.schedule(new CancelTask(), 2000);
    }

    /**
     * Close failures are only logged, so callers can replace the stream either way.
     */
    private void closeStream(InputStream stream) {
        if (null == stream) return;
        try {
            stream.close();
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * Recognizes a cancel request from the device (type 0x5A, ID 0x1C03). Bytes 6 to 8 are read as
     * sender, recipient and reason. A response with status 0 is sent back, the local stage and
     * queue are stopped, and the three bytes are echoed in a notification before the reason is
     * mapped to an error code.
     */
    private boolean isDeviceCancelRequest(int race_id, byte[] packet, int race_type) {
        if (race_type == 0x5A && race_id == 0x1C03) {
            byte proto = packet[6];
            byte role = packet[7];
            byte reason = packet[8];

            String infoStr = String.format("sender:%02X; recipient:%02X; reason:%02X", proto, role, reason);
            logger.d(logTag, "notify = Device Cancel FOTA, race_id = 0x" + Converter.shortToHexStr((short) race_id) + ", race_type = 0x" + Converter.byte2HexStr((byte) race_type) + ", variable = " + infoStr);

            notifyAppListenerError(infoStr);

            RacePacket racePacket = new RacePacket(RacePacket.TYPE_RESPONSE, 0x1C03, new byte[]{0x00});
            host.send(racePacket.getRawFotaMode());

            if (null != currentStage) {
                currentStage.stop();
            }

            stagesQueue.clear();

            racePacket = new RacePacket(RacePacket.TYPE_NOTIFICATION, 0x1C03, new byte[]{proto, role, reason});
            host.send(racePacket.getRawFotaMode());

            // Reasons 0 to 4 each map to their own error; any other value gives
            // FotaCanceled_ByDevice_UnKnownReason.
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
            return true;
        }
        return false;
    }

    /**
     * Recognizes a role-switch notice: type 0x5A, ID 0x0900, a 16-bit module field from bytes 6
     * and 7 equal to 0x14, result in byte 8 and agent channel in byte 9. Only result 0 counts as
     * done and notifies listeners; any other result falls through as an ordinary packet.
     */
    private boolean isDeviceRhoDone(int race_id, byte[] packet, int race_type) {
        if (race_type == 0x5A && race_id == 0x0900) {
            if (Converter.bytesToShort(packet[7], packet[6]) != 0x14) {
                logger.d(logTag, "state = module is not 20");
                return false;
            }
            byte result = packet[8];
            byte agent = packet[9];

            String infoStr = "result: " + Converter.byte2HexStr(result) + "; agentChannel: " + Converter.byte2HexStr(agent);

            logger.d(logTag, "notify = RhoDone, race_id = 0x" + Converter.shortToHexStr((short) race_id) + ", race_type = 0x" + Converter.byte2HexStr((byte) race_type) + ", variable = " + infoStr);

            if (result == 0x00) {
                notifyRhoCompleted();
                return true;
            }
        }
        return false;
    }

    /**
     * Like the other app-layer notifiers below, it skips null entries and runs on whichever thread
     * raised the event.
     */
    private void notifyAgentIsRight(boolean isAgentRight) {
        logger.d(logTag, "function = notifyAgentIsRight(" + isAgentRight + ")");
        for (OnLorvevelFotaStatusClientAppListener mAppLayerListener : mAppLayerListeners) {
            if (null != mAppLayerListener) {
                mAppLayerListener.onAgentChannelReceived(isAgentRight);
            }
        }
    }

    private void notifyAppListenerCompleted(String info) {
        logger.d(logTag, "function = notifyAppListenerCompleted(" + info + ")");
        for (OnLorvevelFotaStatusClientAppListener mAppLayerListener : mAppLayerListeners) {
            if (null != mAppLayerListener) {
                mAppLayerListener.notifyCompleted(info);
            }
        }
    }

    private void notifyClientExistence(boolean isClientExisted) {
        for (OnLorvevelFotaStatusClientAppListener mAppLayerListener : mAppLayerListeners) {
        }
    }

    /**
     * Records the action as singleAction before informing listeners.
     */
    private void notifySingleAction(SingleActionEnum action) {
        singleAction = action;
        for (OnLorvevelFotaStatusClientAppListener mAppLayerListener : mAppLayerListeners) {
            if (null != mAppLayerListener) {
                mAppLayerListener.onAvailableSingleActionUpdated(action);
            }
        }
    }

    private void notifyStageEnum(byte role, String stateStr, int state) {
        for (OnLorvevelFotaStatusClientAppListener mAppLayerListener : mAppLayerListeners) {
            if (null != mAppLayerListener) {
                mAppLayerListener.notifyStateEnum(role, stateStr, state);
            }
        }
    }

    /**
     * Recovery after a reply timeout. A timed-out cancel stage ends the flow as USER_CANCELED. A
     * stage at its retry limit ends it with CMD_RETRY_FAIL and a cancel with reason 2. Otherwise
     * the scheduler is released and the stage re-sends from its command queue.
     */
    private void retryAction() {
        logger.d(logTag, "function = retryAction()");

        // With the link closed, recovery is left to the disconnect handler, so no retry is sent.
        if (!host.isOpened()) {
            logger.d(logTag, "state = device is disconnected");
            return;
        }

        if (null == currentStage) {
            logger.d(logTag, "state = mCurrentStage is null");
            return;
        }

        try {
            // The cancel stage is never retried; a timeout on it ends the flow as a user cancel.
            if (currentStage instanceof FotaStage_06_Cancel) {
                notifyAppListenerError("FOTA Cancelled by User");
                notifyErrorCode(LorvevelFotaErrorEnum.USER_CANCELED);

                host.unlockScheduler("LorvevelFOTA");

                fotaActive = false;
                return;
            }

            if (currentStage.isRetryUpToLimit()) {
                notifyAppListenerError(currentStage.getClass().getSimpleName() + " retry failed");
                notifyErrorCode(LorvevelFotaErrorEnum.CMD_RETRY_FAIL);
                sendCancelCmdByReason((byte) 2);
                host.unlockScheduler("LorvevelFOTA");
                fotaActive = false;
            } else {
                host.unlockScheduler("LorvevelFOTA");
                currentStage.prePoolCmdQueue();
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * Sends a cancel command with payload 0x07, role, reason, where role is 3 in dual mode and 1
     * otherwise; a dual retry failure sends 07 03 02. Clearing the commit and role-switch flags
     * keeps the coming disconnect from being taken as a finished commit or switch.
     */
    private void sendCancelCmdByReason(byte reason) {
        byte role = (twsMode) ? (byte) 3 : (byte) 1;

        doingRoleSwitch = false;
        doingCommit = false;

        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 0x1C03,
                new byte[]{0x07, role, reason});
        host.send(racePacket.getRawFotaMode());
    }

    /**
     * Ping tick from PingTask: the current stage is stopped and replaced by a single ping stage,
     * role 1 in dual mode and 0 otherwise. Pinging ends on disconnect, or when updateCounter
     * returns more than 3, which reports PING_FAIL.
     */
    private void sendPingReq() {
        logger.d(logTag, "function = sendPingReq()");

        if (!host.isOpened()) {
            logger.d(logTag, "error = Device is disconnected, so stop the ping task");
            stopPingTimerTask2();
            return;
        }

        int counter = FotaStageTwsPing.updateCounter();
        if (counter > MAX_PING_COUNT) {
            logger.d(logTag, "error = the No Resp Count of Ping: " + (counter - 1) + " is out of limit");
            stopPingTimerTask2();
            notifyErrorCode(LorvevelFotaErrorEnum.PING_FAIL);
            return;
        }

        if (null != currentStage) {
            currentStage.stop();
        }

        renewStageQueue2();

        if (twsMode) {
            stagesQueue.offer(new FotaStageTwsPing(this, (byte) 1));
        } else {
            stagesQueue.offer(new FotaStageTwsPing(this, (byte) 0));
        }

        startPollStageQueue();
    }

    /**
     * Runs the re-query on a new thread after 100 ms, so the packet or timer callback that asked
     * for it returns first; the old queue is dropped so queryAfterConnected3 does not treat it as
     * busy.
     */
    private void startThreadToQuery() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    logger.e(e);
                }
                if (null != stagesQueue) {
                    stagesQueue.clear();
                    currentStage = null;
                }
                queryAfterConnected3();
            }
        });
        t.start();
    }

    /**
     * Marks the run as no longer active and passes the error to every LorvevelFotaListener;
     * notifyErrorCode and notifyDisconnected both end up here.
     */
    public final void notifyError(LorvevelFotaErrorEnum error) {
        logger.d(logTag, "function = notifyError: error: " + error.toString());
        is_fota_running = false;
        for (LorvevelFotaListener listener : (List<LorvevelFotaListener>) listeners) {
            if (null != listener) {
                listener.onFailed(error);
            }
        }
    }

    public final void notifyRho() {
        logger.d(logTag, "function = notifyRHO");
        for (LorvevelFotaListener listener : (List<LorvevelFotaListener>) listeners) {
            if (null != listener) {
                listener.onRhoNotification();
            }
        }
    }

    public final void notifyRhoCompleted() {
        for (LorvevelFotaListener listener : (List<LorvevelFotaListener>) listeners) {
            if (null != listener) {
                listener.onRhoCompleted();
            }
        }
    }

    /**
     * Starts the state query matching twsMode unless stages are still queued;
     * onTransferStartNotification is sent only when no role switch is in progress.
     */
    public final void queryAfterConnected3() {
        logger.d(logTag, "function = queryAfterConnected()");

        // A non-empty queue means another flow is still pending, so this call is ignored rather
        // than running two queues.
        if (null != stagesQueue && !stagesQueue.isEmpty()) {
            logger.d(logTag, "state = mStagesQueue is not empty");
            return;
        }

        mProgressRoleIndex = AgentPartnerEnum.AGENT;

        if (twsMode) {
            queryDualFotaInfo();
        } else {
            querySingleFotaInfo();
        }

        if (!doingRoleSwitch) {
            for (LorvevelFotaListener listener : (List<LorvevelFotaListener>) listeners) {
                if (null != listener) {
                    listener.onTransferStartNotification();
                }
            }
        }
    }

    /**
     * Returns a new queue holding the remaining stages minus those the current stage registered
     * for skipType. Membership is tested with contains, so it depends on the same stage objects
     * being both queued and registered, as the flow builders do. With no registered list, the
     * queue is returned unchanged.
     */
    public final Queue reGenStageQueue2(SKIP_TYPE skipType) {
        logger.d(logTag, "function = reGenStageQueue(" + skipType + ")");

        Queue tmpQueue = new ConcurrentLinkedQueue<>();
        LinkedList<FotaStage> skipStages = currentStage.getStagesForSkip(skipType);

        if (null == skipStages) {
            return stagesQueue;
        }

        while (stagesQueue.size() > 0) {
            ILorvevelFotaStage stage = (ILorvevelFotaStage) stagesQueue.poll();

            if (skipStages.contains(stage)) {
                continue;
            }

            tmpQueue.add(stage);
        }

        return tmpQueue;
    }

    /**
     * Clears any old queue and its completed count, then installs an empty concurrent queue; every
     * flow builder calls this first.
     */
    public final void renewStageQueue2() {
        logger.d(logTag, "function = renewStageQueue()");
        if (null != stagesQueue) {
            stagesQueue.clear();
            stageCompleted = 0;
        }
        stagesQueue = new ConcurrentLinkedQueue<>();
    }

    /**
     * Starts the ping cycle that handleHistoryState and notifyDualAction2 launch once the image is
     * written. Any old cycle is stopped, the ping counter is reset, a partial wake lock is taken,
     * and PingTask is scheduled every 9 s.
     */
    public final void startPingTimerTask2() {
        logger.d(logTag, "function = startPingTimerTask()");
        try {
            if (!mUnfairFlowLocker.tryLock()) {
                if (!mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                    return;
                }
            }
            stopPingTimerTask2();

            // fotaActive is set so a disconnect during pinging is reported as abnormal.
            fotaActive = true;
            FotaStageTwsPing.resetCounter();

            mFotaPingTimer = new Timer();
            mFotaPingTimerTask = new PingTask();

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "MyApp::MyWakelockTag");

            // With this timeout, Android releases the wake lock after 10 minutes even if
            // stopPingTimerTask2 never runs.
            mWakeLock.acquire(10 * 60 * 1000L /* 10 minutes */);
            logger.d(logTag, "acquire WakeLock");

            // The first ping comes one period after start, then every 9 s at a fixed rate.
            mFotaPingTimer.scheduleAtFixedRate(mFotaPingTimerTask, PING_PERIOD, PING_PERIOD);
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (mUnfairFlowLocker.isHeldByCurrentThread()) mUnfairFlowLocker.unlock();
        }
    }

    /**
     * Starts the queue. stageTotal is read before the first poll, so it includes the stage started
     * here. The queue must not be empty: a null head would throw on start().
     */
    public final void startPollStageQueue() {
        logger.d(logTag, "function = startPollStagetQueue()");
        fotaActive = true;

        stageTotal = stagesQueue.size();
        stageCompleted = 0;

        currentStage = (ILorvevelFotaStage) stagesQueue.poll();
        currentStage.start();
    }

    /**
     * Arms a one-shot RetryTask after rspTimeoutMs, replacing any earlier retry or response timer;
     * if respLock stays busy for 3000 ms, nothing is armed.
     */
    public final void startRspTimerMs(int rspTimeoutMs) {
        try {
            if (!respLock.tryLock()) {
                if (!respLock.tryLock(tryLockTimeout, TimeUnit.MILLISECONDS)) {
                    return;
                }
            }
            cancelRetryTimers();
            logger.d(logTag, "timer = startRespTimer(" + rspTimeoutMs + ")");

            mTimerForRspTimeout = new Timer();
            mTimerForRspTimeout.schedule(new RetryTask(), rspTimeoutMs);
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (respLock.isHeldByCurrentThread()) respLock.unlock();
        }
    }

    /**
     * Stops the ping cycle and the current stage and releases the wake lock; the scheduler is
     * unlocked only when a ping timer existed.
     */
    public final void stopPingTimerTask2() {
        logger.d(logTag, "function = stopPingTimerTask()");
        try {
            if (!mUnfairFlowLocker.tryLock()) {
                if (!mUnfairFlowLocker.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                    return;
                }
            }
            if (null != currentStage) currentStage.stop();

            if (null != mFotaPingTimer) {
                mFotaPingTimer.cancel();
                mFotaPingTimer = null;
                host.unlockScheduler("LorvevelFOTA");
            }

            if (null != mFotaPingTimerTask) {
                mFotaPingTimerTask.cancel();
                mFotaPingTimerTask = null;
            }

            if (mWakeLock != null) {
                logger.d(logTag, "release WakeLock");
                mWakeLock.release();
                mWakeLock = null;
            }

        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (mUnfairFlowLocker.isHeldByCurrentThread()) mUnfairFlowLocker.unlock();
        }
    }

    /**
     * Cancels both retry timers; Timer.cancel does not stop a TimerTask that is already running.
     */
    public final void cancelRetryTimers() {
        try {
            if (!respLock.tryLock()) {
                if (!respLock.tryLock(tryLockTimeout, TimeUnit.MILLISECONDS)) {
                    return;
                }
            }

            if (null != mTimerForRetryTask) {
                mTimerForRetryTask.cancel();
                mTimerForRetryTask = null;
                logger.d(logTag, "timer = cancel mTimerForRetryTask");
            }

            if (null != mTimerForRspTimeout) {
                mTimerForRspTimeout.cancel();
                mTimerForRspTimeout = null;
                logger.d(logTag, "timer = cancel mTimerForRspTimeout");
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (respLock.isHeldByCurrentThread()) respLock.unlock();
        }
    }

    /**
     * User cancel: pinging stops first, then the normal cancel path runs with the current mode.
     */
    public final void cancel() {
        logger.d(logTag, "function = cancel()");
        stopPingTimerTask2();
        cancelFota(twsMode);
    }

    /**
     * Cancels as a single-device flow; cancelFota also sets twsMode to false.
     */
    public final void cancelSingleFota() {
        cancelFota(false);
    }

    @Override
    public final boolean checkAgentIsRight() {
        return mIsAgentRight;
    }

    /**
     * Drops the LorvevelFotaListener list only; app-layer listeners stay registered.
     */
    public final void close() {
        listeners.clear();
        linker.releaseResource(bdAddress);
    }

    /**
     * Stops all timers and detaches both listeners from the host by logTag; the link is not closed
     * here.
     */
    public final void destroy() {
        logger.d(logTag, "function = destroy()");
        stopPingTimerTask2();
        fotaActive = false;

        cancelRetryTimers();
        stopLongPacketTimer();

        if (null != host) {
            host.removeHostStateListener(logTag);
            host.removeHostDataListener(logTag);
        }
    }

    /**
     * Queues one FotaStageRoleSwitch stage. The agent channel flag is saved so setAgentIsRight can
     * detect the switch. The fourth attempt since the counter was reset (counter 4 > 3) fails with
     * RHO_FAIL and leaves the queue empty.
     */
    public final void doRoleSwitch() {
        logger.d(logTag, "function = doRoleSwitch()");
        deviceCancelled = false;
        doingRoleSwitch = true;
        mIsAgentRightBeforeRHO = mIsAgentRight;

        rhoOrCommitCounter++;

        renewStageQueue2();
        if (rhoOrCommitCounter > 3) {
            notifyAppListenerError("RHO more than 3 times");
            notifyErrorCode(LorvevelFotaErrorEnum.RHO_FAIL);
            return;
        }

        stagesQueue.offer(new FotaStageRoleSwitch(this));
        startPollStageQueue();
    }

    public void enableFileSystemQuery(boolean enable) {
    }

    @Override
    public final void enableLongPacketMode(boolean isLongPacketMode) {
        mIsLongPacketMode = isLongPacketMode;
    }

    /**
     * Looks the enum up by its own ordinal, which is always within values(), and asks FotaErrorMsg
     * for the text.
     */
    public final String findErrorMsg(LorvevelFotaErrorEnum error) {
        LorvevelFotaErrorEnum[] errors = LorvevelFotaErrorEnum.values();
        if (error.ordinal() < errors.length) {
            return FotaErrorMsg.findErrorMsg(errors[error.ordinal()]);
        }
        return "Unknown Error";
    }

    @Override
    public final int getBatteryThrd() {
        logger.d(logTag, "function = getBatteryThrd()");
        logger.d(logTag, "variable = mBatteryThrd: " + batteryThreshold);
        return batteryThreshold;
    }

    @Override
    public final SKIP_TYPE getClientSkipType() {
        return mClientSkipType;
    }

    @Override
    public final int getFlowLockerTimeout() {
        return TIMEOUT_FLOW_LOCKER;
    }

    @Override
    public final FotaDualSettings getFotaDualSettings() {
        return dualSettings;
    }

    @Override
    public final InputStream getFotaInputStream() {
        return fotaInputStream;
    }

    @Override
    public final InputStream getFotaInputStreamPartner() {
        return fotaInputStreamPartner;
    }

    /**
     * Narrowed to int from the long field.
     */
    public final int getFotaInputStreamSize() {
        return (int) mFotaInputStreamSize;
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
    public final int getFotaPartitionStartAddress() {
        return mFotaPartitionStartAddress;
    }

    @Override
    public final int getFotaPartitionStartAddressPartner() {
        return mFotaPartitionStartAddressPartner;
    }

    @Override
    public final FotaSingleSettings getFotaSingleSettings() {
        return singleSettings;
    }

    public final int getFotaStagePrePollSize() {
        return FotaStage.getPrePollSize();
    }

    @Override
    public final byte getFotaStorageType() {
        return mFotaStorageType;
    }

    @Override
    public final AbstractHost getHost() {
        return host;
    }

    public final LinkParam getLinkParam() {
        return linkParam;
    }

    @Override
    public final int getLongPacketCmdCount() {
        return mLongPacketCmdCount;
    }

    public final byte getPowerMode() {
        return mPowerMode;
    }

    /**
     * Queues only the agent version stage, with the fota-started flag cleared.
     */
    public final void getSingleFwVersion() {
        deviceCancelled = false;
        logger.d(logTag, "function = getSingleFwVersion()");

        renewStageQueue2();
        RacePacket.setIsFotaStarted(false);
        stagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, AgentPartnerEnum.AGENT.getId()));
        startPollStageQueue();
    }

    /**
     * Queues the agent and then the partner version stages.
     */
    public final void getTwsFwVersion() {
        deviceCancelled = false;
        logger.d(logTag, "function = getTwsFwVersion()");

        renewStageQueue2();
        RacePacket.setIsFotaStarted(false);
        stagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, AgentPartnerEnum.AGENT.getId()));
        stagesQueue.offer(new FotaStage_00_GetAgentClientVersion(this, AgentPartnerEnum.PARTNER.getId()));
        startPollStageQueue();
    }

    @Override
    public final ReentrantLock getUnfairFlowLocker() {
        return mUnfairFlowLocker;
    }

    @Override
    public final boolean isAdaptiveBGFOTA() {
        return adaptiveBgFota;
    }

    /**
     * Only stages still waiting count; the running stage has already been polled out, so this
     * returns false while the last stage runs.
     */
    public final boolean isBusy() {
        return (null != stagesQueue && 0 != stagesQueue.size());
    }

    public final boolean isConnnected() {
        return host.isOpened();
    }

    @Override
    public final boolean isLongPacketMode() {
        return mIsLongPacketMode;
    }

    @Override
    public final void notifyAppListenerError(String info) {
        logger.d("", "fota_step = Error, error = " + info);
        for (OnLorvevelFotaStatusClientAppListener mAppLayerListener : mAppLayerListeners) {
            if (null != mAppLayerListener) {
                mAppLayerListener.notifyError(info);
            }
        }
    }

    public final void notifyAppListnerStatus(String info) {
        logger.d(logTag, "function = notifyAppListnerStatus(" + info + ")");
        for (OnLorvevelFotaStatusClientAppListener mAppLayerListener : mAppLayerListeners) {
            if (null != mAppLayerListener) {
                mAppLayerListener.notifyStatus(info);
            }
        }
    }

    @Override
    public final void notifyBatteryStatus(byte role, int soc) {
        logger.d(logTag, "function = notifyBatteryStatus(" + Converter.byte2HexStr(role) + "; " + soc + ")");
        for (OnLorvevelFotaStatusClientAppListener mAppLayerListener : mAppLayerListeners) {
            if (null != mAppLayerListener) {
                mAppLayerListener.onBatteryStatusReceived(role, soc);
            }
        }
    }

    @Override
    public final void notifyErrorCode(LorvevelFotaErrorEnum error) {
        logger.d(logTag, "function = notifyErrorCode");
        notifyError(error);
    }

    /**
     * In long-packet mode, the device-reported value replaces the delay between polled commands;
     * listeners always get the value.
     */
    @Override
    public final void notifyTransmitInterval(byte role, short pktLen) {
        logger.d(logTag, String.format(Locale.US, "function = notifyTransmitInterval(%02X, %d)", role, pktLen));
        if (isLongPacketMode()) {
            FotaStage.setDelayPollTime(pktLen);
        }
        for (OnLorvevelFotaStatusClientAppListener appLayerListener : mAppLayerListeners) {
            if (null != appLayerListener) {
                appLayerListener.onTransmitIntervalUpdated(role, pktLen);
            }
        }
    }

    /**
     * Maps a stage to its slice of the 0 to 100 progress bar. Erase gets a share proportional to
     * its command count, but only when there are more than 20 erase commands; program takes the
     * rest up to 99, and the integrity check the last 1. With 30 erase and 270 write commands, 30
     * / 300 * 100 = 10, so erase is 0 to 10 and program 10 to 99. With 20 or fewer erase commands,
     * program spans 0 to 99 and erase is not reported. Other stages return start -1.
     */
    public final StartPortion getStagePortion(ILorvevelFotaStage stage) {
        int eraseStageSpan;

        if (FotaStage.gRealEraseCmdCount > 20) {
            float eraseCmdCount = FotaStage.gRealEraseCmdCount;
            // Float division keeps the fraction and the cast truncates: 25 erase and 250 write
            // commands give 9.09, so the erase span is 9.
            eraseStageSpan = (int) (eraseCmdCount / (FotaStage.gTotalWriteCmdCount + eraseCmdCount) * 100.0f);
        } else {
            eraseStageSpan = 0;
        }

        if (stage instanceof FotaStage_21_TwsDiffFlashPartitionEraseStorage && FotaStage.gRealEraseCmdCount > 20) {
            return new StartPortion(0, eraseStageSpan);
        }
        if (stage instanceof FotaStage_22_TwsProgramDiffFotaStorage) {
            return new StartPortion(eraseStageSpan, 99 - eraseStageSpan);
        }
        if (stage instanceof FotaStage_04_CheckIntegrity) {
            return new StartPortion(99, 1);
        }
        if (stage instanceof FotaStage_11_DiffFlashPartitionEraseStorage && FotaStage.gRealEraseCmdCount > 20) {
            return new StartPortion(0, eraseStageSpan);
        }
        if (stage instanceof FotaStage_12_ProgramDiffFotaStorage) {
            return new StartPortion(eraseStageSpan, 99 - eraseStageSpan);
        }

        //skip other stages
        return new StartPortion(-1, 0);
    }

    /**
     * Acts on the single-device state read back from the device, 1000 ms later on mHandler. 0x0211
     * is the value the last write-state stage of the single flow writes, so it starts the ping
     * cycle and reports onTransferCompleted. Any other value either reports a commit result, when
     * a commit was running, or starts the transfer if none has been started yet.
     */
    public final void handleHistoryState() {
        logger.d(logTag, "function = handleQueriedStates()");
        logger.d(logTag, "state = historyState: " + historyState);

        // Cleared here; the step that follows (transfer, ping or result) sets or clears it again.
        fotaActive = false;
        commitWithBattery = false;

        final int history = historyState;
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (0x0211 != history) {
                    logger.d(logTag, "state = mActingSingleAction: " + singleAction);
                    logger.d(logTag, "state = mIsDoingCommit: " + doingCommit);
                    // When StartFota is already the action, a non-0x0211 state is ignored, so
                    // another query does not start a second transfer.
                    if (SingleActionEnum.StartFota != singleAction) {
                        if (doingCommit) {
                            fotaActive = false;
                            doingCommit = false;
                            filePath = null;
                            binaryFile = null;
                            singleAction = SingleActionEnum.UNKNOWN;
                            logger.d(logTag, "state = mActingSingleAction: " + singleAction);

                            is_fota_running = false;
                            // After a commit, 0x0101 is reported as onDeviceRebooted and any other
                            // state as COMMIT_FAIL.
                            if (history == 0x0101) {
                                notifyDeviceRebooted();
                            } else {
                                notifyError(LorvevelFotaErrorEnum.COMMIT_FAIL);
                            }
                        } else {
                            singleAction = SingleActionEnum.StartFota;
                            if (flashOperationAllowed) {
                                // filePath wins over binaryFile; with neither set, the flow stays
                                // idle.
                                if (null != filePath) {
                                    startSingleFotaExt(filePath, singleSettings, readPartLength);
                                } else if (null != binaryFile) {
                                    startSingleFotaExt(binaryFile, singleSettings, readPartLength);
                                } else {
                                    logger.d(logTag, "state = Both mFilePath and mBinayFile are null");
                                }
                            } else {
                                logger.d(logTag, "state = mIsFlashOperationAllowed: " + flashOperationAllowed);
                            }
                        }
                    }
                } else {
                    startPingTimerTask2();
                    for (LorvevelFotaListener listener : (List<LorvevelFotaListener>) listeners) {
                        if (null != listener) {
                            listener.onTransferCompleted();
                        }
                    }
                }
            }
        };

        mHandler.postDelayed(task, 1000);
    }

    /**
     * Register a listener to be invoked when the FOTA progress changed.
     *
     * @param listener to be invoked.
     */
    public final void registerLorvevelOtaListener(LorvevelFotaListener listener) {
        // Duplicates are ignored here, whereas registerListener adds the same listener again and
        // it is then called twice.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public final void registerListener(OnLorvevelFotaStatusClientAppListener listener) {
        mAppLayerListeners.add(listener);
    }

    /**
     * Chooses the next dual action from the two state words; 0x0311 is the value the dual flows'
     * check-integrity write-state stages write. If both are 0x0311: commit when a transfer was the
     * acting action, otherwise start one. If only the agent is 0x0311: role switch after a
     * transfer, otherwise start one. Any other case starts a transfer, and notifyDualAction2 drops
     * a repeated StartFota.
     */
    public final void handleTwsState() {
        logger.d(logTag, "function = handleTwsQueriedStates()");
        logger.d(logTag, "state = mAgentFotaState: " + agentFotaState);
        logger.d(logTag, "state = mPartnerFotaState: " + partnerFotaState);

        fotaActive = false;
        commitWithBattery = false;

        if (agentFotaState == 0x0311) {
            if (partnerFotaState == 0x0311) {
                if (DualActionEnum.StartFota == dualAction)
                    notifyDualAction2(DualActionEnum.TwsCommit);
                else
                    notifyDualAction2(DualActionEnum.StartFota);
            } else {
                if (DualActionEnum.StartFota == dualAction) {
                    // Left true for the role switch, so onHostInitialized queries state again
                    // after the reconnect.
                    fotaActive = true;
                    notifyDualAction2(DualActionEnum.RoleSwitch);
                } else
                    notifyDualAction2(DualActionEnum.StartFota);
            }
        } else {
            notifyDualAction2(DualActionEnum.StartFota);
        }
    }

    @Override
    public final void setAgentClientFotaState(byte[] agentState, byte[] partnerState) {
        String infoStr;
        infoStr = Converter.byte2HexStr(agentState);
        logger.d(logTag, "RACE_FOTA_DUAL_DEVICES_QUERY_STATE agent state: " + infoStr);
        notifyStageEnum(AgentPartnerEnum.AGENT.getId(), infoStr, Converter.bytesToU16(agentState[1], agentState[0]));

        infoStr = Converter.byte2HexStr(partnerState);
        logger.d(logTag, "RACE_FOTA_DUAL_DEVICES_QUERY_STATE partner state: " + infoStr);
        notifyStageEnum(AgentPartnerEnum.PARTNER.getId(), infoStr, Converter.bytesToU16(partnerState[1], partnerState[0]));

        agentFotaState = ((agentState[0] & 0xff) | ((agentState[1] & 0xff) << 8));
        partnerFotaState = ((partnerState[0] & 0xff) | ((partnerState[1] & 0xff) << 8));
        handleTwsState();
    }

    @Override
    public final void setAgentIsRight(boolean isAgentRight) {
        mIsAgentRight = isAgentRight;
        if (this.doingRoleSwitch && mIsAgentRightBeforeRHO != isAgentRight) {
            this.doingRoleSwitch = false;
            notifyRhoCompleted();
        }

        notifyAgentIsRight(isAgentRight);
    }

    @Override
    public final void setAgentVersion(byte[] agentVersion) {
        // The version bytes are converted to text by Converter before listeners receive them under
        // the agent role id.
        mAgentVersion = Converter.hexToAsciiString(agentVersion);
        for (OnLorvevelFotaStatusClientAppListener mAppLayerListener : mAppLayerListeners) {
            if (null != mAppLayerListener) {
                mAppLayerListener.onVersionReceived(AgentPartnerEnum.AGENT.getId(), mAgentVersion);
            }
        }
    }

    public final void setBackgroundModCmdCount(int count) {
        backgroundCmdCount = count;
    }

    public void setBatteryThrd(int batteryThrd) {
        logger.d(logTag, "set battery thrd: " + batteryThrd);
        batteryThreshold = batteryThrd;
    }

    /**
     * Binds to the host the linker already has for this address and attaches both listeners under
     * logTag; host stays null if the linker has none.
     */
    public final void setBdAdress(String bdAddress) {
        this.bdAddress = bdAddress;

        host = linker.getHost(bdAddress);

        if (null != host) {
            host.addHostStateListener(logTag, hostStateListener);
            host.addHostDataListener(logTag, hostDataListener);
        }
    }

    public final void setBinaryFile(byte[] binaryFile) {
        this.binaryFile = binaryFile;
    }

    @Override
    public final void setClientSkipType(SKIP_TYPE skipType) {
        mClientSkipType = skipType;
    }

    @Override
    public final void setClientVersion(byte[] clientVersion) {
        mClientVersion = Converter.hexToAsciiString(clientVersion);
        for (OnLorvevelFotaStatusClientAppListener mAppLayerListener : mAppLayerListeners) {
            if (null != mAppLayerListener) {
                mAppLayerListener.onVersionReceived(AgentPartnerEnum.PARTNER.getId(), mClientVersion);
            }
        }
    }

    public final void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public final void setFlashOperationAllowed(boolean flashOperationAllowed) {
        this.flashOperationAllowed = flashOperationAllowed;
    }

    @Override
    public final void setFotaPartitionLength(int fotaPartitionLength) {
        mFotaPartitionLength = fotaPartitionLength;
    }

    @Override
    public final void setFotaPartitionLengthPartner(int fotaPartitionLengthPartner) {
        mFotaPartitionLengthPartner = fotaPartitionLengthPartner;
    }

    @Override
    public final void setFotaPartitionStartAddress(int fotaPartitionStartAddress) {
        mFotaPartitionStartAddress = fotaPartitionStartAddress;
    }

    @Override
    public final void setFotaPartitionStartAddressPartner(int fotaPartitionStartAddressPartner) {
        mFotaPartitionStartAddressPartner = fotaPartitionStartAddressPartner;
    }

    public final void setFotaStagePrePollSize(int prePollSize) {
        FotaStage.setPrePollSize(prePollSize);
    }

    @Override
    public final void setFotaStorageType(byte fotaStorageType) {
        mFotaStorageType = fotaStorageType;
    }

    /**
     * Reads the single-device state little-endian, so {0x11, 0x02} gives 0x0211, and passes it to
     * handleHistoryState.
     */
    @Override
    public final void setHistoryState(byte[] historyState) {
        String infoStr;

        infoStr = Converter.byte2HerStrReverse(historyState);
        logger.d("", "fota_step = agent state: " + infoStr);

        notifyStageEnum(AgentPartnerEnum.AGENT.getId(), infoStr, Converter.bytesToU16(historyState[1], historyState[0]));

        this.historyState = ((historyState[0] & 0xff) | ((historyState[1] & 0xff) << 8));
        handleHistoryState();
    }

    public final void setLinkParam(LinkParam linkParam) {
        this.linkParam = linkParam;
    }

    public final void setLongPacketCmdCount(int count) {
        mLongPacketCmdCount = count;
    }

    /**
     * Stored in FotaStage as the static poll delay, the same value the settings' programInterval
     * sets.
     */
    public final void setLongPacketCmdDelay(int delayInterval) {
        FotaStage.setDelayPollTime(delayInterval);
    }

    public final void setPageCountOfEachWriteCmd(int pageCount) {
        singleSettings.pageCountOfWriteFlashCmd = pageCount;
        dualSettings.pageCountOfWriteFlashCmd = pageCount;
    }

    @Override
    public final void setPartitionId(byte partitionId) {
        mPartitionId = partitionId;
    }

    @Override
    public final void setProgressRoleIndex(AgentPartnerEnum mProgressRoleIndex) {
        LorvevelFotaMgr1568.mProgressRoleIndex = mProgressRoleIndex;
    }

    /**
     * Restarts the long-packet watchdog thread after stopping any running one; gives up if
     * longPacketLock stays busy for 5000 ms.
     */
    @Override
    public final void startLongPacketTimer() {
        try {
            if (!longPacketLock.tryLock()) {
                if (!longPacketLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                    return;
                }
            }
            stopLongPacketTimer();
            mTimerForLongPacket = new LongPacketTimer();
            mTimerForLongPacket.start();
            logger.d(logTag, "timer = new LongPacketTimer start()");
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (longPacketLock.isHeldByCurrentThread()) longPacketLock.unlock();
        }
    }

    /**
     * Builds the single-device transfer queue: inquiry, start, transmit-interval query,
     * erase-status query, compare, start transaction, state 0x0200, erase, states 0x0201 and
     * 0x0210, program, integrity check, state 0x0211 and a final state query. The skip lists below
     * let the query and compare stages drop work that is already done.
     */
    public final void startResumableEraseProgramFotaV2Storage() {
        deviceCancelled = false;

        renewStageQueue2();
        stagesQueue.offer(new FotaStage_00_InquiryFota(this));
        stagesQueue.offer(new FotaStage_00_Start(this, false));
        stagesQueue.offer(new FotaStage_07_TwsQueryTransmitInterval(this, (byte) 0));

        FotaStage queryStage = new FotaStage_13_GetPartitionEraseStatusStorage(this);
        FotaStage compareStage = new FotaStage_14_ComparePartitionV2Storage(this);
        FotaStage_WriteState writeStateAfterErasing = new FotaStage_WriteState(this, (short) 0x0200);
        FotaStage_11_DiffFlashPartitionEraseStorage eraseDiffFlashPartition = new FotaStage_11_DiffFlashPartitionEraseStorage(this);
        FotaStage_WriteState writeStateAfterProgramming = new FotaStage_WriteState(this, (short) 0x0201);
        FotaStage_WriteState writeStateAfterRejectProgramming = new FotaStage_WriteState(this, (short) 0x0210);
        FotaStage_12_ProgramDiffFotaStorage programDiffFlash = new FotaStage_12_ProgramDiffFotaStorage(this);
        FotaStage_04_CheckIntegrity checkIntegrity = new FotaStage_04_CheckIntegrity(this, (byte) 0);
        FotaStage_WriteState writeStateAfterProgEnded = new FotaStage_WriteState(this, (short) 0x0211);
        FotaStage_00_QueryState queryState = new FotaStage_00_QueryState(this);

        // The query stage can skip just compare (Compare_stages), or compare plus the erase state
        // and erase (CompareErase_stages). The compare stage can skip erase (Erase_stages) or,
        // with All_stages, everything through program, which leaves start transaction, integrity
        // check, state 0x0211 and the final query.
        queryStage.addStageForPartialSkip(SKIP_TYPE.Compare_stages, compareStage);
        queryStage.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, compareStage);
        queryStage.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, writeStateAfterErasing);
        queryStage.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, eraseDiffFlashPartition);

        compareStage.addStageForPartialSkip(SKIP_TYPE.Erase_stages, writeStateAfterErasing);
        compareStage.addStageForPartialSkip(SKIP_TYPE.Erase_stages, eraseDiffFlashPartition);

        compareStage.addStageForPartialSkip(SKIP_TYPE.All_stages, writeStateAfterErasing);
        compareStage.addStageForPartialSkip(SKIP_TYPE.All_stages, eraseDiffFlashPartition);
        compareStage.addStageForPartialSkip(SKIP_TYPE.All_stages, writeStateAfterProgramming);
        compareStage.addStageForPartialSkip(SKIP_TYPE.All_stages, writeStateAfterRejectProgramming);
        compareStage.addStageForPartialSkip(SKIP_TYPE.All_stages, programDiffFlash);

        // The same objects registered above are queued here; reGenStageQueue2 removes them with
        // contains, so new instances would not be skipped.
        stagesQueue.offer(queryStage);
        stagesQueue.offer(compareStage);
        stagesQueue.offer(new FotaStage_01_StartTranscation(this));
        stagesQueue.offer(writeStateAfterErasing);
        stagesQueue.offer(eraseDiffFlashPartition);
        stagesQueue.offer(writeStateAfterProgramming);
        stagesQueue.offer(writeStateAfterRejectProgramming);
        stagesQueue.offer(programDiffFlash);
        stagesQueue.offer(checkIntegrity);
        stagesQueue.offer(writeStateAfterProgEnded);
        stagesQueue.offer(queryState);
        startPollStageQueue();
    }

    /**
     * Same flow as startResumableEraseProgramFotaV2Storage, but with the Ext variants of the
     * erase-status query and compare stages; the startSingleFotaExt entry points use it.
     */
    public final void startResumableEraseProgramFotaV2StorageExt() {
        logger.d(logTag, "function = startResumableEraseProgramFotaV2StorageExt()");

        renewStageQueue2();
        stagesQueue.offer(new FotaStage_00_InquiryFota(this));
        stagesQueue.offer(new FotaStage_00_Start(this, false));
        stagesQueue.offer(new FotaStage_07_TwsQueryTransmitInterval(this, (byte) 0));

        FotaStage queryStage = new FotaStage_13_GetPartitionEraseStatusStorageExt(this);
        FotaStage compareStage = new FotaStage_14_ComparePartitionV2StorageExt(this);
        FotaStage_WriteState writeStateAfterErasing = new FotaStage_WriteState(this, (short) 0x0200);
        FotaStage_11_DiffFlashPartitionEraseStorage eraseDiffFlashPartition = new FotaStage_11_DiffFlashPartitionEraseStorage(this);
        FotaStage_WriteState writeStateAfterProgramming = new FotaStage_WriteState(this, (short) 0x0201);
        FotaStage_WriteState writeStateAfterRejectProgramming = new FotaStage_WriteState(this, (short) 0x0210);
        FotaStage_12_ProgramDiffFotaStorage programDiffFlash = new FotaStage_12_ProgramDiffFotaStorage(this);
        FotaStage_04_CheckIntegrity checkIntegrity = new FotaStage_04_CheckIntegrity(this, (byte) 0);
        FotaStage_WriteState writeStateAfterProgEnded = new FotaStage_WriteState(this, (short) 0x0211);
        FotaStage_00_QueryState queryState = new FotaStage_00_QueryState(this);

        queryStage.addStageForPartialSkip(SKIP_TYPE.Compare_stages, compareStage);
        queryStage.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, compareStage);
        queryStage.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, writeStateAfterErasing);
        queryStage.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, eraseDiffFlashPartition);

        compareStage.addStageForPartialSkip(SKIP_TYPE.Erase_stages, writeStateAfterErasing);
        compareStage.addStageForPartialSkip(SKIP_TYPE.Erase_stages, eraseDiffFlashPartition);

        compareStage.addStageForPartialSkip(SKIP_TYPE.All_stages, writeStateAfterErasing);
        compareStage.addStageForPartialSkip(SKIP_TYPE.All_stages, eraseDiffFlashPartition);
        compareStage.addStageForPartialSkip(SKIP_TYPE.All_stages, writeStateAfterProgramming);
        compareStage.addStageForPartialSkip(SKIP_TYPE.All_stages, writeStateAfterRejectProgramming);
        compareStage.addStageForPartialSkip(SKIP_TYPE.All_stages, programDiffFlash);

        stagesQueue.offer(queryStage);
        stagesQueue.offer(compareStage);
        stagesQueue.offer(new FotaStage_01_StartTranscation(this));
        stagesQueue.offer(writeStateAfterErasing);
        stagesQueue.offer(eraseDiffFlashPartition);
        stagesQueue.offer(writeStateAfterProgramming);
        stagesQueue.offer(writeStateAfterRejectProgramming);
        stagesQueue.offer(programDiffFlash);
        stagesQueue.offer(checkIntegrity);
        stagesQueue.offer(writeStateAfterProgEnded);
        stagesQueue.offer(queryState);
        startPollStageQueue();
    }

    @Override
    public final boolean startRspTimer() {
        if (null != currentStage) {
            startRspTimerMs(currentStage.getRspTimeoutMs());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces the queue with a single cancel stage; if that stage times out, retryAction reports
     * USER_CANCELED.
     */
    public final void startSendCancelCmd(byte reason) {
        logger.d(logTag, "function = startSendCancelCmd()");
        deviceCancelled = false;
        renewStageQueue2();
        stagesQueue.offer(new FotaStage_06_Cancel(this, twsMode, reason));
        startPollStageQueue();
    }

    /**
     * In-memory entry that uses the non-Ext flow and does not set the extended read length.
     */
    public final void startSingleFota(byte[] binaryFile, FotaSingleSettings singleFotaSettings) {
        singleSettings = singleFotaSettings;
        FotaStage.setDelayPollTime(singleFotaSettings.programInterval);
        FotaStage.setPrePollSize(singleFotaSettings.programSlidingWindow);

        FotaStage.gPageCountOfWriteCmd = singleFotaSettings.pageCountOfWriteFlashCmd;

        if (null == binaryFile) {
            throw new IllegalArgumentException("file null");
        }

        fotaInputStream = new ByteArrayInputStream(binaryFile);
        startResumableEraseProgramFotaV2Storage();
    }

    /**
     * Builds the dual-device transfer queue: partition query, start, transmit-interval query,
     * erase-status query, compare, start transaction on agent then partner, state 0x0300 on both,
     * erase, state 0x0301 on both, state 0x0310 on agent, program, agent integrity check, agent
     * state 0x0311 and a final dual state query.
     */
    public final void startTwsResumableEraseFotaV2Storage() {
        logger.d(logTag, "state = startTwsResumableEraseFotaV2Storage Ver: 5.9.0.3");
        deviceCancelled = false;

        renewStageQueue2();
        stagesQueue.offer(new FotaStageTwsQueryPartition(this));
        stagesQueue.offer(new FotaStage_00_Start(this, true));
        stagesQueue.offer(new FotaStage_07_TwsQueryTransmitInterval(this, (byte) 0));

        FotaStage getPartitionStatus = new FotaStage_23_TwsGetPartitionEraseStatusStorage(this);
        FotaStage comparePartition = new FotaStage_24_TwsComparePartitionV2Storage(this);
        FotaStage_01_StartTranscation startTransctionForAgent = new FotaStage_01_StartTranscation(this);
        FotaStage_01_TwsStartTranscation startTransctionForPartner = new FotaStage_01_TwsStartTranscation(this);
        FotaStage_WriteState writeStateOnAgent = new FotaStage_WriteState(this, (short) 0x0300);
        FotaStageTwsWriteState writeStateOnPartner = new FotaStageTwsWriteState(this, (short) 0x0300);
        FotaStage_21_TwsDiffFlashPartitionEraseStorage eraseDiffFlashPartition = new FotaStage_21_TwsDiffFlashPartitionEraseStorage(this);
        FotaStage_WriteState writeStateAfterEraseOnAgent = new FotaStage_WriteState(this, (short) 0x0301);
        FotaStageTwsWriteState writeStateAfterEraseOnPartner = new FotaStageTwsWriteState(this, (short) 0x0301);
        FotaStage_WriteState writeStateBeforeProgramOnAgent = new FotaStage_WriteState(this, (short) 0x0310);
        FotaStage_22_TwsProgramDiffFotaStorage programDiffFlash = new FotaStage_22_TwsProgramDiffFotaStorage(this);
        FotaStage_04_CheckIntegrity checkIntegrityOnAgent = new FotaStage_04_CheckIntegrity(this, (byte) 0x00);
        FotaStage_WriteState writeStateCheckIntegrityOnAgent = new FotaStage_WriteState(this, (short) 0x0311);
        FotaStage_00_TwsQueryState queryState = new FotaStage_00_TwsQueryState(this);

        // Compare_stages removes compare plus the agent transaction and the agent state writes;
        // CompareErase_stages removes compare plus the partner transaction, the erase, and the
        // state writes around it on both sides.
        getPartitionStatus.addStageForPartialSkip(SKIP_TYPE.Compare_stages, comparePartition);
        getPartitionStatus.addStageForPartialSkip(SKIP_TYPE.Compare_stages, startTransctionForAgent);
        getPartitionStatus.addStageForPartialSkip(SKIP_TYPE.Compare_stages, writeStateOnAgent);
        getPartitionStatus.addStageForPartialSkip(SKIP_TYPE.Compare_stages, writeStateAfterEraseOnAgent);

        getPartitionStatus.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, comparePartition);
        getPartitionStatus.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, startTransctionForPartner);
        getPartitionStatus.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, writeStateOnAgent);
        getPartitionStatus.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, writeStateOnPartner);
        getPartitionStatus.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, eraseDiffFlashPartition);
        getPartitionStatus.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, writeStateAfterEraseOnAgent);
        getPartitionStatus.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, writeStateAfterEraseOnPartner);

        // The compare stage can drop: with Erase_stages, all erase work on both sides; with
        // Client_Erase_stages, only the partner transaction and the partner state writes; with
        // All_stages, everything through program; with Sinlge_StateUpdate_stages, the agent
        // transaction and the agent state writes.
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Erase_stages, startTransctionForPartner);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Erase_stages, writeStateOnAgent);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Erase_stages, writeStateOnPartner);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Erase_stages, eraseDiffFlashPartition);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Erase_stages, writeStateAfterEraseOnAgent);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Erase_stages, writeStateAfterEraseOnPartner);

        comparePartition.addStageForPartialSkip(SKIP_TYPE.Client_Erase_stages, startTransctionForPartner);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Client_Erase_stages, writeStateOnPartner);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Client_Erase_stages, writeStateAfterEraseOnPartner);

        comparePartition.addStageForPartialSkip(SKIP_TYPE.All_stages, startTransctionForPartner);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.All_stages, writeStateOnAgent);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.All_stages, writeStateOnPartner);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.All_stages, eraseDiffFlashPartition);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.All_stages, writeStateAfterEraseOnAgent);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.All_stages, writeStateAfterEraseOnPartner);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.All_stages, writeStateBeforeProgramOnAgent);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.All_stages, programDiffFlash);

        comparePartition.addStageForPartialSkip(SKIP_TYPE.Sinlge_StateUpdate_stages, startTransctionForAgent);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Sinlge_StateUpdate_stages, writeStateOnAgent);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Sinlge_StateUpdate_stages, writeStateAfterEraseOnAgent);

        stagesQueue.offer(getPartitionStatus);
        stagesQueue.offer(comparePartition);
        stagesQueue.offer(startTransctionForAgent);
        stagesQueue.offer(startTransctionForPartner);
        stagesQueue.offer(writeStateOnAgent);
        stagesQueue.offer(writeStateOnPartner);
        stagesQueue.offer(eraseDiffFlashPartition);
        stagesQueue.offer(writeStateAfterEraseOnAgent);
        stagesQueue.offer(writeStateAfterEraseOnPartner);
        stagesQueue.offer(writeStateBeforeProgramOnAgent);
        stagesQueue.offer(programDiffFlash);
        stagesQueue.offer(checkIntegrityOnAgent);
        stagesQueue.offer(writeStateCheckIntegrityOnAgent);
        stagesQueue.offer(queryState);

        startPollStageQueue();
    }

    /**
     * Ext dual flow: the same order with the Ext stage variants, plus a partner integrity check
     * and partner state 0x0311 before the final query.
     */
    public final void startTwsResumableEraseFotaV2StorageExt() {
        logger.d(logTag, "function = startTwsResumableEraseFotaV2StorageExt()");

        renewStageQueue2();
        stagesQueue.offer(new FotaStageTwsQueryPartition(this));
        stagesQueue.offer(new FotaStage_00_Start(this, true));
        stagesQueue.offer(new FotaStage_07_TwsQueryTransmitInterval(this, (byte) 0));

        FotaStage getPartitionStatus = new FotaStage_23_TwsGetPartitionEraseStatusStorageExt(this);
        FotaStage comparePartition = new FotaStage_24_TwsComparePartitionV2StorageExt(this);
        FotaStage_01_StartTranscation startTransctionForAgent = new FotaStage_01_StartTranscation(this);
        FotaStage_01_TwsStartTranscation startTransctionForPartner = new FotaStage_01_TwsStartTranscation(this);
        FotaStage_WriteState writeStateOnAgent = new FotaStage_WriteState(this, (short) 0x0300);
        FotaStageTwsWriteState writeStateOnPartner = new FotaStageTwsWriteState(this, (short) 0x0300);
        FotaStage_21_TwsDiffFlashPartitionEraseStorage eraseDiffFlashPartition = new FotaStage_21_TwsDiffFlashPartitionEraseStorage(this);
        FotaStage_WriteState writeStateAfterEraseOnAgent = new FotaStage_WriteState(this, (short) 0x0301);
        FotaStageTwsWriteState writeStateAfterEraseOnPartner = new FotaStageTwsWriteState(this, (short) 0x0301);
        FotaStage_WriteState writeStateBeforeProgramOnAgent = new FotaStage_WriteState(this, (short) 0x0310);
        FotaStage_22_TwsProgramDiffFotaStorage programDiffFlash = new FotaStage_22_TwsProgramDiffFotaStorage(this);
        FotaStage checkIntegrityOnAgent = new FotaStage_04_CheckIntegrity(this, (byte) 0x00);
        FotaStage_WriteState writeStateCheckIntegrityOnAgent = new FotaStage_WriteState(this, (short) 0x0311);
        FotaStage checkIntegrityOnPartner = new FotaStage_04_CheckIntegrity(this, (byte) 0x01);
        FotaStageTwsWriteState writeStateCheckIntegrityOnPartner = new FotaStageTwsWriteState(this, (short) 0x0311);
        FotaStage_00_TwsQueryState queryState = new FotaStage_00_TwsQueryState(this);

        // For WritePartnerStateCheckIntegrity_stages, the agent check can drop both partner steps,
        // while the partner check can drop only the partner state write after it.
        checkIntegrityOnAgent.addStageForPartialSkip(SKIP_TYPE.WritePartnerStateCheckIntegrity_stages, checkIntegrityOnPartner);
        checkIntegrityOnAgent.addStageForPartialSkip(SKIP_TYPE.WritePartnerStateCheckIntegrity_stages, writeStateCheckIntegrityOnPartner);
        checkIntegrityOnPartner.addStageForPartialSkip(SKIP_TYPE.WritePartnerStateCheckIntegrity_stages, writeStateCheckIntegrityOnPartner);

        getPartitionStatus.addStageForPartialSkip(SKIP_TYPE.Compare_stages, comparePartition);
        getPartitionStatus.addStageForPartialSkip(SKIP_TYPE.Compare_stages, startTransctionForAgent);
        getPartitionStatus.addStageForPartialSkip(SKIP_TYPE.Compare_stages, writeStateOnAgent);
        getPartitionStatus.addStageForPartialSkip(SKIP_TYPE.Compare_stages, writeStateAfterEraseOnAgent);

        getPartitionStatus.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, comparePartition);
        getPartitionStatus.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, startTransctionForPartner);
        getPartitionStatus.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, writeStateOnAgent);
        getPartitionStatus.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, writeStateOnPartner);
        getPartitionStatus.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, eraseDiffFlashPartition);
        getPartitionStatus.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, writeStateAfterEraseOnAgent);
        getPartitionStatus.addStageForPartialSkip(SKIP_TYPE.CompareErase_stages, writeStateAfterEraseOnPartner);

        comparePartition.addStageForPartialSkip(SKIP_TYPE.Erase_stages, startTransctionForPartner);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Erase_stages, writeStateOnAgent);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Erase_stages, writeStateOnPartner);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Erase_stages, eraseDiffFlashPartition);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Erase_stages, writeStateAfterEraseOnAgent);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Erase_stages, writeStateAfterEraseOnPartner);

        comparePartition.addStageForPartialSkip(SKIP_TYPE.Client_Erase_stages, startTransctionForPartner);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Client_Erase_stages, writeStateOnPartner);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Client_Erase_stages, writeStateAfterEraseOnPartner);

        comparePartition.addStageForPartialSkip(SKIP_TYPE.All_stages, startTransctionForPartner);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.All_stages, writeStateOnAgent);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.All_stages, writeStateOnPartner);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.All_stages, eraseDiffFlashPartition);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.All_stages, writeStateAfterEraseOnAgent);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.All_stages, writeStateAfterEraseOnPartner);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.All_stages, writeStateBeforeProgramOnAgent);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.All_stages, programDiffFlash);

        comparePartition.addStageForPartialSkip(SKIP_TYPE.Sinlge_StateUpdate_stages, startTransctionForAgent);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Sinlge_StateUpdate_stages, writeStateOnAgent);
        comparePartition.addStageForPartialSkip(SKIP_TYPE.Sinlge_StateUpdate_stages, writeStateAfterEraseOnAgent);

        stagesQueue.offer(getPartitionStatus);
        stagesQueue.offer(comparePartition);
        stagesQueue.offer(startTransctionForAgent);
        stagesQueue.offer(startTransctionForPartner);
        stagesQueue.offer(writeStateOnAgent);
        stagesQueue.offer(writeStateOnPartner);
        stagesQueue.offer(eraseDiffFlashPartition);
        stagesQueue.offer(writeStateAfterEraseOnAgent);
        stagesQueue.offer(writeStateAfterEraseOnPartner);
        stagesQueue.offer(writeStateBeforeProgramOnAgent);
        stagesQueue.offer(programDiffFlash);
        stagesQueue.offer(checkIntegrityOnAgent);
        stagesQueue.offer(writeStateCheckIntegrityOnAgent);
        stagesQueue.offer(checkIntegrityOnPartner);
        stagesQueue.offer(writeStateCheckIntegrityOnPartner);
        stagesQueue.offer(queryState);

        startPollStageQueue();
    }

    @Override
    public final void stopLongPacketTimer() {
        try {
            if (!longPacketLock.tryLock()) {
                if (!longPacketLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                    return;
                }
            }
            // Only a live thread is flagged; the flag stops it within one 2 ms sleep.
            if (null != mTimerForLongPacket && mTimerForLongPacket.isAlive()) {
                mTimerForLongPacket.interrupt();
                mTimerForLongPacket = null;
                logger.d(logTag, "mTimerForLongPacket = null");
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (longPacketLock.isHeldByCurrentThread()) longPacketLock.unlock();
        }
    }

    /**
     * Overridable hook that does nothing in this class.
     */
    public void onInitialize() {
    }

    public final void notifyDeviceRebooted() {
        for (LorvevelFotaListener listener : (List<LorvevelFotaListener>) listeners) {
            if (null != listener) {
                listener.onDeviceRebooted();
            }
        }
    }

    /**
     * Un-register the listener that was added previously.
     *
     * @param listener to be invoked.
     */
    public final void unregisterLorvevelOtaListener(LorvevelFotaListener listener) {
        listeners.remove(listener);
    }

    public final void unregisterListener(OnLorvevelFotaStatusClientAppListener listener) {
        mAppLayerListeners.remove(listener);
    }

    public final void notifyFotaCompleted() {
        for (LorvevelFotaListener listener : (List<LorvevelFotaListener>) listeners) {
            if (null != listener) {
                listener.onCompleted();
            }
        }
    }

    public final void notifyInterrupted(String details) {
        logger.d(logTag, "function = notifyAppListenerInterrupted, variable = " + details);
        for (LorvevelFotaListener listener : (List<LorvevelFotaListener>) listeners) {
            if (null != listener) {
                listener.onFailed(LorvevelFotaErrorEnum.INTERRUPTED);
            }
        }
    }

    /**
     * Turns a stage's completed and total counts into an overall percentage inside the slice from
     * getStagePortion. For erase and program stages, the count is measured against the global
     * command total after adding gTotal - max. With 270 write commands, max 200 and progress 100:
     * (100 + 70) / 270 = 0.63, and a 10 to 99 slice gives 10 + 0.63 * 89 = 66. Stages with start
     * -1 are not reported.
     */
    public final void notifyProgress(AgentPartnerEnum role, ILorvevelFotaStage stage, int progress, int max) {
        StartPortion st = getStagePortion(stage);
        int startPercent = st.startPercent;

        if (startPercent >= 0) {
            float stageRatio;
            if (stage instanceof FotaStage_21_TwsDiffFlashPartitionEraseStorage) {
                int eraseCmdCount = FotaStage.gRealEraseCmdCount;
                stageRatio = (float) (progress + (eraseCmdCount - max)) / eraseCmdCount;
            } else if (stage instanceof FotaStage_22_TwsProgramDiffFotaStorage) {
                int writeCmdCount = FotaStage.gTotalWriteCmdCount;
                stageRatio = (float) (progress + (writeCmdCount - max)) / writeCmdCount;
            } else if (stage instanceof FotaStage_11_DiffFlashPartitionEraseStorage) {
                int eraseCmdCount = FotaStage.gRealEraseCmdCount;
                stageRatio = (float) (progress + (eraseCmdCount - max)) / eraseCmdCount;
            } else if (stage instanceof FotaStage_12_ProgramDiffFotaStorage) {
                int writeCmdCount = FotaStage.gTotalWriteCmdCount;
                stageRatio = (float) (progress + (writeCmdCount - max)) / writeCmdCount;
            } else {
                stageRatio = (float) progress / max;
            }
            int progressPercent = (int) (startPercent + stageRatio * st.spanPercent);
            logger.d(logTag, "state = over-all progress: " + progressPercent + "; " + stage.getClass().getSimpleName());

            // Progress reaches LorvevelFotaListener only while a transfer or dual commit is the
            // acting action, so state queries report nothing.
            if (dualAction == DualActionEnum.StartFota || dualAction == DualActionEnum.TwsCommit || singleAction == SingleActionEnum.StartFota) {
                for (LorvevelFotaListener listener : (List<LorvevelFotaListener>) listeners) {
                    if (null != listener) {
                        listener.onProgressChanged(progressPercent, role);
                    }
                }
            }
        }
    }

    public final void notifyDisconnected() {
        notifyError(LorvevelFotaErrorEnum.ABNORMALLY_DISCONNECTED);
    }

    /**
     * Applies a chosen dual action. A repeated StartFota is dropped. If a dual commit was running,
     * its result is reported (0x0101 on both sides as onDeviceRebooted, otherwise COMMIT_FAIL) and
     * the run state is cleared. Otherwise the action is stored and, if flash operations are
     * allowed, carried out 1000 ms later on mHandler.
     */
    public final void notifyDualAction2(final DualActionEnum action) {
        logger.d(logTag, "function = notifyDualAction()");
        logger.d(logTag, "state = actionEnum: " + action);
        logger.d(logTag, "state = mActingDualAction: " + dualAction);
        logger.d(logTag, "state = mIsDoingCommit: " + doingCommit);

        if (DualActionEnum.StartFota == dualAction && action == DualActionEnum.StartFota) {
            return;
        }

        if (doingCommit && DualActionEnum.TwsCommit == dualAction) {
            fotaActive = false;
            doingCommit = false;
            filePath = null;
            binaryFile = null;
            dualAction = DualActionEnum.UNKNOWN;
            logger.d(logTag, "state = mActingDualAction: " + dualAction);

            is_fota_running = false;
            if (agentFotaState == 0x0101 && partnerFotaState == 0x0101) {
                notifyDeviceRebooted();
            } else {
                notifyError(LorvevelFotaErrorEnum.COMMIT_FAIL);
            }
        } else {
            dualAction = action;

            if (flashOperationAllowed) {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        // StartFota passes a null partner source, so both devices get the same
                        // image.
                        if (DualActionEnum.StartFota == action) {
                            if (null != filePath) {
                                startDualFotaExt(filePath, null, dualSettings, readPartLength);
                                return;
                            } else if (null != binaryFile) {
                                startDualFotaExt(binaryFile, null, dualSettings, readPartLength);
                                return;
                            } else {
                                logger.d(logTag, "state = Both mFilePath and mBinayFile are null!");
                            }
                        }

                        // Reached when both state words were 0x0311 after a transfer: pinging
                        // starts, and listeners see 100 percent for the partner and then
                        // onTransferCompleted.
                        if (DualActionEnum.TwsCommit == action) {
                            startPingTimerTask2();
                            for (LorvevelFotaListener listener : (List<LorvevelFotaListener>) listeners) {
                                if (null != listener) {
                                    listener.onProgressChanged(100, AgentPartnerEnum.PARTNER);
                                }
                            }
                            for (LorvevelFotaListener listener : (List<LorvevelFotaListener>) listeners) {
                                if (null != listener) {
                                    listener.onTransferCompleted();
                                }
                            }
                        }

                        if (DualActionEnum.RoleSwitch == action) {
                            doRoleSwitch();
                        }
                    }
                };

                mHandler.postDelayed(task, 1000);
            } else {
                logger.d(logTag, "error = mIsFlashOperationAllowed: " + flashOperationAllowed);
            }
        }
    }

    /**
     * Runs when a reply did not arrive in time, as scheduled by actionAfterStageNotCompleted (9000
     * ms) or startRspTimerMs (the stage timeout). Completed stages are ignored, and a stage with
     * race ID 0x1C1C is skipped instead of retried. During a commit or role switch, more than 3
     * attempts end the flow with a cancel of reason 2; a role switch under that limit restarts the
     * state query. Every other case goes to retryAction.
     */
    public class RetryTask extends TimerTask {
        @Override
        public final void run() {
            logger.d(logTag, "function = RetryTask: run()");
            if (!(null != currentStage && currentStage.isCompleted())) {
                // 0x1C1C: RACE_FOTA_QUERY_TRANSMIT_INTERVAL
                if (null == currentStage || currentStage.getRaceID() != 0x1C1C) {
                    if (doingCommit) {
                        logger.d(logTag, "state = mIsDoingCommit is true");
                        logger.d(logTag, "variable = mCounterForRhoOrCommit: " + rhoOrCommitCounter);
                        if (rhoOrCommitCounter > 3) {
                            doingCommit = false;
                            notifyAppListenerError(LorvevelFotaErrorEnum.COMMIT_FAIL.toString());
                            notifyErrorCode(LorvevelFotaErrorEnum.COMMIT_FAIL);
                            sendCancelCmdByReason((byte) 0x02);
                            return;
                        }
                    }

                    if (doingRoleSwitch) {
                        logger.d(logTag, "state = mIsDoingRoleSwitch is true");
                        if (rhoOrCommitCounter > 3) {
                            notifyAppListenerError("RHO more than 3 times");
                            notifyErrorCode(LorvevelFotaErrorEnum.RHO_FAIL);
                            sendCancelCmdByReason((byte) 0x02);

                            return;
                        }

                        //restart querying thread
                        startThreadToQuery();
                        return;
                    }

                    retryAction();
                } else {
                    logger.d(logTag, "state = RACE_FOTA_QUERY_TRANSMIT_INTERVAL timeout; skip it!");
                    cancelRetryTimers();
                    stopLongPacketTimer();
                    // The stage that did not answer is dropped and the next one starts, so the
                    // flow continues without its result.
                    currentStage = (ILorvevelFotaStage) stagesQueue.poll();
                    if (null != currentStage) {
                        notifyAppListnerStatus("Started: " + currentStage.getClass().getSimpleName());
                        currentStage.start();
                    }
                }
            }
        }
    }

    /**
     * Runs 2 s after cancelFota. If a role switch set cancelling, nothing is sent here, because
     * onHostInitialized sends the cancel after the reconnect. The field is cleared either way so
     * cancelFota sees no pending task.
     */
    public class CancelTask extends TimerTask {
        @Override
        public final void run() {
            logger.d(logTag, "function = CancelTask:run()");
            mProgressRoleIndex = AgentPartnerEnum.AGENT;
            if (!cancelling) {
                host.unlockScheduler("LorvevelFOTA");
                startSendCancelCmd((byte) 0);
            }
            mTimerSendCancelCmd = null;
        }
    }

    /**
     * A slice of the progress bar; startPercent -1 marks a stage that reports no progress.
     */
    public class StartPortion {
        public int startPercent;
        public int spanPercent;

        public StartPortion(int startPercent, int spanPercent) {
            this.startPercent = startPercent;
            this.spanPercent = spanPercent;
        }
    }

    /**
     * Watchdog thread for long-packet mode. interrupt() is overridden to only set stopRequested,
     * so the thread never sees a real interrupt and ends at its next 2 ms check.
     */
    public class LongPacketTimer extends Thread {
        public boolean stopRequested = false;

        @Override
        public final void interrupt() {
            logger.d(logTag, "timer = LongPacketTimer: interrupt()");
            stopRequested = true;
        }

        @Override
        public final void run() {
            super.run();
            long delayMs = 2;
            int elapsedMs = 0;
            int counterPeriod = 0;

            logger.d(logTag, "timer = LongPacketTimer: run()");

            // Each pass sleeps 2 ms and adds 2 to counterPeriod, so about 1750 passes make up the
            // 3500 ms wait. The thread leaves without any retry when stopped, disconnected or left
            // without a stage.
            while (!stopRequested) {
                try {
                    Thread.sleep(delayMs);
                } catch (Exception e) {
                    logger.e(e);
                }

                if (stopRequested) {
                    logger.d(logTag, "timer = LongPacketTimer: return");
                    return;
                } else if (!host.isOpened()) {
                    logger.d(logTag, "timer = LongPacketTimer: disconnected");
                    return;
                } else if (null == currentStage) {
                    logger.d(logTag, "timer = LongPacketTimer: mCurrentStage is null ");
                    return;
                }

                // A stage without a positive timeout ends the wait at once; elapsedMs is then 0,
                // which is at least that timeout, so retryAction is posted.
                if (currentStage.getRspTimeoutMs() <= 0) {
                    break;
                }

                if (counterPeriod < TIMEOUT_LONG_PACKET) {
                    counterPeriod += delayMs;
                    continue;
                }

                // After 3500 ms the window is topped up: with 3 commands allowed and 1 reply
                // outstanding, next_pkt_cmd_count is 2 and one more poll is made.
                elapsedMs = TIMEOUT_LONG_PACKET;
                int next_pkt_cmd_count = mLongPacketCmdCount - currentStage.getWaitingRespCount();
                if (!currentStage.isCmdQueueEmpty() && next_pkt_cmd_count > 0) {
                    logger.d(logTag, "timer = LongPacketTimer next_pkt_cmd_count is " + next_pkt_cmd_count);
                    currentStage.pollCmdQueue();
                    logger.d(logTag, "LongPacketTimer: return");
                }
                break;
            }

            // If 3500 ms already covers the stage timeout, for example a 3000 ms timeout,
            // retryAction runs 1000 ms later on mHandler; otherwise a full response timer is armed
            // for the stage timeout.
            if (!stopRequested) {
                if (elapsedMs >= currentStage.getRspTimeoutMs()) {
                    logger.d(logTag, "timer = LongPacketTimer: delay 1000 ms to retryAction");
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            retryAction();
                        }
                    }, 1000);
                } else {
                    logger.d(logTag, "timer = LongPacketTimer: startRspTimer to retry");
                    startRspTimer();
                }
            }
            logger.d(logTag, "timer = LongPacketTimer: stopped");
        }
    }

    /**
     * Each tick, every 9 s, sends one ping through sendPingReq.
     */
    public class PingTask extends TimerTask {
        @Override
        public final void run() {
            sendPingReq();
        }
    }
}
