/*
 * Sends one need-reply command carrying the state given to the constructor, and finishes once its
 * 0x5D reply reports status 0.
 */
package com.lorvevel.libfota1568.fota.stage.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;

/**
 * Writes the agent's FOTA state (two bytes, little-endian), which a later query reads back to
 * decide where a run resumes.
 */
public class FotaStage_WriteState extends FotaStage {
    private int mStateEnum;

    public FotaStage_WriteState(ILorvevelFotaMgr fotaMgr, int stateEnum) {
        super(fotaMgr);
        mStateEnum = stateEnum;
        raceId = 0x1C05;
        expectedRaceType = 93;
        stageName = "WriteState";
    }

    @Override
    public final void genRacePackets() {
        // For example, state 0x0211 gives payload {0x11, 0x02}; bits above 15 are dropped.
        byte[] payload = new byte[]{(byte) (mStateEnum & 0xFF), (byte) ((mStateEnum >> 8) & 0xFF)};
        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, payload);
        packetQueue.offer(racePacket);
        packetMap.put(stageName, racePacket);
    }

    @Override
    public final boolean parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        if (raceType != 93) {
            logger.d(stageName, "state = raceType: " + raceType);
            return false;
        }
        if (status != 0) {
            return false;
        }
        // Present once genRacePackets has keyed the single command by stageName. A failed status
        // returns false above, so isRetryUpToLimit re-sends the command; a repeated reply is not
        // counted twice.
        RacePacket packet = packetMap.get(stageName);
        if (packet.isRespStatusSuccess()) {
            return false;
        }
        packet.setIsRespStatusSuccess();
        return true;
    }
}
