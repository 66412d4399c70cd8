/*
 * Runs the integrity check for recipient 1 (race id 7169) with the payload {1, 1, storage type}.
 * It keeps its own completion flag, which the first reply sets once the packet is stored, and it
 * returns true for that reply. Success clears the skip type. Any nonzero status sets the
 * partner-stage skip and errorOccurred, and completedCount is left unchanged.
 */
package com.lorvevel.libfota1568.fota.stage.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libfota1568.fota.stage.ILorvevelFotaStage;

import java.io.ByteArrayOutputStream;

public class FotaStage_04_CheckIntegrityRelay extends FotaStage {
    private byte mRecipient;
    private boolean mIsCompleted = false;

    public FotaStage_04_CheckIntegrityRelay(ILorvevelFotaMgr fotaMgr) {
        super(fotaMgr);

        this.raceId = 7169;
        // The recipient is fixed at 1 here, whereas FotaStage_04_CheckIntegrity takes it from the
        // caller.
        mRecipient = 0x01;
        this.stageName = "FotaStage_04_CheckIntegrityRelay";
        this.expectedRaceType = 93;
    }

    @Override
    public final void genRacePackets() {
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 7169);
        ByteArrayOutputStream payloadOutputStream = new ByteArrayOutputStream();

        payloadOutputStream.write((byte) 0x01); //check count
        payloadOutputStream.write(mRecipient);  //recipient
        payloadOutputStream.write(fotaMgr.getFotaStorageType());    //storage type

        byte[] payload = payloadOutputStream.toByteArray();
        packet.setPayload(payload);

        packetQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public final boolean isCompleted() {
        return mIsCompleted;
    }

    @Override
    public final boolean parsePayloadAndCheckCompeted(final int commandId, final byte[] payload, final byte status, final int raceType) {

        RacePacket packet = this.packetMap.get(this.stageName);

        if (packet != null) {
            mIsCompleted = true;

            // A repeated reply after a success returns false and changes nothing.
            if (packet.isRespStatusSuccess()) {
                return false;
            }
        }

        // The reply fields at offsets 7 to 9 are only logged; the outcome depends on status alone.
        byte recipientCount = payload[7];
        logger.d(stageName, String.format("state = recipientCount: %02X", recipientCount));

        byte recipient = payload[8];
        logger.d(stageName, String.format("state = recipient: %02X", recipient));

        byte storage_type = payload[9];
        logger.d(stageName, String.format("state = storageType: %02X", storage_type));

        if (status == (byte) 0x00) {
            packet.setIsRespStatusSuccess();
            this.skipType = ILorvevelFotaStage.SKIP_TYPE.None;
        } else {
            this.skipType = ILorvevelFotaStage.SKIP_TYPE.WritePartnerStateCheckIntegrity_stages;
            errorOccurred = true;
        }
        return true;
    }
}
