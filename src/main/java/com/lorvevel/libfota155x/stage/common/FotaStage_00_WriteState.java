/*
 * Writes a 16-bit state value to the device as a two-byte payload and hands the reply status to
 * the base class handleStatus.
 */
package com.lorvevel.libfota155x.stage.common;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;

public class FotaStage_00_WriteState extends FotaStage {
    private int mStateEnum;

    public FotaStage_00_WriteState(LorvevelRaceOtaMgr otaMgr, int stateEnum) {
        super(otaMgr);
        stageName = "00_WriteState";
        raceId = 7174;
        responseRaceId = 91;
        mStateEnum = stateEnum;
        stageEnum = FotaStageEnum.WriteState;
    }

    @Override
    public final void genRacePackets() {
        // Low byte first: a state of 0x0102 is sent as {0x02, 0x01}, and bits above 16 are
        // dropped.
        byte byte0 = (byte) (mStateEnum & 0xFF);
        byte byte1 = (byte) ((mStateEnum >> 8) & 0xFF);
        byte[] payload = new byte[]{byte0, byte1};

        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, payload);

        packetQueue.offer(packet);

        packetMap.put(stageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] rawData, byte status, int packetLength) {
        logger.d(stageName, "resp status: " + status);

        // The reply payload is not read; only the status is passed on.
        handleStatus(status);
    }
}
