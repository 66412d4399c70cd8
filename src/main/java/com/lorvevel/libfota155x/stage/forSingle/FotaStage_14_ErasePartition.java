/*
 * Erases each partition that is still marked as differing and is not already erased, so it can
 * then be rewritten. genRacePackets queues one erase request per such partition, asking for 4096
 * bytes at its address, and files it in packetMap under the hex address.
 * parsePayloadAndCheckCompeted marks a request Success when a zero-status response echoes that
 * address, and isCompleted waits until every request is Success.
 */
package com.lorvevel.libfota155x.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;
import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

public class FotaStage_14_ErasePartition extends FotaStage {
    /**
     * Total used in the "Erasing: n / total" progress message.
     */
    private int mInitialQueuedSize = 0;
    private int mResonseCounter = 0;

    public FotaStage_14_ErasePartition(LorvevelRaceOtaMgr mgr) {
        super(mgr);
        stageName = "14_ErasePartition";
        raceId = 1024 + 4;
        responseRaceId = 0x5D;
        stageEnum = FotaStageEnum.ErasePartition;
        txPriority = TxSchedulePriority.Low;
        // Reset here and incremented once per queued erase request.
        gRealEraseCmdCount = 0;
    }

    @Override
    public final void genRacePackets() {
        for (PARTITION_DATA pd : getSingleDeviceDiffPartitions().values()) {

            // mIsDiff is cleared by the compare stage for partitions whose digests matched, so
            // those are not erased.
            if (!pd.mIsDiff) {
                continue;
            }

            if (pd.mIsErased) {
                continue;
            }

            // Payload order: storage type byte, length 4096 as produced by intToByteArray, then
            // the partition address.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            output.write(otaMgr.getFotaStorageType());
            try {
                output.write(Converter.intToByteArray(4096));
                output.write(pd.mAddr);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            byte[] eraseRawData = output.toByteArray();

            RacePacket rp = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId);
            rp.setPayload(eraseRawData);
            this.packetQueue.offer(rp);
            // Keyed by address alone, matching the lookup built from the response's address bytes.
            this.packetMap.put(Converter.byte2HexStr(pd.mAddr), rp);
            gRealEraseCmdCount++;
        }

        mInitialQueuedSize = this.packetQueue.size();
        mResonseCounter = 0;
    }

    @Override
    public final boolean isCompleted() {
        // With nothing queued the map is empty and the stage completes immediately.
        for (RacePacket p : this.packetMap.values()) {
            if (p.getPacketStatusEnum() != PacketStatusEnum.Success) {
                logger.d(stageName,"addr is not resp yet: " + Converter.byte2HexStr(p.getAddr()));
                return false;
            }
        }
        return true;
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int rxOffset, byte[] rawData, byte rawDataStatus, int Len) {
        logger.d(stageName,"resp status: " + rawDataStatus);
        // A non-zero status returns before counting or marking, so the request stays not Success
        // and isCompleted keeps returning false.
        if(rawDataStatus != 0){
            return;
        }
        mResonseCounter++;
        listenerMgr.notifyAppListenerStatus(String.format(Locale.US, "Erasing: %d / %d", mResonseCounter, mInitialQueuedSize));

        // Response layout from byte 7: storage type, 4-byte length, 4-byte address, the same order
        // as the request payload.
        byte storageType = rawData[7];                                                  // 1byte
        byte[] partition_length = Arrays.copyOfRange(rawData, 8, 8 + 4);       // 4bytes
        byte[] partition_address = Arrays.copyOfRange(rawData, 12, 12 + 4);    // 4bytes

        String tmp = Converter.byte2HexStr(partition_address);
        RacePacket rp = this.packetMap.get(tmp);
        if (rp != null) {
            if(rawDataStatus == 0){
                rp.setPacketStatusEnum(PacketStatusEnum.Success);
            } else {
                rp.setPacketStatusEnum(PacketStatusEnum.NotSend);
            }
        }
    }
}
