/*
 * Runs command stages against a device through an AbstractHost one at a time, and converts
 * hearing-aid gain tables through NativeHa. sendCmd queues a stage and startPollStageQueue starts
 * it when no stage is active. Each packet from the host goes to mHostDataListener, which first
 * takes out device notifications and partner reports and then matches the packet against the
 * current stage. On a match the response timer is stopped, and the stage is retried, advanced or
 * stopped with the queue cleared; RspTimeoutTask covers a missing response in the same three ways.
 * flowLock guards the current stage and queue changes across the host callback thread, the timer
 * thread and callers, and timerLock guards the timer fields.
 */
package com.lorvevel.libha;

import android.os.Handler;

import com.lorvevel.libNativeHa.NativeHa;
import com.lorvevel.libbase.interfaceMgr.LorvevelMgrInterface;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libha.model.HaLevelGainCalculator;
import com.lorvevel.libha.stage.HaStage;
import com.lorvevel.libha.stage.ILorvevelHaStage;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.HostDataListener;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class LorvevelHaMgr implements LorvevelMgrInterface {
    private static final String TAG = "LorvevelHaMgr";
    /**
     * Default response timeout in milliseconds. mRspTimeout is reset to it after a timeout fires
     * and on a stop-when-fail, so a longer value given to setRespTimeout lasts only until then;
     * being static and public, it is shared by every instance.
     */
    public static int TIMEOUT_RACE_CMD_NOT_RSP = 2000;
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Raw-typed queue of stages that have not started yet. It is concurrent so sendCmd can offer
     * without flowLock while the callback path polls under it; entries are cast to
     * ILorvevelHaStage when polled.
     */
    public Queue stageQueue = new ConcurrentLinkedQueue();
    public LorvevelHaListenerMgr gLorvevelHaListenerMgr;
    public AbstractHost host;
    public Handler mHandler;
    public String ownerName;
    /**
     * Stage whose response is awaited; null means idle, which is the only state in which
     * startPollStageQueue starts the next queued stage.
     */
    private ILorvevelHaStage mCurrentStage;
    /**
     * Last partner taken from a link status report, or null after a report that lists no entry of
     * type 5.
     */
    private Dst mAwsPeerDst;
    /**
     * Manager-wide stop flag: when true, any failed stage that does not retry ends the whole
     * queue, whether or not the stage itself asks to stop.
     */
    private boolean mIsMgrStopWhenFail;
    private LinkParam mLinkParam;
    /**
     * Delay in milliseconds used by the next startRspTimer call.
     */
    private int mRspTimeout;
    private Timer mTimerForRspTimeout;
    /**
     * Replaced on each startRspTimer; RspTimeoutTask compares itself with this field so a task
     * that fires after being replaced or cancelled does nothing.
     */
    private TimerTask mTimeoutTaskForRspTimeout;
    /**
     * Lock wait limits in milliseconds, set to 5000 and 3000 by both constructors.
     */
    private final int TIMEOUT_FLOW_LOCKER;
    private final int TIMEOUT_TIMER_LOCKER;
    public ReentrantLock flowLock;
    public ReentrantLock timerLock;
    /**
     * Frequency lists handed to NativeHa.initialWithType, always with the fixed counts 7 and 16
     * that match these default arrays.
     */
    private int[] mHearingtestFreqs;
    private int[] mCoarseFreqs;
    /**
     * Chip type and sidetone flag choose the band count and type passed to the native library; an
     * empty chip type counts as any chip other than AB159x.
     */
    private String mChipType;
    private boolean mIsSidetoneWithBfSupport;

    private HostDataListener mHostDataListener = new HostDataListener() {
        // Returns true when the packet was consumed: a notification, a matched response, or any
        // exception. It returns false when the lock is not obtained, no stage is waiting, or the
        // packet does not match.
        @Override
        public boolean onHostPacketReceived(byte[] packet) {
            int raceId;
            int raceType;

            try {
                // tryLock() takes a free lock at once; otherwise it waits up to
                // TIMEOUT_FLOW_LOCKER, and if that also fails the packet is dropped and false is
                // returned.
                if (flowLock.tryLock() || flowLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                    // The race ID is built from bytes 5 and 4 and the type from byte 1, so a
                    // packet shorter than 6 bytes throws and the catch returns true.
                    raceId = Converter.bytesToU16(packet[5], packet[4]);
                    raceType = packet[1];

                    // Notifications are consumed here, before stage matching, so they never reach
                    // the current stage.
                    boolean isNotifyPacketHandled = LorvevelHaMgr.this.checkNotifyFromDevice(raceId, packet, raceType);
                    if (isNotifyPacketHandled) {
                        return true;
                    }

                    // A partner info report updates the peer, then the packet goes on to the current stage
                    LorvevelHaMgr.this.checkTwsLinkStatusChangeReport(raceId, packet, raceType);

                    if (null != mCurrentStage) {
                        boolean isRespWaiting = mCurrentStage.isWaitingResp();

                        // A packet arriving while the stage is not waiting is left unconsumed and
                        // does not advance the queue.
                        if (!isRespWaiting) {
                            logger.d(TAG, "mIsWaitingResp == false");
                            return false;
                        }

                        logger.d(TAG, "packet: " + Converter.byte2HexStr(packet));

                        // Packets the stage does not accept fall through to return false without
                        // touching the timer.
                        if (mCurrentStage.isExpectedResp(raceId, raceType, packet)) {
                            // Stopping the timer first clears mTimeoutTaskForRspTimeout, so a
                            // timeout firing while the response is handled fails its identity
                            // check and returns.
                            stopRspTimer();

                            // Set the response status code to current cmd first
                            mCurrentStage.handleResp(raceId, packet, raceType);

                            // On success the app hears the stage's name, then the queue advances
                            // below.
                            if (mCurrentStage.isRespStatusSuccess()) {// resp status is success
                                gLorvevelHaListenerMgr.notifyAppListenersSuccess(mCurrentStage.getSimpleName());
                            } else { // not success
                                // Retry if the stage wants to

                                if (mCurrentStage.doRetry()) {
                                    // A retrying stage stays current and the queue is not
                                    // advanced.
                                    return true;
                                } else {
                                    // Blocking all the following commands.
                                    if (mIsMgrStopWhenFail || mCurrentStage.isStopWhenFail()) {
                                        // Reached when either the manager flag or the stage's own
                                        // flag asks to stop.
                                        logger.d(TAG, "stop when fail");
                                        // Restores the default timeout so a longer one set for
                                        // this stage does not carry over.
                                        setRespTimeout(LorvevelHaMgr.TIMEOUT_RACE_CMD_NOT_RSP);

                                        // The name is taken before mCurrentStage is cleared,
                                        // because onStopped needs it.
                                        String key = mCurrentStage.getSimpleName();
                                        // Drops every pending stage so nothing else runs after the
                                        // failure.
                                        renewStageQueue();

                                        mCurrentStage.isCustomizedStage();

                                        // Clearing the current stage lets the next sendCmd start
                                        // its stage at once.
                                        mCurrentStage = null;

                                        // Unlock scheduler when "fail" happens.
                                        host.unlockScheduler("LorvevelHA");
                                        // The scheduler is released before the app hears
                                        // onStopped, the same order used in RspTimeoutTask.
                                        logger.d(TAG, "gLorvevelHaListenerMgr.onStopped()");
                                        gLorvevelHaListenerMgr.onStopped(key);
                                        return true;
                                    }
                                }
                            }
                            // If device returned a response CMD for current Stage, poll a new one
                            mCurrentStage = (ILorvevelHaStage) stageQueue.poll();

                            // Reached on success and on a failure with no retry and no stop flag,
                            // so such a failure only skips to the next stage; an empty queue
                            // leaves the manager idle.
                            if (null != mCurrentStage) {
                                logger.d(TAG, "mCurrentStage = " + mCurrentStage.getSimpleName());
                                mCurrentStage.start();
                            } else {
                                logger.d(TAG, "mCurrentStage == null");
                                // If the CMD queue is empty, unlock the scheduler
                                host.unlockScheduler("LorvevelHA");
                            }
                            return true;
                        } else {
                            logger.d(TAG, "not the expected race ID or Type");
                        }
                    }
                }
            } catch (Exception e) {
                logger.e(e);
                // Any exception, such as a short packet, marks the packet consumed and leaves the
                // stage as it was.
                return true;
            } finally {
                // Unlocks only if this thread holds the lock, because the lock may never have been
                // taken.
                if (flowLock.isHeldByCurrentThread()) {
                    flowLock.unlock();
                }
            }

            // Reached when the lock was not obtained or the packet did not match the waiting
            // stage.
            return false;
        }

        @Override
        public void onHostScheduleTimeout(TxScheduler.ITxScheduledData packet) {

        }
    };

    private HostStateListener mHostStateListener = new HostStateListener() {
        @Override
        public void onHostInitialized() {
            // On host initialization the transport is switched to H4, and all pending and current
            // stages are dropped under flowLock.
            host.changeTransport(AbstractTransport.Type.H4);
            try {
                // Both branches do the same reset; the first avoids waiting when the lock is free.
                if (flowLock.tryLock()) {
                    stageQueue.clear();
                    mCurrentStage = null;
                } else if (flowLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                    stageQueue.clear();
                    mCurrentStage = null;
                }
            } catch (Exception e) {
                logger.e(e);
            } finally {
                if (flowLock.isHeldByCurrentThread()) {
                    flowLock.unlock();
                }
            }
        }

        @Override
        public void onHostError(int errorCode) {

        }

        @Override
        public void onHostDisconnected() {
            logger.d(TAG, "onHostDisconnected reopen flag: " + host.getReopenFlag());
            // Stops the timer so no response timeout fires for a lost link; the stage and queue
            // are kept.
            stopRspTimer();
            if (host.getReopenFlag()) {
                host.reopen();
            }
        }

        @Override
        public void onHostConnected() {

        }

        @Override
        public void onHostWaitingConnectable() {

        }
    };

    /**
     * Constructor.
     *
     * @param ownerName        The name of App's own LorvevelHAMgr.
     * @param host             Host and its callback interface to connect and receive response.
     * @param haListener       HA's callback interface to inform App result.
     * @param defaultTransport Define which transport you want to use.
     * @param handler          Android's Handler, that used to post event.
     */
    public LorvevelHaMgr(String ownerName, AbstractHost host,
                       LorvevelHaListener haListener, LinkParam defaultTransport, Handler handler) {
        // Both constructors set the same defaults; this one also registers haListener under the
        // key LorvevelHaMgr, so removeListener with that key removes it.
        this.TIMEOUT_FLOW_LOCKER = 5000;
        this.TIMEOUT_TIMER_LOCKER = 3000;
        this.timerLock = new ReentrantLock();
        this.flowLock = new ReentrantLock();
        // Every instance starts with the current value of the static default timeout.
        this.mRspTimeout = TIMEOUT_RACE_CMD_NOT_RSP;
        this.mIsMgrStopWhenFail = false;
        this.mHearingtestFreqs = new int[]{125, 250, 500, 1000, 2000, 3000, 8000};
        this.mCoarseFreqs = new int[]{0, 250, 500, 750, 1000, 1250, 1500, 2000, 2500, 3000, 3500, 4000, 5000, 6000, 8000, 12000};
        this.mChipType = "";
        this.mIsSidetoneWithBfSupport = false;

        this.mHandler = handler;
        this.ownerName = ownerName;
        this.gLorvevelHaListenerMgr = new LorvevelHaListenerMgr();
        this.gLorvevelHaListenerMgr.addListener("LorvevelHaMgr", haListener);
        this.host = host;
        // Both listeners use the key "LorvevelHaMgr", the same key destroy() removes them by.
        this.host.addHostStateListener("LorvevelHaMgr", mHostStateListener);
        this.host.addHostDataListener("LorvevelHaMgr", mHostDataListener);
        this.mLinkParam = defaultTransport;
    }

    /**
     * Constructor.
     *
     * @param ownerName        The name of App's own LorvevelHaMgr.
     * @param host             Host and it callback interface to connect and receive response.
     * @param defaultTransport Define which transport you want to use.
     * @param handler          Android's Handler, that used to post event.
     */
    public LorvevelHaMgr(String ownerName, AbstractHost host,
                       LinkParam defaultTransport, Handler handler) {
        // Same defaults as the constructor above, but no app listener is registered, so callbacks
        // reach the app only after addListener.
        this.TIMEOUT_FLOW_LOCKER = 5000;
        this.TIMEOUT_TIMER_LOCKER = 3000;
        this.timerLock = new ReentrantLock();
        this.flowLock = new ReentrantLock();
        this.mRspTimeout = TIMEOUT_RACE_CMD_NOT_RSP;
        this.mIsMgrStopWhenFail = false;
        this.mHearingtestFreqs = new int[]{125, 250, 500, 1000, 2000, 3000, 8000};
        this.mCoarseFreqs = new int[]{0, 250, 500, 750, 1000, 1250, 1500, 2000, 2500, 3000, 3500, 4000, 5000, 6000, 8000, 12000};
        this.mChipType = "";
        this.mIsSidetoneWithBfSupport = false;

        this.mHandler = handler;
        this.gLorvevelHaListenerMgr = new LorvevelHaListenerMgr();
        this.ownerName = ownerName;
        this.host = host;
        this.host.addHostStateListener("LorvevelHaMgr", this.mHostStateListener);
        this.host.addHostDataListener("LorvevelHaMgr", this.mHostDataListener);
        this.mLinkParam = defaultTransport;
    }

    /**
     * Returns true and forwards the notification when byte 1 and the race ID match. The check of
     * at least 9 bytes covers the two ID bytes 6 and 7 and at least one data byte; for a 12-byte
     * packet the data is bytes 8 to 11, 4 bytes in all.
     */
    private boolean checkNotifyFromDevice(int aRaceId, byte[] packet, int aRaceType) {
        boolean isNotifiedPacket = false;
        // race type 93 with race ID 11399 carries a notification from the device
        if (packet.length >= 9 && packet[1] == 93 && aRaceId == 11399) {
            int notifyRaceId = Converter.bytesToU16(packet[7], packet[6]);

            byte [] notifyData = new byte[packet.length - 8];
            System.arraycopy(packet, 8, notifyData, 0, packet.length - 8);

            // The inner ID is offset by 700 before it reaches the listeners.
            gLorvevelHaListenerMgr.notifyUpdateDeviceData(notifyRaceId + 700, notifyData);
            isNotifiedPacket = true;
        }
        return isNotifiedPacket;
    }

    /**
     * Handles a report of type 91 or 93 with race ID 3328 by rebuilding the peer from its list of
     * (type, id) byte pairs; it always updates mAwsPeerDst, to null when no partner is listed.
     */
    private boolean checkTwsLinkStatusChangeReport(int aRaceId, byte[] packet, int aRaceType) {
        boolean isTwsLinkStatusChangeReport = false;

        if ((aRaceType == 91 || aRaceType == 93) && aRaceId == 3328) {
            final int HEADER_LEN = 6;
            List<Dst> linkedDstList = new ArrayList<Dst>();
            // Pairs start after the 6-byte header; stopping at length-1 keeps i+1 in range. A
            // 10-byte packet yields pairs at 6 and 8, and an 11-byte packet also yields 2 pairs,
            // with the trailing byte ignored.
            for (int i = HEADER_LEN; i < packet.length-1; i=i+2) {
                Dst retDst= new Dst();
                retDst.Type = packet[i];
                retDst.Id = packet[i+1];
                linkedDstList.add(retDst);
            }

            // The partner is the first entry of type 5
            Dst awsPeerDst = null;
            for (Dst iter : linkedDstList) {
                if (iter.Type == 5) {
                    awsPeerDst = iter;
                    break;
                }
            }

            if (awsPeerDst == null) {
                logger.d(TAG, "partner not existing");
            } else {
                logger.d(TAG, "partner found");
            }
            setAwsPeerDst(awsPeerDst);
            isTwsLinkStatusChangeReport = true;
        }
        return isTwsLinkStatusChangeReport;
    }

    /**
     * Band count for native conversions: 50 unless the chip is AB159x (any case), which gives 48
     * without sidetone-with-BF support and 32 with it.
     */
    private int getHaLibBandNum() {
        if (!mChipType.equalsIgnoreCase("AB159x")) {
            return 50;
        } else {
            if (!mIsSidetoneWithBfSupport) {
                return 48;
            } else {
                return 32;
            }
        }
    }

    // Type handed to the native library, chosen by chip type and sidetone-with-BF support
    private int getHaLibDelicateType() {
        if (!mChipType.equalsIgnoreCase("AB159x")) {
            return 0;
        } else {
            if (!mIsSidetoneWithBfSupport) {
                return 2;
            } else {
                return 3;
            }
        }
    }

    /**
     * Listeners are kept by key, and the same key is used by removeListener.
     */
    public final void addListener(String key, LorvevelHaListener listener) {
        this.gLorvevelHaListenerMgr.addListener(key, listener);
    }

    /**
     * Returns a two-slot array, the level table first and the gains second, both from
     * HaLevelGainCalculator; callers must cast each slot.
     */
    public final Object[] calHaCompensationInfo(int[] levelData, int[] gainData) {
        Object[] info = new Object[2];

        HaLevelGainCalculator hlc = new HaLevelGainCalculator(levelData, gainData);
        info[0] = hlc.getLevel();
        info[1] = hlc.getGains();

        return info;
    }

    /**
     * Runs two native calls: the first takes the audiogram and prescription and reports the table
     * sizes through the one-element arrays, and the second fills arrays of those sizes. It returns
     * {levels, gains}, or null if either call fails.
     */
    public final int[][] calculateHlcWithFakePrescription(int[] audiogram, double[] prescription) {
        boolean ret = false;

        Object origin = null;

        int[] levelCount = new int[1];
        int[] gainCount = new int[1];

        ret = NativeHa.setHearingTestAudiogram(audiogram, audiogram.length, prescription, levelCount, gainCount);
        if (ret) {
            int[] levelTable = new int[levelCount[0]];
            int[] gainTable = new int[gainCount[0]];

            ret = NativeHa.getHearingTestHLCTable(levelTable, levelCount[0], gainTable, gainCount[0]);

            if (ret) {
                int[][] hlcTable = new int[][]{levelTable, gainTable};
                return hlcTable;
            } else {
                logger.e(TAG, "!!! getHearingTestHLCTable return null !!!, success=" + ret);
                return (int[][]) origin;
            }

        } else {
            logger.e(TAG, "!!! setHearingTestAudiogram return null !!!, success=" + ret);

            return (int[][]) origin;
        }
    }

    /**
     * Expands a 16-point gain map into one gain per band. Values are placed by ascending key
     * regardless of the key values, and input may hold at most 16 entries, with missing slots left
     * as 0.
     */
    public final HashMap<Integer, Integer> convertGain16to50(HashMap<Integer, Integer> input) {
        double[] gains16 = new double[16];
        int[] gains50 = new int[getHaLibBandNum()];
        boolean ret = true;
        TreeMap<Integer, Integer> tree = new TreeMap();
        tree.putAll(input);

        // All three converters initialise native instance 0 with the current frequency lists and
        // the same fixed arguments, and release it with destroy(0) after a successful conversion.
        ret = NativeHa.initialWithType(0, mCoarseFreqs, 16, mHearingtestFreqs, 7, -32, 32, getHaLibDelicateType());

        if (!ret) {
            logger.d(TAG, "NativeHa.initialWithType fail");
            return null;
        } else {
            int i = 0;
            for (Iterator iterator = tree.entrySet().iterator(); iterator.hasNext(); ++i) {
                Map.Entry<Integer, Integer> entry = (Map.Entry) iterator.next();
                gains16[i] = entry.getValue();
            }

            ret = (NativeHa.convertGain16to50(0, gains16, 16, gains50, getHaLibBandNum()) == 0);
            if (!ret) {
                logger.d(TAG, "NativeHa.convertGain16to50 fail");
                return null;
            }
            NativeHa.destroy(0);
        }
        HashMap<Integer, Integer> mouseBeardFreqConciseUserGain = new HashMap();

        // Output keys are the band index times 250, so 50 bands give keys 0 to 12250 and 32 bands
        // give keys 0 to 7750.
        for (int i = 0; i < getHaLibBandNum(); ++i) {
            mouseBeardFreqConciseUserGain.put(i * 250, gains50[i]);
        }

        return mouseBeardFreqConciseUserGain;
    }

    /**
     * Reduces a per-band gain map to 16 points keyed by mCoarseFreqs. Input values are placed by
     * ascending key into a 50-slot array, and the band count from getHaLibBandNum is passed as the
     * input length.
     */
    public final HashMap<Integer, Integer> convertGain50to16(HashMap<Integer, Integer> input) {
        int[] gains50 = new int[50];
        double[] gains16 = null;
        boolean ret = true;
        TreeMap<Integer, Integer> tree = new TreeMap();
        tree.putAll(input);

        ret = NativeHa.initialWithType(0, mCoarseFreqs, 16, mHearingtestFreqs, 7, -32, 32, getHaLibDelicateType());
        if (!ret) {
            logger.d(TAG, "NativeHa.initialWithType fail");
            return null;
        } else {
            gains16 = new double[16];

            int i = 0;
            for (Iterator iterator = tree.entrySet().iterator(); iterator.hasNext(); ++i) {
                Map.Entry<Integer, Integer> entry = (Map.Entry) iterator.next();
                gains50[i] = entry.getValue();
            }

            ret = (NativeHa.convertGain50to16(0, gains50, getHaLibBandNum(), gains16, 16) == 0);
            if (!ret) {
                logger.d(TAG, "NativeHa.convertGain50to16 fail");
                return null;
            }
            NativeHa.destroy(0);

            HashMap<Integer, Integer> mouseBeardFreqEqTypeUserGain = new HashMap();

            // Native results are doubles cast to int, which truncates toward zero, so -3.7 becomes
            // -3; mCoarseFreqs must hold at least 16 entries.
            for (i = 0; i < 16; ++i) {
                mouseBeardFreqEqTypeUserGain.put(mCoarseFreqs[i], (int) gains16[i]);
            }
            return mouseBeardFreqEqTypeUserGain;
        }
    }

    /**
     * Expands a 7-point gain map, placed by ascending key, into one gain per band keyed at 250
     * steps, the same as convertGain16to50; input may hold at most 7 entries.
     */
    public final HashMap<Integer, Integer> convertGain7to50(HashMap<Integer, Integer> input) {
        double[] gains7 = new double[7];
        int[] gains50 = new int[getHaLibBandNum()];

        boolean ret = true;
        TreeMap<Integer, Integer> tree = new TreeMap();
        tree.putAll(input);

        ret = NativeHa.initialWithType(0, mCoarseFreqs, 16, mHearingtestFreqs, 7, -32, 32, getHaLibDelicateType());
        if (!ret) {
            logger.d(TAG, "NativeHa.initialWithType fail");
            return null;
        } else {
            int i = 0;

            for (Iterator iterator = tree.entrySet().iterator(); iterator.hasNext(); ++i) {
                Map.Entry<Integer, Integer> entry = (Map.Entry) iterator.next();
                gains7[i] = entry.getValue();
            }

            ret = (NativeHa.convertGain7to50(0, gains7, 7, gains50, getHaLibBandNum()) == 0);
            if (!ret) {
                logger.d(TAG, "NativeHa.convertGain7to50 fail");
                return null;
            } else {
                NativeHa.destroy(0);
                HashMap<Integer, Integer> mouseBeardFreqEqTypeUserGain = new HashMap();

                for (i = 0; i < getHaLibBandNum(); ++i) {
                    mouseBeardFreqEqTypeUserGain.put(i * 250, gains50[i]);
                }

                return mouseBeardFreqEqTypeUserGain;
            }
        }
    }

    /**
     * Stops the timer, releases the scheduler and removes both host listeners by the key they were
     * added under, then drops every app listener; any exception is logged and not thrown.
     */
    @Override
    public final void destroy() {
        logger.d(TAG, "destroy()");
        try {
            stopRspTimer();

            if (null != this.host) {
                this.host.unlockScheduler("LorvevelHA");
                this.host.removeHostStateListener("LorvevelHaMgr");
                this.host.removeHostDataListener("LorvevelHaMgr");
            }

            gLorvevelHaListenerMgr.clearListener();
        } catch (Exception e) {
            logger.e(e);
        }
    }

    public final Dst getAwsPeerDst() {
        return this.mAwsPeerDst;
    }

    public final AbstractHost getHost() {
        return this.host;
    }

    /**
     * Returns the link parameters given to the constructor.
     *
     * @return The link parameters.
     */
    public final LinkParam getLinkParam() {
        return this.mLinkParam;
    }

    public final void removeListener(String name) {
        this.gLorvevelHaListenerMgr.removeListener(name);
    }

    /**
     * Synchronized on this, the same monitor as startPollStageQueue; only the pending stages are
     * dropped, and the current stage is untouched.
     */
    public final synchronized void renewStageQueue() {
        if (null != stageQueue) {
            this.stageQueue.clear();
        }
    }

    /**
     * The stage is queued first, so if a stage is already running it waits until the callback path
     * or a timeout advances the queue.
     */
    public final void sendCmd(HaStage stage) {
        stageQueue.offer(stage);
        this.startPollStageQueue();
    }

    public final void setAwsPeerDst(Dst dst) {
        mAwsPeerDst = dst;
    }

    public final void setChipType(String chipType) {
        mChipType = chipType;
    }

    /**
     * Replaces both frequency lists, truncating each value toward zero (1250.9 becomes 1250). The
     * converters still pass the counts 7 and 16 with these arrays.
     */
    public final void setHaEQUtilsFreqs(double[] hearingTestFreqs, double[] coarseFreqs) {
        mHearingtestFreqs = new int[hearingTestFreqs.length];

        int i;
        for (i = 0; i < mHearingtestFreqs.length; ++i) {
            mHearingtestFreqs[i] = (int) hearingTestFreqs[i];
        }

        mCoarseFreqs = new int[coarseFreqs.length];

        for (i = 0; i < mCoarseFreqs.length; ++i) {
            mCoarseFreqs[i] = (int) coarseFreqs[i];
        }

    }

    public final void setIsSidetoneWithBfSupport(boolean support) {
        mIsSidetoneWithBfSupport = support;
    }

    public final void setMgrStopWhenFail(boolean stop) {
        mIsMgrStopWhenFail = stop;
    }

    public final void setRespTimeout(int time) {
        this.mRspTimeout = time;
    }

    /**
     * Starts the head of the queue only when no stage is current; otherwise it logs the running
     * stage and returns, leaving the queue to advance on a response.
     */
    public final synchronized void startPollStageQueue() {
        logger.d(TAG, "startPollStageQueue");

        try {
            if (flowLock.tryLock() || flowLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                if (null == this.mCurrentStage) {
                    this.mCurrentStage = (ILorvevelHaStage) stageQueue.poll();
                    this.mCurrentStage.start();
                } else {
                    logger.d(TAG, "mCurrentStage is " + mCurrentStage.getSimpleName());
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

    /**
     * Cancels any pending timer before scheduling a new one-shot task after mRspTimeout ms, so at
     * most one timeout is pending. Each call creates a new Timer with its own thread.
     */
    public final void startRspTimer() {
        logger.d(TAG, "startRspTimer()");

        try {
            if (timerLock.tryLock() || timerLock.tryLock(TIMEOUT_TIMER_LOCKER, TimeUnit.MILLISECONDS)) {
                // timerLock is reentrant, so calling stopRspTimer while holding it does not block.
                stopRspTimer();
                this.mTimerForRspTimeout = new Timer();
                this.mTimeoutTaskForRspTimeout = new RspTimeoutTask();
                this.mTimerForRspTimeout.schedule(this.mTimeoutTaskForRspTimeout, (long) this.mRspTimeout);
                logger.d(TAG, "Rsp Timer started with timeout(ms): " + this.mRspTimeout);
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (timerLock.isHeldByCurrentThread()) {
                timerLock.unlock();
            }
        }
    }

    /**
     * Cancels and clears the Timer and its task; clearing the task field is what makes a task that
     * is already running ignore itself.
     */
    public final void stopRspTimer() {
        logger.d(TAG, "stopRspTimer()");
        try {
            if (timerLock.tryLock() || timerLock.tryLock(TIMEOUT_TIMER_LOCKER, TimeUnit.MILLISECONDS)) {
                if (null != this.mTimerForRspTimeout) {
                    this.mTimerForRspTimeout.cancel();
                    this.mTimerForRspTimeout = null;
                }
                if (null != this.mTimeoutTaskForRspTimeout) {
                    this.mTimeoutTaskForRspTimeout.cancel();
                    this.mTimeoutTaskForRspTimeout = null;
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (timerLock.isHeldByCurrentThread()) {
                timerLock.unlock();
            }
        }
    }

    /**
     * Fills a 560-int buffer from the level and gain tables through the native library, and
     * returns null if the call fails.
     */
    public final int[] transformHlcToNvKeyData(int[] level, int[] gain) {
        int[] data= new int[560];
        boolean ret = true;
        ret = NativeHa.convertToSettingHLCTable(level, level.length, gain, data);
        if (!ret) {
            logger.e(TAG, "!!! transformHlcToNvKeyData return null !!!");
            return null;
        }
        return data;
    }

    /**
     * One-shot task that handles a missing response; it runs on the Timer thread and takes
     * flowLock before touching the stage.
     */
    public class RspTimeoutTask extends TimerTask {
        @Override
        public final void run() {
            logger.d(TAG, "RspTimeoutTask()");

            // The timeout is reset before the lock is taken, so it happens even when the task
            // turns out to be stale.
            setRespTimeout(LorvevelHaMgr.TIMEOUT_RACE_CMD_NOT_RSP);

            try {
                if (flowLock.tryLock() || flowLock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                    // A task that was cancelled or replaced after it began firing is no longer the
                    // stored task, and it returns without acting.
                    if (mTimeoutTaskForRspTimeout != this) {
                        return;
                    }
                    stopRspTimer();
                    if (mCurrentStage != null) {
                        String simpleName = mCurrentStage.getSimpleName();
                        logger.d(TAG, simpleName + ": RspTimeoutTask");
                        // A retrying stage stays current, and nothing else changes.
                        if (mCurrentStage.doRetry()) {
                            return;
                        }
                        // Unlike an unretried failed response, a timeout always clears the queue,
                        // even when neither stop flag is set; the flags only choose between
                        // onStopped and onResponseTimeout.
                        renewStageQueue();
                        boolean isStopWhenFail = mCurrentStage.isStopWhenFail();
                        mCurrentStage = null;
                        host.unlockScheduler("LorvevelHA");
                        if (isStopWhenFail || mIsMgrStopWhenFail) {
                            logger.d(TAG, "doRetry() return false, stop");
                            logger.d(TAG, "gLorvevelHaListenerMgr.onStopped()");
                            gLorvevelHaListenerMgr.onStopped(simpleName);
                        } else {
                            logger.d(TAG, "gLorvevelHaListenerMgr.onResponseTimeout()");
                            gLorvevelHaListenerMgr.onResponseTimeout();
                        }
                        return;
                    }
                    // With no current stage, the manager is simply marked idle and the scheduler
                    // released.
                    mCurrentStage = null;
                    host.unlockScheduler("LorvevelHA");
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
}
