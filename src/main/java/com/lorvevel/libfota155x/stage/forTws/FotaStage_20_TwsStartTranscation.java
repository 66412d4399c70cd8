package com.lorvevel.libfota155x.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

public class FotaStage_20_TwsStartTranscation extends FotaStage {

    public FotaStage_20_TwsStartTranscation(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        stageName = "20_TwsStartTranscation";
        raceId = 0x1c10;
        responseRaceId = 0x5d;
        stageEnum = FotaStageEnum.TwsStartTranscation;
    }

    @Override
    public final void genRacePackets() {
        // The request has no payload.
        RacePacket racePacket_TwsStartTran = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, null);
        packetQueue.offer(racePacket_TwsStartTran);
        packetMap.put(stageName, racePacket_TwsStartTran);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceID, byte[] payload, byte stageID, int currentDataOffset) {
        logger.d(stageName, "resp status: " + stageID);
        // Unlike the query stages, this stage neither reads the payload nor sets the packet status
        // itself; the whole status is handed to handleStatus.
        handleStatus(stageID);
    }
}
