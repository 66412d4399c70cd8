package com.lorvevel.libfota155x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelFotaListenerMgr;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;
import com.lorvevel.libutils.SHA256;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base of the update stages. A stage queues its packets in packetQueue and tracks each under a key
 * in packetMap; the manager sends the queue and hands each answer of type responseRaceId and id
 * raceId to parsePayloadAndCheckCompeted. The image, cut into 4 KB partitions, is shared by the
 * stages in the static maps below.
 */
public class FotaStage implements ILorvevelFotaStage {
    /** One 4 KB piece of the image and where it goes. */
    public static class PARTITION_DATA {
        public byte[] mAddr;
        public byte[] mData;
        public int mDataLen;
        public byte[] mSHA256;
        public boolean mIsErased = false;
        public boolean mIsDiff = true;

        /** The data is copied (callers reuse their buffer), only its first dataLen bytes. */
        public PARTITION_DATA(byte[] addr, byte[] data, int dataLen) {
            mAddr = addr;
            mData = Arrays.copyOf(data, dataLen);
            mDataLen = dataLen;
            mSHA256 = SHA256.calculate(mData);
        }
    }

    public static int gTotalEraseCmdCount = 0;
    public static int gTotalWriteCmdCount = 0;
    public static int gRealEraseCmdCount = 0;
    public static int gRealWriteCmdCount = 0;

    private static Map<String, PARTITION_DATA> gSingleDeviceDiffPartitions = new LinkedHashMap<>();
    private static Map<String, PARTITION_DATA> gTwsRightDeviceDiffPartitions = new LinkedHashMap<>();
    private static Map<String, PARTITION_DATA> gTwsLeftDeviceDiffPartitions = new LinkedHashMap<>();

    public static void newSingleDeviceDiffPartitions() {
        gSingleDeviceDiffPartitions = new LinkedHashMap<>();
    }

    public static void putSingleDeviceDiffPartition(String key, PARTITION_DATA data) {
        gSingleDeviceDiffPartitions.put(key, data);
    }

    public static Map<String, PARTITION_DATA> getSingleDeviceDiffPartitions() {
        return gSingleDeviceDiffPartitions;
    }

    public static void newTwsDeviceDiffPartitions() {
        gTwsRightDeviceDiffPartitions = new LinkedHashMap<>();
        gTwsLeftDeviceDiffPartitions = new LinkedHashMap<>();
    }

    public static Map<String, PARTITION_DATA> getTwsRightDeviceDiffPartitions() {
        return gTwsRightDeviceDiffPartitions;
    }

    public static Map<String, PARTITION_DATA> getTwsLeftDeviceDiffPartitions() {
        return gTwsLeftDeviceDiffPartitions;
    }

    public String stageName = getClass().getSimpleName();
    public int raceId;
    /** The race type of the answer the stage reads: 0x5B reply or 0x5D notification. */
    public int responseRaceId = RacePacket.TYPE_RESPONSE;
    public final Queue<RacePacket> packetQueue = new ConcurrentLinkedQueue<>();
    public final Map<String, RacePacket> packetMap = new ConcurrentHashMap<>();
    public LorvevelRaceOtaMgr otaMgr;
    public LorvevelFotaListenerMgr listenerMgr;
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    public FotaStageEnum stageEnum = FotaStageEnum.Unknown;
    public boolean hasError = false;
    public FotaErrorEnum errorEnum = FotaErrorEnum.COMMAND_FAIL;
    public boolean completed = false;
    public int retryCount = 0;
    public boolean resendOnFail = true;
    public int timeoutMs = 5000;
    public int statusCode = 0;
    public boolean waitingDisconnect = true;
    public TxSchedulePriority txPriority = TxSchedulePriority.High;
    public SKIP_TYPE skipType = SKIP_TYPE.None;
    public SKIP_TYPE partnerSkipType = SKIP_TYPE.None;
    public SKIP_TYPE combinedSkipType = null;
    /** The length of one erase: a 4 KB block. */
    public byte[] placeholderAddr = Converter.intToByteArray(0x1000);

    public FotaStage(LorvevelRaceOtaMgr otaMgr) {
        this.otaMgr = otaMgr;
        this.listenerMgr = otaMgr.getListenerMgr();
    }

    @Override
    public void genRacePackets() {
    }

    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int packetLength) {
    }

    /** Every tracked packet answered with success. */
    @Override
    public boolean isCompleted() {
        for (RacePacket p : packetMap.values()) {
            if (p.getPacketStatusEnum() != PacketStatusEnum.Success) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean isRespStatusSuccess() {
        return true;
    }

    /** The skip a finished stage asks of the stages after it. */
    public final SKIP_TYPE getSkipType() {
        return combinedSkipType != null ? combinedSkipType : skipType;
    }

    /** Status 0 marks the stage's packet answered; another keeps it to be sent again. */
    protected final void handleStatus(byte status) {
        RacePacket packet = packetMap.get(stageName);
        if (packet != null) {
            packet.setPacketStatusEnum(status == 0 ? PacketStatusEnum.Success : PacketStatusEnum.NotSend);
        }
    }

    /** Reads an NV key: key (little-endian) and the longest value wanted. */
    protected final RacePacket createReadNvKeyPacket(byte[] nvKey) {
        raceId = 0x0A00;
        responseRaceId = RacePacket.TYPE_RESPONSE;
        return new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, new byte[]{nvKey[0], nvKey[1], 0x00, 0x01});
    }
}
