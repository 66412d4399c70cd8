/*
 * Builds one relayed command, id 7178, that lists the recipient of each entry in the shared
 * partition query results, and registers the wrapped packet under the stage name.
 * gRespQueryPartitionInfos must be filled before genRacePackets runs.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.stage.FotaStage;

import java.io.ByteArrayOutputStream;

/*
    exchange QQ commands to remote,
    aim to notify remote which partitions to operate
 */

public class FotaStage_01_StartTranscationRelay extends FotaStage {

    public FotaStage_01_StartTranscationRelay(Lorvevel1562FotaMgr mgr) {
        super(mgr);
        stageName = "01_StartTranscationRelay";
        raceId = 3329;
        raceRespType = 93;
        relayRaceId = 7178;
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

        // The payload is a count byte followed by one recipient byte per entry, so two entries
        // with recipients 1 and 2 give 02 01 02. A count above 255 keeps only its low byte.
        stream_out.write(gRespQueryPartitionInfos.length);

        for(int i = 0; i < gRespQueryPartitionInfos.length; i ++){
            stream_out.write(gRespQueryPartitionInfos[i].Recipient);
        }

        payload = stream_out.toByteArray();

        RacePacket packet_to_remote = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 7178, payload);
        enqueuePacket(packet_to_remote);
    }
}
