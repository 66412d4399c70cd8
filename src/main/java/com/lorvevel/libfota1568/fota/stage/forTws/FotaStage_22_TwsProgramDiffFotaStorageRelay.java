/*
 * Builds page-program commands for the partner earbud's changed partitions, sent through the agent
 * as relayed commands. It marks them done from the addresses echoed in responses. Page cutting,
 * 0xFF padding and skipping, grouping, keying by first page address, and response matching follow
 * the same steps as the direct TWS write stage. The differences are the partition map it reads,
 * the race ids and types it declares for the relay and the inner write, and its own relay command
 * counter.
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

public class FotaStage_22_TwsProgramDiffFotaStorageRelay extends FotaStage {

    private final static String TAG = "FotaStage_22_TwsProgramDiffFotaStorageRelay";
    private static final int INT_256 = 256;
    /**
     * Number of relay program commands from the last genRacePackets call; the total shown in the
     * progress log.
     */
    private int mInitialQueuedSize = 0;

    public FotaStage_22_TwsProgramDiffFotaStorageRelay(ILorvevelFotaMgr mFotaMgr) {
        super(mFotaMgr);
        //stage relivent
        gRealRelayWriteCmdCount = 0;
        isRelay = true;
        //race packet relivent
        raceId = 3329;
        expectedRaceType = 93;
        // The inner write id matches the raceId of the direct write stage, and the outer relay
        // command uses raceId 3329.
        writeRaceId = 1026;
        writeRaceType = 91;
    }

    /**
     * Puts all given pages in one command whose count is stored as a byte. Nothing is queued for
     * an empty list. The hex of the first page's address is the only key that responses can match.
     */
    public final void enqueueStoragePages(LinkedList<StoragePageData> pages) {
        byte page_cnt = 0;

        StoragePageData[] newArray = pages.toArray(new StoragePageData[pages.size()]);

        if (newArray.length != 0) {
            page_cnt = (byte) newArray.length;
            RaceCmdStoragePageProgram packet = new RaceCmdStoragePageProgram(fotaMgr.getFotaStorageType(), page_cnt, newArray);
            packetQueue.offer(packet);
            packetMap.put(Converter.byte2HexStr(newArray[0].StorageAddress), packet);

            ++gRealRelayWriteCmdCount;
        }
    }

    @Override
    public final void genRacePackets() {
        int storage_page_count = 0;
        LinkedList<StoragePageData> list = new LinkedList<>();

        HashMap<String, PARTITION_DATA> map;
        // Picks the partner's partitions: the left map when the agent is right and the right map
        // otherwise, the reverse of the direct write stage.
        if (fotaMgr.checkAgentIsRight()) {
            map = FotaStage.getTwsLeftDeviceDiffPartitions();
        } else {
            map = FotaStage.getTwsRightDeviceDiffPartitions();
        }
        for (PARTITION_DATA partitionData : map.values()) {
            if (!partitionData.mIsDiff) continue;
            int partitionAddr = Converter.bytesToInt32(partitionData.mAddr);
            // Pages run from the partition address up to, but not including, address + mDataLen,
            // in 256-byte steps; the final chunk may be shorter and is padded.
            int partitionAddrEnd = partitionAddr + partitionData.mDataLen;
            int index = 0;
            while (partitionAddr < partitionAddrEnd) {
                byte[] pageBuf = new byte[1 + 4 + INT_256]; //0, 1~4, 5~260
                Arrays.fill(pageBuf, (byte) 0);

                byte[] currentflashAddr = null;

                // The array created here only measures how many bytes to copy, which is 256 or the
                // remainder; kept pages later replace it with the 4-byte address.
                if ((partitionAddr + INT_256) > partitionAddrEnd) {
                    currentflashAddr = new byte[partitionAddrEnd - partitionAddr];
                } else {
                    currentflashAddr = new byte[INT_256];
                }
                byte[] pageArray = new byte[INT_256];
                Arrays.fill(pageArray, (byte) 0xFF);// bytes need to be filled with dummy ff if the chunk is too small
                System.arraycopy(partitionData.mData, index, pageArray, 0, currentflashAddr.length);
                // check if whole page is dummy
                boolean isBypassStoragePage = ContentChecker.isAllDummyHexFF(pageArray);
                // A page that is entirely 0xFF is dropped and not counted, but the cursors still
                // move past it so later pages keep their own addresses.
                if (!isBypassStoragePage) {
                    ++storage_page_count;
                    //crc
                    CRC8 crc8 = new CRC8((byte) 0x00);
                    // The checksum is computed over the whole padded page with a CRC8 seeded with
                    // 0.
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
                partitionAddr += pageArray.length;
                index += pageArray.length;
            }
        }

        // Only whole groups of gPageCountOfWriteCmd pages are emitted here. For example, 7 pages
        // at 3 per command give two commands, for pages 0..2 and 3..5.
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

        // Taken after all commands are queued, this is the denominator for the progress log, and
        // the completed counter starts again from zero.
        mInitialQueuedSize = packetQueue.size();
        completedCount = 0;
    }

    @Override
    public final boolean isCompleted() {
        Collection<RacePacket> packets = packetMap.values();
        for (RacePacket packet : packets) {
            if (!packet.isRespStatusSuccess()) {
                return false;
            }
        }
        logger.d(TAG, "all resp collected");
        return true;
    }

    @Override
    public final boolean parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int status_race) {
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
        // A negative count, from a count byte of 128 or more, or too few bytes for count × 4
        // addresses after byte 9 ends the parse with false.
        if (FotaAddrCount < 0 || payload.length < payload_index + 3 + FotaAddrCount * 4) {
            return isTargetPayload;
        }
        byte[] resAddrs = new byte[FotaAddrCount * 4];
        System.arraycopy(payload, payload_index + 3, resAddrs, 0, resAddrs.length);

        logger.d(TAG, String.format(Locale.US, "state = Current queue size: %d", packetQueue.size()));

        // Each echoed address is looked up as the hex of 4 bytes, and only first-page addresses of
        // queued commands are found.
        for (int i = 0; i < FotaAddrCount; ++i) {
            byte[] resAddr = new byte[4];
            System.arraycopy(resAddrs, i * 4, resAddr, 0, 4);
            String hashKey = Converter.byte2HexStr(resAddr);
            RacePacket packet = packetMap.get(hashKey);
            if (packet != null) {
                // An already-marked command stops the loop and returns false, so a repeated
                // response is neither counted again nor parsed further.
                if (packet.isRespStatusSuccess()) {
                    logger.d(TAG, "state = cmd isRespStatusSuccess, skip");
                    return isTargetPayload;
                }
                logger.d(TAG, "state = cmd.setIsRespStatusSuccess(); addr:" + Converter.byte2HexStr(packet.getAddr()));
                packet.setIsRespStatusSuccess();
                ++completedCount;
                logger.d(TAG, "state = " + String.format(Locale.US, "WriteFlash: %d / %d", completedCount, mInitialQueuedSize));
            }
        }
        // Any response that passes the checks returns true, even when none of its addresses
        // matched.
        isTargetPayload = true;
        return isTargetPayload;
    }
}
