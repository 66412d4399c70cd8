/*
 * Starts the TWS FOTA transaction by sending one command. The stage completes on the first
 * zero-status response of the expected type. The queued packet is stored under stageName so the
 * handler can find it and mark it answered.
 */
package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws.RaceCmdFotaTwsStartTranscation;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;

public class FotaStage_01_TwsStartTranscation extends FotaStage {
    public FotaStage_01_TwsStartTranscation(ILorvevelFotaMgr fotaMgr) {
        super(fotaMgr);

        expectedRaceType = 93;
        stageName = "01_TwsStartTranscation";
    }

    @Override
    public final void genRacePackets() {
        RacePacket racePacket = new RaceCmdFotaTwsStartTranscation();
        raceId = racePacket.getRaceId();
        packetQueue.offer(racePacket);
        packetMap.put(stageName, racePacket);
    }

    @Override
    public final boolean parsePayloadAndCheckCompeted(int raceId, byte[] payload,
                                                      byte status, int raceType) {
        // Other response types are logged and ignored. A nonzero status just returns false without
        // setting an error, so the stage keeps waiting.
        if (raceType != 93) {
            logger.d(stageName, "state = raceType: " + raceType);
            return false;
        }
        if (status != 0) {
            return false;
        }
        RacePacket packet = packetMap.get(stageName);
        // Marking the stored packet means only the first successful response completes the stage.
        // Later ones return false.
        if (packet.isRespStatusSuccess()) {
            return false;
        }
        packet.setIsRespStatusSuccess();
        return true;
    }
}
