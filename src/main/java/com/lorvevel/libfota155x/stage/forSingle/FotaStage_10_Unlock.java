/*
 * Sends command 0x0702 with a one-byte zero payload and leaves the outcome to handleStatus, which
 * gets only the reply's status byte. The packet is queued and also stored under the stage name.
 */
package com.lorvevel.libfota155x.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.stage.FotaStage;

public class FotaStage_10_Unlock  extends FotaStage {

    public FotaStage_10_Unlock(LorvevelRaceOtaMgr otaMgr) {
        super(otaMgr);
        stageName = "10_Unlock";
        raceId = 0x0702;
        responseRaceId = 0x5B;
    }

    @Override
    public final void genRacePackets() {
        byte[] unlockPayload = new byte[1];
        unlockPayload[0] = 0;
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, unlockPayload);
        packetQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int Byte_payload_pos_cmdId, byte[] fullPayloadBytes, byte status, int payloadLength) {
        logger.d(stageName, "resp status: " + status);
        // The reply body is never read here; fullPayloadBytes and payloadLength go unused.
        handleStatus(status);
    }
}
