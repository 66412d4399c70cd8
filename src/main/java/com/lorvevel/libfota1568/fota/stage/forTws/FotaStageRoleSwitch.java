/*
 * Runs the role-switch step: one command is sent, and the first response with zero status
 * completes the stage. genRacePackets queues the command and also stores it in packetMap under
 * stageName. parsePayloadAndCheckCompeted looks it up there to mark it answered. Each time
 * isErrorOccurred is polled and no error is set yet, it starts the manager's response timer.
 */
package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws.RaceCmdRoleSwitch;
import com.lorvevel.libfota1568.fota.LorvevelFotaErrorEnum;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;

public class FotaStageRoleSwitch extends FotaStage {

    public FotaStageRoleSwitch(ILorvevelFotaMgr fotaMgr) {
        super(fotaMgr);

        expectedRaceType = 93;
        timeoutMs = 15000;
        stageName = "FotaStageRoleSwitch";
    }


    @Override
    public final void genRacePackets() {
        logger.d("", "fota_step = RHO");
        RacePacket racePacket = new RaceCmdRoleSwitch();
        raceId = racePacket.getRaceId();
        packetQueue.offer(racePacket);
        packetMap.put(stageName, racePacket);
    }

    @Override
    public final boolean isErrorOccurred() {
        if (!errorOccurred) {
            logger.d(stageName, "state = wait for Disconnected/RHO Done event with timeout 15 sec");
            // This runs on every poll that finds no error, so the timer is started again each time
            // the stage is checked.
            fotaMgr.startRspTimer();
        }
        return super.isErrorOccurred();
    }

    @Override
    public final boolean parsePayloadAndCheckCompeted(int raceId, byte[] payload,
                                                      byte status, int raceType) {
        // Any nonzero status fails the stage with RHO_FAIL. Unlike most stages here, raceType is
        // not checked, so a response of any type is judged only by its status.
        if(status != 0){
            errorOccurred = true;
            errorCode = LorvevelFotaErrorEnum.RHO_FAIL;
            return false;
        }
        RacePacket packet = packetMap.get(stageName);
        // A second successful response finds the packet already marked and returns false, so the
        // stage cannot complete twice.
        if (packet.isRespStatusSuccess()) {
            return false;
        }
        packet.setIsRespStatusSuccess();
        return true;
    }
}
