/*
 * Fetches the partner's firmware info through a relayed command and stores it in fotaData.
 * genRacePackets packs the recipient list as a count byte followed by the recipient bytes, then
 * wraps it for relay and keeps it in packetMap. parsePayloadAndCheckCompeted pulls the info out of
 * the reply and hands the device's status to finishStage unchanged. A malformed reply only skips
 * the save and does not fail the stage.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.stage.FotaStage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FotaStage_00_GetFwInfoRelay extends FotaStage {
    /**
     * Recipient bytes from the caller, sent verbatim after their count.
     */
    private byte[] mRecipients;

    public FotaStage_00_GetFwInfoRelay(Lorvevel1562FotaMgr fotaMgr, byte[] recipients) {
        super(fotaMgr);
        this.stageName = "00_GetFwInfoRelay";
        this.mRecipients = recipients;
        this.raceId = 3329;
        this.raceRespType = 93;
        this.relayRaceId = 7177;
        this.relayRaceRespType = 93;
        this.isRelay = true;
    }

    public final void savePartnerFwInfo(byte[] fwInfo) {
        this.fotaData.setPartnerFwInfo(fwInfo);
    }

    public final void enqueuePacket(RacePacket packet) {
        RacePacket wrapPacket = wrapPacket(packet);
        packetQueue.offer(wrapPacket);
        packetMap.put(stageName, wrapPacket);
    }

    @Override
    public final void genRacePackets() {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // The count goes first, then the recipients, so {0x05, 0x06} gives the payload {0x02,
        // 0x05, 0x06}. Only the low 8 bits of the count are written.
        outputStream.write(mRecipients.length);

        try {
            outputStream.write(mRecipients);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] payload = outputStream.toByteArray();
        // The id 7177 must match relayRaceId set in the constructor.
        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 7177);

        racePacket.setPayload(payload);
        enqueuePacket(racePacket);
    }

    @Override
    public final PacketStatusEnum parsePayloadAndCheckCompeted(int checksum, byte[] payload, byte statusByte,
                                                            int payloadLen) {
        logger.d(stageName, "resp status: " + statusByte);

        int payloadIndex = 7;

        // More than nine bytes are needed so that index 9, the length byte, exists.
        if (payload.length > payloadIndex + 2) {
            int recipient = payload[payloadIndex];
            // the info length sits two bytes further on, the info follows it
            payloadIndex += 2;
            int length = payload[payloadIndex++];

            // The length is a signed byte, so values above 127 read as negative and are rejected.
            // For example, a 14-byte reply with length 4 copies bytes 10 through 13, while length
            // 5 would overrun and is only logged.
            if (length >= 0 && length <= payload.length - payloadIndex) {
                byte[] fwInfo = new byte[length];

                System.arraycopy(payload, payloadIndex, fwInfo, 0, length);
                savePartnerFwInfo(fwInfo);
            } else {
                logger.d(stageName, "invalid fw info length: " + length);
            }
        }

        return finishStage(statusByte);
    }
}
