/*
 * Queries the FOTA state of both earbuds and passes it to the manager. The state is read from the
 * first zero-status response of the expected type. The agent state occupies payload bytes 7 and 8,
 * and the client state bytes 9 and 10. Each is passed as a two-byte array in response order.
 */
package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws.RaceCmdFotaTwsQueryState;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;

public class FotaStage_00_TwsQueryState extends FotaStage {
    public FotaStage_00_TwsQueryState(ILorvevelFotaMgr fotaMgr) {
        super(fotaMgr);

        // This preset is replaced in genRacePackets by the command's own id, so it only holds
        // until the packet is built.
        raceId = 7186;

        expectedRaceType = 93;
        stageName = "00_TwsQueryState";
    }


    @Override
    public final void genRacePackets() {
        logger.d("", "fota_step = FOTA TwsQueryState");
        RacePacket racePacket = new RaceCmdFotaTwsQueryState();
        raceId = racePacket.getRaceId();
        packetQueue.offer(racePacket);
        packetMap.put(stageName, racePacket);
    }

    @Override
    public final boolean parsePayloadAndCheckCompeted(int raceId, byte[] payload,
                                                      byte status, int raceType) {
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

        // No length check is made. The response must hold at least 11 bytes for offsets 7 to 10 to
        // be read.
        int offset = 7;
        // agent state
        byte agentState0 = payload[offset];
        byte agentState1 = payload[offset + 1];

        // client state
        offset += 2;
        byte clientState0 = payload[offset];
        byte clientState1 = payload[offset + 1];

        byte[] agentState = new byte[]{agentState0, agentState1};
        byte[] clientState = new byte[]{clientState0, clientState1};

        // Both states are set in one call.
        fotaMgr.setAgentClientFotaState(agentState, clientState);

        return true;
    }
}
