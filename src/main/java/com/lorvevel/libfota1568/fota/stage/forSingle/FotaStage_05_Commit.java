/*
 * Sends the commit command (race id 7170) with a one-byte payload of 0 and expects race type 90.
 * The first zero-status reply completes the stage and marks the packet answered; any other status
 * sets errorOccurred with COMMIT_FAIL. Asking isErrorOccurred when there is no error starts the
 * manager's response timer, logged as the wait for a Disconnected/RHO Done event.
 */
package com.lorvevel.libfota1568.fota.stage.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.fota.LorvevelFotaErrorEnum;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;

public class FotaStage_05_Commit extends FotaStage {

    public FotaStage_05_Commit(ILorvevelFotaMgr fotaMgr) {
        super(fotaMgr);
        this.raceId = 7170;
        expectedRaceType = 90;
        this.stageName = "05_Commit";
    }
    @Override
    public final void genRacePackets(){
        logger.d("","fota_step = Commit");
        byte[] data = new byte[1];
        data[0] = (byte) 0x00;
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, data);
        packetQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public final boolean isErrorOccurred() {
        // Every call made while no error is set calls startRspTimer again.
        if (!errorOccurred) {
            logger.d(stageName, "state = wait for Disconnected/RHO Done event with timeout 15 sec");

            fotaMgr.startRspTimer();
        }

        return super.isErrorOccurred();
    }

    @Override
    public final boolean parsePayloadAndCheckCompeted(final int commandId, final byte[] payload, final byte status, final int raceType) {
        boolean isCompleted = false;
        if (status == (byte) 0x00) {
            RacePacket packet = packetMap.get(stageName);
            if (!packet.isRespStatusSuccess()) {
                isCompleted = true;
                packet.setIsRespStatusSuccess();
            }
        } else {
            // A failure returns false, so the caller learns of it through isErrorOccurred, which
            // then does not start the timer.
            errorOccurred = true;
            errorCode = LorvevelFotaErrorEnum.COMMIT_FAIL;
        }
        return isCompleted;
    }
}
