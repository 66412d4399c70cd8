/*
 * Builds the shared single-device partition map afresh from the image stream, then sends one
 * erase-status query whose reply bitmap sets mIsErased on each partition in address order. It also
 * fills gTotalEraseCmdCount and gTotalWriteCmdCount, the totals the manager reports progress
 * against.
 */
package com.lorvevel.libfota1568.fota.stage.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.RaceCmdStorageGetPartitionErasedStatus;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libfota1568.fota.stage.ILorvevelFotaStage;
import com.lorvevel.libutils.Converter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Cuts the image into 4096-byte partitions keyed by flash address, asks the device once for the
 * erase status of the whole range, and lets the compare and erase stages be skipped when the
 * partitions are already erased.
 */
public class FotaStage_13_GetPartitionEraseStatusStorage extends FotaStage {
    /**
     * Key of the single query: start-address hex plus role hex, the same pair rebuilt from reply
     * bytes 9..12 and 8.
     */
    private String mMapKey;
    private int mPartitionNum;
    /**
     * Set by parsePayloadAndCheckCompeted from the reply and read by isCompleted to choose
     * skipType.
     */
    private int mErasedNum;

    public FotaStage_13_GetPartitionEraseStatusStorage(ILorvevelFotaMgr fotaMgr) {
        super(fotaMgr);
        raceId = 1075;
        expectedRaceType = 93;
        stageName = "13_GetEraseStatus";
    }

    @Override
    public final void genRacePackets() {
        logger.d("", "fota_step = Get Partition Erase Status");
        int startAddress = fotaMgr.getFotaPartitionStartAddress();
        byte[] partitionAddress = Converter.intToByteArray(startAddress);
        InputStream fotaStream = fotaMgr.getFotaInputStream();
        // A new map, so partitions from an earlier run do not carry over their flags.
        newSingleDeviceDiffPartitions();
        byte[] buffer = new byte[4096];
        Arrays.fill(buffer, (byte) 0xFF);
        int totalBytesRead = 0;
        try {
            int bytesRead;
            // Each read becomes one partition at the next 4096-byte address. For example, a
            // 10000-byte image read as 4096, 4096 and 1808 bytes gives three partitions at start,
            // start+0x1000 and start+0x2000, and a queried length of 12288.
            while ((bytesRead = fotaStream.read(buffer)) != -1) {
                // A short last read still counts a whole partition.
                totalBytesRead += 4096;
                byte[] address = Converter.intToByteArray(startAddress);
                putSingleDeviceDiffPartition(Converter.byte2HexStr(address), new PARTITION_DATA(address, buffer, bytesRead));
                startAddress += 4096;
            }
        } catch (IOException e) {
            logger.e(e);
            // On a read error nothing is queued; with packetMap empty, isCompleted here keeps
            // returning false.
            return;
        }
        final byte agentRole = 0x00;
        mMapKey = Converter.byte2HexStr(partitionAddress) + Converter.byte2HexStr(agentRole);
        RacePacket packet = new RaceCmdStorageGetPartitionErasedStatus(agentRole, fotaMgr.getFotaStorageType(),
                partitionAddress, Converter.intToByteArray(totalBytesRead));
        packetQueue.offer(packet);
        packetMap.put(mMapKey, packet);

        gTotalEraseCmdCount = getSingleDeviceDiffPartitions().size();
        // 16 pages of 256 bytes per partition, rounded up to whole write commands.
        gTotalWriteCmdCount = gTotalEraseCmdCount * 16 / gPageCountOfWriteCmd;
        // For example, 3 partitions with 2 pages per command give 48 / 2 = 24; with 5 pages, 48 /
        // 5 = 9 remainder 3, so the total becomes 10.
        if ((gTotalEraseCmdCount * 16) % gPageCountOfWriteCmd != 0) {
            gTotalWriteCmdCount++;
        }
    }

    @Override
    public final boolean isCompleted() {
        if (packetMap.isEmpty()) {
            return false;
        }
        for (RacePacket p : packetMap.values()) {
            if (!p.isRespStatusSuccess()) {
                return false;
            }
        }
        List<PARTITION_DATA> partitions = new ArrayList<>(getSingleDeviceDiffPartitions().values());
        // All erased: nothing to compare or erase. Only the first erased: nothing to compare.
        if (mErasedNum == mPartitionNum) {
            skipType = ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages;
        } else if (partitions.get(0).mIsErased) {
            skipType = ILorvevelFotaStage.SKIP_TYPE.Compare_stages;
        }
        return true;
    }

    @Override
    public final boolean parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        if (raceType != 93) {
            logger.d(stageName, "state = raceType: " + raceType);
            return false;
        }
        // Reply: status, storage type, role at 8, address[4] at 9, length[4] at 13, bit set length
        // (2, little-endian) at 17, bit set at 19, one bit per partition, most significant first.
        if (status != 0 || payload.length < 19) {
            return false;
        }
        byte role = payload[8];
        byte[] startAddress = Arrays.copyOfRange(payload, 9, 13);
        // Reported length in whole partitions; bits past it are ignored.
        int partitionClusterNum = Converter.bytesToInt32(Arrays.copyOfRange(payload, 13, 17)) / 4096;
        int byteLen = Converter.bytesToU16(payload[18], payload[17]);
        // Clamped to the bytes actually present, so a short reply yields a shorter bit set.
        byte[] bitSet = Arrays.copyOfRange(payload, 19, 19 + Math.max(0, Math.min(byteLen, payload.length - 19)));

        RacePacket p = packetMap.get(Converter.byte2HexStr(startAddress) + Converter.byte2HexStr(role));
        if (p != null) {
            if (p.isRespStatusSuccess()) {
                return false;
            }
            p.setIsRespStatusSuccess();
        }
        List<PARTITION_DATA> partitions = new ArrayList<>(getSingleDeviceDiffPartitions().values());
        int erased = 0;
        int checkedBitNum = Math.min(partitionClusterNum, Math.min(bitSet.length * 8, partitions.size()));
        // Bit k is bit 7 - k%8 of byte k/8: k=0 is 0x80 of byte 0, and k=9 is 0x40 of byte 1.
        // Partitions past checkedBitNum keep mIsErased false from the fresh map.
        for (int k = 0; k < checkedBitNum; k++) {
            int mask = 0x80 >> (k % 8);
            boolean isErased = (bitSet[k / 8] & mask) == mask;
            partitions.get(k).mIsErased = isErased;
            if (isErased) {
                erased++;
            }
        }
        mPartitionNum = partitions.size();
        mErasedNum = erased;
        // Returns true even when the key is not in packetMap, though then no command is marked.
        return true;
    }
}
