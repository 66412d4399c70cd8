/*
 * Asks which channel the agent earbud is on and records the result in the manager as agentIsRight.
 * The answer is read from a single payload byte in the first matching zero-status response. Later
 * stages read it through checkAgentIsRight.
 */
package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws.RaceCmdCheckAgentChannel;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;

public class FotaStage_00_CheckAgentChannel extends FotaStage {
    public FotaStage_00_CheckAgentChannel(ILorvevelFotaMgr fotaMgr) {
        super(fotaMgr);

        stageName = "00_CheckAgentChannel";
    }

    @Override
    public final void genRacePackets() {
        RacePacket racePacket = new RaceCmdCheckAgentChannel();
        raceId = racePacket.getRaceId();
        packetQueue.offer(racePacket);
        packetMap.put(stageName, racePacket);
    }

    @Override
    public final boolean parsePayloadAndCheckCompeted(int raceId, byte[] payload,
                                                      byte status, int raceType) {
        // Only type 91 is accepted here, unlike the stages that expect 93.
        if (raceType != 91) {
            logger.d(stageName, "state = raceType: " + raceType);
            return false;
        }
        if (status != 0) {
            return false;
        }
        RacePacket packet = packetMap.get(stageName);
        if (packet.isRespStatusSuccess()) {
            return false;
        }
        packet.setIsRespStatusSuccess();
        // Byte 7 equal to 0x01 means right. Any other value, including 0x00, records the agent as
        // left.
        boolean isAgentRight = payload[7] == 0x01;
        logger.d(stageName, "state = agentIsRight: " + isAgentRight);
        fotaMgr.setAgentIsRight(isAgentRight);

        return true;
    }
}
