/*
 * Writes one FOTA state value to the device and completes on the first zero-status response of the
 * expected type. The state given to the constructor is encoded into the payload when
 * genRacePackets runs. The queued packet is stored under stageName so the response handler can
 * mark it answered.
 */
package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws.RaceCmdFotaTwsWriteState;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;

public class FotaStageTwsWriteState extends FotaStage {


    /**
     * Only the low 16 bits are sent. Higher bits are dropped by the byte masks in genRacePackets.
     */
    private int mStateEnum;

    public FotaStageTwsWriteState(ILorvevelFotaMgr fotaMgr,
                                  int stateEnum) {
        super(fotaMgr);

        this.mStateEnum = stateEnum;
        expectedRaceType = 93;
        stageName = "FotaStageTwsWriteState";
    }


    @Override
    public final void genRacePackets() {
        // Low byte first. For example, 0x0211 gives s0 = 0x11 and s1 = 0x02, and the payload
        // repeats the pair as {0x11, 0x02, 0x11, 0x02}.
        byte s0 = (byte) (mStateEnum & 0xFF);
        byte s1 = (byte) ((mStateEnum >> 8) & 0xFF);
        byte[] payload = new byte[]{
                s0, s1, s0, s1
        };
        RacePacket racePacket = new RaceCmdFotaTwsWriteState(payload);
        raceId = racePacket.getRaceId();
        packetQueue.offer(racePacket);
        packetMap.put(stageName, racePacket);
    }

    @Override
    public final boolean parsePayloadAndCheckCompeted(int raceId, byte[] payload,
                                                      byte status, int raceType) {
        // Responses of other types are ignored, and a nonzero status is not recorded as an error,
        // so the stage simply keeps waiting.
        if (raceType != 93) {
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
        return true;
    }

}
