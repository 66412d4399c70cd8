/*
 * Builds the start-transaction command from the static partition list gRespQueryPartitionInfos
 * shared through FotaStage. That list must be filled before genRacePackets runs. The payload is a
 * one-byte count followed by one Recipient byte per entry.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.stage.FotaStage;

import java.io.ByteArrayOutputStream;

public class FotaStage_01_StartTranscation extends FotaStage {

    public FotaStage_01_StartTranscation(Lorvevel1562FotaMgr fotaMgr) {
        super(fotaMgr);

        stageName = "01_StartTranscation";
        raceId = 7178;
        raceRespType = 93;
    }

    public final void enqueuePacket(RacePacket pkt) {
        packetQueue.offer(pkt);
        packetMap.put(stageName, pkt);
    }

//----------------------------------------------------------------------------------------------------------------------------

    @Override
    public final void genRacePackets() {
        // genPayload

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] byte_array;
        // The array is static on FotaStage, so every stage instance sees the same entries, and a
        // null array throws here.
        int length = FotaStage.gRespQueryPartitionInfos.length;

        // #1 Num of partitions
        bos.write(length);

        for (int i = 0; i < gRespQueryPartitionInfos.length; i++) {
            // write(int) keeps only the low 8 bits, so two entries with recipients 0 and 1 give
            // the payload 2, 0, 1.
            bos.write(gRespQueryPartitionInfos[i].Recipient);
        }
        byte_array = bos.toByteArray();

        // genPacket
        RacePacket pkt = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 7178, byte_array); //RACE ID = 0x1C0A
        enqueuePacket(pkt);
    }
}
