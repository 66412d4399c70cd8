/*
 * Queues one wrapped request that writes the given value under the given NV key, sent as a relayed
 * command with its own relay id and response type.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libbase.RaceCommand.packet.mmi.RaceCmdWriteNv;
import com.lorvevel.libfota1562.stage.FotaStage;

public class FotaStage_WriteNVRelay extends FotaStage {
    private int mNvKey;
    private byte[] mNvValue;

    /**
     * Key and value are stored as given and used unchanged when genRacePackets builds the write
     * request.
     */
    public FotaStage_WriteNVRelay(Lorvevel1562FotaMgr fotaMgr, int nvKey, byte[] nvValue) {
        super(fotaMgr);

        this.stageName = "WriteNVRelay";
        this.raceId = 0xD01;
        this.raceRespType = 0x5D;
        this.relayRaceId = 0xA01;
        this.relayRaceRespType = 0x5B;
        this.expectsResponse = true;

        this.mNvKey = nvKey;
        this.mNvValue = nvValue;
    }

    /**
     * Each call replaces the map entry for the stage name, while the queue keeps every packet.
     */
    public final void enqueueRacePacket(RacePacket packet) {
        packet = wrapPacket(packet);
        packetQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public final void genRacePackets() {
        enqueueRacePacket(new RaceCmdWriteNv(mNvKey, mNvValue));
    }
}
