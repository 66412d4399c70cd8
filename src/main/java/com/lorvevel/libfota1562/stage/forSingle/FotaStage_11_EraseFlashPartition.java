/*
 * Builds one erase command for each partition that differs and is not erased yet, and matches each
 * answer back to its command by the echoed flash address. genRacePackets fills packetQueue and
 * packetMap and keeps the agent's real erase count equal to the commands it queued.
 * parsePayloadAndCheckCompeted looks answers up in that same map, so genRacePackets has to run
 * first.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Erases each partition of the image that differs and is not erased yet (0x0404): count, then
 * recipient, storage type, address[4] and length[4] for each queried partition. The answer echoes
 * the request, so the address sits at [10..13]. The Relay twin does the partner's.
 */
public class FotaStage_11_EraseFlashPartition extends FotaStage {
    /**
     * Public and not final, so another role can be set here before genRacePackets runs; the erase
     * count below is kept under this role.
     */
    public int agentId = AgentPartnerEnum.AGENT.getId();

    public FotaStage_11_EraseFlashPartition(Lorvevel1562FotaMgr mgr) {
        super(mgr);
        stageName = "11_EraseFlashPartition";
        raceId = 1028;
        raceRespType = 93;
        stageEnum = FotaStageEnum.ErasePartition;
    }

    @Override
    public final void genRacePackets() {
        // The count is reset first so that afterwards it equals only the commands this call
        // queues.
        FotaStage.setRealEraseCmdCount(agentId, 0);
        for (FotaStage.PARTITION_DATA partitionData : FotaStage.getSingleDeviceDiffPartitions()) {
            if (!partitionData.mIsDiff || partitionData.mIsErased) {
                continue;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The count goes out as one byte, the low eight bits of the array length.
            out.write(gRespQueryPartitionInfos.length);
            try {
                // Every queried entry is paired with this one partition's address and length. With
                // one entry the payload is 11 bytes: count, recipient, storage type, address[4],
                // length[4].
                for (RespQueryPartitionInfo info : gRespQueryPartitionInfos) {
                    out.write(info.Recipient);
                    out.write(info.StorageType);
                    out.write(partitionData.mAddr);
                    out.write(Converter.intToByteArray(partitionData.mDataLen));
                }
            } catch (IOException ex) {
                // On a write error nothing more is queued, and the commands already queued and
                // counted stay.
                logger.e(ex);
                return;
            }
            RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 1028, out.toByteArray());
            packet.setAddr(partitionData.mAddr);
            packetQueue.offer(packet);
            // Keyed by the address as hex, the same form the answer lookup builds from bytes
            // [10..13].
            packetMap.put(Converter.byte2HexStr(partitionData.mAddr), packet);
            FotaStage.setRealEraseCmdCount(agentId, FotaStage.getRealEraseCmdCount(agentId) + 1);
        }
    }

    @Override
    public final PacketStatusEnum parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        logger.d(stageName, "resp status: " + status);
        // An answer under 14 bytes, or one whose address is not in the map, matches no command and
        // reports Sent.
        RacePacket packet = payload.length >= 14 ? packetMap.get(Converter.byte2HexStr(Arrays.copyOfRange(payload, 10, 14))) : null;
        if (packet == null) {
            return PacketStatusEnum.Sent;
        }
        // Status 0, -48 and -47 count as Success; any other status marks the command Error.
        packet.setPacketStatusEnum(status == 0 || status == -48 || status == -47 ? PacketStatusEnum.Success : PacketStatusEnum.Error);
        return packet.getPacketStatusEnum();
    }
}
