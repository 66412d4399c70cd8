/*
 * Queries the agent and partner flash partitions used for a TWS update. genRacePackets queues a
 * command with raceId 0x1c14 that needs a response and carries a one-byte zero payload. On a zero
 * status, parsePayloadAndCheckCompeted stores the storage type and the agent and partner start
 * addresses and lengths in otaMgr; any other status marks the packet NotSend.
 */
package com.lorvevel.libfota155x.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;
import com.lorvevel.libutils.Converter;

public class FotaStage_20_TwsQueryPartition extends FotaStage {

    public FotaStage_20_TwsQueryPartition(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);

        stageName = "20_TwsQueryPartition";
        raceId = 0x1c14;
        responseRaceId = 0x5d;

        stageEnum = FotaStageEnum.TwsQueryPartition;
    }

    @Override
    public final void genRacePackets() {
        byte[] noPayload = {0x0};
        RacePacket racePacket_TwsQueryPartition = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, noPayload);
        packetQueue.offer(racePacket_TwsQueryPartition);
        packetMap.put(stageName, racePacket_TwsQueryPartition);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceID, byte[] payload, byte stageID, int currentDataOffset) {
        logger.d(stageName, "resp status: " + stageID);
        RacePacket racePacket = packetMap.get(stageName);

        if(stageID == 0) {
            // Success is set before the address check, so a wrong address still leaves the packet
            // marked Success; the failure goes out through hasError and errorEnum instead.
            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);

            // Response data from index 7: agent result, agent storage type,
            // agent start address (4), agent length (4), agent slot,
            // partner start address (4), partner length (4)

            byte agentResult = payload[7];
            // storageType goes into otaMgr before the address check, so otaMgr keeps it even when
            // the addresses are then rejected.
            byte storageType = payload[8];
            otaMgr.setFotaStorageType(storageType);
            logger.d(stageName, "agent storageType: " + storageType);

            // Each 4-byte field is copied out and then converted with Converter.bytesToInt32. The
            // reads reach index 25, so a reply shorter than 26 bytes throws here.
            byte[] agentStartByte = new byte[4];
            System.arraycopy(payload, 9, agentStartByte, 0, 4);
            byte[] agentLengthByte = new byte[4];
            System.arraycopy(payload, 13, agentLengthByte, 0, 4);
            byte slot = payload[17];


            byte[] partnerStartByte = new byte[4];
            System.arraycopy(payload, 18, partnerStartByte, 0, 4);
            byte[] partnerLengthByte = new byte[4];
            System.arraycopy(payload, 22, partnerLengthByte, 0, 4);

            int agentStartAddr =  Converter.bytesToInt32(agentStartByte);
            int agentLength = Converter.bytesToInt32(agentLengthByte);
            int partnerStartAddr = Converter.bytesToInt32(partnerStartByte);
            int partnerLength = Converter.bytesToInt32(partnerLengthByte);

            // The addresses are accepted when the storage type is 0x01, even if the agent start is
            // 0, or for any storage type when the agent start is non-zero. For example, type 0x00
            // with agent start 0 is rejected. The partner fields are not checked.
            if (storageType == 0x01 || agentStartAddr != 0) {
                otaMgr.setFotaAgentPartitionStartAddress(agentStartAddr);
                otaMgr.setFotaAgentPartitionLength(agentLength);

                otaMgr.setFotaPartnerPartitionStartAddress(partnerStartAddr);
                otaMgr.setFotaPartnerPartitionLength(partnerLength);

            } else {
                // hasError and errorEnum report the fault to the caller, and the four partition
                // values in otaMgr stay as they were.
                logger.e(stageName, "WRONG_PARTITION_ADDR");
                hasError = true;
                errorEnum = FotaErrorEnum.WRONG_PARTITION_ADDR;
            }

        }  else {
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
