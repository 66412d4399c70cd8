/*
 * Builds the single-device commit command and handles its reply: genRacePackets queues one command
 * of type TYPE_CMD_NO_RESP with raceId 0x1c02 and a one-byte zero payload, and registers it under
 * stageName in packetMap so parsePayloadAndCheckCompeted can find it again. A zero status marks
 * that packet Success and tells listeners the update is complete; any other status marks it
 * NotSend.
 */
package com.lorvevel.libfota155x.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaSingleActionEnum;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

public class FotaStage_19_Commit extends FotaStage {

    public FotaStage_19_Commit(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);

        stageName = "19_Commit";
        raceId = 0x1c02;
        responseRaceId = 0x5b;
        stageEnum = FotaStageEnum.Commit;
    }

    @Override
    public final void genRacePackets() {
        byte[] payload = new byte[1];
        payload[0] = 0x00;

        RacePacket racePacket_Commit = new RacePacket(RacePacket.TYPE_CMD_NO_RESP,
                raceId, payload);
        packetQueue.offer(racePacket_Commit);

        packetMap.put(stageName, racePacket_Commit);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceID, byte[] payload,
                                                   byte stageID, int currentDataOffset) {
        logger.d(stageName, "resp status: " + stageID);
        // The packet is looked up by stageName, so genRacePackets must run before this method or
        // the lookup finds nothing and setting its status fails.
        RacePacket racePacket = packetMap.get(stageName);

        if(stageID == 0) {
            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
            listenerMgr.notifySingleAction(FotaSingleActionEnum.FotaComplete);

        } else {
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
