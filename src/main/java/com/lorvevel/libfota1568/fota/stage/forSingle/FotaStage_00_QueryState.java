/*
 * Sends the query-state command (race id 7172) and, on the first zero-status reply, copies two
 * history-state bytes from payload offsets 7 and 8 to the manager. The stored packet is then
 * flagged as answered, so later replies return false. A nonzero status leaves the stage incomplete
 * without recording an error.
 */
package com.lorvevel.libfota1568.fota.stage.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle.RaceCmdQueryState;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;

public class FotaStage_00_QueryState extends FotaStage {
    public FotaStage_00_QueryState(ILorvevelFotaMgr fotaMgr) {
        super(fotaMgr);
        raceId = 7172;
        stageName = "00_QueryState";
    }
    @Override
    public final void genRacePackets(){
        logger.d("","fota_step = FOTA QueryState");
        RaceCmdQueryState packet = new RaceCmdQueryState();
        packetQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public final boolean parsePayloadAndCheckCompeted(final int commandId, final byte[] payload, final byte status, final int raceType) {
        boolean isCompleted = false;
        if (status == (byte) 0x00) {
            RacePacket packet = packetMap.get(stageName);
            if (!packet.isRespStatusSuccess()) {
                isCompleted = true;
                packet.setIsRespStatusSuccess();
                // The reply must hold at least 9 bytes. The two bytes go to setHistoryState in
                // payload order.
                byte[] historyState = new byte[2];
                historyState[0] = payload[7];
                historyState[1] = payload[8];

                fotaMgr.setHistoryState(historyState);
            }
        }
        return isCompleted;
    }
}
