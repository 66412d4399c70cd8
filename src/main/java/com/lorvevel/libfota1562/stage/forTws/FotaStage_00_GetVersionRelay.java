/*
 * Fetches the partner's firmware version through a relayed command and stores it in fotaData. The
 * request carries a count byte and the recipient bytes. The reply is read as a reply count, a
 * recipient, a version length and then the version bytes. A version is saved only for a
 * single-entry reply whose length fits, and the device status goes to finishStage as received.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.stage.FotaStage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FotaStage_00_GetVersionRelay extends FotaStage {
    private byte[] mRecipients;

    public FotaStage_00_GetVersionRelay(Lorvevel1562FotaMgr fotaMgr, byte[] recipients) {
        super( fotaMgr );
        this.stageName = "00_GetVersionRelay";
        this.mRecipients = recipients;
        this.raceId = 3329;
        this.raceRespType = 93;
        this.relayRaceId = 7175;
        this.relayRaceRespType = 93;
        this.isRelay = true;
    }

    public final void savePartnerVersion(byte[] version) {
        this.fotaData.setPartnerVersion(version);
    }

    public final void enqueuePacket(RacePacket packet) {
        RacePacket wrapPacket = wrapPacket(packet);
        packetQueue.offer(wrapPacket);
        packetMap.put(stageName, wrapPacket);
    }

    @Override
    public final void genRacePackets() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The recipient count goes first, then the recipients, so {0x05} gives {0x01, 0x05}. Only
        // the low 8 bits of the count are written.
        outputStream.write(mRecipients.length);

        try {
            outputStream.write(mRecipients);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] payload = outputStream.toByteArray();
        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 7175);

        racePacket.setPayload(payload);
        enqueuePacket(racePacket);
    }

    @Override
    public final PacketStatusEnum parsePayloadAndCheckCompeted(int checksum, byte[] payload, byte statusByte,
                                                            int payloadLen) {

        logger.d(stageName, "resp status: " + statusByte);

        int payloadIndex = 7;

        // With more than nine bytes, the count at 7, the recipient at 8 and the length at 9 all
        // exist.
        if (payload.length > payloadIndex + 2) {
            int replyLen = payload[payloadIndex++];

            // Replies that list more than one entry are not parsed, and no version is saved for
            // them.
            if (replyLen == 0x01) {
                int recipient = payload[payloadIndex++];
                int versionLen = payload[payloadIndex++];

                // The signed length must be non-negative and fit the rest of the payload. In a
                // 15-byte reply the version starts at 10, so up to 5 bytes are accepted and 6 is
                // logged as invalid.
                if (versionLen >= 0 && versionLen <= payload.length - payloadIndex) {
                    byte[] version = new byte[versionLen];

                    System.arraycopy(payload, payloadIndex, version, 0, versionLen);
                    savePartnerVersion(version);
                } else {
                    logger.d(stageName, "invalid version length: " + versionLen);
                }
            }
        }

        return finishStage(statusByte);
    }
}
