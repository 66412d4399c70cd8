/*
 * Reads the mIsErased and mIsDiff flags that the erase-status and compare stages leave on the
 * shared single-device partition map. Each 0x5D reply is matched to its command by the flash
 * address echoed in reply bytes 12..15, which is also the packetMap key.
 */
package com.lorvevel.libfota1568.fota.stage.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;
import java.util.Locale;

/**
 * Erases each partition of the device that differs from the image and is not erased yet, one
 * command per partition: storage type, length[4], address[4].
 */
public class FotaStage_11_DiffFlashPartitionEraseStorage extends FotaStage {
    /**
     * Number of erase commands genRacePackets queued; the denominator of the progress log.
     */
    private int mInitialQueuedSize = 0;

    public FotaStage_11_DiffFlashPartitionEraseStorage(ILorvevelFotaMgr fotaMgr) {
        super(fotaMgr);
        raceId = 0x0430;
        expectedRaceType = 93;
        isPartitionStage = true;
        stageName = "11_Erase";
        // Reset here, so the manager sees no real erase count until genRacePackets sets it.
        gRealEraseCmdCount = 0;
    }

    @Override
    public final void genRacePackets() {
        logger.d("", "fota_step = Erase Flash");
        byte storageType = fotaMgr.getFotaStorageType();
        // Map order is the image's address order. When no partition is left to erase, nothing is
        // queued, packetMap stays empty, and the base isCompleted reports the stage done at once.
        for (PARTITION_DATA data : getSingleDeviceDiffPartitions().values()) {
            if (!data.mIsDiff || data.mIsErased) {
                continue;
            }
            byte[] payload = new byte[9];
            payload[0] = storageType;
            System.arraycopy(sPartitionAddr, 0, payload, 1, 4);
            System.arraycopy(data.mAddr, 0, payload, 5, 4);
            RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, payload);
            packet.setAddr(data.mAddr);
            packetQueue.offer(packet);
            packetMap.put(Converter.byte2HexStr(data.mAddr), packet);
        }
        mInitialQueuedSize = packetQueue.size();
        completedCount = 0;
        gRealEraseCmdCount = mInitialQueuedSize;
    }

    @Override
    public final String getRspAddrLog(int raceId, byte[] payload, int raceType) {
        if (payload.length < 16) {
            return "";
        }
        return "rsp = " + stageName + ", race_id = 0x" + Converter.shortToHexStr((short) raceId)
                + ", flash_address = " + Converter.byte2HexStr(Arrays.copyOfRange(payload, 12, 16))
                + ", status = 0x" + Converter.byte2HexStr(payload[6]);
    }

    @Override
    public final boolean parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        if (raceType != 93) {
            logger.d(stageName, "state = raceType: " + raceType);
            return false;
        }
        // Reply: status, storage type, length[4] at 8..11, address[4] at 12..15.
        if (status != 0 || payload.length < 16) {
            // A failed status returns false, so the waiting count is not lowered. The command,
            // still without success, is then queued again by isRetryUpToLimit.
            return false;
        }
        RacePacket packet = packetMap.get(Converter.byte2HexStr(Arrays.copyOfRange(payload, 12, 16)));
        if (packet != null) {
            if (packet.isRespStatusSuccess()) {
                // A repeated reply for an address already done does not count a second time.
                return false;
            }
            packet.setIsRespStatusSuccess();
            ++completedCount;
            logger.d(stageName, "state = " + String.format(Locale.US, "EraseFlash: %d / %d", completedCount, mInitialQueuedSize));
        }
        // A reply whose address is not in packetMap still counts as handled but marks no command.
        return true;
    }
}
