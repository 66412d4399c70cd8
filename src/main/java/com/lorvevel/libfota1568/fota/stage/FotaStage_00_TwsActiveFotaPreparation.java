/*
 * Queues one active FOTA preparation request for the given agent-or-client byte and accepts its
 * first successful reply. The race id is read back from the built packet, not set in the
 * constructor, so it is only known after genRacePackets has run.
 */
package com.lorvevel.libfota1568.fota.stage;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws.RaceCmdFotaActiveFotaPreparation;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;

import java.util.Locale;

public class FotaStage_00_TwsActiveFotaPreparation extends FotaStage {
    private byte mAgentOrClient;

    public FotaStage_00_TwsActiveFotaPreparation(ILorvevelFotaMgr fotaMgr, byte agentOrClient) {
        super(fotaMgr);
        this.mAgentOrClient = agentOrClient;
        this.expectedRaceType = 0x005D; // 93
        this.stageName = "TwsActiveFota";
    }

    @Override
    public final void genRacePackets() {
        RacePacket packet = new RaceCmdFotaActiveFotaPreparation (mAgentOrClient);
        this.raceId = packet.getRaceId();
        this.packetQueue.offer(packet);
        this.packetMap.put(this.stageName, packet);
    }

    @Override
    public final boolean parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte statusCode, int type) {
        // A reply of another type, a failed status or a repeat after success each returns false
        // and leaves the stage waiting.
        if (type != this.expectedRaceType)
        {
            this.logger.d(this.stageName, "state = raceType: " + type);
            return false;
        }

        if (statusCode != 0x00)
        {
            return false;
        }

        RacePacket packet = this.packetMap.get(this.stageName);
        if (packet.isRespStatusSuccess()) {
            return false;
        }

        packet.setIsRespStatusSuccess();
        // The payload must hold at least eight bytes here, or the index throws.
        this.logger.d(this.stageName, String.format(Locale.US, "state = agentOrClient: %d", payload[7]));

        return true;
    }
}
