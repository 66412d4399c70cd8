/*
 * Asks the device which 4096-byte blocks of the target flash range are already erased, and from
 * the answer decides which later stages to skip. genRacePackets reads the firmware stream into one
 * PARTITION_DATA per 4096-byte chunk. It then queues role-0x00 status queries over the same range
 * in gPartitionSize pieces, each keyed by address plus role, and derives gTotalEraseCmdCount and
 * gTotalWriteCmdCount. parsePayloadAndCheckCompeted marks each query answered and appends its
 * erase bitmap in arrival order. Once every query is answered, isCompleted maps the bits onto the
 * partitions through checkEraseStatus and sets skipType.
 */
package com.lorvevel.libfota1568.fota.stage.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.RaceCmdStorageGetPartitionErasedStatus;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libfota1568.fota.stage.ILorvevelFotaStage;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FotaStage_13_GetPartitionEraseStatusStorageExt extends FotaStage {
    private int mInitialQueuedSize = 0;
    /**
     * Counts role-0x00 responses for the progress log, against mInitialQueuedSize.
     */
    private int mResonseCounter = 0;
    private int mErasedNum = 0;
    /**
     * Set when reading the firmware stream fails; isCompleted then keeps returning false.
     */
    private boolean mReadFailed = false;


    private int mAgentPartitionNum;
    private int mClientPartitionNum;
    private int mAgentErasedNum;
    private int mClientErasedNum;
    /**
     * Summed over role-0x00 responses, each adding its partition length divided by 4096, so that
     * each block gets one bit.
     */
    private int mAgentTotalBitNum;
    private int mClientTotalBitNum;

    /**
     * Holds the role-0x00 erase bitmaps concatenated in the order the responses arrive;
     * checkEraseStatus reads bit indexes across the whole stream.
     */
    private ByteArrayOutputStream mAgentEraseStatus = new ByteArrayOutputStream();
    private ByteArrayOutputStream mClientEraseStatus = new ByteArrayOutputStream();


    public FotaStage_13_GetPartitionEraseStatusStorageExt(ILorvevelFotaMgr caller) {
        super(caller);
        this.raceId = 1075;
        this.expectedRaceType = 0x5D;
        this.stageName = "13_GetEraseStatusExt";
    }

    /**
     * This is used to assign the partition erased status to partitions
     * and to count the erased partitions.
     */
    private void checkEraseStatus(byte role, int totalBitNum, byte[] eraseStatus) {
        HashMap<String, PARTITION_DATA> diffPartitionsMap = getSingleDeviceDiffPartitions();
        List<PARTITION_DATA> diffPartitionsList = new ArrayList<>(diffPartitionsMap.values());
        int erasedNum = 0;
        // Bits beyond the bitmap, the partition count or the reported total are ignored, so the
        // smallest of the three bounds the loop and keeps every index in range.
        int bitNum = Math.min(totalBitNum, Math.min(diffPartitionsList.size(), eraseStatus.length * 8));
        for (int i = 0; i < bitNum; i++) {
            // Bits are read most significant first: partition 0 tests 0x80 of byte 0 and partition
            // 9 tests 0x40 of byte 1. Bit i is paired with the i-th value in the map's iteration
            // order.
            int by = i / 8;
            int be = i % 8;
            int state = 0b10000000;
            PARTITION_DATA pd = diffPartitionsList.get(i);
            pd.mIsErased = (eraseStatus[by] & (state >> be)) == (state >> be);
            if (pd.mIsErased)
                erasedNum++;
            logger.d(this.stageName, "state = partition " + i + " isErased: " + pd.mIsErased);
        }
        // Counts are kept only for role 0x00; any other role just sets mIsErased on the
        // partitions.
        if (role == 0x00) {
            mAgentPartitionNum = diffPartitionsMap.size();
            mAgentErasedNum = erasedNum;
        }
    }


    @Override
    public final void genRacePackets() {
        logger.d("", "fota_step = Get Partition Erase Status");

        int startAddress = fotaMgr.getFotaPartitionStartAddress();
        InputStream fwInputStream = fotaMgr.getFotaInputStream();
        newSingleDeviceDiffPartitions();
        byte buffer[] = new byte[0x1000];

        Arrays.fill(buffer, (byte) 0xff);
        mReadFailed = false;

        try {
            int bytesRead = 0;
            int totalBytesRead = 0;
            // Each read of up to 4096 bytes becomes one partition keyed by its hex flash address,
            // and bytesRead is passed so a short last chunk keeps its real length. totalBytesRead
            // and startAddress still advance by a full 4096 per read, so the total is the number
            // of reads times 4096.
            while ((bytesRead = fwInputStream.read(buffer)) != -1) {
                totalBytesRead += 4096;
                byte[] flash_address = Converter.intToByteArray(startAddress);
                putSingleDeviceDiffPartition(Converter.byte2HexStr(flash_address), new PARTITION_DATA(flash_address, buffer, bytesRead));
                startAddress += 4096;
            }

            // Splits that total into query ranges: with gPartitionSize 0x10000, 0x28000 bytes give
            // two full queries and a third of 0x8000 bytes.
            int packetPartitionNum = totalBytesRead / gPartitionSize;
            int partitionRemainSize = totalBytesRead % gPartitionSize;
            byte[] fixedPartitionSize = Converter.intToByteArray(gPartitionSize);
            byte[] partitionRemainSizeBytes = Converter.intToByteArray(partitionRemainSize);
            int eGetErasedStatusAddress = fotaMgr.getFotaPartitionStartAddress();

            for(int i = 0; i < packetPartitionNum; i++)
            {
                byte[] storageAddr = Converter.intToByteArray(eGetErasedStatusAddress);
                // The key is the hex address followed by the role byte 00, which matches the key
                // that parsePayloadAndCheckCompeted rebuilds from a response.
                String key = Converter.byte2HexStr(storageAddr) + Converter.byte2HexStr((byte)0x00);
                final RaceCmdStorageGetPartitionErasedStatus cmd = new RaceCmdStorageGetPartitionErasedStatus((byte) 0x00, this.fotaMgr.getFotaStorageType(), storageAddr, fixedPartitionSize);
                this.packetQueue.offer(cmd);
                this.packetMap.put(key, cmd);
                eGetErasedStatusAddress += gPartitionSize;
            }

            if(partitionRemainSize > 0)
            {
                byte[] storageAddr = Converter.intToByteArray(eGetErasedStatusAddress);
                String key = Converter.byte2HexStr(storageAddr) + Converter.byte2HexStr((byte)0x00);
                final RaceCmdStorageGetPartitionErasedStatus cmd = new RaceCmdStorageGetPartitionErasedStatus((byte) 0x00, this.fotaMgr.getFotaStorageType(), storageAddr, partitionRemainSizeBytes);
                this.packetQueue.offer(cmd);
                this.packetMap.put(key, cmd);
            }
        }
        catch (IOException e) {
            // A read error leaves no queries queued and skips the counts below, and mReadFailed
            // holds isCompleted at false.
            logger.e(e);
            mReadFailed = true;
            return;
        }
        mInitialQueuedSize = packetQueue.size();
        this.mResonseCounter = 0;

        // each 4096-byte partition holds 16 pages of 256 bytes
        gTotalEraseCmdCount = getSingleDeviceDiffPartitions().values().size();
        // This is the ceiling of pages over pages per command: 5 partitions give 80 pages, so 16
        // per command gives 5 commands, while 12 per command gives 6 plus one for the 8 left over,
        // 7 in all.
        gTotalWriteCmdCount = gTotalEraseCmdCount * 16 / gPageCountOfWriteCmd;
        if(((gTotalEraseCmdCount * 16) % gPageCountOfWriteCmd) != 0)
            gTotalWriteCmdCount += 1;
    }

    @Override
    public final boolean isCompleted() {
        if (mReadFailed)
            return false;

        for (RacePacket pkt : this.packetMap.values()) {
            if (!pkt.isRespStatusSuccess())
                return false;
        }
        logger.d(this.stageName, "state = all resp collected");

        // Runs only once every query is answered, since the bitmap is complete only then; each
        // call rebuilds mIsErased and the agent counts from the full stream.
        checkEraseStatus((byte)0x00, mAgentTotalBitNum, mAgentEraseStatus.toByteArray());
        List<PARTITION_DATA> diffPartitionsList = new ArrayList<>(getSingleDeviceDiffPartitions().values());
        // With no partitions both counts are zero and the first branch is taken, so get(0) is
        // reached only when the list has an entry; if neither branch matches, skipType keeps its
        // value.
        if (mAgentErasedNum == getSingleDeviceDiffPartitions().size()) {
            // All partitions are already erased.
            skipType = ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages;
        } else if (diffPartitionsList.get(0).mIsErased) {
            // The first partition is already erased.
            skipType = ILorvevelFotaStage.SKIP_TYPE.Compare_stages;
        }

        return true;
    }

    @Override
    public final boolean parsePayloadAndCheckCompeted(final int ackRaceId, final byte[] payload, final byte status, final int races_type) {
        // Rejects responses of any other race type before the other checks, and logs the type it
        // received.
        if (races_type != 0x5D) {
            logger.d(this.stageName, "state = raceType: " + races_type);
            return false;
        }

        // status == 0x00
        if (status != 0x00)
            return false;

        // The fixed header is byte 7 reserved, byte 8 role, bytes 9-12 partition address, 13-16
        // partition length and 17-18 bitmap size, so 19 bytes come before the bitmap. The next
        // check then requires the bitmap itself to fit.
        if (payload == null || payload.length < 9 + 4 + 4 + 2)
            return false;

        if (payload.length < 9 + 4 + 4 + 2 + Converter.bytesToU16(payload[9 + 4 + 4 + 1], payload[9 + 4 + 4]))
            return false;

        final byte reserved = payload[7];
        final byte role = payload[8];
        logger.d(this.stageName, "state = role: " + Converter.byte2HexStr(role));
        final byte[] partitionAddress = new byte[4];
        System.arraycopy(payload, 9, partitionAddress, 0, 4);
        logger.d(this.stageName, "state = partitionAddress: " + Converter.byte2HexStr(partitionAddress));
        final String key = Converter.byte2HexStr(partitionAddress) + Converter.byte2HexStr(role);
        final RacePacket pkt = this.packetMap.get(key);

        if(pkt != null) {
            // A duplicate answer returns false before its bitmap is appended, so no block is
            // counted twice. A response whose key matches no query is still processed below.
            if (pkt.isRespStatusSuccess())
                return false;
            else {
                logger.d(this.stageName, "state = cmd success; key: " + key);
                pkt.setIsRespStatusSuccess();
            }
        }

        final byte[] partitionLength = new byte[4];
        System.arraycopy(payload, 9 + 4, partitionLength, 0, 4);
        logger.d(this.stageName, "state = partitionLength: " + Converter.byte2HexStr(partitionLength));
        // One status bit per 4096-byte block: a 0x10000 range gives a totalBitNum of 16.
        final int totalBitNum = Converter.bytesToInt32(partitionLength) / 0x1000;
        logger.d(this.stageName, "state = totalBitNum: " + totalBitNum);
        final byte[] eraseStatusSizeByte = new byte[2];
        System.arraycopy(payload, 9 + 4 + 4, eraseStatusSizeByte, 0, 2);
        logger.d(this.stageName, "state = eraseStatusSize: " + Converter.byte2HexStr(eraseStatusSizeByte));
        final int eraseStatusByteLen = Converter.bytesToU16(eraseStatusSizeByte[1], eraseStatusSizeByte[0]);
        logger.d(this.stageName, "state = eraseStatusByteLen: " + eraseStatusByteLen);
        byte[] eraseStatus = new byte[eraseStatusByteLen];
        System.arraycopy(payload, 9 + 4 + 4 + 2, eraseStatus, 0, eraseStatusByteLen);
        logger.d(this.stageName, "state = eraseStatus: " + Converter.byte2HexStr(eraseStatus));

        // Only role 0x00 results are accumulated; a response for any other role returns true
        // without adding data.
        if (role == 0x00) {
            mAgentTotalBitNum += totalBitNum;
            try {
                mAgentEraseStatus.write(eraseStatus);
                this.mResonseCounter++;
                logger.d(this.stageName, "state = " + String.format(Locale.US, "GetPartitionEraseStatus: " + "%d / %d", this.mResonseCounter, this.mInitialQueuedSize));
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }
}
