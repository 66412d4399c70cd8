/*
 * Drives parametric-EQ work for one linked device. It turns band settings into filter coefficients
 * with the native engine, builds NV payloads from them and hands every device exchange to a queue
 * of stage objects. A public flow method takes flowLock, clears the shared stage queue, offers
 * stages in the order the device must see them and calls startPollStagetQueue, which sends the
 * first stage's command. Replies arrive in mHostDataListener, which feeds the current stage and
 * advances the queue, and a RspTimeoutTask retries or abandons a stage that gets no reply. The
 * queue, the current stage and the payloads live in gMgrPeqData, which the stages also read.
 */
package com.lorvevel.libpeq;

import android.os.Handler;

import com.lorvevel.libNativePeq.NativePeq;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.HostDataListener;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libpeq.constant.Rate;
import com.lorvevel.libpeq.model.AudioPathRecord;
import com.lorvevel.libpeq.model.CoefParamStruct;
import com.lorvevel.libpeq.model.MgrPeqData;
import com.lorvevel.libpeq.model.PeqBandInfo;
import com.lorvevel.libpeq.model.PeqUiDataStru;
import com.lorvevel.libpeq.model.PeqUiExtDataStru;
import com.lorvevel.libpeq.stage.IPeqStage;
import com.lorvevel.libpeq.stage.PeqStageGetAvaDst;
import com.lorvevel.libpeq.stage.PeqStageGetPeqGrpIdx;
import com.lorvevel.libpeq.stage.PeqStageHostAudioSaveStatus;
import com.lorvevel.libpeq.stage.PeqStageHostAudioSaveStatusRelay;
import com.lorvevel.libpeq.stage.PeqStageLoadUiData;
import com.lorvevel.libpeq.stage.PeqStageLoadUiDataRelay;
import com.lorvevel.libpeq.stage.PeqStageLoadUiExtData;
import com.lorvevel.libpeq.stage.PeqStageLoadUiExtDataRelay;
import com.lorvevel.libpeq.stage.PeqStageReadAudiPath;
import com.lorvevel.libpeq.stage.PeqStageReadBackupSubsetContent;
import com.lorvevel.libpeq.stage.PeqStageReadPeqSubset;
import com.lorvevel.libpeq.stage.PeqStageRealTimeUpdate;
import com.lorvevel.libpeq.stage.PeqStageReclaimNvkey;
import com.lorvevel.libpeq.stage.PeqStageReclaimNvkeyRelay;
import com.lorvevel.libpeq.stage.PeqStageSaveCoef;
import com.lorvevel.libpeq.stage.PeqStageSaveCoefRelay;
import com.lorvevel.libpeq.stage.PeqStageSaveUiData;
import com.lorvevel.libpeq.stage.PeqStageSaveUiDataRelay;
import com.lorvevel.libpeq.stage.PeqStageSaveUiExtData;
import com.lorvevel.libpeq.stage.PeqStageSaveUiExtDataRelay;
import com.lorvevel.libpeq.stage.PeqStageSaveUiPeakData;
import com.lorvevel.libpeq.stage.PeqStageSaveUiPeakDataRelay;
import com.lorvevel.libpeq.stage.PeqStageSetPeqGrpIdx;
import com.lorvevel.libpeq.stage.PeqStageUpdatePeqSubset;
import com.lorvevel.libpeq.stage.PeqStageUpdatePeqSubsetRelay;
import com.lorvevel.libutils.Converter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Runs PEQ operations as a queue of IPeqStage steps sent one at a time over the host. Each flow
 * method clears the queue, offers its stages and starts polling; results come back through
 * LorvevelPeqListenerMgr. flowLock guards the stage flow and timerLock the response timer.
 */
public class LorvevelPeqMgr {
    private static final String TAG = "LorvevelPeqMgr";
    /**
     * Tags the running flow. The value left in mAction is what OnActionCompleted and OnActionError
     * report, so a flow method sets it before its stages can finish.
     */
    public enum Action {
        RealTimeUpdate, SaveCoef, SaveUiData, LoadUiData,
        GetPEQGroupNum, GetPEQGroupIdx, SetPEQGroupIdx,
        UpdateAndSave, ResetPEQSetting, ReplacePEQSetting, ReadUiExtData, UpdateUiExtData, GetEqSetting, CheckLDAC}

    public LorvevelLogger logger = LorvevelLogger.getInstance();

    /**
     * NV key numbers for the audio path and the first group key. They are mutable statics shared
     * by every instance, and setChipType overwrites them together with NVKEY_AUDIO_COEF_BASE, so
     * the last chip type set applies to all managers.
     */
    public static int NVKEY_AUDIO_PATH = 62003;
    public static int NVKEY_AUDIO_GROUP_BASE = 62004;

    /**
     * Coefficient IDs from NVKEY_AUDIO_COEF_BASE + AUDIO_CUSTOM_COEF_OFFSET up to three above it
     * mark custom groups when subset content is parsed; with the default base that is 62076 to
     * 62079.
     */
    public static int NVKEY_AUDIO_COEF_BASE = 62048;

    public static int AUDIO_CUSTOM_COEF_OFFSET = 28;

    public AbstractHost host;
    private LinkParam mLinkParam;

    /**
     * Set by each flow method while it holds flowLock and read when a flow ends;
     * readBackupSubsetContent and an abandoning timeout set it to null.
     */
    public Action mAction;

    /**
     * Timer and task of the pending response timeout. startRspTimer creates both and stopRspTimer
     * cancels and nulls both, and the task compares itself with mTimeoutTaskForRspTimeout to learn
     * whether it is still current.
     */
    private Timer mTimerForRspTimeout;
    private TimerTask mTimeoutTaskForRspTimeout;
    /**
     * Changed only through setPEQGrpNum; nothing in this class computes it.
     */
    private int mPEQGrpNum = 0;
    public MgrPeqData gMgrPeqData;

    /**
     * Every result callback in this class goes through this object: completed, error and response
     * timeout.
     */
    public LorvevelPeqListenerMgr gLorvevelPeqListenerMgr ;

    private String mBdAddr;
    /**
     * Sample rates to build coefficients for, each mapped to its value in Hz. execute makes one
     * coefficient set per entry, and getPeakValue looks up the R441 entry.
     */
    private Map<Rate, Double> mRateValueMap;

    /**
     * Rebuilt by each execute call, with one entry per rate that has at least one enabled band.
     * genSaveCoefPayload and PeqStageRealTimeUpdate read it, so coefficients must be computed
     * before they are saved or sent.
     */
    private Map<Rate, CoefParamStruct> mRateCoefParamStructMap;
    /**
     * Milliseconds a stage waits for a reply before RspTimeoutTask runs; setRespTimeout changes
     * it.
     */
    private int TIMEOUT_RACE_CMD_NOT_RSP = 2000;
    /**
     * When true, an errored stage that will not retry ends the flow with OnActionError. When
     * false, the data listener goes on to the stage's completion check.
     */
    private boolean mIsMgrStopWhenFail = false;

    public enum TargetDeviceEnum{AGENT, CLIENT, DUAL}

    private String mChipType;


    /**
     * Stores the handler, rebuilds the shared MgrPeqData instance and registers both host
     * listeners under this class's simple name, which is the key destroy uses to remove them. No
     * PEQ listener is added here; use addListener.
     */
    public LorvevelPeqMgr(String bdAddr, AbstractHost host, LinkParam linkParam, Handler handler) {
        mHandler = handler;
		gLorvevelPeqListenerMgr = new LorvevelPeqListenerMgr();
        mBdAddr = bdAddr;
        initRateValueMap();
        // gMgrPeqData keeps the instance that getInstance returns right after reCreateInstance.
        MgrPeqData.reCreateInstance();
        gMgrPeqData = MgrPeqData.getInstance();
        this.host = host;
        this.host.addHostStateListener(LorvevelPeqMgr.class.getSimpleName(), mHostStateListener);
        this.host.addHostDataListener(LorvevelPeqMgr.class.getSimpleName(), mHostDataListener);
        mLinkParam =  linkParam;
    }

    /**
     * Same set-up as the other constructor, but it first registers lorvevelPeqListener with this
     * class's simple name as its key.
     */
    public LorvevelPeqMgr(String bdAddr, AbstractHost host, LorvevelPeqListener lorvevelPeqListener, LinkParam linkParam, Handler handler) {
        mHandler = handler;
        gLorvevelPeqListenerMgr = new LorvevelPeqListenerMgr();
        gLorvevelPeqListenerMgr.addListener(LorvevelPeqMgr.class.getSimpleName(), lorvevelPeqListener);
        mBdAddr = bdAddr;
        initRateValueMap();
        MgrPeqData.reCreateInstance();
        gMgrPeqData = MgrPeqData.getInstance();
        this.host = host;
        this.host.addHostStateListener(LorvevelPeqMgr.class.getSimpleName(), mHostStateListener);
        this.host.addHostDataListener(LorvevelPeqMgr.class.getSimpleName(), mHostDataListener);
        mLinkParam = linkParam;
    }

    /**
     * Starts with two rates, 44.1 kHz and 48 kHz, in a Hashtable, which rejects null keys and
     * values while this map is in use.
     */
    public final void initRateValueMap()
    {
        mRateValueMap = new Hashtable<Rate, Double>();
        mRateValueMap.put(Rate.R441, 44100.0);
        mRateValueMap.put(Rate.R48, 48000.0);
    }

    public final void addListener(String key, LorvevelPeqListener listener) {
        gLorvevelPeqListenerMgr.addListener(key, listener);
    }

    public final void removeListener(String key) {
        gLorvevelPeqListenerMgr.removeListener(key);
    }

    /**
     * If two sample rates is not enough, you shall use this command to append more than 2 sample rates.
     */
    public final boolean addSampleRate(Rate rate, Double value) {
        // Linear scan for the rate. A rate that is already present returns true and keeps its old
        // value, so this method never changes a frequency.
        boolean isExist = false;
        for (Rate sampleRate : mRateValueMap.keySet()) {
            if (sampleRate == rate) {
                isExist = true;
                break;
            }
        }

        if (isExist == false)
        {
            // Caps the map at four rates. Starting from the default two, two new rates are
            // accepted and the next new one returns false.
            if (mRateValueMap.size() < 4)
            {
                mRateValueMap.put(rate, value);
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return true;
        }
    }

    /**
     * You shall use this command to append more than 2 sample rates.
     */
    public final void setSampleRates(Map<Rate, Double> sampleRates) {
        // Stores the caller's map itself, so later changes the caller makes to it show here, and
        // addSampleRate's four-rate cap is not applied to what is passed in.
        mRateValueMap = sampleRates;
    }

    public final void setRespTimeout(int timeout) {
        // Only timers started after this call use the new value; a timeout already scheduled keeps
        // its old delay.
        TIMEOUT_RACE_CMD_NOT_RSP = timeout;
    }

    public final void setMgrStopWhenFail(boolean isStop) {
        mIsMgrStopWhenFail = isStop;
    }

    public final void removeSampleRate(Rate rate) {
        // getPeakValue looks up R441, so that entry has to stay while UI data or peaks are being
        // sent.
        if (mRateValueMap.containsKey(rate)) {
            mRateValueMap.remove(rate);
        }
    }

    public final void setChipType(String chipType){
        // chipType must not be null, since equalsIgnoreCase is called on it. Any listed name, case
        // ignored, selects the second set of NV keys, and every other name restores the defaults,
        // so a later call with another name undoes an earlier switch.
        mChipType = chipType;
        if(mChipType.equalsIgnoreCase("AB158x")||
           mChipType.equalsIgnoreCase("AB157x")||
           mChipType.equalsIgnoreCase("AB1568_V3")||
           mChipType.equalsIgnoreCase("AB1565_DUAL_V3")||
           mChipType.equalsIgnoreCase("AB1568_DUAL_V3")||
           mChipType.equalsIgnoreCase("AB158x_DUAL")||
           mChipType.equalsIgnoreCase("AB157x_DUAL")||
           mChipType.equalsIgnoreCase("AB159x")){
            NVKEY_AUDIO_PATH = 58369;
            NVKEY_AUDIO_GROUP_BASE = 58370;
            NVKEY_AUDIO_COEF_BASE = 58384;
        }else{
            NVKEY_AUDIO_PATH = 62003;
            NVKEY_AUDIO_GROUP_BASE = 62004;
            NVKEY_AUDIO_COEF_BASE = 62048;
        }
    }

    public final byte getPEQIdx() {
        // Returns whatever index gMgrPeqData holds; no method in this class writes mPEQIdx.
        return gMgrPeqData.mPEQIdx;
    }

    public final void setPEQGrpNum(int num) {
        logger.d(TAG, "setPEQGrpNum: " + num);
        mPEQGrpNum = num;
    }

    public final int getPEQGrpNum() {
        return mPEQGrpNum;
    }

    /**
     * Reads the audio path, then the PEQ subset, then the current group index, as one GetEqSetting
     * flow. Like every flow method, it first tries flowLock without waiting and then waits up to
     * TIMEOUT_FLOW_LOCKER (5000 ms); if both attempts fail, it queues nothing and reports nothing.
     */
    public final void updateGroupFlow() throws IllegalArgumentException {
        logger.d(TAG, "updateGroupFlow");
        try {
            if (this.flowLock.tryLock() || this.flowLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                mAction = Action.GetEqSetting;
                gMgrPeqData.clearStageQueue();
                getStageQueue().offer(new PeqStageReadAudiPath(this));
                getStageQueue().offer(new PeqStageReadPeqSubset(this));
                getStageQueue().offer(new PeqStageGetPeqGrpIdx(this));
                // startPollStagetQueue takes flowLock again. ReentrantLock lets the same thread
                // re-enter, and each finally releases only the hold its own method took.
                startPollStagetQueue();
            }
        }
        catch (Exception e)
        {
            logger.e(e);
        }
        finally {
            // Unlocks only when this thread holds the lock, because both tryLock calls may have
            // failed, and unlocking a ReentrantLock the thread does not hold throws
            // IllegalMonitorStateException.
            if (flowLock.isHeldByCurrentThread()) {
                flowLock.unlock();
            }
        }
    }

    /**
     * Queues only the group index read; the flow ends with OnActionCompleted(GetPEQGroupIdx) once
     * that stage completes.
     */
    public final void getPeqGroupIdx() {
        logger.d(TAG, "getPeqGroupIdx");
        try {
            if (this.flowLock.tryLock() || this.flowLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                mAction = Action.GetPEQGroupIdx;
                gMgrPeqData.clearStageQueue();
                getStageQueue().offer(new PeqStageGetPeqGrpIdx(this));
                startPollStagetQueue();
            }
        }
        catch (Exception e)
        {
            logger.e(e);
        }
        finally {
            if (flowLock.isHeldByCurrentThread()) {
                flowLock.unlock();
            }
        }
    }

    /**
     * Writes the index and then reads it back, so completion is reported only after the device has
     * answered both commands.
     */
    public final void setPeqGroupIdx(byte idx) {
        try {
            if (this.flowLock.tryLock() || this.flowLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                mAction = Action.SetPEQGroupIdx;
                gMgrPeqData.clearStageQueue();
                getStageQueue().offer(new PeqStageSetPeqGrpIdx(this, idx));
                getStageQueue().offer(new PeqStageGetPeqGrpIdx(this));
                startPollStagetQueue();
            }
        }
        catch (Exception e)
        {
            logger.e(e);
        }
        finally {
            if (flowLock.isHeldByCurrentThread()) {
                flowLock.unlock();
            }
        }
    }

    /**
     * Performs the same first two reads as updateGroupFlow, without the group index read.
     */
    public final void getPeqGroupNum() {
        try {
            if (this.flowLock.tryLock() || this.flowLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                mAction = Action.GetPEQGroupNum;
                if (getStageQueue() != null) {
                    gMgrPeqData.clearStageQueue();
                }
                getStageQueue().offer(new PeqStageReadAudiPath(this));
                getStageQueue().offer(new PeqStageReadPeqSubset(this));
                startPollStagetQueue();
            }
        }
        catch (Exception e)
        {
            logger.e(e);
        }
        finally {
            if (flowLock.isHeldByCurrentThread()) {
                flowLock.unlock();
            }
        }
    }

    /**
     * Parses the write-back PEQ subset content into the EQ record list.
     * @return the number of non-custom (default) EQ groups
     */
    public final int getPeqDefaultGroupNum() {
        byte[] content = gMgrPeqData.getWriteBackPeqSubsetContent();
        // Missing or empty content returns 0 and leaves the record list untouched.
        if ((content == null) || (content.length == 0)) {
            return 0;
        }

        LinkedList<AudioPathRecord> arList = new LinkedList<AudioPathRecord>();
        // The first two bytes hold the record count, read with byte 1 as the first argument. Every
        // 16-bit field below is read with the same argument order.
        int mAudioContentCount = Converter.bytesToU16(content[1], content[0]);
        int defaultGroupNum = 0;
        // Records start at offset 2. Each record begins with a 2-byte entry count followed by 4
        // bytes per entry, and its coefficient NV ID sits at bytes 4 and 5 of the record.
        int contentIndex = 2;
        // Example: with a count of 2 and a first record whose entry count is 3, that record spans
        // 3*4+2 = 14 bytes, so the second record starts at 2 + 14 = 16.
        for (int i = 0; i < mAudioContentCount; i++) {
            AudioPathRecord audioPathRecord = new AudioPathRecord();
            int entryCount = Converter.bytesToU16(content[contentIndex + 1], content[contentIndex]);
            byte[] eqCoefNvID = new byte[]{content[contentIndex + 5], content[contentIndex + 4]};
            int eqCoefNvID_int = Converter.bytesToU16(eqCoefNvID[0], eqCoefNvID[1]);

            // A record is custom when its coefficient ID is one of the four IDs starting at
            // NVKEY_AUDIO_COEF_BASE + AUDIO_CUSTOM_COEF_OFFSET. With the default base, ID 62078
            // gives offset 2 and catID 103. Custom records never count toward the return value.
            if ((eqCoefNvID_int == NVKEY_AUDIO_COEF_BASE + AUDIO_CUSTOM_COEF_OFFSET)
                    ||(eqCoefNvID_int == NVKEY_AUDIO_COEF_BASE + AUDIO_CUSTOM_COEF_OFFSET + 1)
                    ||(eqCoefNvID_int == NVKEY_AUDIO_COEF_BASE + AUDIO_CUSTOM_COEF_OFFSET + 2)
                    ||(eqCoefNvID_int == NVKEY_AUDIO_COEF_BASE + AUDIO_CUSTOM_COEF_OFFSET + 3))
            {
                // customized
                audioPathRecord.isCustom = true;
                audioPathRecord.offset = Converter.bytesToU16(eqCoefNvID[0], eqCoefNvID[1]) - NVKEY_AUDIO_COEF_BASE - AUDIO_CUSTOM_COEF_OFFSET;
                audioPathRecord.eqCoefNvID = Converter.bytesToU16(eqCoefNvID[0], eqCoefNvID[1]);
                audioPathRecord.catID = 101 + audioPathRecord.offset;
            } else {
                defaultGroupNum++;
                audioPathRecord.isCustom = false;
                audioPathRecord.offset = 0;
                audioPathRecord.eqCoefNvID = Converter.bytesToU16(eqCoefNvID[0], eqCoefNvID[1]);
                // Default records are numbered by their position in the list, custom ones
                // included: the sequence custom, default, default gives catIDs 101, 2 and 3.
                audioPathRecord.catID = arList.size() + 1;
            }

            // next content
            contentIndex += entryCount * 4 + 2;
            arList.add(audioPathRecord);
            logger.d(TAG, "eqRecordList add record.catID=" + audioPathRecord.catID);
        }
        // Replaces the shared record list, which resetPeqSubsetContent and replaceEqSetting later
        // edit by position.
        gMgrPeqData.setEqRecordList(arList);
        return defaultGroupNum;
    }

    /**
     * Longest wait for flowLock before a flow method, the data listener or the timeout task gives
     * up.
     */
    private final int TIMEOUT_FLOW_LOCKER = 5000;
    /**
     * Longest wait for timerLock in startRspTimer and stopRspTimer.
     */
    private final int TIMEOUT_TIMER_LOCKER = 3000;
    /**
     * flowLock serialises changes to the stage queue and the current stage across callers, the
     * host data callback and the Timer thread. timerLock guards only the two timer fields.
     */
    public ReentrantLock flowLock = new ReentrantLock();
    public ReentrantLock timerLock = new ReentrantLock();

    /**
     * Returns the shared queue raw-typed, so polled entries are cast to IPeqStage.
     */
    public final Queue getStageQueue() {
        return gMgrPeqData.mPeqStageQueue;
    }

    /**
     * Drives the stage queue. Each reply goes to the current stage, and once that stage reports
     * completion the next stage is polled and its command sent. When the queue runs dry the flow
     * ends: the "LorvevelPEQ" scheduler lock is released and OnActionCompleted is reported for
     * mAction.
     */
    private HostDataListener mHostDataListener = new HostDataListener() {
        @Override
        public boolean onHostPacketReceived(byte[] data) {
            try {
                if (flowLock.tryLock() || flowLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                    // The command ID from bytes 4 and 5 and the status from byte 1 are passed to
                    // the current stage together with the whole packet.
                    int cmd = Converter.bytesToU16(data[5], data[4]);
                    byte status = data[1];

                    // With no flow running, or when the stage is not waiting for a reply, the
                    // method returns false. If flowLock cannot be taken at all, the packet goes
                    // unhandled and true is returned.
                    if (gMgrPeqData.mCurrentStage == null) {
                        return false;
                    }
                    // don't await Resp
                    if(!gMgrPeqData.mCurrentStage.isWaitingResp()){
                        logger.d(TAG, "mIsWaitingResp == false");
                        return false;
                    }
                    gMgrPeqData.mCurrentStage.handleRespOrInd(cmd, data, status);
                    // On error the timeout is stopped first, so it cannot fire while the stage
                    // decides whether to retry; when doRetry returns true the same stage stays
                    // current.
                    if (gMgrPeqData.mCurrentStage.isError()) {
                        stopRspTimer();
                        if (gMgrPeqData.mCurrentStage.doRetry()) {
                            return true;
                        }
                        if (mIsMgrStopWhenFail) {
                            logger.e(TAG, "gMgrPeqData.mCurrentStage(" + gMgrPeqData.mCurrentStage.getClass().getSimpleName() + ") isError!");
                            // Nulling the current stage makes later packets return false and lets
                            // the next startPollStagetQueue start afresh. The queued stages are
                            // not cleared here, but each flow method clears them before offering
                            // its own.
                            gMgrPeqData.mCurrentStage = null;
                            logger.d(TAG, "unlockScheduler()");
                            host.unlockScheduler("LorvevelPEQ");
                            gLorvevelPeqListenerMgr.OnActionError(mAction);
                            return true;
                        }
                    }
                    // This check is also reached after an error when mIsMgrStopWhenFail is false;
                    // the flow then moves on only if the stage also reports completion.
                    if (gMgrPeqData.mCurrentStage.isCompleted()) {
                        stopRspTimer();
                        // The next stage's command is sent from inside this callback, so stages
                        // run strictly one after another.
                        gMgrPeqData.mCurrentStage = (IPeqStage) getStageQueue().poll();
                        if (gMgrPeqData.mCurrentStage != null) {
                            // send command for next stage
                            gMgrPeqData.mCurrentStage.sendCmd();
                        } else {
                            logger.d(TAG, "unlockScheduler()");
                            host.unlockScheduler("LorvevelPEQ");
                            gLorvevelPeqListenerMgr.OnActionCompleted(mAction);
                        }
                    }
                }

            }catch (Exception e){
                // Any exception, including one from a packet too short for the index reads above,
                // reports OnActionError and leaves the current stage in place.
                logger.e(e);
                gLorvevelPeqListenerMgr.OnActionError(mAction);
            }
            finally {
                if (flowLock.isHeldByCurrentThread()) {
                    flowLock.unlock();
                }
            }
            return true;
        }

        // Scheduler timeouts are ignored here; stage timeouts come only from RspTimeoutTask.
        @Override
        public void onHostScheduleTimeout(TxScheduler.ITxScheduledData data) {

        }
    };

    /**
     * Keeps the link usable. Once the host is initialised it switches the transport to H4, and on
     * disconnect it reopens the host when the host's reopen flag is set. Other state events are
     * ignored.
     */
    private HostStateListener mHostStateListener = new HostStateListener() {
        @Override
        public void onHostInitialized() {
            host.changeTransport(AbstractTransport.Type.H4);
        }

        @Override
        public void onHostDisconnected() {
            logger.d(TAG, "onHostDisconnected reopen flag: " + host.getReopenFlag());

            if(host.getReopenFlag()){
                host.reopen();
            }
        }

        @Override
        public void onHostConnected() {

        }

        @Override
        public void onHostWaitingConnectable() {

        }

        @Override
        public void onHostError(int reqID) {

        }
    };

    public final AbstractHost getHost() {
        return host;
    }

    public final LinkParam getLinkParam(){
        return mLinkParam;
    }

    /**
     * Stops the response timer and releases the "LorvevelPEQ" scheduler lock, so an interrupted flow
     * does not keep it held. Then it detaches from the host and drops all listeners. Exceptions
     * are only logged.
     */
    public final void destroy(){
        logger.d(TAG, "destroy()");
        try {
            stopRspTimer();
            if(host != null) {
                host.unlockScheduler("LorvevelPEQ");

                host.removeHostStateListener(LorvevelPeqMgr.class.getSimpleName());
                host.removeHostDataListener(LorvevelPeqMgr.class.getSimpleName());
            }
            // PEQ listeners are cleared last; the handler and gMgrPeqData are left as they are.
            gLorvevelPeqListenerMgr.clearListener();
        }catch (Exception e){
            logger.e(e);
        }
    }

    /**
     * Computes coefficients, sends the UI data to the device at once, then queues real-time
     * updates and, if asked, the save chain. targetPEQIndex must be 0 to 3. Returns true once the
     * stages are queued, and false for a bad index, a coefficient failure, an exception or a
     * flowLock that cannot be taken.
     */
    public final boolean UpdateAndSavePeqData(int targetPEQIndex, PeqUiDataStru peqUiDataStru, PeqUiExtDataStru peqUiExtDataStru, TargetDeviceEnum targetDevice, boolean isSaveStageNeeded, byte eqGroupId, List<Byte> updateEqIndexList) {

        if (targetPEQIndex < 0 || targetPEQIndex > 3)
        {
            logger.d(TAG, "peqIndex should be 0~3");
            return false;
        }

        try {
            if (this.flowLock.tryLock() || this.flowLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                mAction = Action.UpdateAndSave;
                // cal coef
                if (!execute(peqUiDataStru))
                {
                    logger.d(TAG, "failed to generate PEQ coef");
                    gLorvevelPeqListenerMgr.OnActionError(mAction);
                    return false;
                }
                // enqueue stages
                AbstractHost peqSender = getHost();
                // Sent straight through the host instead of as a stage, so no stage is queued for
                // it; any reply passes through the data listener to whichever stage is current.
                // The peak is computed at 44.1 kHz.
                peqSender.send(genSyncUiDataCmd(getPeakValue(peqUiDataStru), genSaveUiDataPayload(peqUiDataStru)));
                gMgrPeqData.clearStageQueue();

                // Queues one real-time update per listed index, all sharing the same coefficient
                // map. An empty list with isSaveStageNeeded false leaves the queue empty, so when
                // no stage is current the poll reports OnActionCompleted straight away.
                for (int i = 0; i < updateEqIndexList.size(); i++)
                {
                    getStageQueue().offer(new PeqStageRealTimeUpdate(this, (byte)(updateEqIndexList.get(i)), mRateCoefParamStructMap));
                }
                // Save order: UI data, optional extended UI data, peak value, coefficients. Then
                // the path and subset are read again, and the group index is set to eqGroupId and
                // read back.
                if (isSaveStageNeeded) {
                    enqueueSaveUiDataStages(targetPEQIndex, peqUiDataStru, targetDevice);
                    if (peqUiExtDataStru != null) {
                        enqueueSaveUiExtDataStages(targetPEQIndex, peqUiExtDataStru, targetDevice);
                    }
                    enqueueSaveUiPeakDataStages(targetPEQIndex, peqUiDataStru, targetDevice);
                    enqueueSaveCoefStages(targetPEQIndex, targetDevice);

                    getStageQueue().offer(new PeqStageReadAudiPath(this));
                    getStageQueue().offer((new PeqStageReadPeqSubset(this)));
                    getStageQueue().offer(new PeqStageSetPeqGrpIdx(this, eqGroupId));
                    getStageQueue().offer(new PeqStageGetPeqGrpIdx(this));

                }

                startPollStagetQueue();
                return true;
            }
        } catch (Exception e) {
            logger.e(e);
            gLorvevelPeqListenerMgr.OnActionError(mAction);
            return false;
        }
        finally {
            if (flowLock.isHeldByCurrentThread()) {
                flowLock.unlock();
            }
        }
        // Reached only when flowLock could not be taken.
        return false;
    }

    public Handler mHandler;


    /**
     * Builds one coefficient set per sample rate in engine slot 0 and stores each set in a fresh
     * mRateCoefParamStructMap. Returns false as soon as generateCofe fails for a rate, leaving
     * only the rates already done in the map. A rate with no enabled bands gets no entry and still
     * counts as success.
     */
    private boolean execute(PeqUiDataStru peqUiDataStru){
        mRateCoefParamStructMap = new HashMap<Rate, CoefParamStruct>();
        Iterator<Rate> iterator = mRateValueMap.keySet().iterator(); // loop mRateValueMap
        while (iterator.hasNext())
        {
            Rate rate = iterator.next();
            List<PeqBandInfo> origPeqBandInfoList = peqUiDataStru.getPeqBandInfoList();
            // Only enabled bands reach the engine, and setParam is given their count, so bandIndex
            // runs from 0 to n-1 over enabled bands only.
            List<PeqBandInfo> enabledPeqBandInfoList = new ArrayList<PeqBandInfo>();
            for (PeqBandInfo peqBandInfo : origPeqBandInfoList)
            {
                if (peqBandInfo.isEnable())
                {
                    enabledPeqBandInfoList.add(peqBandInfo);
                }
            }
            int rescale = 0;
            /*
             * @param rescale: rescale flag, [1]: no rescale, [0]: auto
             * rescale
             */
            if (peqUiDataStru.getAutoRescale() == true) {
                rescale = 0;
            } else {
                rescale = 1;
            }
            // Example: three bands with the second disabled, at 48 kHz, give setParam(0, 48000.0,
            // 2, rescale, 0, 0) and band indexes 0 and 1.
            NativePeq.setParam(0, mRateValueMap.get(rate), enabledPeqBandInfoList.size(), rescale, 0, 0);
            int bandIndex = 0; // enabled peq bands index
            Iterator<PeqBandInfo> peqBandInfoIterator = enabledPeqBandInfoList.iterator(); // loop enabled peq bands
            while (peqBandInfoIterator.hasNext())
            {
                PeqBandInfo peqBandInfo = peqBandInfoIterator.next();
                if (peqBandInfo.isEnable())
                {
                    byte type = peqBandInfo.getBandType();
                    double Freq = peqBandInfo.getFreq();
                    double Gain = peqBandInfo.getGain();
                    float BW = peqBandInfo.getBw();
                    double Q = peqBandInfo.getQ();
                    logger.d(TAG, "setPeqPoint type: " + type);
                    logger.d(TAG, "setPeqPoint freq: " + Freq);
                    logger.d(TAG, "setPeqPoint gain: " + Gain);
                    logger.d(TAG, "setPeqPoint bw: " + (double) BW);
                    logger.d(TAG, "setPeqPoint q: " + Q);
                    // Band types 0 and 1 both go to setXpfPoint, with 2 and 1 as its last
                    // argument. A type above 4 sets nothing but still takes up an index.
                    if (type == 0) {
                        NativePeq.setXpfPoint(0, bandIndex, Freq,
                                Q,
                                2);
                    } else if (type == 1) {
                        NativePeq.setXpfPoint(0, bandIndex, Freq,
                                Q,
                                1);
                    } else if (type == 2) { // Peak/Notch
                        NativePeq.setPeqPoint(0, bandIndex, Freq,
                                Gain,
                                Q);
                    } else if (type == 3) { // LSF
                        NativePeq.setLsfPoint(0, bandIndex, Freq, Gain, Q);
                    } else if (type == 4) { // HSF
                        NativePeq.setHsfPoint(0, bandIndex, Freq, Gain, Q);
                    }
                    bandIndex++;
                }
            }
            if (bandIndex > 0)
            {
                logger.d(TAG, "sampling rate: " + rate.toString());
                int returnCode = NativePeq.generateCofe(0);
                logger.d(TAG, "generateCofe returnCode: " + returnCode);
                if (returnCode != 0)
                {
                    return false;
                }
                // Its return code is only logged, unlike generateCofe's, which aborts the method.
                returnCode = NativePeq.changeRescaleCofe(0, peqUiDataStru.getMasterGain()); // used to change rescale after generate cofe
                logger.d(TAG, "changeRescaleCofe returnCode: " + returnCode);
                short cofeCount = (short) NativePeq.getCofeCount(0);
                logger.d(TAG, "getCofeCount: " + cofeCount);

                short[] cofeParamShorts = NativePeq.getCofeParam(0);
                logger.d(TAG, "getCofeParam(shorts): " + Converter.shortArrToString(cofeParamShorts));
                // Converter turns the shorts into bytes. CoefParamStruct then holds the rate
                // value, the coefficient count and these bytes, and its getRaw output later feeds
                // genSaveCoefPayload.
                byte[] bytes = Converter.shortArrToBytes(cofeParamShorts);
                logger.d(TAG, "getCofeParam(bytes): " + Converter.byte2HexStr(bytes));
                CoefParamStruct coefParamStruct = new CoefParamStruct(rate.getValue(), cofeCount, bytes);

                mRateCoefParamStructMap.put(rate, coefParamStruct);
            }
        }
        return true;
    }

    /**
     * Returns the highest value of the native frequency response for the current bands at 44.1
     * kHz, whatever rates are configured. It uses engine slot 1, separate from the slot 0 used by
     * execute.
     */
    private double getPeakValue(PeqUiDataStru peqUiDataStru) {
        Rate rate = Rate.R441; // get peak value by 44100 sample rate

        List<PeqBandInfo> origPeqBandInfoList = peqUiDataStru.getPeqBandInfoList();
        List<PeqBandInfo> enabledPeqBandInfoList = new ArrayList<PeqBandInfo>();
        for (PeqBandInfo peqBandInfo : origPeqBandInfoList)
        {
            if (peqBandInfo.isEnable())
            {
                enabledPeqBandInfoList.add(peqBandInfo);
            }
        }
        int rescale = 0;
        /*
         * @param rescale: rescale flag, [1]: no rescale, [0]: auto
         * rescale
         */
        if (peqUiDataStru.getAutoRescale() == true) {
            rescale = 0;
        } else {
            rescale = 1;
        }
        // Needs an R441 entry in mRateValueMap, because the looked-up value is unboxed to a
        // double.
        NativePeq.setParam(1, mRateValueMap.get(rate), enabledPeqBandInfoList.size(), rescale, 0, 0);
        int bandIndex = 0; // enabled peq bands index
        Iterator<PeqBandInfo> peqBandInfoIterator = enabledPeqBandInfoList.iterator(); // loop enabled peq bands
        while (peqBandInfoIterator.hasNext())
        {
            PeqBandInfo peqBandInfo = peqBandInfoIterator.next();
            if (peqBandInfo.isEnable())
            {
                byte type = peqBandInfo.getBandType();
                double Freq = peqBandInfo.getFreq();
                double Gain = peqBandInfo.getGain();
                double BW = peqBandInfo.getBw();
                double Q = peqBandInfo.getQ();
                logger.d(TAG, "setPeqPoint type: " + type);
                logger.d(TAG, "setPeqPoint freq: " + Freq);
                logger.d(TAG, "setPeqPoint gain: " + Gain);
                logger.d(TAG, "setPeqPoint bw: " + BW);
                logger.d(TAG, "setPeqPoint q: " + Q);
                if (type == 0) {
                    NativePeq.setXpfPoint(1, bandIndex, Freq,
                            Q,
                            2);
                } else if (type == 1) {
                    NativePeq.setXpfPoint(1, bandIndex, Freq,
                            Q,
                            1);
                } else if (type == 2) { // Peak/Notch
                    NativePeq.setPeqPoint(1, bandIndex, Freq,
                            Gain,
                            Q);
                } else if (type == 3) { // LSF
                    NativePeq.setLsfPoint(1, bandIndex, Freq, Gain, Q);
                } else if (type == 4) { // HSF
                    NativePeq.setHsfPoint(1, bandIndex, Freq, Gain, Q);
                }
                bandIndex++;
            }
        }
        // Stays 0 when no band is enabled or generateCofe fails; slot 1 is destroyed only on the
        // success path.
        double peakValue = 0;
        if (bandIndex > 0)
        {
            logger.d(TAG, "sampling rate: " + rate.toString());
            int returnCode = NativePeq.generateCofe(1);
            logger.d(TAG, "generateCofe returnCode: " + returnCode);
            if (returnCode != 0)
            {
                return 0;
            }
            returnCode = NativePeq.changeRescaleCofe(1, peqUiDataStru.getMasterGain()); // used to change rescale after generate cofe
            logger.d(TAG, "changeRescaleCofe returnCode: " + returnCode);
            double[] freq_resp_y = NativePeq.getRespY(1);
            int count = freq_resp_y.length;
            logger.d(TAG, "getRespY count: " + count);
            double resp_y = 0;
            // Linear maximum over the response. Example: values -1.5, 3.2 and 2.0 give 3.2, which
            // callers multiply by 100 and truncate to 320.
            for (int i = 0; i < count; i ++)
            {
                if (i == 0)
                {
                    resp_y = freq_resp_y[0];
                } else
                {
                    if (resp_y < freq_resp_y[i])
                    {
                        resp_y = freq_resp_y[i];
                    }
                }
            }
            peakValue = resp_y;
            logger.d(TAG, "resp_y max: " + peakValue);
            NativePeq.destroy(1);
        }

        return peakValue;
    }

    /**
     * Payload layout: a 2-byte rate count from Converter.shortToBytes, two zero reserved bytes,
     * then each rate's raw coefficient block. Blocks follow HashMap iteration order, not rate
     * order. Example: two computed rates give a count of 2 and a 4-byte header before both blocks.
     * Throws if execute has never run, since the map is then null.
     */
    private byte[] genSaveCoefPayload() {
        List<Byte> bytes = new ArrayList<Byte>();

        byte[] sampleN = Converter.shortToBytes((short) mRateCoefParamStructMap.size());
        byte[] reserved = new byte[]{(byte)0, (byte)0};
        for (byte b : sampleN) {
            bytes.add(b);
        }
        for (int i=0; i<reserved.length; i++) {
            bytes.add(reserved[i]);
        }

        Iterator<CoefParamStruct> iterator = mRateCoefParamStructMap.values().iterator();
        while (iterator.hasNext()) {
            CoefParamStruct coefParamStruct = iterator.next();

            byte fs[] = coefParamStruct.getRaw();
            for (byte b : fs) {
                bytes.add(b);
            }
        }

        byte[] payload = new byte[bytes.size()];
        for (int i = 0; i < bytes.size(); i++) {
            payload[i] = bytes.get(i);
        }

        logger.d(TAG, "genSaveCoefPayload payload: " + Converter.byte2HexStr(payload));
        return payload;
    }

    /**
     * Copies the raw UI structure byte by byte into a new array of the same length.
     */
    private byte[] genSaveUiDataPayload(PeqUiDataStru peqUiDataStru) {
        List<Byte> bytes = new ArrayList<Byte>();

        byte[] fs = peqUiDataStru.getRaw();
        for (byte b : fs) {
            bytes.add(b);
        }

        byte[] payload = new byte[bytes.size()];
        for (int i = 0; i < bytes.size(); i++) {
            payload[i] = bytes.get(i);
        }

        logger.d(TAG, "genSaveUiDataPayload payload: " + Converter.byte2HexStr(payload));
        return payload;
    }

    /**
     * Same copy as genSaveUiDataPayload, for the extended UI structure.
     */
    private byte[] genSaveUiExtDataPayload(PeqUiExtDataStru peqUiExtDataStru) {
        List<Byte> bytes = new ArrayList<Byte>();

        byte[] fs = peqUiExtDataStru.getRaw();
        for (byte b : fs) {
            bytes.add(b);
        }

        byte[] payload = new byte[bytes.size()];
        for (int i = 0; i < bytes.size(); i++) {
            payload[i] = bytes.get(i);
        }

        logger.d(TAG, "genSaveUiExtDataPayload payload: " + Converter.byte2HexStr(payload));
        return payload;
    }


    /**
     * Builds a command packet that expects a response. Payload: the UI data, then the peak times
     * 100 cast to int, written twice as 4 bytes each. Example: 40 bytes of UI data and a peak of
     * 3.257 give a 48-byte payload with 325 at offsets 40 and 44.
     */
    private byte[] genSyncUiDataCmd(double peakValue, byte[] uiData) {
        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 0x0E2B);

        byte[] payload = new byte[8 + uiData.length];
        byte[] peakValueArr = Converter.intToByteArray((int) (peakValue * 100));

        int payloadIndex = 0;

        // ui setting data stru
        System.arraycopy(uiData, 0, payload, payloadIndex, uiData.length);
        payloadIndex += uiData.length;

        // peak value, first copy
        System.arraycopy(peakValueArr, 0, payload, payloadIndex, 4);
        payloadIndex += 4;

        // peak value, second copy
        System.arraycopy(peakValueArr, 0, payload, payloadIndex, 4);
        payloadIndex += 4;

        racePacket.setPayload(payload);
        return racePacket.getRaw();
    }

    /**
     * Cancels any pending timeout first, so only the newest RspTimeoutTask stays scheduled. The
     * new task runs once after TIMEOUT_RACE_CMD_NOT_RSP ms on a new Timer thread. If timerLock
     * cannot be taken within 3000 ms, nothing is scheduled.
     */
    public final void startRspTimer() {
        logger.d(TAG, "startRspTimer()");

        try {
            if (timerLock.tryLock() || timerLock.tryLock(TIMEOUT_TIMER_LOCKER, TimeUnit.MILLISECONDS)) {
                // stopRspTimer takes timerLock again, which the reentrant lock allows on this
                // thread.
                stopRspTimer();
                mTimerForRspTimeout = new Timer();
                mTimeoutTaskForRspTimeout = new RspTimeoutTask();
                mTimerForRspTimeout.schedule(mTimeoutTaskForRspTimeout, TIMEOUT_RACE_CMD_NOT_RSP);//ms
            }
        } catch (Exception e) {
            logger.e(e);
        }
        finally {
            if (timerLock.isHeldByCurrentThread()) {
                timerLock.unlock();
            }
        }
    }

    /**
     * Cancels the timer and the task and nulls both fields. Cancelling does not stop a task that
     * is already running, which is why RspTimeoutTask checks whether it is still the current task.
     */
    private void stopRspTimer() {
        logger.d(TAG, "stopRspTimer()");
        try {
            if (timerLock.tryLock() || timerLock.tryLock(TIMEOUT_TIMER_LOCKER, TimeUnit.MILLISECONDS)) {
                if (mTimerForRspTimeout != null) {
                    mTimerForRspTimeout.cancel();
                    mTimerForRspTimeout = null;
                }
                if (mTimeoutTaskForRspTimeout != null) {
                    mTimeoutTaskForRspTimeout.cancel();
                    mTimeoutTaskForRspTimeout = null;
                }
            }
        } catch (Exception e) {
            logger.e(e);
        }
        finally {
            if (timerLock.isHeldByCurrentThread()) {
                timerLock.unlock();
            }
        }
    }

    /**
     * Sets the coefficient target key and payload from mRateCoefParamStructMap, then queues in
     * order: path and subset reads, coefficient reclaim and save, PEQ path reclaim with subset
     * update and audio path reclaim, and the save-status stages. At each step the relay stages
     * come before the local ones. DUAL queues 15 stages, AGENT 8 and CLIENT 9.
     */
    public final void enqueueSaveCoefStages(int index, TargetDeviceEnum targetDevice)
    {
        gMgrPeqData.setPeqCoefTargetNvKey(index);
        gMgrPeqData.mSaveCoefPaload = genSaveCoefPayload();

        getStageQueue().offer(new PeqStageReadAudiPath(this));
        getStageQueue().offer(new PeqStageReadPeqSubset(this));

        if (targetDevice != TargetDeviceEnum.AGENT) {
            getStageQueue().offer(new PeqStageGetAvaDst(this));
            getStageQueue().offer(new PeqStageReclaimNvkeyRelay(this, PeqStageReclaimNvkey.Option.SaveCoef));
            getStageQueue().offer(new PeqStageSaveCoefRelay(this));
        }
        if(targetDevice != TargetDeviceEnum.CLIENT) {
            getStageQueue().offer(new PeqStageReclaimNvkey(this, PeqStageReclaimNvkey.Option.SaveCoef));
            getStageQueue().offer(new PeqStageSaveCoef(this));
        }
        if (targetDevice != TargetDeviceEnum.AGENT) {
            getStageQueue().offer(new PeqStageReclaimNvkeyRelay(this, PeqStageReclaimNvkey.Option.SavePeqPath));
            getStageQueue().offer(new PeqStageUpdatePeqSubsetRelay(this));
            getStageQueue().offer(new PeqStageReclaimNvkeyRelay(this, PeqStageReclaimNvkey.Option.SaveAudioPath));
        }
        if(targetDevice != TargetDeviceEnum.CLIENT) {
            getStageQueue().offer(new PeqStageReclaimNvkey(this, PeqStageReclaimNvkey.Option.SavePeqPath));
            getStageQueue().offer(new PeqStageUpdatePeqSubset(this));
            getStageQueue().offer(new PeqStageReclaimNvkey(this, PeqStageReclaimNvkey.Option.SaveAudioPath));
        }
        if (targetDevice != TargetDeviceEnum.AGENT) {
            getStageQueue().offer(new PeqStageHostAudioSaveStatusRelay(this));
        }
        if (targetDevice != TargetDeviceEnum.CLIENT) {
            getStageQueue().offer(new PeqStageHostAudioSaveStatus(this));
        }
    }

    /**
     * Prepares the UI data key and payload. It then queues the relay chain (destination query, key
     * reclaim, save) for CLIENT or DUAL and the local reclaim and save for AGENT or DUAL, relay
     * first.
     */
    public final void enqueueSaveUiDataStages(int index, PeqUiDataStru peqUiDataStru, TargetDeviceEnum targetDevice)
    {
        gMgrPeqData.setPeqUiDataNvKey(index);
        gMgrPeqData.setSavePeqUiDataPayload(genSaveUiDataPayload(peqUiDataStru));

        if (targetDevice != TargetDeviceEnum.AGENT) {
            getStageQueue().offer(new PeqStageGetAvaDst(this));
            getStageQueue().offer(new PeqStageReclaimNvkeyRelay(this, PeqStageReclaimNvkey.Option.SaveUiData));
            getStageQueue().offer(new PeqStageSaveUiDataRelay(this));
        }
        if(targetDevice != TargetDeviceEnum.CLIENT) {
            getStageQueue().offer(new PeqStageReclaimNvkey(this, PeqStageReclaimNvkey.Option.SaveUiData));
            getStageQueue().offer(new PeqStageSaveUiData(this));
        }
    }

    /**
     * Same pattern as enqueueSaveUiDataStages, for the extended UI data key and payload.
     */
    public final void enqueueSaveUiExtDataStages(int index, PeqUiExtDataStru peqUiExtDataStru, TargetDeviceEnum targetDevice)
    {
        gMgrPeqData.setPeqUiExtDataNvKey(index);
        gMgrPeqData.setSavePeqUiExtDataPayload(genSaveUiExtDataPayload(peqUiExtDataStru));

        if (targetDevice != TargetDeviceEnum.AGENT) {
            getStageQueue().offer(new PeqStageGetAvaDst(this));
            getStageQueue().offer(new PeqStageReclaimNvkeyRelay(this, PeqStageReclaimNvkey.Option.SaveUiExtData));
            getStageQueue().offer(new PeqStageSaveUiExtDataRelay(this));
        }
        if(targetDevice != TargetDeviceEnum.CLIENT) {
            getStageQueue().offer(new PeqStageReclaimNvkey(this, PeqStageReclaimNvkey.Option.SaveUiExtData));
            getStageQueue().offer(new PeqStageSaveUiExtData(this));
        }
    }

    /**
     * Stores the peak as an 8-byte payload holding the same 4-byte int twice, then queues the
     * relay and/or local peak save. Unlike the other save helpers, it queues no reclaim or
     * destination stage.
     */
    public void enqueueSaveUiPeakDataStages(int index, PeqUiDataStru peqUiDataStru, TargetDeviceEnum targetDevice)
    {
        gMgrPeqData.setPeqUiPeakDataNvKey(index);

        byte[] peakUltraProValue = new byte[2*4]; // the 4-byte peak value, repeated twice

        // Recomputes the peak in engine slot 1; a peak of 3.2 becomes 320 in both halves.
        byte[] peqPeakGainBytes = Converter.intToByteArray((int) (getPeakValue(peqUiDataStru) * 100));
        for (int j=0; j<2; j++) {
            peakUltraProValue[4*j] = peqPeakGainBytes[0];
            peakUltraProValue[4*j+1] = peqPeakGainBytes[1];
            peakUltraProValue[4*j+2] = peqPeakGainBytes[2];
            peakUltraProValue[4*j+3] = peqPeakGainBytes[3];
        }

        gMgrPeqData.setSavePeqUiPeakDataPayload(peakUltraProValue);

        if (targetDevice != TargetDeviceEnum.AGENT) {
            getStageQueue().offer(new PeqStageSaveUiPeakDataRelay(this));
        }
        if(targetDevice != TargetDeviceEnum.CLIENT) {
            getStageQueue().offer(new PeqStageSaveUiPeakData(this));
        }
    }

    /**
     * Starts a flow only when no stage is current. It polls the first stage and sends its command,
     * or, with an empty queue, releases the scheduler lock and reports OnActionCompleted at once.
     * While a stage is still current it only logs, and the newly queued stages follow once the
     * data listener sees that stage complete.
     */
    public final synchronized void startPollStagetQueue() {
        logger.d(TAG, "startPollStagetQueue");
        try {
            if (this.flowLock.tryLock() || this.flowLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                if (gMgrPeqData.mCurrentStage == null) {

                    gMgrPeqData.mCurrentStage = (IPeqStage) getStageQueue().poll();

                    if (gMgrPeqData.mCurrentStage != null) {
                        gMgrPeqData.mCurrentStage.sendCmd();
                    } else {
                        logger.d(TAG, "unlockScheduler()");
                        host.unlockScheduler("LorvevelPEQ");
                        gLorvevelPeqListenerMgr.OnActionCompleted(mAction);
                    }
                } else {
                    logger.d(TAG, "gMgrPeqData.mCurrentStage = " + gMgrPeqData.mCurrentStage.getSimpleName());
                }
            }
        }
        catch (Exception e)
        {
            logger.e(e);
        } finally {
            if (flowLock.isHeldByCurrentThread()) {
                flowLock.unlock();
            }
        }
    }

    /**
     * Computes coefficients and queues a single real-time update with index 0. Unlike
     * UpdateAndSavePeqData, it sends no UI data and saves nothing. An execute that fails or throws
     * reports OnActionError and queues nothing.
     */
    public final void startRealtimeUpdate(PeqUiDataStru peqUiDataStru) {
        try {
            if (this.flowLock.tryLock() || this.flowLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                mAction = Action.RealTimeUpdate;
                try {
                    // cal coef
                    if (!execute(peqUiDataStru)) {
                        gLorvevelPeqListenerMgr.OnActionError(mAction);
                        return;
                    }
                } catch (Exception e) {
                    logger.e(e);
                    gLorvevelPeqListenerMgr.OnActionError(mAction);
                    return;
                }
                gMgrPeqData.clearStageQueue();
                getStageQueue().offer(new PeqStageRealTimeUpdate(this, (byte) 0, mRateCoefParamStructMap));
                startPollStagetQueue();
            }
        } catch (Exception e)
        {
            logger.e(e);
        }
        finally
        {
            if (flowLock.isHeldByCurrentThread()) {
                flowLock.unlock();
            }
        }
    }

    /**
     * Runs on the Timer thread when a stage's reply is late. It takes flowLock so it cannot
     * interleave with the data listener, then either lets the stage retry or abandons the whole
     * flow.
     */
    public class RspTimeoutTask extends TimerTask {
        @Override
        public final void run() {
            logger.d(TAG, "RspTimeoutTask()");

            try {
                if (flowLock.tryLock() || flowLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                    // Ignores a run from a task that has been stopped or replaced: stopRspTimer
                    // nulls the field and startRspTimer overwrites it.
                    if (mTimeoutTaskForRspTimeout != this) {
                        return;
                    }
                    stopRspTimer();
                    if (gMgrPeqData.mCurrentStage != null) {
                        // Without a retry the flow is dropped: the action is nulled, the stage and
                        // queue are cleared, the scheduler is released, and OnResponseTimeout
                        // receives the stage's name instead of an action.
                        if (!gMgrPeqData.mCurrentStage.doRetry()) {
                            String simpleName = gMgrPeqData.mCurrentStage.getSimpleName();
                            logger.d(TAG, simpleName + ": RspTimeoutTask");
                            mAction = null;
                            gMgrPeqData.mCurrentStage = null;
                            gMgrPeqData.clearStageQueue();
                            host.unlockScheduler("LorvevelPEQ");
                            gLorvevelPeqListenerMgr.OnResponseTimeout(simpleName);
                        }
                    } else {
                        // With no current stage, only the scheduler lock is released.
                        host.unlockScheduler("LorvevelPEQ");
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
     * Restores one group from the backed-up subset content. The record at targetIndex - 1 replaces
     * the same slot in both the record list and the write-back content, and the rebuilt content is
     * written with the local and/or relay update stages before the path, subset and group index
     * are refreshed. Returns true once stages are queued, and false for an empty backup, a
     * flowLock that cannot be taken, or an exception, which also reports OnActionError.
     */
    public final boolean resetPeqSubsetContent(int targetIndex, TargetDeviceEnum targetDevice) {
        boolean isPendingStages = false;

        try {
            if (this.flowLock.tryLock() || this.flowLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                mAction = Action.ResetPEQSetting;
                if (getStageQueue() != null) {
                    gMgrPeqData.clearStageQueue();
                }

                byte[] subsetContent = gMgrPeqData.getBackupPeqSubsetContent();
                // Returns false without a listener callback; the queue has already been cleared
                // above.
                if ((subsetContent == null) || (subsetContent.length == 0)){
                    return false;
                }

                // analyze
                List<AudioPathRecord> arList = new LinkedList<AudioPathRecord>();
                List<byte[]> audioGroupBackupReads = new LinkedList<byte[]>();
                List<byte[]> audioGroupContents = new LinkedList<byte[]>();
                byte[] content = subsetContent;

                int mAudioContentIndex = 2;
                int mAudioContentCount = Converter.bytesToU16(content[1], content[0]);
                int contentIndex = mAudioContentIndex;

                // Same record parsing and catID numbering as getPeqDefaultGroupNum. The six bytes
                // copied into fields are the entry count plus the next four bytes, and each record
                // is also kept whole.
                for (int i = 0; i < mAudioContentCount; i++) {
                    AudioPathRecord audioPathRecord = new AudioPathRecord();

                    byte[] audioConent = content;

                    byte[] fields = new byte[6];
                    System.arraycopy(audioConent, contentIndex, fields, 0, fields.length);

                    byte[] eqCoefNvID = new byte[]{fields[5], fields[4]};

                    int eqCoefNvID_int = Converter.bytesToU16(eqCoefNvID[0], eqCoefNvID[1]);

                    if ((eqCoefNvID_int == NVKEY_AUDIO_COEF_BASE + AUDIO_CUSTOM_COEF_OFFSET)
                            ||(eqCoefNvID_int == NVKEY_AUDIO_COEF_BASE + AUDIO_CUSTOM_COEF_OFFSET + 1)
                            ||(eqCoefNvID_int == NVKEY_AUDIO_COEF_BASE + AUDIO_CUSTOM_COEF_OFFSET + 2)
                            ||(eqCoefNvID_int == NVKEY_AUDIO_COEF_BASE + AUDIO_CUSTOM_COEF_OFFSET + 3))
                    {
                        // customized
                        audioPathRecord.isCustom = true;
                        // offset range: 0~3
                        audioPathRecord.offset = eqCoefNvID_int - NVKEY_AUDIO_COEF_BASE - AUDIO_CUSTOM_COEF_OFFSET;
                        audioPathRecord.eqCoefNvID = Converter.bytesToU16(eqCoefNvID[0], eqCoefNvID[1]) ;
                        audioPathRecord.catID = 101 + audioPathRecord.offset;
                    } else {
                        audioPathRecord.isCustom = false;
                        audioPathRecord.offset = 0; // reset offset to 0
                        audioPathRecord.eqCoefNvID = Converter.bytesToU16(eqCoefNvID[0], eqCoefNvID[1]) ;
                        audioPathRecord.catID = arList.size() + 1;
                    }

                    // Record length is 2 plus 4 per entry, so an entry count of 5 gives 22 bytes.
                    int arLength = 2 + 4 * Converter.bytesToU16(content[contentIndex + 1], content[contentIndex]);
                    byte[] arContent = new byte[arLength];
                    System.arraycopy(content, contentIndex, arContent, 0, arContent.length);
                    audioGroupContents.add(arContent);
                    arList.add(audioPathRecord);

                    // next content
                    contentIndex += arLength;
                }


                // The current write-back content is split into per-record byte arrays the same
                // way, without building records.
                byte[] writeBackSubsetContent = gMgrPeqData.getWriteBackPeqSubsetContent();
                content = writeBackSubsetContent;
                contentIndex = mAudioContentIndex;
                mAudioContentCount = Converter.bytesToU16(content[1], content[0]);
                for (int i = 0; i < mAudioContentCount; i++) {
                    int ar2Length = 2 + 4 * Converter.bytesToU16(content[contentIndex + 1], content[contentIndex]);
                    byte[] ar2Content = new byte[ar2Length];
                    System.arraycopy(content, contentIndex, ar2Content, 0, ar2Content.length);
                    audioGroupBackupReads.add(ar2Content);

                    // next content
                    contentIndex += ar2Length;
                }

                // targetIndex counts from 1. A value of 0, or one past the end of either list,
                // makes the set calls below throw, and the catch turns that into OnActionError.
                int pIndex = targetIndex - 1;

                // Replace
                LinkedList<AudioPathRecord> newRecordList = gMgrPeqData.getEqRecordtList();
                // The shared record list is edited before any stage runs, so it already shows the
                // reset if a later stage fails.
                newRecordList.set(pIndex, arList.get(pIndex));
                gMgrPeqData.setEqRecordList(newRecordList);

                // restore the write-back buffer to default value
                audioGroupBackupReads.set(pIndex, audioGroupContents.get(pIndex));

                // get total byte count
                int totalCount = 0;
                Iterator<byte[]> iterator = audioGroupBackupReads.iterator();
                while (iterator.hasNext()) {
                    byte[] partContent = iterator.next();
                    totalCount += partContent.length;
                }
                // Rebuilt content: byte 0 takes the record count, byte 1 stays 0, and the records
                // follow. Example: records of 14, 10 and 18 bytes give 42 bytes and a 44-byte
                // payload beginning 3, 0.
                byte[] payload = new byte[2 + totalCount];
                payload[0] = (byte) audioGroupBackupReads.size();
                int offset = 2;
                Iterator<byte[]> iterator_new = audioGroupBackupReads.iterator();
                while (iterator_new.hasNext()) {
                    byte[] partContent = iterator_new.next();
                    System.arraycopy(partContent, 0, payload, offset, partContent.length);
                    offset += partContent.length;
                }
                gMgrPeqData.setWriteBackPeqSubsetContent(payload);
                gMgrPeqData.resetPeqCoefTargetNvKey();
                // Here the local update is queued before the relay one, the reverse of
                // enqueueSaveCoefStages; no coefficient stages are queued.
                if (targetDevice != TargetDeviceEnum.CLIENT) {
                    getStageQueue().offer(new PeqStageReclaimNvkey(this, PeqStageReclaimNvkey.Option.SavePeqPath));
                    getStageQueue().offer(new PeqStageUpdatePeqSubset(this));
                }

                if (targetDevice != TargetDeviceEnum.AGENT) {
                    getStageQueue().offer(new PeqStageGetAvaDst(this));

                    getStageQueue().offer(new PeqStageReclaimNvkeyRelay(this, PeqStageReclaimNvkey.Option.SavePeqPath));
                    getStageQueue().offer(new PeqStageUpdatePeqSubsetRelay(this));

                }
                getStageQueue().offer(new PeqStageReadAudiPath(this));
                getStageQueue().offer((new PeqStageReadPeqSubset(this)));
                // Ends by selecting group targetIndex; unlike UpdateAndSavePeqData, no group index
                // read follows.
                getStageQueue().offer(new PeqStageSetPeqGrpIdx(this, (byte) targetIndex));
                startPollStagetQueue();
                isPendingStages = true;
            }
        }catch (Exception e){
            logger.e(e);
            gLorvevelPeqListenerMgr.OnActionError(mAction);
        }
        finally {
            if (flowLock.isHeldByCurrentThread()) {
                flowLock.unlock();
            }
        }
        return isPendingStages;

    }

    /**
     * Moves the group at srcEqIdx into the slot of dstEqIdx and deletes the source slot, in both
     * the record list and the write-back content. The result is then written to both devices with
     * updatePeqSubsetContent, and dstEqIdx is selected. This method runs without flowLock; only
     * updatePeqSubsetContent takes it.
     */
    public final boolean replaceEqSetting(int srcEqIdx, int dstEqIdx) {

        try {
            byte[] subsetContent = gMgrPeqData.getWriteBackPeqSubsetContent();
            if ((subsetContent == null) || (subsetContent.length == 0)){
                return false;
            }

            // split into per-group contents
            List<byte[]> audioGroupBackupReads = new LinkedList<byte[]>();
            byte[] content = subsetContent;

            int mAudioContentIndex = 2;
            int mAudioContentCount = Converter.bytesToU16(content[1], content[0]);
            int contentIndex = mAudioContentIndex;

            for (int i = 0; i < mAudioContentCount; i++) {
                int ar2Length = 2 + 4 * Converter.bytesToU16(content[contentIndex + 1], content[contentIndex]);
                byte[] ar2Content = new byte[ar2Length];
                System.arraycopy(content, contentIndex, ar2Content, 0, ar2Content.length);
                audioGroupBackupReads.add(ar2Content);

                // next content
                contentIndex += ar2Length;
            }


            // The values from getEqIndex are used as 1-based slots, hence the subtraction.
            int pDstEqIdx = gMgrPeqData.getEqIndex(dstEqIdx) - 1;
            int pIndex = gMgrPeqData.getEqIndex(srcEqIdx) - 1;

            // Replace
            LinkedList<AudioPathRecord> newRecordList = gMgrPeqData.getEqRecordtList();
            // Example: with slots A, B, C, source slot 2 and destination slot 0, the set gives C,
            // B, C and the remove gives C, B. When the source slot comes before the destination,
            // the remove shifts the moved group one place down.
            newRecordList.set(pDstEqIdx, newRecordList.get(pIndex));
            audioGroupBackupReads.set(pDstEqIdx, audioGroupBackupReads.get(pIndex));
            newRecordList.remove(pIndex);
            audioGroupBackupReads.remove(pIndex);

            // get total byte count
            int totalCount = 0;
            Iterator<byte[]> iterator = audioGroupBackupReads.iterator();
            while (iterator.hasNext()) {
                byte[] partContent = iterator.next();
                totalCount += partContent.length;
            }
            byte[] payload = new byte[2 + totalCount];
            // Same rebuild as in resetPeqSubsetContent: the count in byte 0, byte 1 zero, then the
            // records.
            payload[0] = (byte) audioGroupBackupReads.size();
            int offset = 2;
            Iterator<byte[]> iterator_new = audioGroupBackupReads.iterator();
            while (iterator_new.hasNext()) {
                byte[] partContent = iterator_new.next();
                System.arraycopy(partContent, 0, payload, offset, partContent.length);
                offset += partContent.length;
            }
            gMgrPeqData.setEqRecordList(newRecordList);
            gMgrPeqData.setWriteBackPeqSubsetContent(payload);
            // The boolean from updatePeqSubsetContent is not used; true is returned after the
            // call.
            updatePeqSubsetContent(TargetDeviceEnum.DUAL, (byte) dstEqIdx);
            return true;
        }catch (Exception e){
            logger.e(e);
            gLorvevelPeqListenerMgr.OnActionError(mAction);
        }
        return false;
    }

    /**
     * Queues the subset update stages without preparing any content itself, then sets group eqIdx.
     * The callers in this class set the write-back content first. Returns true once stages are
     * queued.
     */
    public final boolean updatePeqSubsetContent(TargetDeviceEnum targetDevice, byte eqIdx) {
        boolean isPendingStages = false;
        try {
            if (this.flowLock.tryLock() || this.flowLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                gMgrPeqData.clearStageQueue();
                mAction = Action.ReplacePEQSetting;

                if (targetDevice != TargetDeviceEnum.CLIENT) {
                    getStageQueue().offer(new PeqStageReclaimNvkey(this, PeqStageReclaimNvkey.Option.SavePeqPath));
                    getStageQueue().offer(new PeqStageUpdatePeqSubset(this));
                }

                if (targetDevice != TargetDeviceEnum.AGENT) {
                    getStageQueue().offer(new PeqStageGetAvaDst(this));

                    getStageQueue().offer(new PeqStageReclaimNvkeyRelay(this, PeqStageReclaimNvkey.Option.SavePeqPath));
                    getStageQueue().offer(new PeqStageUpdatePeqSubsetRelay(this));

                }
                getStageQueue().offer(new PeqStageSetPeqGrpIdx(this, eqIdx));
                startPollStagetQueue();
                isPendingStages = true;
            }
        }
        catch (Exception e)
        {
            logger.e(e);
            gLorvevelPeqListenerMgr.OnActionError(mAction);
        }
        finally {
            if (flowLock.isHeldByCurrentThread()) {
                flowLock.unlock();
            }
        }
        return isPendingStages;
    }

    /**
     * Queues only the UI data save and leaves coefficients alone. Returns false only for an index
     * outside 0 to 4, and true otherwise, even when flowLock could not be taken and nothing was
     * queued.
     */
    public final boolean savePeqUiData(int targetIndex, PeqUiDataStru peqUiDataStru, TargetDeviceEnum targetDevice) {
        if (targetIndex < 0 || targetIndex > 4)
        {
            logger.e(TAG, "input 1~4");
            return false;
        }

        try {
            if (this.flowLock.tryLock() || this.flowLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                mAction = Action.SaveUiData;

                gMgrPeqData.clearStageQueue();
                enqueueSaveUiDataStages(targetIndex, peqUiDataStru, targetDevice);

                startPollStagetQueue();
                return true;

            }
        } catch (Exception e)
        {
            logger.e(e);
        }
        finally
        {
            if (flowLock.isHeldByCurrentThread()) {
                flowLock.unlock();
            }
        }

        // do not handle coef, independent cmd

        return true;
    }

    /**
     * Saves the extended UI data at index 0 to 3 to the chosen device or devices. An index outside
     * that range is logged and ignored, with no listener callback.
     */
    public final void updateUiExtData(int targetIndex, PeqUiExtDataStru peqUiExtDataStru, TargetDeviceEnum targetDevice) {
        if (targetIndex < 0 || targetIndex > 3)
        {
            logger.d(TAG, "peqNvOffset should be 0~3");
            return;
        }

        try {
            if (this.flowLock.tryLock() || this.flowLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                mAction = Action.UpdateUiExtData;
                gMgrPeqData.clearStageQueue();

                gMgrPeqData.setPeqUiExtDataNvKey(targetIndex);
                enqueueSaveUiExtDataStages(targetIndex, peqUiExtDataStru, targetDevice);

                startPollStagetQueue();
            }
        } catch (Exception e)
        {
            logger.e(e);
        }
        finally
        {
            if (flowLock.isHeldByCurrentThread()) {
                flowLock.unlock();
            }
        }
        // do not handle coef, independent cmd

    }

    /**
     * Loads from one device only: CLIENT uses the relay stage, and AGENT and DUAL use the local
     * one. Returns true whenever the index passes the 0 to 4 check.
     */
    public final boolean loadPeqUiData(int targetIndex, TargetDeviceEnum targetDevice) {
        if (targetIndex < 0 || targetIndex > 4)
        {
            logger.e(TAG, "input 1~4");
            return false;
        }

        try {
            if (this.flowLock.tryLock() || this.flowLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                mAction = Action.LoadUiData;
                gMgrPeqData.setPeqUiDataNvKey(targetIndex);
                gMgrPeqData.clearStageQueue();
                if (targetDevice != TargetDeviceEnum.CLIENT) {
                    getStageQueue().offer(new PeqStageLoadUiData(this, gMgrPeqData.getPeqUiDataNvKey()));
                } else {
                    getStageQueue().offer(new PeqStageLoadUiDataRelay(this, gMgrPeqData.getPeqUiDataNvKey()));
                }

                startPollStagetQueue();
            }
        } catch (Exception e)
        {
            logger.e(e);
        }
        finally
        {
            if (flowLock.isHeldByCurrentThread()) {
                flowLock.unlock();
            }
        }
        return true;

    }

    /**
     * Like loadPeqUiData, but also loads the extended data for the same index, UI data first, with
     * both reported under LoadUiData.
     */
    public final boolean loadPeqUiDataWithExtData(int targetIndex, TargetDeviceEnum targetDevice) {
        if (targetIndex < 0 || targetIndex > 4)
        {
            logger.e(TAG, "input 1~4");
            return false;
        }

        try {
            if (this.flowLock.tryLock() || this.flowLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {

                mAction = Action.LoadUiData;

                gMgrPeqData.setPeqUiDataNvKey(targetIndex);
                gMgrPeqData.setPeqUiExtDataNvKey(targetIndex);

                gMgrPeqData.clearStageQueue();
                if (targetDevice != TargetDeviceEnum.CLIENT) {
                    getStageQueue().offer(new PeqStageLoadUiData(this, gMgrPeqData.getPeqUiDataNvKey()));
                    getStageQueue().offer(new PeqStageLoadUiExtData(this, gMgrPeqData.getPeqUiExtDataNvKey()));
                } else {
                    getStageQueue().offer(new PeqStageLoadUiDataRelay(this, gMgrPeqData.getPeqUiDataNvKey()));
                    getStageQueue().offer(new PeqStageLoadUiExtDataRelay(this, gMgrPeqData.getPeqUiExtDataNvKey()));
                }

                startPollStagetQueue();
            }
        }catch (Exception e)
        {
            logger.e(e);
        }
        finally
        {
            if (flowLock.isHeldByCurrentThread()) {
                flowLock.unlock();
            }
        }

        return true;

    }

    /**
     * Reads the extended UI data for index 0 to 3 from one device, CLIENT through the relay stage,
     * passing false as the stage's third argument.
     */
    public final void readUiExtData(int targetIndex, TargetDeviceEnum targetDevice) {
        if (targetIndex < 0 || targetIndex > 3)
        {
            logger.d(TAG, "peqNvOffset should be 0~3");
            return;
        }

        try {
            if (this.flowLock.tryLock() || this.flowLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                mAction = Action.ReadUiExtData;

                gMgrPeqData.clearStageQueue();
                gMgrPeqData.setPeqUiExtDataNvKey(targetIndex);

                if (targetDevice != TargetDeviceEnum.CLIENT) {
                    getStageQueue().offer(new PeqStageLoadUiExtData(this, gMgrPeqData.getPeqUiExtDataNvKey(), false));
                } else {
                    getStageQueue().offer(new PeqStageLoadUiExtDataRelay(this, gMgrPeqData.getPeqUiExtDataNvKey(), false));
                }
                startPollStagetQueue();
            }
        }
        catch (Exception e)
        {
            logger.e(e);
        }
        finally
        {
            if (flowLock.isHeldByCurrentThread()) {
                flowLock.unlock();
            }
        }
    }

    /**
     * Queues the backup subset read with mAction null, so its completion callback carries null.
     * resetPeqSubsetContent returns false while gMgrPeqData holds no backup content.
     */
    public final void readBackupSubsetContent() {
        try {
            if (this.flowLock.tryLock() || this.flowLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                if (getStageQueue() != null) {
                    gMgrPeqData.clearStageQueue();
                }
                mAction = null;
                getStageQueue().offer(new PeqStageReadBackupSubsetContent(this));
                startPollStagetQueue();
            }
        }catch (Exception e){
            logger.e(e);
        }
        finally
        {
            if (flowLock.isHeldByCurrentThread()) {
                flowLock.unlock();
            }
        }

    }

    /**
     * Pre-initialization to speed up the following progress.
     */
    public final void preInitToSpeedUp() {
        // Calls NativePeq.calcZ once per configured rate value, so rates added later are covered
        // only after another call.
        Iterator<Double> iterator = mRateValueMap.values().iterator();
        while (iterator.hasNext())
        {
            NativePeq.calcZ(iterator.next());
        }
    }

    /**
     * Saves the coefficients from the last execute run to index 0 to 4 on the chosen device or
     * devices. It needs an earlier execute through startRealtimeUpdate or UpdateAndSavePeqData;
     * otherwise building the payload throws and the inner catch reports OnActionError.
     */
    public final void savePeqCoef(int targetIndex, TargetDeviceEnum targetDevice) {
        if (targetIndex < 0 || targetIndex > 4)
        {
            logger.e(TAG, "input 1~4");
            return;
        }

        try {
            if (this.flowLock.tryLock() || this.flowLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                mAction = Action.SaveCoef;

                gMgrPeqData.setPeqCoefTargetNvKey(targetIndex);


                try {
                    // prepare payload
                    gMgrPeqData.mSaveCoefPaload = genSaveCoefPayload();

                    gMgrPeqData.clearStageQueue();

                    // enqueueSaveCoefStages sets the key and builds the payload again from the
                    // same map, so the values prepared above are rewritten with the same content.
                    enqueueSaveCoefStages(targetIndex, targetDevice);
                    startPollStagetQueue();
                } catch (Exception e) {
                    logger.e(e);
                    gLorvevelPeqListenerMgr.OnActionError(mAction);
                }
            }
        } catch (Exception e)
        {
            logger.e(e);
        }
        finally
        {
            if (flowLock.isHeldByCurrentThread()) {
                flowLock.unlock();
            }
        }
    }
}
