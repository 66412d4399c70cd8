/*
 * Splits each differing partition into 256-byte pages and queues one page program command for each
 * page that holds data. Each command is keyed by its flash address so that the answers can be
 * matched back to it. The partition list comes from the overridable partitions() and the count's
 * role from roleId, which lets the relay subclass reuse the final genRacePackets for the partner.
 * parsePayloadAndCheckCompeted reads the same packetMap, so it needs genRacePackets to have filled
 * it first.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.libutils.CRC8;
import com.lorvevel.libutils.ContentChecker;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;
import java.util.List;

/**
 * Writes the partitions that differ, a 256-byte page a storage page program command (0x0402):
 * storage type, page count 1, CRC8, address[4], data. Pages of only 0xFF are left out. The answer,
 * a notification, carries the page's address at [9..12]. The Relay twin writes the partner's image.
 */
public class FotaStage_12_WriteFlash extends FotaStage {
    private static final int PAGE = 256;
    /**
     * Selects whose total write count genRacePackets sets; a subclass changes it in its
     * constructor.
     */
    protected int roleId = AgentPartnerEnum.AGENT.getId();

    public FotaStage_12_WriteFlash(Lorvevel1562FotaMgr mgr) {
        super(mgr);
        stageName = "12_WriteFlash";
        raceId = 1026;
        raceRespType = 93;
        stageEnum = FotaStageEnum.WriteFlash;
    }

    /** The partitions this stage writes. */
    protected List<PARTITION_DATA> partitions() {
        return FotaStage.getSingleDeviceDiffPartitions();
    }

    @Override
    public final void genRacePackets() {
        // Every page uses the first queried partition's storage type, or 0 when none was queried.
        byte storageType = gRespQueryPartitionInfos.length > 0 ? gRespQueryPartitionInfos[0].StorageType : 0;
        for (PARTITION_DATA partitionData : partitions()) {
            if (!partitionData.mIsDiff) {
                continue;
            }
            int address = Converter.bytesToInt32(partitionData.mAddr);
            // A short tail page keeps 0xFF padding. A 600-byte partition gives pages at offsets 0,
            // 256 and 512; the last copies 88 bytes and leaves 168 bytes of 0xFF.
            for (int offset = 0; offset < partitionData.mDataLen; offset += PAGE) {
                byte[] page = new byte[PAGE];
                Arrays.fill(page, (byte) 0xFF);
                System.arraycopy(partitionData.mData, offset, page, 0, Math.min(PAGE, partitionData.mDataLen - offset));
                // A page that is all 0xFF, padding included, gets no command and so adds nothing
                // to the write count.
                if (ContentChecker.isAllDummyHexFF(page)) {
                    continue;
                }
                // The CRC covers all 256 bytes of the page, padding included.
                CRC8 crc8 = new CRC8((byte) 0);
                crc8.update(page);
                // Page address is the partition start plus the offset: a start of 0x100000 and an
                // offset of 512 give 0x100200.
                byte[] pageAddress = Converter.intToByteArray(address + offset);
                // 263 bytes: storage type, page count, CRC, address at [3..6] and data at
                // [7..262].
                byte[] payload = new byte[2 + 1 + 4 + PAGE];
                payload[0] = storageType;
                payload[1] = 1;
                payload[2] = (byte) crc8.getValue();
                System.arraycopy(pageAddress, 0, payload, 3, 4);
                System.arraycopy(page, 0, payload, 7, PAGE);
                RacePacket packet = wrapPacket(new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 1026, payload));
                packet.setAddr(pageAddress);
                packetQueue.offer(packet);
                packetMap.put(Converter.byte2HexStr(pageAddress), packet);
            }
        }
        // Taken from the queue's size after the loop, so it counts every packet in the queue at
        // that point.
        FotaStage.setTotalWriteCmdCount(roleId, packetQueue.size());
    }

    @Override
    public final PacketStatusEnum parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        logger.d(stageName, "resp status: " + status);
        // An answer under 13 bytes, or one with an unknown address, matches no command and reports
        // Sent.
        RacePacket packet = payload.length >= 13 ? packetMap.get(Converter.byte2HexStr(Arrays.copyOfRange(payload, 9, 13))) : null;
        if (packet == null) {
            return PacketStatusEnum.Sent;
        }
        // Unlike the erase stage, only status 0 is Success.
        packet.setPacketStatusEnum(status == 0 ? PacketStatusEnum.Success : PacketStatusEnum.Error);
        return packet.getPacketStatusEnum();
    }
}
