/*
 * Builds the storage integrity-check command from the shared static partition list
 * gRespQueryPartitionInfos, which must be set before genRacePackets is called. The payload is a
 * one-byte entry count followed by one Recipient byte and one StorageType byte per entry, and the
 * packet is queued under the stage name.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.stage.FotaStage;

import java.io.ByteArrayOutputStream;

public class FotaStage_04_CheckIntegrityStorage extends FotaStage {

    public FotaStage_04_CheckIntegrityStorage(Lorvevel1562FotaMgr fotaMgr) {
        super(fotaMgr);
        stageName = "04_CheckIntegrityStorage";

        raceId = 7169;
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

        // #1 Num of partitions
        int length = FotaStage.gRespQueryPartitionInfos.length;
        // Only the low 8 bits of the count are written.
        bos.write(length);

        for (int i = 0; i < gRespQueryPartitionInfos.length; i++) {
            bos.write(gRespQueryPartitionInfos[i].Recipient);
            // The order within each pair is fixed as recipient then storage type, so two entries
            // give five bytes: count, r0, s0, r1, s1.
            bos.write(gRespQueryPartitionInfos[i].StorageType);
        }
        byte_array = bos.toByteArray();

        // genPacket
        RacePacket pkt = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 7169, byte_array); //RACE ID = 0x1C01
        enqueuePacket(pkt);
    }
}
