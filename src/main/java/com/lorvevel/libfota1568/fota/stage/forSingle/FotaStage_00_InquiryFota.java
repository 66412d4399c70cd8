/*
 * Queries the device's FOTA partition (race id 7168) and, on the first zero-status reply, stores
 * the partition id, storage type, start address and length in the manager. It then compares the
 * size of the firmware stream, rounded up to whole 4096-byte blocks, against the partition length
 * less one 4096-byte block. An oversized image or an exception sets errorOccurred and errorCode,
 * yet the method still returns true, so callers must check the error flag after completion.
 */
package com.lorvevel.libfota1568.fota.stage.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle.RaceCmdFotaPartitionInfoQuery;
import com.lorvevel.libfota1568.fota.LorvevelFotaErrorEnum;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libutils.Converter;

import java.io.InputStream;

public class FotaStage_00_InquiryFota extends FotaStage {
    public FotaStage_00_InquiryFota(ILorvevelFotaMgr fotaMgr) {
        super(fotaMgr);
        raceId = 7168;
        stageName = "00_InquiryFota";
    }

    @Override
    public final void genRacePackets() {
        logger.d("", "fota_step = Query Partition Info");
        byte[] data = new byte[1];
        data[0] = 0x00;
        RaceCmdFotaPartitionInfoQuery packet = new RaceCmdFotaPartitionInfoQuery(data);
        packetQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public final boolean parsePayloadAndCheckCompeted(final int commandId, final byte[] payload, final byte status, final int raceType) {
        boolean isCompleted = false;
        if (status == (byte) 0x00) {
            RacePacket packet = packetMap.get(stageName);
            if (!packet.isRespStatusSuccess()) {
                isCompleted = true;
                packet.setIsRespStatusSuccess();
                // Fields are read at fixed offsets 7 to 16 of the reply. A reply shorter than 17
                // bytes throws here, outside the try block below.
                byte partitionId = payload[7];
                fotaMgr.setPartitionId(partitionId);
                logger.d(stageName, "variable = partition ID: " + partitionId);


                byte fotaStorageType = payload[8];
                fotaMgr.setFotaStorageType(fotaStorageType);
                logger.d(stageName, "variable = storageType: " + fotaStorageType);

                byte[] fotaPartitionStartAddress = new byte[4];
                System.arraycopy(payload, 9, fotaPartitionStartAddress, 0, 4);
                // The four bytes at offsets 9 to 12 become the start address through
                // Converter.bytesToInt32, and offsets 13 to 16 give the length in the same way.
                int fotaPartitionStartAddressInt = Converter.bytesToInt32(fotaPartitionStartAddress);
                fotaMgr.setFotaPartitionStartAddress(fotaPartitionStartAddressInt);
                logger.d(stageName, "variable = partitionAddress: " + Converter.byte2HexStr(fotaPartitionStartAddress) + " =  " + fotaPartitionStartAddressInt);

                byte[] fotaPartitionLength = new byte[4];
                System.arraycopy(payload, 13, fotaPartitionLength, 0, 4);
                int fotaPartitionLengthInt = Converter.bytesToInt32(fotaPartitionLength);
                fotaMgr.setFotaPartitionLength(fotaPartitionLengthInt);
                logger.d(stageName, "variable = partitionLength: " + Converter.byte2HexStr(fotaPartitionLength) + "  = " + fotaPartitionLengthInt);

                InputStream dataInputStream = fotaMgr.getFotaInputStream();

                int rightLimitSize = 0;
                int leftLimitSize = 0;
                // Both sides get the partition length minus 4096. For example, a length of
                // 1,048,576 gives a limit of 1,044,480 for each side.
                if (fotaMgr.checkAgentIsRight()) {
                    rightLimitSize = fotaMgr.getFotaPartitionLength() - 4096;
                    leftLimitSize = fotaMgr.getFotaPartitionLength() - 4096;
                } else {
                    rightLimitSize = fotaMgr.getFotaPartitionLength() - 4096;
                    leftLimitSize = fotaMgr.getFotaPartitionLength() - 4096;
                }

                try {
                    // available() returns the stream's estimate of the bytes readable without
                    // blocking, and the same value is used as the image size for both sides.
                    int rightSize = dataInputStream.available();
                    int leftSize = dataInputStream.available();

                    // round sizes up to a multiple of 4096
                    if (rightSize % 4096 != 0) {
                        // Example: 10,000 bytes gives 10000 / 4096 = 2, plus one, times 4096 =
                        // 12,288. An exact multiple such as 8,192 is left unchanged.
                        rightSize = ((rightSize / 4096) + 1) * 4096;
                    }

                    if (leftSize % 4096 != 0) {
                        leftSize = ((leftSize / 4096) + 1) * 4096;
                    }

                    // A limit of zero or less, which means a partition length of at most 4096,
                    // skips this check entirely.
                    if (rightLimitSize > 0) {
                        if (rightSize > rightLimitSize) {
                            // isCompleted stays true here, and the failure is carried only by
                            // errorOccurred and errorCode.
                            logger.e(stageName, "error = Right Bin File Size is too large");
                            errorOccurred = true;
                            errorCode = LorvevelFotaErrorEnum.FOTA_BIN_FILE_SIZE_TOO_LARGE;
                        }
                    }

                    if (leftLimitSize > 0) {
                        if (leftSize > leftLimitSize) {
                            logger.e(stageName, "error = Left Bin File Size is too large");
                            errorOccurred = true;
                            errorCode = LorvevelFotaErrorEnum.FOTA_BIN_FILE_SIZE_TOO_LARGE;
                        }
                    }
                } catch (Exception e) {
                    logger.e(e);
                    errorOccurred = true;
                    errorCode = LorvevelFotaErrorEnum.EXCEPTION;
                }
            }
        }
        return isCompleted;
    }
}
