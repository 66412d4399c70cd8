/*
 * Turns the agent earbud's changed partitions into page-program commands for a TWS update.
 * genRacePackets cuts each changed partition into 256-byte pages, padding the last page with 0xFF
 * and dropping pages that are entirely 0xFF. It then groups the kept pages gPageCountOfWriteCmd at
 * a time through enqueueStoragePages. Each command is queued and registered in packetMap under the
 * hex of its first page's address. parsePayloadAndCheckCompeted marks commands done from the
 * addresses echoed in responses, and isCompleted reports true once all of them are marked.
 */
package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle.RaceCmdStoragePageProgram;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle.StoragePageData;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libutils.CRC8;
import com.lorvevel.libutils.ContentChecker;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

public class FotaStage_22_TwsProgramDiffFotaStorage extends FotaStage {

    private static final int INT_256 = 256;

    /**
     * Number of program commands produced by the last genRacePackets call; used as the total in
     * the progress log.
     */
    private int mInitialQueuedSize = 0;

    public FotaStage_22_TwsProgramDiffFotaStorage(ILorvevelFotaMgr mFotaMgr) {
        super(mFotaMgr);
        raceId = 1026;

        isPartitionStage = true;
        stageName = "22_TwsWrite";

        // The shared write-command counter is cleared here and increased once for each command
        // enqueueStoragePages creates.
        gRealWriteCmdCount = 0;
    }

    /**
     * Wraps all given pages in one program command with the page count as a byte. An empty list
     * creates nothing and leaves the counter unchanged. The first page's address is the lookup
     * key, so responses are matched on that page alone.
     */
    public final void enqueueStoragePages(LinkedList<StoragePageData> pages) {
        byte page_cnt = 0;

        StoragePageData[] newArray = pages.toArray(new StoragePageData[pages.size()]);

        if (newArray.length != 0) {
            page_cnt = (byte) newArray.length;
            RaceCmdStoragePageProgram packet = new RaceCmdStoragePageProgram(fotaMgr.getFotaStorageType(), page_cnt, newArray);
            packetQueue.offer(packet);
            packetMap.put(Converter.byte2HexStr(newArray[0].StorageAddress), packet);

            ++gRealWriteCmdCount;
        }
    }

    @Override
    public final void genRacePackets() {
        logger.d("", "fota_step = TWS Write Flash");
        int storage_page_count = 0;
        LinkedList<StoragePageData> list = new LinkedList<>();

        HashMap<String, PARTITION_DATA> map;
        // Uses the partitions of the earbud the agent itself is, unlike the relay stage, which
        // uses the partner's.
        if (fotaMgr.checkAgentIsRight()) {
            map = FotaStage.getTwsRightDeviceDiffPartitions();
        } else {
            map = FotaStage.getTwsLeftDeviceDiffPartitions();
        }

        for (PARTITION_DATA partitionData : map.values()) {

            if (!partitionData.mIsDiff) continue;

            int partitionAddr = Converter.bytesToInt32(partitionData.mAddr);
            // The end address is exclusive. For a partition at 0x1000 with mDataLen 600, pages
            // start at 0x1000, 0x1100 and 0x1200, and the last page copies 88 bytes.
            int partitionAddrEnd = partitionAddr + partitionData.mDataLen;
            int index = 0;

            while (partitionAddr < partitionAddrEnd) {
                byte[] pageBuf = new byte[1 + 4 + INT_256];
                Arrays.fill(pageBuf, (byte) 0);

                byte[] currentflashAddr = null;

                // currentflashAddr here only carries the chunk length, which is 256 or the shorter
                // remainder; it is replaced by the 4-byte address only for pages that are kept.
                if ((partitionAddr + INT_256) > partitionAddrEnd) {
                    currentflashAddr = new byte[partitionAddrEnd - partitionAddr];
                } else {
                    currentflashAddr = new byte[INT_256];
                }
                byte[] pageArray = new byte[INT_256];
                // Pre-filling with 0xFF pads a short last chunk, so every page sent is a full 256
                // bytes.
                Arrays.fill(pageArray, (byte) 0xFF);
                System.arraycopy(partitionData.mData, index, pageArray, 0, currentflashAddr.length);

                // check if whole page is dummy FF
                boolean isBypassStoragePage = ContentChecker.isAllDummyHexFF(pageArray);
                // An all-0xFF page is skipped without being counted, but the address and data
                // index still advance past it, so later pages keep their true addresses.
                if (!isBypassStoragePage) {
                    ++storage_page_count;

                    //crc
                    CRC8 crc8 = new CRC8((byte) 0x00);
                    // The CRC8 starts from 0 and covers the full padded 256-byte page.
                    crc8.update(pageArray);
                    pageBuf[0] = (byte) crc8.getValue();

                    //address
                    currentflashAddr = Converter.intToByteArray(partitionAddr);
                    System.arraycopy(currentflashAddr, 0, pageBuf, 1, 4);

                    //data
                    System.arraycopy(pageArray, 0, pageBuf, 5, INT_256);

                    StoragePageData storagePage = new StoragePageData(pageBuf[0], currentflashAddr, pageArray);
                    list.add(storagePage);
                }

                // Both cursors move by a full page even for a short last chunk, which ends the
                // loop because the address passes partitionAddrEnd.
                partitionAddr += pageArray.length;
                index += pageArray.length;
            }
        }

        // Emits only full groups: i advances by gPageCountOfWriteCmd while a whole group still
        // fits. With 10 pages and 4 per command, this makes commands for pages 0..3 and 4..7.
        for (int i = 0; i < list.size() && gPageCountOfWriteCmd + i <= list.size(); i += gPageCountOfWriteCmd) {
            LinkedList<StoragePageData> sub_list = new LinkedList<>();

            for (int j = 0; j < gPageCountOfWriteCmd; ++j) {
                sub_list.add(list.get(i + j));
            }
            enqueueStoragePages(sub_list);
        }

        // for the left pages do the same
        int left_idx = storage_page_count % gPageCountOfWriteCmd;
        if (left_idx > 0) {
            LinkedList<StoragePageData> sub_list = new LinkedList<>();

            for (int k = (list.size() - left_idx); k < list.size(); ++k) {
                sub_list.add(list.get(k));
            }

            enqueueStoragePages(sub_list);
        }

        // The progress total and counter are reset after queueing, so responses counted before
        // regeneration do not carry over.
        mInitialQueuedSize = packetQueue.size();
        completedCount = 0;

    }

    @Override
    public final String getRspAddrLog(int raceId, byte[] payload, int status) {
        String addrLog = "";
        try {
            byte payload_index = 6;

            byte StorageType = payload[payload_index];
            byte FotaPageLen = payload[payload_index + 1];
            byte FotaAddrCount = payload[payload_index + 2];
            byte[] resAddrs = new byte[FotaAddrCount * 4];
            System.arraycopy(payload, payload_index + 3, resAddrs, 0, resAddrs.length);

            addrLog = "rsp = " + stageName
                    + ", race_id = 0x" + Converter.shortToHexStr((short) raceId);
            for (int i = 0; i < FotaAddrCount; ++i) {
                byte[] resAddr = new byte[4];
                System.arraycopy(resAddrs, i * 4, resAddr, 0, 4);
                addrLog += ", flash_address = " + Converter.byte2HexStr(resAddr);
            }
            addrLog += ", race_type = 0x" + Converter.byte2HexStr((byte) status)
                    + ", status = 0x" + Converter.byte2HexStr(StorageType);
        } catch (Exception e) {
            logger.e(e);
        }
        return addrLog;
    }

    @Override
    public final boolean isCompleted() {
        Collection<RacePacket> packets = packetMap.values();
        for (RacePacket packet : packets) {
            if (!packet.isRespStatusSuccess()) {
                return false;
            }
        }
        logger.d(stageName, "state = all resp collected");

        return true;
    }

    @Override
    public final boolean parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType_) {
        boolean isTargetPayload = false;

        if (status != 0) {
            return isTargetPayload;
        }

        byte payload_index = 6;

        if (payload.length < payload_index + 3) {
            return isTargetPayload;
        }

        byte StorageType = payload[payload_index];
        byte FotaPageLen = payload[payload_index + 1];
        byte FotaAddrCount = payload[payload_index + 2];
        // The count byte is signed, so a value of 128 or more reads as negative and is rejected. A
        // count of 3 needs at least 9 + 12 = 21 bytes.
        if (FotaAddrCount < 0 || payload.length < payload_index + 3 + FotaAddrCount * 4) {
            return isTargetPayload;
        }
        byte[] resAddrs = new byte[FotaAddrCount * 4];
        System.arraycopy(payload, payload_index + 3, resAddrs, 0, resAddrs.length);

        // Only an echoed address that was the first page of a queued command finds a packet; all
        // other addresses are passed over.
        for (int i = 0; i < FotaAddrCount; ++i) {
            byte[] resAddr = new byte[4];
            System.arraycopy(resAddrs, i * 4, resAddr, 0, 4);
            String hashKey = Converter.byte2HexStr(resAddr);
            RacePacket packet = packetMap.get(hashKey);
            if (packet != null) {
                // Meeting an address that is already marked returns false at once, and any
                // addresses after it in this response are not examined.
                if (packet.isRespStatusSuccess()) {
                    return isTargetPayload;
                }
                packet.setIsRespStatusSuccess();
                ++completedCount;
                logger.d(stageName, "state = " + String.format(Locale.US, "WriteFlash: %d / %d", completedCount, mInitialQueuedSize));
            }
        }
        // Returns true for any well-formed response, whether or not an address matched.
        isTargetPayload = true;
        return isTargetPayload;
    }
}
