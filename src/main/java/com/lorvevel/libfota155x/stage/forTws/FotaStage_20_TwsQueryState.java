/*
 * Reads the current FOTA state of both earbuds. genRacePackets queues a command with raceId 0x1c12
 * that needs a response and has no payload. On a zero status, parsePayloadAndCheckCompeted passes
 * the agent and partner two-byte states to otaMgr in one call and then marks the packet Success.
 */
package com.lorvevel.libfota155x.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

public class FotaStage_20_TwsQueryState extends FotaStage {

    public FotaStage_20_TwsQueryState(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);

        stageName = "20_TwsQueryState";
        raceId = 0x1c12;
        responseRaceId = 0x5d;

        stageEnum = FotaStageEnum.TwsQueryState;
    }

    @Override
    public final void genRacePackets() {
        RacePacket racePacket_TwsStartTran = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, null);
        packetQueue.offer(racePacket_TwsStartTran);
        packetMap.put(stageName, racePacket_TwsStartTran);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceID, byte[] payload, byte stageID, int currentDataOffset) {
        logger.d(stageName, "resp status: " + stageID);
        RacePacket racePacket = packetMap.get(stageName);

        if(stageID == 0) {
            // Bytes 7 and 8 hold the agent state and bytes 9 and 10 the partner state. They are
            // copied raw in reply order, so the payload must be at least 11 bytes long.
            byte[] agentFotaStateVP = new byte[2];
            agentFotaStateVP[0] = payload[7];
            agentFotaStateVP[1] = payload[8];

            byte[] partnerFotaStateVP = new byte[2];
            partnerFotaStateVP[0] = payload[9];
            partnerFotaStateVP[1] = payload[10];
            otaMgr.setAgentClientFotaState(agentFotaStateVP, partnerFotaStateVP);

            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
        }  else {
            // A non-zero status leaves the states in otaMgr unchanged and marks the packet
            // NotSend.
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
