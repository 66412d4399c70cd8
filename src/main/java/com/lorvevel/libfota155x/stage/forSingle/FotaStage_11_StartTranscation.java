/*
 * Sends command 0x1C0A with no payload and lets handleStatus judge the reply's status byte. As in
 * the other single-device stages, the packet is both queued for sending and stored under the stage
 * name, and no reply bytes beyond the status are read.
 */
package com.lorvevel.libfota155x.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

public class FotaStage_11_StartTranscation extends FotaStage {

    public FotaStage_11_StartTranscation(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        stageName = "11_StartTranscation";
        raceId = 0x1C0A;
        responseRaceId = 0x5B;
        stageEnum = FotaStageEnum.StartTranscation;
    }

    @Override
    public final void genRacePackets() {
        byte[] payload = null;
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, payload);
        packetQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int Byte_payload_pos_cmdId, byte[] fullPayloadBytes, byte status, int payloadLength) {
        logger.d(stageName, "resp status: " + status);
        handleStatus(status);
    }
}
