/*
 * Turns the differing firmware partitions into page-program commands and tracks the device's
 * acknowledgements for them. genRacePackets cuts each partition flagged mIsDiff into 256-byte
 * pages and drops pages that are all 0xFF. It tags each remaining page with a CRC8 and its flash
 * address, then batches gPageCountOfWriteCmd pages per command through queueProgramCommand. Each
 * command is queued and keyed in packetMap by the hex of its first page address.
 * parsePayloadAndCheckCompeted marks a command done when a response echoes that address, and
 * isCompleted waits until every keyed command is marked.
 */
package com.lorvevel.libfota1568.fota.stage.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle.RaceCmdStoragePageProgram;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle.StoragePageData;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libutils.CRC8;
import com.lorvevel.libutils.ContentChecker;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Locale;

public class FotaStage_12_ProgramDiffFotaStorage extends FotaStage {
    private static final int INT_256 = 256;
    /**
     * Records the number of queued commands; it is used only as the denominator of the progress
     * log in parsePayloadAndCheckCompeted.
     */
    private int mInitialQueuedSize = 0;

    public FotaStage_12_ProgramDiffFotaStorage(ILorvevelFotaMgr caller) {
        super(caller);
        this.raceId = 1026;
        this.gRealWriteCmdCount = 0;
        this.isPartitionStage = true;

        this.stageName = "12_Write";
    }

    /**
     * Copies the list into an array before building the command, so genRacePackets can clear and
     * refill the same list for the next batch without changing the pages of commands already
     * queued. An empty list queues nothing, and the page count is sent as a single byte.
     */
    public final void queueProgramCommand(final LinkedList<StoragePageData> payloads) {
        StoragePageData[] data = payloads.toArray(new StoragePageData[payloads.size()]);

        if (data.length == 0)
            return;

        final RaceCmdStoragePageProgram cmd = new RaceCmdStoragePageProgram(this.fotaMgr.getFotaStorageType(), (byte)data.length, data);
        this.packetQueue.offer(cmd);

        // The command is keyed by its first page's address because parsePayloadAndCheckCompeted
        // looks commands up by the first address echoed in a response.
        final String beginningAddr = Converter.byte2HexStr(data[0].StorageAddress);
        this.packetMap.put(beginningAddr, cmd);
        this.gRealWriteCmdCount++;
    }

    @Override
    public final void genRacePackets() {

        logger.d("", "fota_step = Write Flash");

        final LinkedList<StoragePageData> allSupPayloads = new LinkedList<>();
        LinkedList<StoragePageData> thisCmdPayload = new LinkedList<>();
        int thiCmdPageNum = 0, i = 0;

        // i is the offset into pd.mData, while writeStartOffset is the matching absolute flash
        // address, and both advance by 256 per page.
        for (PARTITION_DATA pd : getSingleDeviceDiffPartitions().values()) {

            if (!pd.mIsDiff)
                continue;

            int writeStartOffset = Converter.bytesToInt32(pd.mAddr);
            int loop = writeStartOffset + pd.mDataLen;

            for (i = 0; writeStartOffset < loop; i+= INT_256) {

                byte[] page = new byte[INT_256 + 5];
                Arrays.fill(page, (byte) 0x0);
                // The last page may be short: a 300-byte partition gives one 256-byte page and
                // then writeLen 44, whose other 212 bytes keep the 0xFF fill.
                int writeLen = (writeStartOffset + INT_256) > loop ? loop - writeStartOffset : INT_256;
                byte[] dummyPage = new byte[INT_256];
                Arrays.fill(dummyPage, (byte) 0xff);
                System.arraycopy(pd.mData, i, dummyPage, 0, writeLen);

                // A page that is all 0xFF after padding is not sent, but the address still
                // advances below, so later pages keep their correct offsets.
                if (ContentChecker.isAllDummyHexFF(dummyPage)) {
                    // do nothing
                } else {

                    // The CRC8 starts from seed 0 and covers the full padded 256-byte page, not
                    // just writeLen bytes, which is the same data stored in StoragePageData.
                    CRC8 crc = new CRC8((byte) 0);
                    crc.update(dummyPage);

                    page[0] = (byte)crc.getValue();
                    byte[] flashAddr = Converter.intToByteArray(writeStartOffset);
                    System.arraycopy(flashAddr, 0, page, 0 + 1, 4);
                    System.arraycopy(dummyPage, 0, page, 0 + 1 + 4, INT_256);

                    allSupPayloads.add(new StoragePageData(
                            page[0],
                            flashAddr,
                            dummyPage));

                }
                writeStartOffset+= INT_256;
            }


        }

        // Takes full batches in order: 10 pages with 4 per command queue pages 0-3 and 4-7, then
        // the test 8 + 4 <= 10 fails and the loop stops.
        for (i = 0; i < allSupPayloads.size();) {

            if ((i + gPageCountOfWriteCmd) <= allSupPayloads.size()) {
                thisCmdPayload.clear();

                for (int j = 0; j < gPageCountOfWriteCmd; j++, i++)
                    thisCmdPayload.add(allSupPayloads.get(i));

                queueProgramCommand(thisCmdPayload);

            } else
                break;
        }

        // the remaining part
        thiCmdPageNum = allSupPayloads.size() % gPageCountOfWriteCmd;
        // The leftover 10 % 4 = 2 pages start at 10 - 2 = 8, the index where the batch loop
        // stopped, and go out as one smaller final command.
        if (thiCmdPageNum > 0) {
            thisCmdPayload.clear();
            i = allSupPayloads.size() - thiCmdPageNum;
            for (; i < allSupPayloads.size(); i++)
                thisCmdPayload.add(allSupPayloads.get(i));

            this.queueProgramCommand(thisCmdPayload);
        }

        mInitialQueuedSize = packetQueue.size();
        this.completedCount = 0;
    }

    @Override
    public final String getRspAddrLog(int ack, byte[] payload, int races_type) {

        String log = "";
        try {

            byte state = payload[6];
            byte reserve = payload[7];
            byte cnt = payload[8];

            int size = cnt * Integer.BYTES;

            byte[] flash_address_buf = new byte[size];
            System.arraycopy(payload, 9, flash_address_buf, 0, size);

            log = "rsp = " + this.stageName
                    + ", race_id = "
                    + "0x"
                    + Converter.shortToHexStr((short) ack);

            for(int i = 0; i < cnt; i++) {
                byte single_partition[] = new byte[4];
                System.arraycopy(flash_address_buf, i*4, single_partition, 0, 4);
                log += ", flash_address = " + Converter.byte2HexStr(single_partition);
            }
            log += ", race_type = " + "0x" + Converter.byte2HexStr((byte) races_type);
            log += ", status = "+  "0x" + Converter.byte2HexStr(state);
        } catch (Exception e) {
            logger.e(e);
        }

        return log;
    }

    @Override
    public final boolean isCompleted() {
        // Returns true only when every command keyed by queueProgramCommand has been marked
        // successful; with nothing queued, it returns true at once.
        for (RacePacket pkt : this.packetMap.values()) {

            if (!pkt.isRespStatusSuccess())
                return false;
        }

        logger.d(this.stageName, "state = all resp collected");
        return true;
    }

    @Override
    public final boolean parsePayloadAndCheckCompeted(final int ackRaceId, final byte[] payload, final byte status, final int races_type) {

        if (status != 0x00)
            return false;

        if (payload == null || payload.length < 9)
            return false;

        byte reserve = payload[7];
        byte cnt = payload[8];

        // cnt is a signed byte, so a count of 0x80 or more reads as negative and is rejected here,
        // along with zero.
        if (cnt <= 0)
            return false;

        int size = cnt * Integer.BYTES;

        // Each reported address takes four bytes after byte 9, so a cnt of 2 needs at least 17
        // bytes.
        if (payload.length < 9 + size)
            return false;

        byte[] flash_address = new byte[size];
        System.arraycopy(payload, 9, flash_address, 0, size);

        byte[] first_addr = new byte[4];
        System.arraycopy(flash_address, 0, first_addr, 0, 4);

        // Only the first echoed address is used, since commands are keyed by the address of their
        // first page.
        RacePacket pkt = this.packetMap.get(Converter.byte2HexStr(first_addr));

        if(pkt != null) {
            // A repeated response for a command already acknowledged returns false and does not
            // raise completedCount.
            if (pkt.isRespStatusSuccess())
                return false;
            else {
                pkt.setIsRespStatusSuccess();
                this.completedCount++;
                logger.d(this.stageName, "state = " + String.format(Locale.US, "WriteFlash: " + "%d / %d", this.completedCount, this.mInitialQueuedSize));
            }
        }
        return true;
    }

}
