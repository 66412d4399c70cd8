/*
 * Builds one relayed command, id 7169, that gives the remote the recipient and storage type of
 * every entry in the shared partition query results, and registers the wrapped packet under the
 * stage name.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.stage.FotaStage;

import java.io.ByteArrayOutputStream;

/*
    exchange QQ commands to remote,
    aim to notify remote which partitions to check integrity and region storage
*/

public class FotaStage_04_CheckIntegrityStorageRelay extends FotaStage {

    public FotaStage_04_CheckIntegrityStorageRelay(Lorvevel1562FotaMgr mgr) {
        super(mgr);
        stageName = "04_CheckIntegrityStorageRelay";
        raceId = 3329;
        raceRespType = 93;
        relayRaceId = 7169;
        relayRaceRespType = 93;
        expectsResponse = true;
    }

    public final void enqueuePacket(RacePacket packet) {
        packet = wrapPacket(packet);
        packetQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public final void genRacePackets() {

        ByteArrayOutputStream stream_out = new ByteArrayOutputStream();
        byte[] payload;

        // The payload is a count byte followed by a recipient byte and a storage-type byte per
        // entry, so n entries give 1 + 2n bytes; entries (1, s1) and (2, s2) give 02 01 s1 02 s2.
        stream_out.write(gRespQueryPartitionInfos.length);

        for(int i = 0; i < gRespQueryPartitionInfos.length; i ++){
            stream_out.write(gRespQueryPartitionInfos[i].Recipient);
            stream_out.write(gRespQueryPartitionInfos[i].StorageType);
        }

        payload = stream_out.toByteArray();

        RacePacket packet_to_remote = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 7169, payload);
        enqueuePacket(packet_to_remote);
    }
}
