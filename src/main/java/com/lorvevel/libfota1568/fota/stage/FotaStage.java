package com.lorvevel.libfota1568.fota.stage;

import com.lorvevel.libbase.relay.RaceCmdRelayPass;
import com.lorvevel.libbase.relay.RelayRespExtracter;
import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.LorvevelFotaErrorEnum;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.liblinker.host.TxScheduler;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;
import com.lorvevel.libutils.SHA256;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base of the FOTA stages. A subclass queues its commands in packetQueue and keys them in
 * packetMap (genRacePackets), and judges each reply (parsePayloadAndCheckCompeted, which gets the
 * whole reply packet and its status byte). This class hands the commands to the host's scheduler,
 * matches replies by raceId and expectedRaceType, and keeps retries, errors and skip lists.
 * The statics carry what one stage learns for the later ones of the same run: the image cut into
 * 4096-byte partitions, and the command counts the manager turns into progress.
 */
public abstract class FotaStage implements ILorvevelFotaStage, TxScheduler.ITxScheduledData {
    /**
     * Pause in ms before each send; 0 sends at once.
     */
    private static int DELAY_POLL_TIME = 0;
    /**
     * How many commands prePoolCmdQueue hands to the scheduler at once when two or more wait.
     */
    private static int PRE_POLL_SIZE = 4;

    /**
     * Pages (256 bytes each) in one program command.
     */
    public static int gPageCountOfWriteCmd = 2;
    /**
     * Bytes covered by one erase-status query and by one compared block.
     */
    public static int gPartitionSize = 512 * 1024;
    /**
     * Erase length of one partition, sent with each partition erased.
     */
    public static byte[] sPartitionAddr = Converter.intToByteArray(0x1000);

    public static int gTotalEraseCmdCount = 0;
    public static int gTotalWriteCmdCount = 0;
    public static int gTotalRelayEraseCmdCount = 0;
    public static int gTotalRelayWriteCmdCount = 0;
    public static int gRealEraseCmdCount = 0;
    public static int gRealWriteCmdCount = 0;
    public static int gRealRelayWriteCmdCount = 0;

    private static LinkedHashMap<String, PARTITION_DATA> sSingleDeviceDiffPartitions = new LinkedHashMap<>();
    private static LinkedHashMap<String, PARTITION_DATA> sTwsLeftDeviceDiffPartitions = new LinkedHashMap<>();
    private static LinkedHashMap<String, PARTITION_DATA> sTwsRightDeviceDiffPartitions = new LinkedHashMap<>();

    /**
     * One 4096-byte partition of the image (the last may be shorter), with its flash address, its
     * SHA-256 and what the device reported about it.
     */
    public static class PARTITION_DATA {
        public byte[] mAddr;
        public byte[] mData;
        public int mDataLen;
        public byte[] mSHA256;
        public boolean mIsErased = false;
        public boolean mIsDiff = true;

        /**
         * Copies the first len bytes of data, so the caller may reuse its buffer.
         */
        public PARTITION_DATA(byte[] addr, byte[] data, int len) {
            mAddr = addr;
            mData = Arrays.copyOf(data, len);
            mDataLen = len;
            mSHA256 = SHA256.calculate(mData);
        }
    }

    public LorvevelLogger logger = LorvevelLogger.getInstance();
    public ILorvevelFotaMgr fotaMgr;
    public String stageName = getClass().getSimpleName();

    public int raceId;
    public int expectedRaceType = 0x5B;
    /**
     * A second reply type the stage also takes (the 0x5B reply ahead of a 0x5D notification);
     * -1 for none.
     */
    public int alternateRaceType = -1;
    public int timeoutMs = 5000;

    /**
     * Relay stages send each command inside a relay pass to the partner and take the partner's
     * reply (writeRaceId, writeRaceType) out of the relay notification (raceId, expectedRaceType).
     */
    public boolean isRelay = false;
    public int writeRaceId;
    public int writeRaceType;

    /**
     * Erase and program stages log the flash addresses of each reply (getRspAddrLog).
     */
    public boolean isPartitionStage = false;

    public Queue<RacePacket> packetQueue = new ConcurrentLinkedQueue<>();
    public Map<String, RacePacket> packetMap = new LinkedHashMap<>();

    public SKIP_TYPE skipType = SKIP_TYPE.None;
    public boolean errorOccurred = false;
    public LorvevelFotaErrorEnum errorCode = LorvevelFotaErrorEnum.EXCEPTION;
    public int completedCount = 0;
    /**
     * Set when the device ends the stage before its usual reply.
     */
    public boolean completedEarly = false;

    private final HashMap<SKIP_TYPE, LinkedList<FotaStage>> mStagesForSkip = new HashMap<>();
    private volatile boolean mIsStopped = false;
    private volatile boolean mIsRespSuccess = false;
    private byte mStatus = -1;
    private int mTotalTaskCount = 0;
    private volatile int mWaitingRespCount = 0;
    private final Object mWaitingRespLock = new Object();

    public FotaStage(ILorvevelFotaMgr fotaMgr) {
        this.fotaMgr = fotaMgr;
    }

    public static int getPrePollSize() {
        return PRE_POLL_SIZE;
    }

    public static void setPrePollSize(int prePollSize) {
        PRE_POLL_SIZE = prePollSize;
    }

    public static void setDelayPollTime(int delayPollTime) {
        DELAY_POLL_TIME = delayPollTime;
    }

    public static void setExtReadPartLen(int extReadPartLen) {
        gPartitionSize = extReadPartLen;
    }

    public static LinkedHashMap<String, PARTITION_DATA> getSingleDeviceDiffPartitions() {
        return sSingleDeviceDiffPartitions;
    }

    public static void newSingleDeviceDiffPartitions() {
        sSingleDeviceDiffPartitions = new LinkedHashMap<>();
    }

    public static void putSingleDeviceDiffPartition(String key, PARTITION_DATA partition) {
        sSingleDeviceDiffPartitions.put(key, partition);
    }

    public static LinkedHashMap<String, PARTITION_DATA> getTwsLeftDeviceDiffPartitions() {
        return sTwsLeftDeviceDiffPartitions;
    }

    public static void newTwsLeftDeviceDiffPartitions() {
        sTwsLeftDeviceDiffPartitions = new LinkedHashMap<>();
    }

    public static void putTwsLeftDeviceDiffPartition(String key, PARTITION_DATA partition) {
        sTwsLeftDeviceDiffPartitions.put(key, partition);
    }

    public static LinkedHashMap<String, PARTITION_DATA> getTwsRightDeviceDiffPartitions() {
        return sTwsRightDeviceDiffPartitions;
    }

    public static void newTwsRightDeviceDiffPartitions() {
        sTwsRightDeviceDiffPartitions = new LinkedHashMap<>();
    }

    public static void putTwsRightDeviceDiffPartition(String key, PARTITION_DATA partition) {
        sTwsRightDeviceDiffPartitions.put(key, partition);
    }

    /**
     * Queues the stage's commands in packetQueue and keys them in packetMap.
     */
    public void genRacePackets() {
    }

    /**
     * Judges one reply: payload is the whole reply packet, status its status byte. Returns false
     * for a reply that does not count (repeated, failed, or another type); the manager then only
     * waits on.
     */
    public abstract boolean parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType);

    /**
     * Text with the flash addresses of a reply, for erase and program stages.
     */
    public String getRspAddrLog(int raceId, byte[] payload, int raceType) {
        return "";
    }

    /**
     * Registers a stage that the manager drops from its queue when this stage ends with skipType.
     */
    public final void addStageForPartialSkip(SKIP_TYPE skipType, FotaStage stage) {
        LinkedList<FotaStage> stages = mStagesForSkip.get(skipType);
        if (stages == null) {
            stages = new LinkedList<>();
            mStagesForSkip.put(skipType, stages);
        }
        stages.add(stage);
    }

    @Override
    public final LinkedList<FotaStage> getStagesForSkip(SKIP_TYPE skipType) {
        return mStagesForSkip.get(skipType);
    }

    @Override
    public final SKIP_TYPE getSkipType() {
        return skipType;
    }

    @Override
    public void start() {
        if (mIsStopped) {
            return;
        }
        genRacePackets();
        mTotalTaskCount = packetQueue.size();
        logger.d(stageName, "state = queued: " + mTotalTaskCount);
        prePoolCmdQueue();
    }

    @Override
    public final void stop() {
        packetQueue.clear();
        mIsStopped = true;
    }

    @Override
    public final boolean isStopped() {
        return mIsStopped;
    }

    @Override
    public boolean isExpectedResp(int raceId, int raceType) {
        return raceId == this.raceId && (raceType == expectedRaceType || raceType == alternateRaceType);
    }

    /**
     * A relay stage first takes the partner's reply out of the relay notification; a reply from
     * another command is not handled. The status is byte 6 of the reply.
     */
    @Override
    public final boolean handleResp(int raceId, byte[] packet, int raceType) {
        logger.d(stageName, "Rx packet: " + Converter.byte2HexStr(packet));
        if (isRelay) {
            packet = RelayRespExtracter.extractRelayRespPacket(packet);
            raceType = RelayRespExtracter.extractRaceType(packet);
            raceId = RelayRespExtracter.extractRaceId(packet);
            if (raceType != writeRaceType || raceId != writeRaceId) {
                return false;
            }
        }
        mStatus = packet.length > 6 ? packet[6] : (byte) -1;
        if (isPartitionStage) {
            logger.d(stageName, getRspAddrLog(raceId, packet, raceType));
        }
        boolean handled = parsePayloadAndCheckCompeted(raceId, packet, mStatus, raceType);
        if (handled) {
            mIsRespSuccess = mStatus == 0;
            synchronized (mWaitingRespLock) {
                if (mWaitingRespCount > 0) {
                    mWaitingRespCount--;
                }
            }
        }
        return handled;
    }

    /**
     * True once every command in packetMap has had its successful reply.
     */
    @Override
    public boolean isCompleted() {
        for (RacePacket packet : packetMap.values()) {
            if (!packet.isRespStatusSuccess()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isErrorOccurred() {
        return errorOccurred;
    }

    @Override
    public final LorvevelFotaErrorEnum getErrorCode() {
        return errorCode;
    }

    @Override
    public final boolean isRespStatusSuccess() {
        return mIsRespSuccess;
    }

    @Override
    public final byte getStatus() {
        return mStatus;
    }

    /**
     * Queues again every command still without a successful reply, counting a retry on each.
     * True when one of them has used up its retries.
     */
    @Override
    public final boolean isRetryUpToLimit() {
        packetQueue.clear();
        mWaitingRespCount = 0;
        for (RacePacket packet : packetMap.values()) {
            if (packet.isRespStatusSuccess()) {
                continue;
            }
            if (packet.isRetryUpperLimit()) {
                logger.d(stageName, "state = retry reach upper limit: " + packet.toHexString());
                return true;
            }
            packet.increaseRetryCounter();
            packetQueue.offer(packet);
        }
        return false;
    }

    @Override
    public final boolean isCmdQueueEmpty() {
        return packetQueue.isEmpty();
    }

    @Override
    public final void pollCmdQueue() {
        if (packetQueue.isEmpty()) {
            return;
        }
        if (DELAY_POLL_TIME > 0) {
            try {
                Thread.sleep(DELAY_POLL_TIME);
            } catch (InterruptedException e) {
                logger.e(e);
            }
        }
        fotaMgr.getHost().sendToScheduler(this);
    }

    /**
     * Hands up to getPrePollSize() commands to the scheduler; the rest follow one per reply.
     */
    @Override
    public final void prePoolCmdQueue() {
        int count = Math.min(packetQueue.size(), getPrePollSize());
        for (int i = 0; i < count; i++) {
            fotaMgr.getHost().sendToScheduler(this);
        }
    }

    @Override
    public final int getWaitingRespCount() {
        return mWaitingRespCount;
    }

    @Override
    public final int getCompletedTaskCount() {
        return completedCount;
    }

    @Override
    public final int getTotalTaskCount() {
        return mTotalTaskCount;
    }

    @Override
    public final int getRaceID() {
        return raceId;
    }

    @Override
    public final byte getRespType() {
        return (byte) expectedRaceType;
    }

    @Override
    public final int getRspTimeoutMs() {
        return timeoutMs;
    }

    /**
     * Called by the scheduler when it sends: the next command's bytes (inside a relay pass for a
     * relay stage). Arms the manager's reply timer.
     */
    @Override
    public final byte[] getData() {
        RacePacket packet = packetQueue.poll();
        if (packet == null) {
            return null;
        }
        if (packet.isNeedResp()) {
            synchronized (mWaitingRespLock) {
                mWaitingRespCount++;
            }
            if (fotaMgr.isLongPacketMode()) {
                fotaMgr.startLongPacketTimer();
            } else {
                fotaMgr.startRspTimer();
            }
        }
        return isRelay ? new RaceCmdRelayPass(null, packet).getRaw() : packet.getRaw();
    }

    @Override
    public final String getLockerKey() {
        return "LorvevelFOTA";
    }

    @Override
    public final TxSchedulePriority getPriority() {
        return TxSchedulePriority.High;
    }
}
