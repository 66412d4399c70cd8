/*
 * Builds one relayed command, id 7176, whose payload names the recipients passed to the
 * constructor, and registers it under the stage name for response matching. The packet goes
 * through the base class wrapPacket before it is queued, so the wrapped object is the one queued
 * and registered.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.stage.FotaStage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/*
    notify remote adapter to do FOTA action
 */

public class FotaStage_00_FotaStartRelay extends FotaStage {

    private byte mRecipients[];

    public FotaStage_00_FotaStartRelay(Lorvevel1562FotaMgr mgr, byte[] recipients) {
        super(mgr);
        stageName = "00_FotaStartRelay";
        mRecipients = recipients;           // send to remote
        raceId = 3329;
        raceRespType = 93;
        relayRaceId = 7176;
        relayRaceRespType = 93;
        expectsResponse = true;
    }

    public final void enqueuePacket(RacePacket packet) {
        packet = wrapPacket(packet);    // relay packet
        packetQueue.offer(packet);      // ready to send (action will be under the hood)
        packetMap.put(stageName, packet);  // register response check
    }

    @Override
    public final void genRacePackets() {

        ByteArrayOutputStream stream_out = new ByteArrayOutputStream();
        byte[] payload;

        // Only the low 8 bits of the length are written, so the count byte is exact up to 255
        // recipients; recipients {0x05, 0x06} give the payload 02 05 06. A null array fails here.
        stream_out.write(mRecipients.length);

        try {
            stream_out.write(mRecipients);
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        payload = stream_out.toByteArray();

        RacePacket packet_to_remote = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 7176);
        packet_to_remote.setPayload(payload);

        enqueuePacket(packet_to_remote);
    }
}
