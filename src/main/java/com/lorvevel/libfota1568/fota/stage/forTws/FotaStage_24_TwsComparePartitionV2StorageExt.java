/*
 * Decides which firmware-update stages can be skipped on the two devices of a pair. It asks each
 * device for SHA-256 digests of storage ranges and compares them with digests built from the
 * update's partition data. genRacePackets builds the requests for role 0 (the agent's own
 * partitions, picked by checkAgentIsRight) and role 1 (the other device's), recording the expected
 * digests in the target maps. parsePayloadAndCheckCompeted stores each reply digest in the
 * matching real map and marks its packet answered. Once every packet in packetMap is answered,
 * isCompleted runs getSkipTypeV2 per role, clears mIsDiff on matching partitions and combines both
 * results into this stage's skip type and the client's skip type.
 */
package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.RaceCmdGetStoragePartitionSHA256;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libfota1568.fota.stage.ILorvevelFotaStage.SKIP_TYPE;
import com.lorvevel.libfota1568.fota.stage.MapKey;
import com.lorvevel.libutils.ContentConcatenater;
import com.lorvevel.libutils.Converter;
import com.lorvevel.libutils.SHA256;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FotaStage_24_TwsComparePartitionV2StorageExt extends FotaStage {
    /**
     * Groups of leading partitions per role, keyed by role and the address of the group's first
     * entry; a matching group digest clears mIsDiff on every entry in the group.
     */
    private HashMap<MapKey, ArrayList<FotaStage.PARTITION_DATA>> mTargetSHA256_1_pds;
    /**
     * The last unerased partition of each role's leading run, which is checked on its own against
     * its stored mSHA256.
     */
    private HashMap<MapKey, FotaStage.PARTITION_DATA> mTargetSHA256_2_pd;
    /**
     * Last entry of each role's whole partition list, keyed "0" or "1"; its address shows whether
     * the separately checked partition ends the list.
     */
    private HashMap<String, FotaStage.PARTITION_DATA> mTheLastPd;
    /**
     * Holds a role only when some unerased partition follows that role's first erased one.
     */
    private HashMap<String, Boolean> mHasUncompared;
    /**
     * Expected digests: the _1 map holds digests computed over group data, the _2 map holds each
     * single partition's mSHA256; both share MapKeys with the real maps below, so the pairs line
     * up in getSkipTypeV2.
     */
    private HashMap<MapKey, byte[]> mTargetSHA256_1;
    private HashMap<MapKey, byte[]> mTargetSHA256_2;
    /**
     * Digests reported by the devices, filled by parsePayloadAndCheckCompeted under the same
     * MapKey as the expected value.
     */
    private HashMap<MapKey, byte[]> mRealSHA256_1;
    private HashMap<MapKey, byte[]> mRealSHA256_2;
    /**
     * Staging queue that shadows the inherited packetQueue; genRacePackets drains it into the
     * inherited one.
     */
    public Queue<RacePacket> packetQueue;
    /**
     * This size and the response counter below feed only the progress log line.
     */
    private int mInitialQueuedSize = 0;
    private int mResonseCounter = 0;

    public FotaStage_24_TwsComparePartitionV2StorageExt(ILorvevelFotaMgr fotaMgr) {
        super(fotaMgr);
        this.raceId = 1073;
        // parsePayloadAndCheckCompeted rejects replies whose race type differs from this same
        // value.
        this.expectedRaceType = 93;
        this.stageName = "24_TwsCompareExt";
    }

    /**
     * Builds the digest requests for one role (target 0 or 1) from its ordered partition list,
     * which must not be empty: one request for the last partition of the leading unerased run, and
     * one per group of the partitions before it.
     */
    private void generateCmd(Byte target, ArrayList<FotaStage.PARTITION_DATA> targetPds) {
        int maxSize = targetPds.size();
        // Recorded before any scan so getSkipTypeV2 can tell whether the checked run reaches the
        // end of the list.
        mTheLastPd.put(String.valueOf(target), targetPds.get(maxSize - 1));
        /* Find the index of the last unerased partition before the first erased one */
        int theLastNotErasedIndex = -1;
        // For erased flags [no, no, no, yes, no] the loop stops at index 3 and leaves
        // theLastNotErasedIndex at 2.
        for (int j = 0; j < maxSize; j++) {
            if (!targetPds.get(j).mIsErased) {
                theLastNotErasedIndex = j;
            } else {
                break;
            }
        }
        logger.d(stageName, "variable = theLastNotErasedIndex: " + theLastNotErasedIndex);
        // In that example index 4 is unerased after an erased entry, so the role is flagged and
        // isCompleted forces its skip type to None.
        for (int j = theLastNotErasedIndex + 1; j < maxSize; j++) {
            if (!targetPds.get(j).mIsErased) {
                mHasUncompared.put(String.valueOf(target), true);
            }
        }

        // The packetMap key is the address hex followed by the role hex, the same string
        // parsePayloadAndCheckCompeted rebuilds from a reply.
        if (theLastNotErasedIndex >= 0) {
            FotaStage.PARTITION_DATA pd = targetPds.get(theLastNotErasedIndex);
            byte[] addr = pd.mAddr;
            byte[] len = Converter.intToByteArray(pd.mDataLen);
            String familyKey = Converter.byte2HexStr(addr) + Converter.byte2HexStr(target);
            MapKey key = new MapKey();
            key.Role = String.valueOf(target);
            key.Addr = Converter.byte2HexStr(addr);
            logger.d(stageName, "variable = target role: " + Converter.byte2HexStr(target));
            mTargetSHA256_2_pd.put(key, pd);
            mTargetSHA256_2.put(key, pd.mSHA256);
            RacePacket packet = new RaceCmdGetStoragePartitionSHA256(target, fotaMgr.getFotaStorageType(), addr, len);
            packetQueue.offer(packet);
            packetMap.put(familyKey, packet);
        }

        if (theLastNotErasedIndex > 0) {
            // This is the number of 4096-byte entries per hash group. For example, 16384 / 4096 =
            // 4, and with theLastNotErasedIndex = 9, indices 0-3, 4-7 and 8 form three groups
            // while index 9 gets its own SHA2 request. partitionSize must be at least 4096,
            // otherwise the modulo below divides by zero and genRacePackets catches the exception
            // and queues only the requests generated before it.
            int partitionSize = FotaStage.gPartitionSize / 4096;
            ArrayList<FotaStage.PARTITION_DATA> tmpPds = new ArrayList<>();
            byte[] tmpBytes = new byte[0];
            MapKey key = null;
            // Only indices before theLastNotErasedIndex are grouped, because that index already
            // has its own request above.
            for (int i = 0; i < theLastNotErasedIndex; ++i) {
                FotaStage.PARTITION_DATA pd = targetPds.get(i);
                int modInt = i % partitionSize;
                if (modInt == 0) {
                    tmpPds = new ArrayList<>();
                    tmpBytes = new byte[0];
                    key = new MapKey();
                    key.Addr = Converter.byte2HexStr(pd.mAddr);
                    key.Role = String.valueOf(target);
                }
                if (!pd.mIsErased) {
                    tmpPds.add(pd);
                    tmpBytes = ContentConcatenater.concatenateByteArrays(tmpBytes, pd.mData);
                }
                // A group is stored when it fills or when the loop reaches its final index, so a
                // short trailing group is kept as well.
                if (modInt == partitionSize - 1 || i == theLastNotErasedIndex - 1) {
                    mTargetSHA256_1_pds.put(key, tmpPds);
                    mTargetSHA256_1.put(key, SHA256.calculate(tmpBytes));
                }
            }
            // When this runs for the second role the map still holds the first role's groups, so
            // other roles are skipped; the LinkedHashMap keeps groups in list order, so requests
            // queue in that order.
            for (MapKey familyKey : mTargetSHA256_1_pds.keySet()) {
                if (!familyKey.Role.equals(String.valueOf(target))) {
                    continue;
                }
                ArrayList<FotaStage.PARTITION_DATA> pds = mTargetSHA256_1_pds.get(familyKey);
                if (pds != null) {
                    if (pds.size() > 0) {
                        byte[] addr = pds.get(0).mAddr;
                        /* Sum up all by array */
                        int len = 0;
                        for (FotaStage.PARTITION_DATA pdItem : pds) {
                            len += pdItem.mDataLen;
                        }
                        byte[] finalLen = Converter.intToByteArray(len);
                        String finalKey = Converter.byte2HexStr(addr) + Converter.byte2HexStr(target);
                        logger.d(stageName, "variable = target role: " + Converter.byte2HexStr(target));
                        RacePacket packet = new RaceCmdGetStoragePartitionSHA256(target, fotaMgr.getFotaStorageType(), addr, finalLen);
                        packetQueue.offer(packet);
                        packetMap.put(finalKey, packet);
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }
            }
        }
    }

    /**
     * Returns Erase_stages when the role has no single-partition request, or when that digest
     * matches and no groups exist. Returns All_stages when every digest matches and the checked
     * partition is the list's last entry, and Erase_stages when all match but entries follow it.
     * Otherwise returns None. Any group mismatch also sets mIsDiff back to true across the role's
     * whole device map.
     */
    private SKIP_TYPE getSkipTypeV2(String inputRole) {
        logger.d(stageName, "state = getSkipTypeV2, role = " +
                inputRole.toString());
        SKIP_TYPE skipType = SKIP_TYPE.None;
        List<MapKey> mapKeyListTargetSha1 = new ArrayList<>();
        List<MapKey> mapKeyListTargetSha2 = new ArrayList<>();
        MapKey theLastMapKeyTargetSha2 = new MapKey();
        // Each generateCmd call stores at most one entry here per role, so the last key found is
        // that role's single entry.
        for (MapKey familyKey : mTargetSHA256_2.keySet()) {
            if (familyKey.Role.equals(inputRole)) {
                mapKeyListTargetSha2.add(familyKey); // be careful for the order
                theLastMapKeyTargetSha2 = familyKey;
            }
        }
        // This happens for a role whose first partition was erased, since genRacePackets then
        // never called generateCmd for it.
        if (mapKeyListTargetSha2.size() == 0) {
            logger.d(stageName, "variable = mapKeyListTargetSha2.size() is 0");
            skipType = SKIP_TYPE.Erase_stages;
            /* return immediately, don't waste processing time */
            return skipType;
        }
        for (MapKey familyKey : mTargetSHA256_1.keySet()) {
            if (familyKey.Role.equals(inputRole)) {
                mapKeyListTargetSha1.add(familyKey);
            }
        }
        boolean isSha2Equal = true;
        for (MapKey familyKey : mapKeyListTargetSha2) {
            byte[] sha2Target = mTargetSHA256_2.get(familyKey);
            byte[] sha2Real = mRealSHA256_2.get(familyKey);
            if (Arrays.equals(sha2Target, sha2Real)) {
                logger.d(stageName, "variable = SHA2 address: " + familyKey.Addr + ", role: " + familyKey.Role + ", mIsDiff: false");
                mTargetSHA256_2_pd.get(familyKey).mIsDiff = false;
            } else {
                logger.d(stageName, "variable = SHA2 address: " + familyKey.Addr + ", role: " + familyKey.Role + ", isSha2Equal: false");
                isSha2Equal = false;
            }
        }
        logger.d(stageName, "variable = isSha2Equal : " + isSha2Equal);
        if (!isSha2Equal) {
            // nothing to do here
        } else {
            // No groups exist when theLastNotErasedIndex was 0, so the single matching partition
            // covers the whole compared run.
            if (mapKeyListTargetSha1.size() == 0) {
                logger.d(stageName, "state = mapKeyListTargetSha1.size() is 0");
                skipType = SKIP_TYPE.Erase_stages;
                /* return immediately, don't waste processing time */
                return skipType;
            }
        }
        boolean isAllShaOneEqual = true;
        // With a mismatched single digest and no groups this loop does not run, isAllShaOneEqual
        // stays true and the result stays None.
        for (MapKey familyKey : mapKeyListTargetSha1) {
            byte[] sha1Target = mTargetSHA256_1.get(familyKey);
            byte[] sha1Real = mRealSHA256_1.get(familyKey);
            if (Arrays.equals(sha1Target, sha1Real)) {
                for (FotaStage.PARTITION_DATA pd : mTargetSHA256_1_pds.get(familyKey)) {
                    pd.mIsDiff = false;
                    logger.d(stageName, "variable = SHA1 address: " + familyKey.Addr + ", role: " + familyKey.Role + ", mIsDiff: false");
                }
            } else {
                logger.d(stageName, "variable = SHA1 address: " + familyKey.Addr + ", role: " + familyKey.Role + ", mIsDiff: true, isAllShaOneEqual: false");
                isAllShaOneEqual = false;
            }
        }
        logger.d(stageName, "variable = isAllShaOneEqual : " + isAllShaOneEqual);

        if (isAllShaOneEqual) {
            if (isSha2Equal) {
                // With ten entries all unerased the checked partition is the last one, giving
                // All_stages; with entries 3 to 9 erased it is index 2, the addresses differ and
                // the result is Erase_stages.
                byte[] theLastAddrFilePartition = mTheLastPd.get(inputRole).mAddr;
                byte[] theLastAddrTargetSha2 = mTargetSHA256_2_pd.get(theLastMapKeyTargetSha2).mAddr;
                if (Arrays.equals(theLastAddrFilePartition, theLastAddrTargetSha2)) {
                    skipType = SKIP_TYPE.All_stages;
                } else {
                    skipType = SKIP_TYPE.Erase_stages;
                }
            }
        } else {
            logger.d(stageName, "step = reset all partition mIsDiff = true");
            /* reset all mIsDiff flags */
            if (inputRole.equals(String.valueOf(0)) == fotaMgr.checkAgentIsRight()) {
                for (FotaStage.PARTITION_DATA pdItem : new ArrayList<>(FotaStage.getTwsRightDeviceDiffPartitions().values())) {
                    pdItem.mIsDiff = true;
                }
            } else {
                for (FotaStage.PARTITION_DATA pdItem : new ArrayList<>(FotaStage.getTwsLeftDeviceDiffPartitions().values())) {
                    pdItem.mIsDiff = true;
                }
            }
        }
        return skipType;
    }

    @Override
    public final void genRacePackets() {
        logger.d("", "fota_step = TWS Compare Partition");
        mTargetSHA256_1_pds = new LinkedHashMap<>();
        mTargetSHA256_2_pd = new LinkedHashMap<>();
        mTheLastPd = new LinkedHashMap<>();
        mHasUncompared = new HashMap<>();
        mTargetSHA256_1 = new LinkedHashMap<>();
        mTargetSHA256_2 = new LinkedHashMap<>();
        mRealSHA256_1 = new LinkedHashMap<>();
        mRealSHA256_2 = new LinkedHashMap<>();
        packetQueue = new ConcurrentLinkedQueue<>();

        /* An empty partition filled with 0xFF */
        byte[] payLoad_sha = new byte[4096];
        byte[] sha256_empty_partition = {(byte) 0xFF};
        Arrays.fill(payLoad_sha, sha256_empty_partition[0]);

        try {
            ArrayList<FotaStage.PARTITION_DATA> targetPds;
            ArrayList<FotaStage.PARTITION_DATA> sourcePds;
            // The agent's own partitions become role 0 and the other device's become role 1.
            if (fotaMgr.checkAgentIsRight()) {
                targetPds = new ArrayList<>(FotaStage.getTwsRightDeviceDiffPartitions().values());
                sourcePds = new ArrayList<>(FotaStage.getTwsLeftDeviceDiffPartitions().values());
            } else {
                targetPds = new ArrayList<>(FotaStage.getTwsLeftDeviceDiffPartitions().values());
                sourcePds = new ArrayList<>(FotaStage.getTwsRightDeviceDiffPartitions().values());
            }

            // A role whose first partition is erased gets no requests. An empty list throws here,
            // and the catch below then skips the role not yet processed.
            if (!targetPds.get(0).mIsErased) {
                generateCmd((byte) 0, targetPds);
            }

            if (!sourcePds.get(0).mIsErased) {
                generateCmd((byte) 1, sourcePds);
            }
        } catch (Exception e) {
            logger.e(e);
        }

        /* Dump to packetQueue */
        RacePacket packet;
        // mInitialQueuedSize is read from the inherited queue after this drain.
        while ((packet = packetQueue.poll()) != null) {
            super.packetQueue.add(packet);
        }
        mInitialQueuedSize = super.packetQueue.size();
        mResonseCounter = 0;
    }

    @Override
    public final boolean isCompleted() {
        boolean completed = true;
        for (RacePacket rp : packetMap.values()) {
            if (!rp.isRespStatusSuccess()) {
                completed = false;
                break;
            }
        }
        if (completed) {
            SKIP_TYPE agentSkipType = getSkipTypeV2(String.valueOf(0));
            SKIP_TYPE clientSkipType = getSkipTypeV2(String.valueOf(1));
            // Partitions after a role's first erased one were not compared and may need erasing.
            if (mHasUncompared.containsKey(String.valueOf(0))) {
                agentSkipType = SKIP_TYPE.None;
            }
            if (mHasUncompared.containsKey(String.valueOf(1))) {
                clientSkipType = SKIP_TYPE.None;
            }
            // The client's own result goes to fotaMgr separately from the combined skip type set
            // below.
            fotaMgr.setClientSkipType(clientSkipType);
            logger.d(stageName, "variable = agentSkipType: " + agentSkipType.toString());
            logger.d(stageName, "variable = clientSkipType: " + clientSkipType.toString());
            // Agent All_stages wins outright. Otherwise, if the client result is All_stages or
            // Erase_stages, the outcome is Erase_stages when the agent result is Erase_stages and
            // Client_Erase_stages in any other case. For example, agent None with client
            // All_stages gives Client_Erase_stages and sets the progress role to PARTNER.
            this.skipType = SKIP_TYPE.Sinlge_StateUpdate_stages;
            if (agentSkipType == SKIP_TYPE.All_stages) {
                this.skipType = SKIP_TYPE.All_stages;
            } else if (clientSkipType == SKIP_TYPE.All_stages
                    || clientSkipType == SKIP_TYPE.Erase_stages) {
                if (agentSkipType == SKIP_TYPE.Erase_stages) {
                    this.skipType = SKIP_TYPE.Erase_stages;
                } else {
                    this.skipType = SKIP_TYPE.Client_Erase_stages;
                }
            }
            if (clientSkipType == SKIP_TYPE.All_stages) {
                fotaMgr.setProgressRoleIndex(AgentPartnerEnum.PARTNER);
                logger.d(stageName, "state = client SKIP All_stages, variable = mProgressRoleIndex: " + AgentPartnerEnum.PARTNER);
            }
            logger.d(stageName, "variable = mSkipType: " + this.skipType.toString());
        }
        return completed;
    }

    @Override
    public final boolean parsePayloadAndCheckCompeted(final int lengthPayload, final byte[] bytesPayload, final byte resultCode, final int payloadRaceType) {
        if (payloadRaceType != 93) {
            logger.d(stageName, "variable = raceType: " + payloadRaceType);
            return false;
        }
        if (resultCode != 0) {
            return false;
        }
        // The payload must hold at least 49 bytes, since the digest ends at index 48.
        byte status = bytesPayload[7];
        /* idx 7:status, idx 8:role, idx 9~12:addr, idx 13~16:length, idx 17~48:sha256*/
        byte role = bytesPayload[8];
        byte[] addr = new byte[4];
        System.arraycopy(bytesPayload, 9, addr, 0, addr.length);
        byte[] len = new byte[4];
        System.arraycopy(bytesPayload, 13, len, 0, len.length);
        byte[] sha256 = new byte[32];
        System.arraycopy(bytesPayload, 17, sha256, 0, sha256.length);
        /* Find if contain addr in map */
        String familyKey = Converter.byte2HexStr(addr) + Converter.byte2HexStr(role);
        MapKey familyKey1 = new MapKey();
        familyKey1.Addr = Converter.byte2HexStr(addr);
        familyKey1.Role = String.valueOf(role);
        RacePacket packet = packetMap.get(familyKey);
        // Checking for an already answered packet first keeps a duplicate reply from counting
        // twice toward the progress counter.
        if (packet != null) {
            if (packet.isRespStatusSuccess()) {
                /* Skip out, don't repeat to set responseCounter */
                return false;
            }
            packet.setIsRespStatusSuccess();
            mResonseCounter++;
            logger.d(stageName, "state = " + String.format(Locale.US, "Comparing: %d / %d", mResonseCounter, mInitialQueuedSize));
        }
        // A key found in the group map takes precedence; a reply whose key is in neither target
        // map is not stored.
        if (mTargetSHA256_1.containsKey(familyKey1)) {
            mRealSHA256_1.put(familyKey1, sha256);
        } else if (mTargetSHA256_2.containsKey(familyKey1)) {
            mRealSHA256_2.put(familyKey1, sha256);
        }
        return true;
    }
}
