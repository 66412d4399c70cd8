/*
 * Asks the device to check the integrity of the written image for one recipient (race id 7169),
 * using the payload {1, recipient, storage type}. The reply handler sets the skip type that
 * decides which later stages are skipped, counts successful checks in completedCount, and sets
 * errorOccurred on failure. Completion is kept in this class's own flag, which the first reply
 * sets once a packet exists, and isCompleted reports that flag.
 */
package com.lorvevel.libfota1568.fota.stage.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libfota1568.fota.stage.ILorvevelFotaStage;

import java.io.ByteArrayOutputStream;

public class FotaStage_04_CheckIntegrity extends FotaStage {
    private byte mRecipient;
    /**
     * Set by parsePayloadAndCheckCompeted when any reply arrives after the packet was stored;
     * nothing in this class clears it.
     */
    private boolean mIsCompleted = false;

    public FotaStage_04_CheckIntegrity(ILorvevelFotaMgr fotaMgr, byte recipient) {
        super(fotaMgr);
        raceId = 7169;
        mRecipient = recipient;
        expectedRaceType = 93;
        stageName = "04_CheckIntegrity";
    }

    @Override
    public final void genRacePackets() {
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 7169);
        ByteArrayOutputStream payloadOutputStream = new ByteArrayOutputStream();
        payloadOutputStream.write(1);
        payloadOutputStream.write(mRecipient);
        // Reads the storage type held by the manager, which InquiryFota sets from the partition
        // reply.
        payloadOutputStream.write(fotaMgr.getFotaStorageType());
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
        RacePacket packet = packetMap.get(stageName);
        if (packet != null) {
            mIsCompleted = true;
            // A packet that was already answered returns false, so a duplicate reply is not
            // counted twice.
            if (packet.isRespStatusSuccess()) {
                return false;
            }
        }
        // The bytes at offsets 7 to 9 are only logged, except the recipient, which selects the
        // failure branch below.
        byte recipientCount = payload[7];

        logger.d(stageName, String.format("state = recipientCount: %02X", recipientCount));
        byte recipient = payload[8];
        logger.d(stageName, String.format("state = recipient: %02X", recipient));

        byte storageType = payload[9];
        
        logger.d(stageName, String.format("state = storageType: %02X", storageType));

        if (status == (byte) 0x00) {

            packet.setIsRespStatusSuccess();

            // A success skips the partner write, state and integrity stages unless the manager's
            // client skip type is All_stages; in that case no stages are skipped.
            if (fotaMgr.getClientSkipType() != ILorvevelFotaStage.SKIP_TYPE.All_stages) {
                this.skipType = ILorvevelFotaStage.SKIP_TYPE.WritePartnerStateCheckIntegrity_stages;
            } else {
                this.skipType = ILorvevelFotaStage.SKIP_TYPE.None;
            }
            completedCount++;
        }
        // a failed status for recipient 0x01 still counts as completed
        else if (recipient == (byte) 0x01) {
            packet.setIsRespStatusSuccess();
            this.skipType = ILorvevelFotaStage.SKIP_TYPE.WritePartnerStateCheckIntegrity_stages;
            completedCount++;
        }
        else {
            // Any other failure flags an error. True is returned either way, so callers must check
            // errorOccurred.
            this.skipType = ILorvevelFotaStage.SKIP_TYPE.WritePartnerStateCheckIntegrity_stages;
            errorOccurred = true;
        }
        return true;
    }
}
