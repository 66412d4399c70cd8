/*
 * Builds page program commands for the single device's changed partitions and counts their
 * answers. genRacePackets walks the shared single-device partition map in insertion order and cuts
 * each changed partition into 256-byte pages padded with 0xFF. It queues one command per page,
 * tracked in packetMap under the page address in hex. parsePayloadAndCheckCompeted finds a command
 * by the address echoed in the answer, marks it successful and reports progress against the number
 * queued. genRacePackets must run before answers arrive, since it resets the counters.
 */
package com.lorvevel.libfota155x.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.model.StoragePageData;
import com.lorvevel.libfota155x.stage.FotaStage;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.libutils.CRC8;
import com.lorvevel.libutils.ContentChecker;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;
import java.util.Locale;

/**
 * Writes the single device's partitions that differ, one 256-byte page per storage page program
 * command (0x0402); pages of only 0xFF are left out. The Tws twin writes the agent's side.
 */
public class FotaStage_15_WriteFlash extends FotaStage {
    private static final int INT_256 = 256;
    private int mInitialQueuedSize = 0;
    private int mResonseCounter = 0;

    public FotaStage_15_WriteFlash(LorvevelRaceOtaMgr mgr) {
        super(mgr);
        stageName = "15_WriteFlash";
        raceId = 0x0402;
        responseRaceId = 0x5D;
        stageEnum = FotaStageEnum.WriteFlash;
        txPriority = TxSchedulePriority.Low;
        // The static count is reset per constructed stage; each genRacePackets call adds to it, so
        // it counts the pages of the latest stage.
        FotaStage.gRealWriteCmdCount = 0;
    }

    @Override
    public final void genRacePackets() {
        for (PARTITION_DATA partitionData : getSingleDeviceDiffPartitions().values()) {
            if (!partitionData.mIsDiff) {
                continue;
            }
            int loadAddr = Converter.bytesToInt32(partitionData.mAddr);
            // loadAddr moves in step with srcOffset. For example, a partition at 0x1000 with 4096
            // bytes gives 16 pages at 0x1000, 0x1100 … 0x1F00.
            for (int srcOffset = 0; srcOffset < partitionData.mDataLen; srcOffset += INT_256, loadAddr += INT_256) {
                byte[] storageData = new byte[INT_256];
                Arrays.fill(storageData, (byte) 0xFF);
                // A short last piece keeps the 0xFF padding. For example, mDataLen 300 copies 256
                // bytes and then 44, and the second page ends in 212 bytes of 0xFF.
                System.arraycopy(partitionData.mData, srcOffset, storageData, 0, Math.min(INT_256, partitionData.mDataLen - srcOffset));
                // A page of only 0xFF gets no command, no packetMap entry and no count in
                // gRealWriteCmdCount.
                if (ContentChecker.isAllDummyHexFF(storageData)) {
                    continue;
                }
                // The CRC is seeded with 0 and covers the 256 data bytes only, not the address.
                CRC8 crc8 = new CRC8((byte) 0);
                crc8.update(storageData);
                StoragePageData page = new StoragePageData((byte) crc8.getValue(), Converter.intToByteArray(loadAddr), storageData);
                byte[] raw = page.toRaw();
                // The payload is the storage type, then a page count of 1, then the 261 raw bytes,
                // which makes 263 bytes.
                byte[] payload = new byte[2 + raw.length];
                payload[0] = otaMgr.getFotaStorageType();
                payload[1] = 1;
                System.arraycopy(raw, 0, payload, 2, raw.length);
                RacePacket cmd = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, payload);
                cmd.setAddr(page.StorageAddress);
                packetQueue.offer(cmd);
                // The same hex form of the address is built from the answer's bytes 9 to 12 to
                // find this command.
                packetMap.put(Converter.byte2HexStr(page.StorageAddress), cmd);
                gRealWriteCmdCount++;
            }
        }
        // The progress total is the number of commands queued, taken after every page has been
        // built.
        mInitialQueuedSize = packetQueue.size();
        mResonseCounter = 0;
    }

    /** Answer: [6] status, [7] storage type, [8] page count, [9..12] the page's address. */
    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int packetLength) {
        logger.d(stageName, "resp status: " + status);
        // An answer with a non-zero status, fewer than 13 bytes or a page count of 0 marks
        // nothing, so isCompleted stays false until a good answer or the timeout.
        if (status != 0 || packet == null || packet.length < 13 || packet[8] == 0) {
            return;
        }
        RacePacket cmd = packetMap.get(Converter.byte2HexStr(Arrays.copyOfRange(packet, 9, 13)));
        if (cmd == null) {
            // An address not in packetMap only sets statusCode and marks no command.
            statusCode = 17;
            return;
        }
        cmd.setPacketStatusEnum(PacketStatusEnum.Success);
        // For example, the third accepted answer of 40 queued commands reports "Programming: 3 /
        // 40".
        listenerMgr.notifyAppListenerStatus(String.format(Locale.US, "Programming: %d / %d", ++mResonseCounter, mInitialQueuedSize));
    }
}
