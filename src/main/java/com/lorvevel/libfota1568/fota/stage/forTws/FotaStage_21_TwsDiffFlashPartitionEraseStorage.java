/*
 * Builds and tracks the flash-erase commands for a TWS (left/right earbud) update. Each command
 * carries one changed, not-yet-erased partition from each earbud. genRacePackets pairs pending
 * partitions from the agent's side and the partner's side, then queues one erase packet per pair.
 * It registers each packet in packetMap under the two flash addresses joined as hex.
 * parsePayloadAndCheckCompeted finds the packet named by each successful response and marks it
 * done. isCompleted reports true once every registered packet is marked.
 */
package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws.RaceCmdTwsStoragePartitionErase;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

public class FotaStage_21_TwsDiffFlashPartitionEraseStorage extends FotaStage {

    /**
     * Number of erase commands produced by the last genRacePackets call; used only as the total in
     * the progress log.
     */
    private int mInitialQueuedSize = 0;

    public FotaStage_21_TwsDiffFlashPartitionEraseStorage(ILorvevelFotaMgr mFotaMgr) {
        super(mFotaMgr);
        raceId = 1074;

        expectedRaceType = 93;
        isPartitionStage = true;
        stageName = "21_Erase";

        // The shared erase-command counter is cleared here and set again at the end of
        // genRacePackets.
        gRealEraseCmdCount = 0;
    }

    @Override
    public final void genRacePackets() {
        logger.d("", "fota_step = TWS Erase Flash");

        byte[] partition_erased_r = {0x00, 0x00, 0x00, 0x00};
        byte[] partition_erased_l = {0x00, 0x00, 0x00, 0x00};

        byte[] partitionAddrR = {0x00, 0x00, 0x00, 0x00};
        byte[] partitionAddrL = {0x00, 0x00, 0x00, 0x00};
        byte[] partitionAddr_partner_r = null;
        byte[] partitionAddr_partner_l = null;
        Collection<PARTITION_DATA> values_r = FotaStage.getTwsRightDeviceDiffPartitions().values();
        Collection<PARTITION_DATA> values_l = FotaStage.getTwsLeftDeviceDiffPartitions().values();
        Iterator<PARTITION_DATA> itr_r;
        // itr_r always walks the agent's own earbud and itr_l the partner's, so _r/_l mean
        // agent/partner here rather than physical right/left.
        if (fotaMgr.checkAgentIsRight()) {
            itr_r = values_r.iterator();
        } else {
            itr_r = values_l.iterator();
        }

        Iterator<PARTITION_DATA> itr_l;
        if (fotaMgr.checkAgentIsRight()) {
            itr_l = values_l.iterator();
        } else {
            itr_l = values_r.iterator();
        }
        // Each pass puts at most one pending partition from each side into a single erase command,
        // and the passes continue until both sides are used up.
        while (itr_r.hasNext() || itr_l.hasNext()) {
            // Reset on every pass so that a side with nothing found keeps a zero flash address and
            // a null partition address.
            partitionAddrR = new byte[]{0x00, 0x00, 0x00, 0x00};
            partitionAddrL = new byte[]{0x00, 0x00, 0x00, 0x00};
            partitionAddr_partner_r = null;
            partitionAddr_partner_l = null;
            // Skips partitions that are unchanged or already erased, and stops at the first match
            // so the iterator resumes from there on the next pass.
            while (itr_r.hasNext() && partitionAddr_partner_r == null) {
                PARTITION_DATA data = itr_r.next();
                if (data.mIsDiff && !data.mIsErased) {
                    partitionAddrR = data.mAddr;
                    partitionAddr_partner_r = sPartitionAddr;
                }
            }

            while (itr_l.hasNext() && partitionAddr_partner_l == null) {
                PARTITION_DATA data = itr_l.next();
                if (data.mIsDiff && !data.mIsErased) {
                    partitionAddrL = data.mAddr;
                    partitionAddr_partner_l = sPartitionAddr;
                }
            }

            // If neither side found a partition, generation ends. If only one side did, the other
            // side's partition address becomes zeros. For example, with two pending agent
            // partitions and one partner partition, the second command pairs the agent partition
            // with a zero partner address.
            if (partitionAddr_partner_r != null || partitionAddr_partner_l != null) {
                if (partitionAddr_partner_r == null) {
                    partitionAddr_partner_r = partition_erased_r;
                } else if (partitionAddr_partner_l == null) {
                    partitionAddr_partner_l = partition_erased_l;
                }
            } else {
                break;
            }

            RacePacket packet = new RaceCmdTwsStoragePartitionErase(fotaMgr.getFotaStorageType(),
                    partitionAddr_partner_r, partitionAddrR,
                    fotaMgr.getFotaStorageType(),
                    partitionAddr_partner_l, partitionAddrL);
            packet.setAddr(partitionAddrR);
            packetQueue.offer(packet);
            // The key is the agent address hex followed by the partner address hex, for example
            // the agent address followed by "00000000" when the partner side is exhausted;
            // responses are matched by rebuilding this key.
            packetMap.put(Converter.byte2HexStr(partitionAddrR) + Converter.byte2HexStr(partitionAddrL), packet);
        }

        mInitialQueuedSize = packetQueue.size();
        completedCount = 0;
        // The shared counter ends up equal to the number of queued erase commands.
        gRealEraseCmdCount = mInitialQueuedSize;

    }

    @Override
    public final String getRspAddrLog(int raceId, byte[] payload, int status) {
        String addrLog = "";

        try {
            byte rspStatus = payload[6];
            byte FotaStorageType_r = payload[7];

            byte[] resPartitionAddr_r = Arrays.copyOfRange(payload, 8, 12);
            byte[] resAddr_r = Arrays.copyOfRange(payload, 12, 16);

            addrLog = "rsp = " + stageName
                    + ", race_id = 0x" + Converter.shortToHexStr((short) raceId)
                    + ", flash_address = " + Converter.byte2HexStr(resAddr_r)
                    + ", status = 0x" + Converter.byte2HexStr(rspStatus);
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

        if (raceType_ != 93) {
            logger.d(stageName, "state = raceType: " + raceType_);
            return isTargetPayload;
        }

        if (status != 0) {
            return isTargetPayload;
        }

        if (payload.length < 21 + 4) {
            return isTargetPayload;
        }

        byte[] resAddrR = new byte[4];
        byte[] resAddrL = new byte[4];
        int page_shift = 12;

        System.arraycopy(payload, page_shift, resAddrR, 0, 4);

        page_shift = 21;
        System.arraycopy(payload, page_shift, resAddrL, 0, 4);

        String hashKey = Converter.byte2HexStr(resAddrR) + Converter.byte2HexStr(resAddrL);
        RacePacket packet = packetMap.get(hashKey);
        if (packet != null) {
            // A repeated response for a packet already marked returns false and is not counted
            // twice.
            if (packet.isRespStatusSuccess()) {
                return false;
            }
            packet.setIsRespStatusSuccess();
            ++completedCount;
            logger.d(stageName, "state = " + String.format(Locale.US, "EraseFlash: %d / %d", completedCount, mInitialQueuedSize));
        }
        // Any well-formed response returns true, even when its key matches no queued packet.
        isTargetPayload = true;
        return isTargetPayload;
    }
}
