/*
 * Decides, for role 0, which later update stages can be skipped by comparing SHA-256 hashes that
 * the device reports for stored partition data against hashes the host holds or computes itself.
 * genRacePackets builds one hash request for the last partition of the leading non-erased run,
 * plus one request per block of the partitions before it, and records the expected hashes.
 * parsePayloadAndCheckCompeted stores each reported hash under the same role and address key and
 * marks the matching packet answered. Once every queued packet has an answer, isCompleted runs
 * getSkipTypeV2, which sets mIsDiff on the shared partition list and picks the skip type.
 */
package com.lorvevel.libfota1568.fota.stage.forSingle;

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
import java.util.List;
import java.util.Locale;

public class FotaStage_14_ComparePartitionV2StorageExt extends FotaStage {
    /**
     * Host-computed hash of each block's concatenated data, keyed by role and the block's first
     * partition address.
     */
    private HashMap<MapKey, byte[]> mTargetSHA256_1;
    /**
     * The single partition that gets its own hash request, keyed the same way as mTargetSHA256_2.
     */
    private HashMap<MapKey, PARTITION_DATA> mTargetSHA256_2_pd;
    /**
     * Expected hash of that single partition, taken from its mSHA256 rather than computed here.
     */
    private HashMap<MapKey, byte[]> mTargetSHA256_2;
    /**
     * Partitions that make up each block in mTargetSHA256_1, so a block match can clear mIsDiff on
     * all of them.
     */
    private HashMap<MapKey, ArrayList<PARTITION_DATA>> mTargetSHA256_1_pds;

    /**
     * Hashes reported by the device, stored only under keys already present in the matching target
     * map.
     */
    private HashMap<MapKey, byte[]> mRealSHA256_1;
    private HashMap<MapKey, byte[]> mRealSHA256_2;

    /**
     * Final entry of the partition list per role string, erased or not; used to tell whether the
     * run that was compared reached the end of the list.
     */
    private HashMap<String, PARTITION_DATA> mTheLastPd;

    /**
     * Queue size right after generation, used only as the denominator of the progress log.
     */
    private int mInitialQueuedSize = 0;
    private int mResonseCounter = 0;
    /**
     * Set when a non-erased partition follows an erased one; such partitions get no hash request.
     */
    private boolean mHasUncompared = false;

    public FotaStage_14_ComparePartitionV2StorageExt(ILorvevelFotaMgr fotaMgr) {
        super(fotaMgr);
        raceId = 1073;

        // Must equal the raceType that parsePayloadAndCheckCompeted accepts.
        expectedRaceType = 93;

        stageName = "14_CompareExt";
    }

    /**
     * Requires a non-empty list, because the last element is read first. Only the leading run of
     * non-erased partitions is compared: its last partition gets a request of its own, and the
     * rest are hashed in blocks. A list whose first entry is erased leaves index_last_partition at
     * -1 and queues nothing.
     */
    private void generateCmd(Byte role, ArrayList<PARTITION_DATA> pds) {
        int pdsSize = pds.size();

        mTheLastPd.put(String.valueOf(role), pds.get(pdsSize - 1));

        int index_last_partition = -1;
        for(int i = 0 ; i < pdsSize ; i++) {
            PARTITION_DATA pd = pds.get(i);
            if(pd.mIsErased) {
                break;
            }
            index_last_partition = i;
        }
        // For example, with flags [kept, kept, erased, kept], the run ends at index 1 and index 3
        // sets mHasUncompared.
        for(int i = index_last_partition + 1 ; i < pdsSize ; i++) {
            mHasUncompared |= !pds.get(i).mIsErased;
        }

        // SHA256 of the last non-erased partition
        if(index_last_partition >= 0) {
            PARTITION_DATA pd = pds.get(index_last_partition);

            byte[] filePathAddr = pd.mAddr;
            byte[] filePathLen = Converter.intToByteArray(pd.mDataLen);

            String strAddr = Converter.byte2HexStr(filePathAddr);
            String packetName = strAddr + Converter.byte2HexStr(role);// keyname with role information

            MapKey mapKey = new MapKey();
            mapKey.Role = String.valueOf(role);
            mapKey.Addr = Converter.byte2HexStr(filePathAddr);

            mTargetSHA256_2_pd.put(mapKey, pd);
            mTargetSHA256_2.put(mapKey, pd.mSHA256);

            RaceCmdGetStoragePartitionSHA256 cmd = new RaceCmdGetStoragePartitionSHA256(role, fotaMgr.getFotaStorageType(), filePathAddr, filePathLen);
            packetQueue.offer(cmd);
            packetMap.put(packetName, cmd);
        }

        // Blocks exist only when the run has at least two partitions. A single-partition run is
        // covered entirely by the request above.
        if(index_last_partition > 0) {
            ArrayList<PARTITION_DATA> blockPds = new ArrayList<>();
            byte[] blockBytes = new byte[0];
            // number of 4096-byte partitions per block
            final int BLOCK_SIZE = FotaStage.gPartitionSize / 4096;
            MapKey mapKey = null;
            for(int i = 0 ; i < index_last_partition ; i++) {
                PARTITION_DATA pd = pds.get(i);

                // If gPartitionSize were 16384, BLOCK_SIZE would be 4. With index_last_partition =
                // 6, indexes 0 to 3 and then 4 to 5 form two blocks, and index 6 is the separate
                // request.
                int currentPartitionStartIndex = i % BLOCK_SIZE;

                if(currentPartitionStartIndex == 0) {
                    blockPds = new ArrayList<>();
                    blockBytes = new byte[0];

                    mapKey = new MapKey();
                    mapKey.Addr = Converter.byte2HexStr(pd.mAddr);
                    mapKey.Role = String.valueOf(role);
                }

                if(!pd.mIsErased) {
                    blockPds.add(pd);
                    blockBytes = ContentConcatenater.concatenateByteArrays(blockBytes, pd.mData);
                }

                // A block closes at its last slot or at the run's end, so the final block may be
                // shorter than BLOCK_SIZE.
                if(currentPartitionStartIndex == (BLOCK_SIZE - 1) || i == (index_last_partition - 1)) {
                    mTargetSHA256_1_pds.put(mapKey, blockPds);
                    byte[] sha = SHA256.calculate(blockBytes);
                    mTargetSHA256_1.put(mapKey, sha);
                }
            }

            // HashMap iteration means block requests are queued in no address order. Responses are
            // matched by key, not by position in the queue.
            for(ArrayList<PARTITION_DATA> tmpBlock : mTargetSHA256_1_pds.values()) {
                if(tmpBlock.size() > 0) {
                    byte[] filePathAddr = tmpBlock.get(0).mAddr;
                    int blockBytesLen = 0;

                    for(PARTITION_DATA blockPd : tmpBlock) {
                        // The requested length is the sum of the block's data lengths, so the
                        // device hashes exactly the bytes that were concatenated above.
                        blockBytesLen += blockPd.mDataLen;
                    }

                    byte[] filePathLen = Converter.intToByteArray(blockBytesLen);

                    String strAddr = Converter.byte2HexStr(filePathAddr);
                    String packetName = strAddr + Converter.byte2HexStr(role);// keyname with role information

                    RaceCmdGetStoragePartitionSHA256 cmd = new RaceCmdGetStoragePartitionSHA256(role, fotaMgr.getFotaStorageType(), filePathAddr, filePathLen);
                    packetQueue.offer(cmd);
                    packetMap.put(packetName, cmd);
                }
            }
        }
    }

    /**
     * Returns Erase_stages when the role has nothing to compare, or when every hash matches but
     * the compared run stops before the list's end. It returns All_stages when every hash matches
     * and the run reaches the final partition. It returns None when any block differs, or when
     * only the single partition differs.
     */
    private SKIP_TYPE getSkipTypeV2(String role){
        SKIP_TYPE skipType = SKIP_TYPE.None;
        boolean isSha2Equal = true, isAllShaOneEqual = true;
        List<MapKey> list_MapKey_target_sha1 = new ArrayList<>();
        List<MapKey> list_MapKey_target_sha2 = new ArrayList<>();
        MapKey lastMapKey_target_sha_2= new MapKey();

        for(MapKey variable : mTargetSHA256_2.keySet()){
            if(variable.Role.equals(role))  {
                list_MapKey_target_sha2.add(variable);
                lastMapKey_target_sha_2 =  variable;
            }
        }

        // For example, this happens when generateCmd was never called because the first partition
        // was erased.
        if(list_MapKey_target_sha2.size() == 0)
            return SKIP_TYPE.Erase_stages;

        for(MapKey variable : mTargetSHA256_1.keySet()){
            if(variable.Role.equals(role))
                list_MapKey_target_sha1.add(variable);
        }

        for(MapKey variable : list_MapKey_target_sha2){
            // A key with no device answer yields null here, which counts as a mismatch.
            boolean equalsResult =  Arrays.equals(mTargetSHA256_2.get(variable), mRealSHA256_2.get(variable));
            if(equalsResult){
                logger.d(stageName, "variable = SHA2 address: " + variable.Addr + ", role: " + variable.Role + ", mIsDiff: false");
                mTargetSHA256_2_pd.get(variable).mIsDiff = false;
            }else {
                logger.d(stageName, "variable = SHA2 address: " + variable.Addr + ", role: " + variable.Role + ", isSha2Equal: false");
                isSha2Equal = false;
            }
        }

        // With no blocks there is no last-partition check, so a matching single partition gives
        // Erase_stages rather than All_stages.
        if(isSha2Equal && list_MapKey_target_sha1.size() == 0) {
            return SKIP_TYPE.Erase_stages;
        }

        for(MapKey variable : list_MapKey_target_sha1){
            boolean equalsResult =  Arrays.equals(mTargetSHA256_1.get(variable), mRealSHA256_1.get(variable));
            if(equalsResult){
                for(PARTITION_DATA variable_pd : mTargetSHA256_1_pds.get(variable)){
                    logger.d(stageName, "variable = SHA1 address: " + variable.Addr + ", role: " + variable.Role + ", mIsDiff: false");
                    variable_pd.mIsDiff = false;
                }
           }
           else{
                logger.d(stageName, "variable = SHA1 address: " + variable.Addr + ", role: " + variable.Role + ", mIsDiff: true, isAllShaOneEqual: false");
                isAllShaOneEqual = false;
           }
        }

        if(isAllShaOneEqual){
            if(isSha2Equal){
                // The addresses are equal only when the separately hashed partition is the list's
                // final entry, meaning no erased partitions trail it.
                boolean isTheLastPartitionEqual = Arrays.equals(mTheLastPd.get(role).mAddr, mTargetSHA256_2_pd.get(lastMapKey_target_sha_2).mAddr);
                if(isTheLastPartitionEqual){
                    skipType = SKIP_TYPE.All_stages;
                }else{
                    skipType = SKIP_TYPE.Erase_stages;
                }
            }
        }else{
            // One differing block undoes every mIsDiff = false set above, including the single
            // partition's, so everything is treated as changed.
            logger.d(stageName, "step = reset all partition mIsDiff = true");
            ArrayList<PARTITION_DATA> pds = new ArrayList<>(FotaStage.getSingleDeviceDiffPartitions().values());
            for(PARTITION_DATA pd : pds)
                pd.mIsDiff = true;
        }

        return skipType;
    }

    @Override
    public final void genRacePackets() {
        logger.d("", "fota_step = Compare Partition");

        // Every map is recreated on each call, so hashes from a previous run cannot leak into this
        // comparison.
        mTargetSHA256_1_pds = new HashMap<>();
        mTargetSHA256_2_pd = new HashMap<>();
        mTheLastPd = new HashMap<>();// save last partition for direct skip

        mTargetSHA256_1 = new HashMap<>();
        mTargetSHA256_2 = new HashMap<>();

        mRealSHA256_1 = new HashMap<>();
        mRealSHA256_2 = new HashMap<>();

        byte[] PARTITION_DATA_4096 = new byte[4096];
        Arrays.fill(PARTITION_DATA_4096, (byte) 0xFF);

        try {
            ArrayList<PARTITION_DATA> pds = new ArrayList<>(FotaStage.getSingleDeviceDiffPartitions().values());

            // An empty list throws IndexOutOfBoundsException here. The catch logs it and returns
            // before the counters are reset.
            if(!pds.get(0).mIsErased) {
                generateCmd((byte)0x00, pds);
            }

        }
        catch(Exception e) {
            logger.e(e);
            return;
        }

        // Counted after generation, so it equals the number of requests queued for role 0.
        mInitialQueuedSize = packetQueue.size();
        mResonseCounter = 0;

    }

    @Override
    public final boolean isCompleted() {
        // Returns false while any queued request lacks a response. When nothing was queued, the
        // check passes at once and getSkipTypeV2 returns Erase_stages.
        for(RacePacket raceCommand: packetMap.values()) {
            if(!raceCommand.isRespStatusSuccess()) {
                return false;
            }
        }
        logger.d(stageName, "state = all resp collected");

        // Only role 0 is compared and the other side is fixed at All_stages. The result follows
        // the agent, except that None leaves skipType unchanged.
        SKIP_TYPE ClientSkipType = SKIP_TYPE.All_stages;

        SKIP_TYPE agentSkipType = getSkipTypeV2(String.valueOf(0));
        // Partitions after the first erased one were not compared and may need erasing.
        if(mHasUncompared)
            agentSkipType = SKIP_TYPE.None;
        logger.d(stageName, "state = agentSkipType: " + agentSkipType.toString());
        logger.d(stageName, "state = clientSkipType: " + ClientSkipType);


        if(agentSkipType == ClientSkipType)
            skipType = ClientSkipType;
        else if(agentSkipType == SKIP_TYPE.Erase_stages)
            skipType = agentSkipType;



        return true;
    }

    @Override
    public final boolean parsePayloadAndCheckCompeted(final int payloadLength, final byte[] payload, final byte subCode, final int raceType) {
        // Other race types are ignored and do not count as progress.
        if (raceType != 93){
            logger.d(stageName, "state = raceType: " + raceType);
            return false;
        }

        switch (subCode) {
            case 0:
                mResonseCounter++;
                String msg = String.format(Locale.US, "Comparing: %d / %d", mResonseCounter, mInitialQueuedSize);
                logger.d(stageName, "state = " + msg);
                // Payload layout read below: role at byte 8, a four-byte address at 9, a four-byte
                // length at 13, and a 32-byte SHA-256 at 17. requestType is read but not used.
                byte requestType = payload[7];
                byte role = payload[8];
                byte[] addr = new byte[4];
                System.arraycopy(payload, 9, addr, 0, addr.length);
                // Same address plus hex-role key that generateCmd uses for packetMap.
                String strAddr = Converter.byte2HexStr(addr) + Converter.byte2HexStr(role);// keyname with role information
                MapKey mapKey = new MapKey();
                mapKey.Addr = Converter.byte2HexStr(addr);
                mapKey.Role = String.valueOf(role);

                RacePacket packet = packetMap.get(strAddr);
                if(packet != null) {
                    // A repeated response for an already answered packet is rejected. The progress
                    // counter above has already been incremented by then.
                    if(packet.isRespStatusSuccess()) {
                        return false;
                    }
                    packet.setIsRespStatusSuccess();
                }

                byte[] Len = new byte[4];
                System.arraycopy(payload, 13, Len, 0, Len.length);

                byte[] sha = new byte[32];
                System.arraycopy(payload, 17, sha, 0, sha.length);
                // A key can be in at most one target map, because block addresses and the single
                // partition's address come from different partitions.
                if(mTargetSHA256_1.containsKey(mapKey))
                    mRealSHA256_1.put(mapKey, sha);

                if(mTargetSHA256_2.containsKey(mapKey))
                    mRealSHA256_2.put(mapKey, sha);

                return true;

            default:
                return false;
        }
    }
}
