/*
 * Fetches firmware info for a set of recipients and hands it to the manager. The constructor fixes
 * the stage identity and recipients, genRacePackets builds a payload of the recipient count
 * followed by the recipient bytes and queues it through enqueuePacket, and
 * parsePayloadAndCheckCompeted pulls the info out of the response before finishing the stage with
 * the response status.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.stage.FotaStage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FotaStage_00_GetFwInfo extends FotaStage {

    private byte[] mRecipients;

    public FotaStage_00_GetFwInfo(Lorvevel1562FotaMgr fotaMgr, byte[] recipient) {
        super(fotaMgr);
        stageName = "00_GetFwInfo";
        // Kept as given and read only in genRacePackets, so a null array fails there rather than
        // here.
        mRecipients = recipient;
        raceId = 7177;
        raceRespType = 93;
    }

    public final void storeFwInfo(byte[] fw_info) {
        mgr.setAgentFwInfo(fw_info);
    }

//----------------------------------------------------------------------------------------------------------------------------

    public final void enqueuePacket(RacePacket pkt) {
        packetQueue.offer(pkt);
        // The map is keyed by stageName, so enqueueing twice replaces the stored packet while the queue
        // keeps both.
        packetMap.put(stageName, pkt);
    }

//----------------------------------------------------------------------------------------------------------------------------

    @Override
    public final void genRacePackets() {
        // genPayload
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] byte_array;

        // #1 Num of recipients
        bos.write(mRecipients.length);

        try {
            bos.write(mRecipients);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte_array = bos.toByteArray();

        // genPacket
        RacePacket pkt = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 7177);
        pkt.setPayload(byte_array);
        enqueuePacket(pkt);
    }

    @Override
    public final PacketStatusEnum parsePayloadAndCheckCompeted(int type, byte[] payload, byte id, int event_id) {
        PacketStatusEnum ret;
        logger.d(stageName, "resp status: " + id);

        // A null or short payload stores nothing, but the stage is still finished below.
        if (payload != null && payload.length >= 10) {
            byte recipient_id = payload[7];
            // length of the FW info that follows at offset 10
            int byteLength = Math.min(payload[9] & 0xFF, payload.length - 10);
            byte[] fw_info = new byte[byteLength];
            System.arraycopy(payload, 10, fw_info, 0, byteLength);
            storeFwInfo(fw_info);
        }

        // The result depends only on the status byte, whether or not info was stored.
        ret = finishStage(id);
        return ret;
    }
}
