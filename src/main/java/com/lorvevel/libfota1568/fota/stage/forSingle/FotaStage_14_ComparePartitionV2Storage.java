/*
 * Works on the partition flags left by the erase-status stage, and clears mIsDiff on partitions
 * whose device hash matches the image, which the erase stage then passes over. At most two SHA-256
 * queries go out, each keyed by address plus role. parsePayloadAndCheckCompeted stores the device
 * hashes that isCompleted compares with the local ones to choose skipType.
 */
package com.lorvevel.libfota1568.fota.stage.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.RaceCmdGetStoragePartitionSHA256;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libutils.ContentConcatenater;
import com.lorvevel.libutils.Converter;
import com.lorvevel.libutils.SHA256;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Compares the device's flash with the image by SHA-256: one hash of the last partition that is
 * not erased, one of the run of partitions before it. Matching partitions need no programming;
 * when everything matches up to the image's end, all transfer stages are skipped.
 */
public class FotaStage_14_ComparePartitionV2Storage extends FotaStage {
    /**
     * Keys of the run query and of the last-partition query; each stays null when that query is
     * not sent.
     */
    private String mTargetSHA256_1_mapKey;
    private String mTargetSHA256_2_mapKey;
    private ArrayList<PARTITION_DATA> mTargetSHA256_1_pds;
    private PARTITION_DATA mTargetSHA256_2_pd;
    private PARTITION_DATA mTheLastPd;
    private int mTheLastNotErasedIndex;
    private byte[] mTargetSHA256_1;
    private byte[] mTargetSHA256_2;
    private byte[] mRealSHA256_1;
    private byte[] mRealSHA256_2;

    public FotaStage_14_ComparePartitionV2Storage(ILorvevelFotaMgr fotaMgr) {
        super(fotaMgr);
        raceId = 0x431;
        expectedRaceType = 93;
        stageName = "14_Compare";
    }

    @Override
    public final void genRacePackets() {
        logger.d("", "fota_step = Compare Partition");
        mTargetSHA256_1_mapKey = null;
        mTargetSHA256_2_mapKey = null;
        mTargetSHA256_1 = null;
        mTargetSHA256_2 = null;
        mRealSHA256_1 = null;
        mRealSHA256_2 = null;
        ArrayList<PARTITION_DATA> pds = new ArrayList<>(getSingleDeviceDiffPartitions().values());
        // With no partitions, or the first one erased, nothing is queued and every target stays
        // null, so isCompleted chooses Erase_stages.
        if (pds.isEmpty() || pds.get(0).mIsErased) {
            return;
        }
        final byte role = 0;
        mTheLastPd = pds.get(pds.size() - 1);
        int theLastNotErasedIndex = -1;
        // Index 0 is known not to be erased here, so the search always finds an index and never
        // leaves -1.
        for (int j = pds.size() - 1; j >= 0; j--) {
            if (!pds.get(j).mIsErased) {
                theLastNotErasedIndex = j;
                break;
            }
        }
        mTargetSHA256_2_pd = pds.get(theLastNotErasedIndex);
        mTheLastNotErasedIndex = theLastNotErasedIndex;
        mTargetSHA256_2 = mTargetSHA256_2_pd.mSHA256;
        mTargetSHA256_2_mapKey = queueSha256Cmd(role, mTargetSHA256_2_pd.mAddr, mTargetSHA256_2_pd.mDataLen);

        // With partitions 0..3 not erased and 4 erased, the index is 3 and the run covers 0..2.
        // With flags not-erased, not-erased, erased, not-erased, erased, the index is again 3, but
        // the run stops at 2 and covers only 0..1.
        if (theLastNotErasedIndex > 0) {
            // The run stops at the first erased partition, so the local hash and the requested
            // length cover the same partitions.
            mTargetSHA256_1_pds = new ArrayList<>();
            byte[] pdData = new byte[0];
            int len = 0;
            for (int j = 0; j < theLastNotErasedIndex && !pds.get(j).mIsErased; j++) {
                mTargetSHA256_1_pds.add(pds.get(j));
                pdData = ContentConcatenater.concatenateByteArrays(pdData, pds.get(j).mData);
                len += pds.get(j).mDataLen;
            }
            mTargetSHA256_1 = SHA256.calculate(pdData);
            // Both queries use address plus role as their key. The run starts at index 0 and the
            // single query at an index above 0, so the two keys differ.
            mTargetSHA256_1_mapKey = queueSha256Cmd(role, pds.get(0).mAddr, len);
        }
    }

    private String queueSha256Cmd(byte role, byte[] addr, int len) {
        String key = Converter.byte2HexStr(addr) + Converter.byte2HexStr(role);
        RacePacket cmd = new RaceCmdGetStoragePartitionSHA256(role, fotaMgr.getFotaStorageType(), addr, Converter.intToByteArray(len));
        packetQueue.offer(cmd);
        packetMap.put(key, cmd);
        return key;
    }

    @Override
    public final boolean isCompleted() {
        for (RacePacket racePacket : packetMap.values()) {
            if (!racePacket.isRespStatusSuccess()) {
                return false;
            }
        }
        // Nothing compared (first partition erased): only erasing can be skipped.
        if (mTargetSHA256_2 == null) {
            skipType = SKIP_TYPE.Erase_stages;
            return true;
        }
        // A match clears mIsDiff even when the run below does not match; then skipType stays None
        // and the erase stage still handles the run.
        if (Arrays.equals(mTargetSHA256_2, mRealSHA256_2)) {
            mTargetSHA256_2_pd.mIsDiff = false;
        }
        if (mTargetSHA256_1 == null) {
            // Only partition 0 was compared; a match lets erasing be skipped.
            if (!mTargetSHA256_2_pd.mIsDiff) {
                skipType = SKIP_TYPE.Erase_stages;
            }
        } else if (Arrays.equals(mTargetSHA256_1, mRealSHA256_1)) {
            for (PARTITION_DATA pd : mTargetSHA256_1_pds) {
                pd.mIsDiff = false;
            }
            // This applies only when the run reached the last not-erased index and both hashes
            // match. With all five partitions not erased, index 4 is the last partition and
            // All_stages is chosen; with only the last one erased, index 3 is not mTheLastPd and
            // only erasing is skipped.
            if (!mTargetSHA256_2_pd.mIsDiff && mTargetSHA256_1_pds.size() == mTheLastNotErasedIndex) {
                skipType = mTheLastPd == mTargetSHA256_2_pd ? SKIP_TYPE.All_stages : SKIP_TYPE.Erase_stages;
            }
        }
        logger.d(stageName, "state = skipType: " + skipType);
        return true;
    }

    @Override
    public final boolean parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        if (raceType != 93) {
            logger.d(stageName, "state = raceType: " + raceType);
            return false;
        }
        // Reply: status, storage type, role at 8, address[4] at 9, length[4] at 13, SHA-256 at 17.
        if (status != 0 || payload.length < 17 + 32) {
            return false;
        }
        byte role = payload[8];
        String key = Converter.byte2HexStr(Arrays.copyOfRange(payload, 9, 13)) + Converter.byte2HexStr(role);
        byte[] sha256 = Arrays.copyOfRange(payload, 17, 17 + 32);
        RacePacket racePkt = packetMap.get(key);
        if (racePkt != null) {
            if (racePkt.isRespStatusSuccess()) {
                return false;
            }
            racePkt.setIsRespStatusSuccess();
        }
        // The key tells which target the reply belongs to; an unknown key still returns true but
        // stores nothing.
        if (key.equals(mTargetSHA256_1_mapKey)) {
            mRealSHA256_1 = sha256;
        } else if (key.equals(mTargetSHA256_2_mapKey)) {
            mRealSHA256_2 = sha256;
        }
        return true;
    }
}
