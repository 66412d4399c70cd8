/*
 * Finds out which flash partitions still differ from the update image by asking the device for
 * SHA-256 digests of at most two address ranges and comparing them with digests known locally.
 * genRacePackets resets every per-role map and, unless the first partition is already erased,
 * calls generateCmd for the agent role. generateCmd queues one request for the last non-erased
 * partition and, when partitions come before it, one for the non-erased run at the start of the
 * list. parsePayloadAndCheckCompeted files each returned digest under a key of hex address plus
 * hex role and marks the matching request. Once every request in packetMap is Success, isCompleted
 * calls getSkipType, which clears mIsDiff on matched partitions and picks the skip type.
 */
package com.lorvevel.libfota155x.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;
import com.lorvevel.libfota155x.stage.ILorvevelFotaStage;
import com.lorvevel.libutils.ContentConcatenater;
import com.lorvevel.libutils.Converter;
import com.lorvevel.libutils.SHA256;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class FotaStage_13_ComparePartition extends FotaStage {

    /**
     * Number of requests queued by genRacePackets, used as the total in the "Comparing: n / total"
     * progress message.
     */
    private int mInitialQueuedSize = 0;
    private int mResonseCounter = 0;
    /**
     * Lookup keys, each the hex address followed by the hex role, for the leading-run request and
     * for the last-non-erased-partition request; responses are routed by comparing against them.
     */
    private HashMap<Byte, String> mTargetSHA256_1_mapKey;
    private HashMap<Byte, String> mTargetSHA256_2_mapKey;
    /**
     * Partitions whose concatenated data make up the first digest; when that digest matches,
     * getSkipType clears mIsDiff on all of them together.
     */
    private HashMap<Byte, ArrayList<PARTITION_DATA>> mTargetSHA256_1_pds;
    /**
     * Per role, the last non-erased partition (hashed alone) and the last partition in the list
     * whatever its state; comparing their addresses tells whether erased partitions follow the
     * hashed ones.
     */
    private HashMap<Byte, PARTITION_DATA> mTargetSHA256_2_pd, mTheLastPd;
    /**
     * Set for a role when an erased partition sits before the last non-erased one, so part of the
     * range was left out of the first digest.
     */
    private HashMap<Byte, Boolean> mHasUnhashedData;

    /**
     * Expected digests and digests reported by the device, per role; a role missing from a target
     * map tells getSkipType that the matching request was never built.
     */
    private HashMap<Byte, byte[]> mTargetSHA256_1, mTargetSHA256_2, mRealSHA256_1, mRealSHA256_2;


    public FotaStage_13_ComparePartition(LorvevelRaceOtaMgr mgr) {
        super(mgr);
        stageName = "13_ComparePartition";
        raceId = 1024 + 49;
        responseRaceId = 0x5D;
        stageEnum = FotaStageEnum.ComparePartition;
    }

    /**
     * pds must be non-empty, since the last element is read unconditionally. Example with [A, B,
     * C, D] where only D is erased: C is hashed alone, A+B form the first range, and D is kept as
     * the last partition.
     */
    private void generateCmd(Byte role, ArrayList<PARTITION_DATA> pds) {
        int tSize = pds.size();
        mTheLastPd.put(role, pds.get(tSize - 1));

        int targetSHA256_2_index = -1;
        // Scans backwards so the index lands on the last partition that still holds data.
        for (int i = tSize - 1; i >= 0; i--) {
            PARTITION_DATA pd = pds.get(i);
            if (!pd.mIsErased) {
                targetSHA256_2_index = i;
                break;
            }
        }
        if (targetSHA256_2_index >= 0) {

            // 2nd cmd
            PARTITION_DATA pd_2 = pds.get(targetSHA256_2_index);
            mTargetSHA256_2_pd.put(role, pd_2);

            byte[] sha256_2_addr = pd_2.mAddr;

            String addr_str = Converter.byte2HexStr(sha256_2_addr);
            mTargetSHA256_2_mapKey.put(role, (addr_str + Converter.byte2HexStr(role)));

            // The second expected digest is the partition's stored mSHA256, not computed here,
            // while the first is computed from raw data below.
            mTargetSHA256_2.put(role, pd_2.mSHA256);

            byte[] sha256_2_byteLen = Converter.intToByteArray(pd_2.mDataLen);
            logger.d(stageName,"target role: " + Converter.byte2HexStr(role));
            logger.d(stageName,"target sha256_2_addr: " + Converter.byte2HexStr(sha256_2_addr));
            logger.d(stageName,"target sha256_2_byteLen: " + Converter.byte2HexStr(sha256_2_byteLen));
            logger.d(stageName,"target targetSHA256_2: " + Converter.byte2HexStr(pd_2.mSHA256));
            RaceCmdGetStoragePartitionSHA256 cmd = new RaceCmdGetStoragePartitionSHA256(role, otaMgr.getFotaStorageType(), sha256_2_addr, sha256_2_byteLen);
            // The second-range request is queued before the first-range one.
            this.packetQueue.offer(cmd);

            // for quick find resp packet
            this.packetMap.put(mTargetSHA256_2_mapKey.get(role), cmd);
        }

        // Strictly greater than zero: at index 0 nothing precedes the partition, so no first range
        // exists and mTargetSHA256_1 gets no entry for the role.
        if (targetSHA256_2_index > 0) {
            // 1st cmd
            // prepare targetSHA256_1
            ArrayList<PARTITION_DATA> tSHA256_1_pds = new ArrayList<>();
            mTargetSHA256_1_pds.put(role, tSHA256_1_pds);

            byte[] read = new byte[]{};
            // Stops at the first erased partition. With [A, X, C] and X erased, only A is hashed
            // and mHasUnhashedData is set, which later prevents All_stages.
            for (int i = 0; i < targetSHA256_2_index; i++) {
                PARTITION_DATA pd_1 = pds.get(i);
                if (!pd_1.mIsErased) {
                    tSHA256_1_pds.add(pd_1);
                    read = ContentConcatenater.concatenateByteArrays(read, pd_1.mData);
                } else {
                    mHasUnhashedData.put(role, true);
                    break;
                }
            }
            mTargetSHA256_1.put(role, SHA256.calculate(read));

            // The range starts at the first partition's address and its length is the sum of the
            // collected partitions' mDataLen, so the device hashes those bytes as one block.
            byte[] sha256_1_addr = pds.get(0).mAddr;
            String addr_str = Converter.byte2HexStr(sha256_1_addr);
            mTargetSHA256_1_mapKey.put(role, (addr_str + Converter.byte2HexStr(role)));

            int tLen = 0;
            for (PARTITION_DATA pd : mTargetSHA256_1_pds.get(role)) {
                tLen += pd.mDataLen;
            }

            // With zero total length no request is sent; both digests become empty arrays so the
            // comparison in getSkipType matches without a response.
            if (tLen == 0) {
                mTargetSHA256_1.put(role, new byte[]{});
                mRealSHA256_1.put(role, new byte[]{});
                return;
            } else {
                byte[] sha256_1_byteLen = Converter.intToByteArray(tLen);
                RaceCmdGetStoragePartitionSHA256 cmd = new RaceCmdGetStoragePartitionSHA256(role, otaMgr.getFotaStorageType(), sha256_1_addr, sha256_1_byteLen);
                this.packetQueue.offer(cmd);

                // for quick find resp packet
                this.packetMap.put(mTargetSHA256_1_mapKey.get(role), cmd);

                logger.d(stageName,"target role: " + Converter.byte2HexStr(role));
                logger.d(stageName,"target sha256_1_addr: " + Converter.byte2HexStr(sha256_1_addr));
                logger.d(stageName,"target sha256_1_byteLen: " + Converter.byte2HexStr(sha256_1_byteLen));
                logger.d(stageName,"target targetSHA256_1: " + Converter.byte2HexStr(mTargetSHA256_1.get(role)));
            }
        }
    }

    /**
     * Must run after the responses are stored. Outcomes: Erase_stages when nothing was hashed,
     * None as soon as a hashed range differs or data was left unhashed, otherwise All_stages or
     * Erase_stages depending on whether the matched partition is the last one.
     */
    public final ILorvevelFotaStage.SKIP_TYPE getSkipType(Byte role) {
        ILorvevelFotaStage.SKIP_TYPE skipType = ILorvevelFotaStage.SKIP_TYPE.None;

        // No second digest means generateCmd was never called for this role, because the first
        // partition was already erased.
        if (mTargetSHA256_2.containsKey(role)) {

        } else {
            // If "mTargetSHA256_2" is empty for "role", that means Target needs to be erased for ALL partitions.
            // => Erase ALL partitions.
            skipType = ILorvevelFotaStage.SKIP_TYPE.Erase_stages;
            return skipType;
        }

        logger.d(stageName,"role: " + Converter.byte2HexStr(role));

        logger.d(stageName,"mTargetSHA256_2: " + Converter.byte2HexStr(mTargetSHA256_2.get(role)));
        logger.d(stageName,"mRealSHA256_2: " + Converter.byte2HexStr(mRealSHA256_2.get(role)));
        // A missing device digest compares as unequal here, leaving mIsDiff untouched.
        boolean targetSHA256_2_eq_realSHA256_2 = Arrays.equals(mTargetSHA256_2.get(role), mRealSHA256_2.get(role));
        if (targetSHA256_2_eq_realSHA256_2) {
            PARTITION_DATA pd = mTargetSHA256_2_pd.get(role);
            pd.mIsDiff = false;
            // sha256_2 does not need to be patched
        }

        if (mTargetSHA256_1.containsKey(role)) {

        } else {
            // If "mTargetSHA256_1" is empty for "role", that means Target needs to be erased for some partitions.
            // => Erase those partitions.
            PARTITION_DATA pd = mTargetSHA256_2_pd.get(role);
            // Only a single partition was hashed: if it matched, just erased partitions remain to
            // handle, otherwise None keeps it marked for update.
            if (!pd.mIsDiff) {
                skipType = ILorvevelFotaStage.SKIP_TYPE.Erase_stages;
            }
            return skipType;
        }

        logger.d(stageName,"mTargetSHA256_1: " + Converter.byte2HexStr(mTargetSHA256_1.get(role)));
        logger.d(stageName,"mRealSHA256_1: " + Converter.byte2HexStr(mRealSHA256_1.get(role)));
        boolean targetSHA256_1_eq_realSHA256_1 = Arrays.equals(mTargetSHA256_1.get(role), mRealSHA256_1.get(role));
        // When the first range matches, every partition in it is marked unchanged, so the erase
        // stage skips them.
        if (targetSHA256_1_eq_realSHA256_1) {
            Iterator<PARTITION_DATA> iterator = mTargetSHA256_1_pds.get(role).iterator();
            while (iterator.hasNext()) {
                PARTITION_DATA pd = iterator.next();
                pd.mIsDiff = false;
            }
        }else {
            // A differing first range returns None and leaves every partition still marked as
            // differing.
            return skipType;
        }

        PARTITION_DATA pd = mTargetSHA256_2_pd.get(role);
        // Every hashed range matched at this point. If no partition was left unhashed and
        // the matched partition is also the last one, All_stages is returned; otherwise erased
        // partitions follow it and Erase_stages is returned.
        if (!pd.mIsDiff && !mHasUnhashedData.containsKey(role)) {
            // Equal addresses mean the matched partition is also the last in the list, so nothing
            // trails it.
            byte[] addr_theLast = mTheLastPd.get(role).mAddr;
            byte[] addr_sha256_2 = mTargetSHA256_2_pd.get(role).mAddr;
            boolean is_equal = Arrays.equals(addr_theLast, addr_sha256_2);
            if (is_equal) {
                skipType = ILorvevelFotaStage.SKIP_TYPE.All_stages;
            }else {
                skipType = ILorvevelFotaStage.SKIP_TYPE.Erase_stages;
            }
        }

        return skipType;
    }

    @Override
    public final void genRacePackets() {
        mTargetSHA256_1_mapKey = new HashMap<>();
        mTargetSHA256_2_mapKey = new HashMap<>();
        mTargetSHA256_1_pds = new HashMap<>();
        mTargetSHA256_2_pd = new HashMap<>();

        mTheLastPd = new HashMap<>();
        mHasUnhashedData = new HashMap<>();

        mTargetSHA256_1 = new HashMap<>();
        mTargetSHA256_2 = new HashMap<>();
        mRealSHA256_1 = new HashMap<>();
        mRealSHA256_2 = new HashMap<>();

        byte[] ONE_VOLATILE_SECTOR = new byte[4096];
        Arrays.fill(ONE_VOLATILE_SECTOR, (byte) 0xFF);

        try {

            ArrayList<PARTITION_DATA> c = new ArrayList<>(getSingleDeviceDiffPartitions().values());
            // if c.get(0).mIsErased = true, which means all partitions needs to be erased
            if (!c.get(0).mIsErased) {
                byte role = (byte) AgentPartnerEnum.AGENT.ordinal();
                generateCmd(role, c);
            }

        } catch (Exception ex) {
            errorEnum = FotaErrorEnum.EXCEPTION;
            listenerMgr.notifyAppListenerError(stageEnum, errorEnum, ex.getMessage());
            return;
        }

        // Taken after generateCmd, so the total is 0, 1 or 2.
        mInitialQueuedSize = this.packetQueue.size();
        mResonseCounter = 0;
    }

    @Override
    public final boolean isCompleted() {
        // With an empty packetMap the loop passes at once and the skip type is decided without any
        // response.
        for (RacePacket p : this.packetMap.values()) {
            if (p.getPacketStatusEnum() != PacketStatusEnum.Success) {
                RaceCmdGetStoragePartitionSHA256 c = (RaceCmdGetStoragePartitionSHA256) p;
                byte[] addr = c.getAddr();
                byte role = c.getRole();
                String log = "addr is not resp yet: addr = " + Converter.byte2HexStr(addr) + ", role = " + Converter.byte2HexStr(role);
                logger.d(stageName,log);
                return false;
            }
        }

        // Only the agent role is evaluated; a result of None leaves this.skipType as it was.
        ILorvevelFotaStage.SKIP_TYPE skipType_ver2 = getSkipType((byte) AgentPartnerEnum.AGENT.ordinal());
        if (skipType_ver2 == ILorvevelFotaStage.SKIP_TYPE.All_stages) {
            this.skipType = ILorvevelFotaStage.SKIP_TYPE.All_stages;
        } else if (skipType_ver2 == ILorvevelFotaStage.SKIP_TYPE.Erase_stages) {
            this.skipType = ILorvevelFotaStage.SKIP_TYPE.Erase_stages;
        }
        return true;
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int rxOffset, byte[] rawData, byte rawDataStatus, int Len) {
        logger.d(stageName,"resp status: " + rawDataStatus);
        mResonseCounter++;
        listenerMgr.notifyAppListenerStatus(String.format(Locale.US, "Comparing: %d / %d", mResonseCounter, mInitialQueuedSize));

        // Response layout from byte 7: storage type, role, 4-byte address, 4-byte length, then the
        // 32-byte digest.
        byte storageType = rawData[7];
        byte partitionRole = rawData[8];
        byte[] partitionAddr = new byte[4];
        System.arraycopy(rawData, 9, partitionAddr, 0, 4);
        byte[] partitionLength = new byte[4];
        System.arraycopy(rawData, 13, partitionLength, 0, 4);
        byte[] sha256 = new byte[32];
        System.arraycopy(rawData, 17, sha256, 0, 32);


        logger.d(stageName,"resp storageType " + Converter.byte2HexStr(storageType));
        logger.d(stageName,"resp role: " + Converter.byte2HexStr(partitionRole));
        logger.d(stageName,"resp partitionAddress: " + Converter.byte2HexStr(partitionAddr));
        logger.d(stageName,"resp partitionLength: " + Converter.byte2HexStr(partitionLength));
        logger.d(stageName,"resp sha256: " + Converter.byte2HexStr(sha256));

        // Built the same way as the keys in generateCmd, so it matches exactly one of the two
        // stored keys when the device echoes address and role.
        String tmp = Converter.byte2HexStr(partitionAddr) + Converter.byte2HexStr(partitionRole);

        if ((tmp).equals(mTargetSHA256_1_mapKey.get(partitionRole))) {
            mRealSHA256_1.put(partitionRole, sha256);
        } else if ((tmp).equals(mTargetSHA256_2_mapKey.get(partitionRole))) {
            mRealSHA256_2.put(partitionRole, sha256);
        }

        // A zero status marks the request Success; any other status sets NotSend, so isCompleted
        // keeps returning false.
        RacePacket rp = this.packetMap.get(tmp);
        if (rp != null) {
            if(rawDataStatus == 0){
                rp.setPacketStatusEnum(PacketStatusEnum.Success);
            } else {
                rp.setPacketStatusEnum(PacketStatusEnum.NotSend);
            }
        }
    }

    /**
     * Inner class so it can take raceId from the enclosing stage; each instance asks for the
     * SHA-256 of a length of storage at an address for one role.
     */
    public class RaceCmdGetStoragePartitionSHA256 extends RacePacket {
        private byte[] mPartitionAddr;
        private byte[] mPartitionLength;
        private byte mRole;
        private byte mStorageType;

        public RaceCmdGetStoragePartitionSHA256(byte role, byte storageType, byte[] partitionAddress, byte[] partitionLength) {
            super(RacePacket.TYPE_CMD_NEED_RESP, FotaStage_13_ComparePartition.this.raceId, null);
            this.mPartitionAddr = partitionAddress;
            this.mPartitionLength = partitionLength;
            this.mRole = role;
            this.mStorageType = storageType;

            // Payload is 10 bytes: storage type, role, 4-byte address, 4-byte length; arrays
            // shorter than 4 bytes make arraycopy throw.
            byte[] temp = new byte[10];
            temp[0] = storageType;
            temp[1] = role;
            System.arraycopy(partitionAddress, 0, temp, 2, 4);
            System.arraycopy(mPartitionLength, 0, temp, 6, 4);
            super.setPayload(temp);
            // The address set here is what isCompleted reads back through getAddr for its log
            // line.
            super.setAddr(partitionAddress);
        }

        public final byte getRole() {
            return mRole;
        }

        public final byte getStorageType() {
            return mStorageType;
        }
    }

}
