/*
 * Asks the device which earbud is the agent. genRacePackets queues one command with raceId 0x0cd4
 * that needs a response and has no payload, and parsePayloadAndCheckCompeted stores the answer in
 * otaMgr for later stages to use.
 */
package com.lorvevel.libfota155x.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

public class FotaStage_20_CheckAgentChannel extends FotaStage {

    public FotaStage_20_CheckAgentChannel(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);

        stageName = "20_CheckAgentChannel";
        raceId = 0x0cd4;
        stageEnum = FotaStageEnum.CheckAgentChannel;

    }

    @Override
    public final void genRacePackets() {
        RacePacket racePacket_CheckAgentChannel = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP,
                raceId, null);
        packetQueue.offer(racePacket_CheckAgentChannel);
        packetMap.put(stageName, racePacket_CheckAgentChannel);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceID, byte[] payload, byte stageID, int currentDataOffset) {
        logger.d(stageName, "resp status: " + stageID);
        RacePacket racePacket = packetMap.get(stageName);

        if(stageID == 0) {
            // On a zero status the byte at offset 7 is the agent flag: only 0x01 records true, and
            // any other value, such as 0x00 or 0x02, records false. The payload must hold at least
            // 8 bytes or this read throws.
            byte fotaAgentIsRight = payload[7];
            otaMgr.setAgentIsRight(fotaAgentIsRight == 0x01);

            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
