/*
 * Requests the firmware version of the agent or the client, chosen by the role byte given to the
 * constructor. The response carries a role byte at offset 7, a length at offset 8 and that many
 * version bytes from offset 9. The copied bytes are stored as the agent or client version
 * according to the role in the response, not the one requested.
 */
package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws.RaceCmdFotaGetVersion;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libutils.Converter;

public class FotaStage_00_GetAgentClientVersion extends FotaStage {
    private byte mAgentClientEnum;
    public FotaStage_00_GetAgentClientVersion(ILorvevelFotaMgr fotaMgr, byte agentClient) {
        super(fotaMgr);

        mAgentClientEnum = agentClient;
        expectedRaceType = 93;
        stageName = "00_GetVersion";
    }

    @Override
    public final void genRacePackets() {
        logger.d("", "fota_step = Get Version; role: "
                + Converter.byte2HexStr(mAgentClientEnum));
        // The request payload is the single role byte.
        byte[] payload = new byte[]{mAgentClientEnum};
        RacePacket racePacket = new RaceCmdFotaGetVersion(payload);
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

        byte byteRole;
        byte length;
        int offset = 7;

        // At least 9 bytes are needed to reach the length byte at offset 8. A null or shorter
        // payload returns false after the packet is already marked answered.
        if (payload == null || payload.length < offset + 2) {
            return false;
        }

        byteRole = payload[offset];
        offset += 1;
        // offset 08: length

        length = payload[offset];
        // The length byte is signed, so values above 127 read as negative and are rejected with
        // zero. It must also fit in what remains. For example, a 14-byte payload allows at most 14
        // - 9 = 5 version bytes.
        offset += 1;
        // offset 09: version
        if (length <= 0 || length > payload.length - offset) {
            return false;
        }
        byte[] version = new byte[length];
        System.arraycopy(payload, offset, version, 0, length);

        // A role other than 0 or 1 stores nothing but still returns true.
        if (byteRole == 0) {
            fotaMgr.setAgentVersion(version);
        } else if (byteRole == 1) {
            fotaMgr.setClientVersion(version);
        }

        return true;
    }
}
