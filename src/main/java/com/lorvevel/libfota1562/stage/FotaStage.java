package com.lorvevel.libfota1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.relay.RaceCmdRelayPass;
import com.lorvevel.libbase.relay.RelayRespExtracter;
import com.lorvevel.libfota1562.Lorvevel1562FotaListenerMgr;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.model.MgrFotaData;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base of the update stages. A stage queues its packets in packetQueue and tracks each under a key
 * in packetMap; start() sends them through the manager. An answer is one of raceId and
 * raceRespType; a relayed stage (isRelay, or raceId 0x0D01) sends its packet wrapped for the
 * partner and reads the partner's answer, relayRaceId and relayRaceRespType, out of the 0x5D
 * 0x0D01 notification. Statuses 0xD0 and 0xD1 (-48, -47) count as success where the stages say so.
 */
public class FotaStage implements ILorvevelFotaStage {
    public static final int RELAY_RACE_ID = 0x0D01;

    /** One 4 KB piece of the image and where it goes. */
    public static class PARTITION_DATA {
        public byte[] mAddr;
        public byte[] mData;
        public int mDataLen;
        public boolean mIsDiff = true;
        public boolean mIsErased = false;

        public PARTITION_DATA(byte[] addr, byte[] data, int dataLen) {
            mAddr = addr;
            mData = data;
            mDataLen = dataLen;
        }
    }

    /** A partition asked about: its recipient and partition id. */
    public static class QueryPartitionInfo {
        public byte Recipient;
        public byte PartitionID;

        public QueryPartitionInfo(byte recipient, byte partitionId) {
            Recipient = recipient;
            PartitionID = partitionId;
        }

        public final byte[] toRaw() {
            return new byte[]{Recipient, PartitionID};
        }
    }

    /** An answered partition: recipient, partition id, storage type, address[4], length[4]. */
    public static class RespQueryPartitionInfo {
        public byte Recipient;
        public byte PartitionID;
        public byte StorageType;
        public byte[] Address = new byte[4];
        public byte[] Length = new byte[4];

        /** From an answer: [6] status, [7] count, then 11 bytes a partition. */
        public static RespQueryPartitionInfo[] extractRespPartitionInfo(byte[] packet) {
            int count = packet.length > 7 ? packet[7] & 0xFF : 0;
            List<RespQueryPartitionInfo> infos = new ArrayList<>();
            for (int i = 0, off = 8; i < count && off + 11 <= packet.length; i++, off += 11) {
                RespQueryPartitionInfo info = new RespQueryPartitionInfo();
                info.Recipient = packet[off];
                info.PartitionID = packet[off + 1];
                info.StorageType = packet[off + 2];
                System.arraycopy(packet, off + 3, info.Address, 0, 4);
                System.arraycopy(packet, off + 7, info.Length, 0, 4);
                infos.add(info);
            }
            return infos.toArray(new RespQueryPartitionInfo[0]);
        }
    }

    /** An answered update state: recipient and the two state bytes (low first). */
    public static class RespFotaState {
        public byte Recipient;
        public byte[] FotaState = new byte[2];

        /** From an answer: [6] status, [7] count, then 3 bytes a recipient. */
        public static RespFotaState[] extractRespFotaStates(byte[] packet) {
            int count = packet.length > 7 ? packet[7] & 0xFF : 0;
            List<RespFotaState> states = new ArrayList<>();
            for (int i = 0, off = 8; i < count && off + 3 <= packet.length; i++, off += 3) {
                RespFotaState state = new RespFotaState();
                state.Recipient = packet[off];
                state.FotaState[0] = packet[off + 1];
                state.FotaState[1] = packet[off + 2];
                states.add(state);
            }
            return states.toArray(new RespFotaState[0]);
        }
    }

    /** Reads an earbud's battery level (0x0CD6). */
    public static class RaceCmdTwsGetBattery extends RacePacket {
        public RaceCmdTwsGetBattery(byte[] payload) {
            super(TYPE_CMD_NEED_RESP, 0x0CD6, payload);
        }
    }

    public static volatile boolean gIsDoingCommit = false;
    public static RespQueryPartitionInfo[] gRespQueryPartitionInfos = new RespQueryPartitionInfo[0];
    private static List<PARTITION_DATA> gSingleDeviceDiffPartitions = new ArrayList<>();
    private static List<PARTITION_DATA> gPartnerDiffPartitions = new ArrayList<>();
    private static final int[] gRealEraseCmdCount = new int[2];
    private static final int[] gTotalWriteCmdCount = new int[2];

    /** The image in 4 KB partitions at the partition's address (the agent's, or the only one). */
    public static List<PARTITION_DATA> getSingleDeviceDiffPartitions() {
        return gSingleDeviceDiffPartitions;
    }

    /** The partner's image, at the same addresses. */
    public static List<PARTITION_DATA> getPartnerDiffPartitions() {
        return gPartnerDiffPartitions;
    }

    public static void setDiffPartitions(List<PARTITION_DATA> agent, List<PARTITION_DATA> partner) {
        gSingleDeviceDiffPartitions = agent;
        gPartnerDiffPartitions = partner;
    }

    public static void reverseSingleDeviceDiffPartitions() {
        Collections.reverse(gSingleDeviceDiffPartitions);
    }

    public static int getRealEraseCmdCount(int role) {
        return gRealEraseCmdCount[role];
    }

    public static void setRealEraseCmdCount(int role, int count) {
        gRealEraseCmdCount[role] = count;
    }

    public static int getTotalWriteCmdCount(int role) {
        return gTotalWriteCmdCount[role];
    }

    public static void setTotalWriteCmdCount(int role, int count) {
        gTotalWriteCmdCount[role] = count;
    }

    public String stageName = getClass().getSimpleName();
    public int raceId;
    public int raceRespType = RacePacket.TYPE_RESPONSE;
    public int relayRaceId;
    public int relayRaceRespType = RacePacket.TYPE_RESPONSE;
    public boolean isRelay = false;
    /** False for a stage that only sends. */
    public boolean expectsResponse = true;
    public final Queue<RacePacket> packetQueue = new ConcurrentLinkedQueue<>();
    public final Map<String, RacePacket> packetMap = Collections.synchronizedMap(new LinkedHashMap<String, RacePacket>());
    public Lorvevel1562FotaMgr mgr;
    public Lorvevel1562FotaListenerMgr listener;
    public MgrFotaData fotaData = MgrFotaData.getInstance();
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    public FotaStageEnum stageEnum = FotaStageEnum.Unknown;
    public FotaErrorEnum errorCode;
    public int resultCode = -1;
    public boolean hasError = false;
    public boolean batteryLow = false;
    public boolean disconnected = false;
    public int timeoutMs = 5000;
    public TxSchedulePriority txPriority = TxSchedulePriority.High;

    public FotaStage(Lorvevel1562FotaMgr mgr) {
        this.mgr = mgr;
        this.listener = mgr.gLorvevel1562FotaListenerMgr;
    }

    /** Builds the packets and sends them. */
    public void start() {
        genRacePackets();
        mgr.sendStagePackets(this);
    }

    @Override
    public void genRacePackets() {
    }

    /** By default the status marks the stage's packet. */
    @Override
    public PacketStatusEnum parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType) {
        return finishStage(status);
    }

    /** Every tracked packet answered with success. */
    @Override
    public boolean isCompleted() {
        synchronized (packetMap) {
            for (RacePacket p : packetMap.values()) {
                if (p.getPacketStatusEnum() != PacketStatusEnum.Success) {
                    return false;
                }
            }
        }
        return true;
    }

    /** A stage error, or a packet answered with a failure. */
    @Override
    public boolean isErrorOccurred() {
        if (hasError || errorCode != null) {
            return true;
        }
        synchronized (packetMap) {
            for (RacePacket p : packetMap.values()) {
                if (p.getPacketStatusEnum() == PacketStatusEnum.Error) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean inRelay() {
        return isRelay || raceId == RELAY_RACE_ID;
    }

    /**
     * Hands an answer to parsePayloadAndCheckCompeted if it is this stage's: the partner's answer
     * inside a relay notification, or the answer of raceId and raceRespType. True if taken.
     */
    public final boolean handleResp(int id, byte[] packet, int type) {
        if (inRelay() && id == RELAY_RACE_ID && type == RacePacket.TYPE_NOTIFICATION && raceRespType == RacePacket.TYPE_NOTIFICATION) {
            if (packet.length < 14) {
                return false;
            }
            byte[] inner = RelayRespExtracter.extractRelayRespPacket(packet);
            int innerId = RelayRespExtracter.extractRaceId(inner);
            int innerType = RelayRespExtracter.extractRaceType(inner);
            if (innerId != relayRaceId || innerType != relayRaceRespType) {
                return false;
            }
            parsePayloadAndCheckCompeted(innerId, inner, inner.length > 6 ? RelayRespExtracter.extractStatus(inner) : (byte) -1, innerType);
            return true;
        }
        if (id != raceId || type != raceRespType) {
            return false;
        }
        parsePayloadAndCheckCompeted(id, packet, packet.length > 6 ? packet[6] : (byte) -1, type);
        return true;
    }

    /** The status settles the stage's packet: 0 success, another an error. */
    protected final PacketStatusEnum finishStage(byte status) {
        resultCode = status;
        PacketStatusEnum result = status == 0 ? PacketStatusEnum.Success : PacketStatusEnum.Error;
        RacePacket packet = packetMap.get(stageName);
        if (packet != null) {
            packet.setPacketStatusEnum(result);
        }
        return result;
    }

    /** Every packet of the stage answered. */
    protected final void finishStage() {
        logger.d(stageName, "finished");
    }

    /** For a relayed stage, the packet wrapped for the partner; else the packet itself. */
    protected final RacePacket wrapPacket(RacePacket packet) {
        return inRelay() ? new RaceCmdRelayPass(fotaData.getAwsPeerDst(), packet) : packet;
    }

    protected final RacePacket createWrappedRelayPacket(RacePacket packet) {
        return new RaceCmdRelayPass(fotaData.getAwsPeerDst(), packet);
    }

    /** A command of the stage's (inner, if relayed) id with the payload. */
    protected final RacePacket createPacket(byte[] payload) {
        return new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, inRelay() ? relayRaceId : raceId, payload);
    }
}
