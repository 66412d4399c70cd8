package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.RaceCmdGetStoragePartitionSHA256;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libfota1568.fota.stage.ILorvevelFotaStage.SKIP_TYPE;
import com.lorvevel.libutils.ContentConcatenater;
import com.lorvevel.libutils.Converter;
import com.lorvevel.libutils.SHA256;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * Compares the partitions already on each earbud's flash with the update partitions, using
 * device-reported SHA-256 hashes, to decide which later stages can be skipped. Role 0 is the agent
 * and role 1 is the partner; every map is keyed by role.
 */
public class FotaStage_24_TwsComparePartitionV2Storage extends FotaStage {
    private HashMap<Byte, String> mTargetSHA256_1_mapKey;
    private HashMap<Byte, String> mTargetSHA256_2_mapKey;
    private HashMap<Byte, ArrayList<PARTITION_DATA>> mTargetSHA256_1_pds;
    private HashMap<Byte, PARTITION_DATA> mTargetSHA256_2_pd;
    private HashMap<Byte, PARTITION_DATA> mTheLastPd;
    private HashMap<Byte, Boolean> mSHA256_1_hasGap;
    private HashMap<Byte, byte[]> mTargetSHA256_1;
    private HashMap<Byte, byte[]> mTargetSHA256_2;
    private HashMap<Byte, byte[]> mRealSHA256_1;
    private HashMap<Byte, byte[]> mRealSHA256_2;

    private int mInitialQueuedSize = 0;
    private int mResonseCounter = 0;

    public FotaStage_24_TwsComparePartitionV2Storage(ILorvevelFotaMgr fotaMgr) {
        super(fotaMgr);
        raceId = 0x431;
        expectedRaceType = 93;
        stageName = "24_TwsCompare";
    }

    /**
     * Queues up to two hash requests for one role. "SHA256_2" covers only the last non-erased
     * partition. "SHA256_1" covers one contiguous range from pds[0] up to that partition. Example:
     * with four partitions where index 3 is erased, SHA256_2 covers pds[2], SHA256_1 covers pds[0]
     * and pds[1], and mTheLastPd is pds[3].
     */
    private void generateCmd(Byte role, ArrayList<PARTITION_DATA> pds){
        int theLastNotErasedIndex = -1;
        // The overall last partition is kept so getSkipType can tell whether every partition was
        // covered by the two hashes.
        mTheLastPd.put(role, pds.get(pds.size() - 1));
        for(int j = pds.size() - 1; j >= 0; j--) {
            if( ! pds.get(j).mIsErased){
                theLastNotErasedIndex = j;
                break;
            }
        }
        logger.d(stageName, "state = theLastNotErasedIndex: " + theLastNotErasedIndex);
        if( theLastNotErasedIndex >= 0 ) {
            PARTITION_DATA pd = pds.get(theLastNotErasedIndex);
            mTargetSHA256_2_pd.put(role, pd);
            byte[] addr = pd.mAddr;
            // Responses carry only the address and the role, so address hex plus role hex is the
            // key that matches a reply to its request.
            mTargetSHA256_2_mapKey.put(role, Converter.byte2HexStr(addr) + Converter.byte2HexStr(role));
            mTargetSHA256_2.put(role, pd.mSHA256);
            byte[] byteLen = Converter.intToByteArray(pd.mDataLen);

            logger.d(stageName, "state = target role: " + Converter.byte2HexStr(role));
            logger.d(stageName, "state = target sha256_2_addr: " + Converter.byte2HexStr(addr));
            logger.d(stageName, "state = target sha256_2_byteLen: " + Converter.byte2HexStr(byteLen));
            logger.d(stageName, "state = target targetSHA256_2: " + Converter.byte2HexStr(pd.mSHA256));

            RaceCmdGetStoragePartitionSHA256 getCmd = new RaceCmdGetStoragePartitionSHA256(role, fotaMgr.getFotaStorageType(), addr, byteLen);
            packetQueue.offer(getCmd);
            packetMap.put(mTargetSHA256_2_mapKey.get(role), getCmd);
        }
        // The range hash is needed only when at least one partition comes before the last
        // non-erased one.
        if( theLastNotErasedIndex > 0) {
            ArrayList<PARTITION_DATA> pds_1 = new ArrayList<>();
            mTargetSHA256_1_pds.put(role, pds_1);
            byte[] pdData = new byte[0];
            for (int j = 0; j < theLastNotErasedIndex; j++) {
                PARTITION_DATA pd = pds.get(j);
                // The range stops at the first erased partition, so the local hash and the
                // requested length cover the same leading run.
                if (pd.mIsErased) {
                    mSHA256_1_hasGap.put(role, true);
                    break;
                }
                pds_1.add(pd);
                pdData = ContentConcatenater.concatenateByteArrays(pdData, pd.mData);
            }
            mTargetSHA256_1.put(role, SHA256.calculate(pdData));
            byte[] addr = pds.get(0).mAddr;
            mTargetSHA256_1_mapKey.put(role, Converter.byte2HexStr(addr) + Converter.byte2HexStr(role));
            int len = 0;
            for(PARTITION_DATA pd: mTargetSHA256_1_pds.get(role)){
                len += pd.mDataLen;
            }
            // With nothing to hash, both sides are set to empty arrays so they compare equal, and
            // no request is queued.
            if(len == 0){
                mTargetSHA256_1.put(role, new byte[]{});
                mRealSHA256_1.put(role, new byte[]{});
                return;
            }
            byte[] byteLen = Converter.intToByteArray(len);

            RaceCmdGetStoragePartitionSHA256 getCmd = new RaceCmdGetStoragePartitionSHA256(role, fotaMgr.getFotaStorageType(), addr, byteLen);
            packetQueue.offer(getCmd);
            packetMap.put(mTargetSHA256_1_mapKey.get(role), getCmd);

            logger.d(stageName, "state = target role: " + Converter.byte2HexStr(role));
            logger.d(stageName, "state = target sha256_1_addr: " + Converter.byte2HexStr(addr));
            logger.d(stageName, "state = target sha256_1_byteLen: " + Converter.byte2HexStr(byteLen));
            logger.d(stageName, "state = target targetSHA256_1: " + Converter.byte2HexStr(mTargetSHA256_1.get(role)));
        }
    }

    /**
     * Rules: a role with no SHA256_2 target gets Erase_stages. Otherwise every covered hash must
     * match for a skip. All_stages is returned only when the last hashed partition is also the
     * final partition. Matching hashes clear mIsDiff on the partitions they cover.
     */
    public SKIP_TYPE getSkipType(Byte role){
        SKIP_TYPE skipType = SKIP_TYPE.None;
        logger.d(stageName, "function = getSkipType; role:"+role);
        if ( mTargetSHA256_2.containsKey(role) ) {
            logger.d(stageName, "state = mTargetSHA256_2_" + role + Converter.byte2HexStr(mTargetSHA256_2.get(role)));
            logger.d(stageName, "state = mRealSHA256_2" + role + Converter.byte2HexStr(mRealSHA256_2.get(role)));
            if (Arrays.equals(mTargetSHA256_2.get(role), mRealSHA256_2.get(role))) {
                mTargetSHA256_2_pd.get(role).mIsDiff = false;
            }

            if (!mTargetSHA256_1.containsKey(role)) {
                if (!mTargetSHA256_2_pd.get(role).mIsDiff) {
                    skipType = SKIP_TYPE.Erase_stages;
                }
            }
            else{
                logger.d(stageName, "state = mTargetSHA256_1: " + Converter.byte2HexStr(mTargetSHA256_1.get(role)));
                logger.d(stageName, "state = mRealSHA256_1: " + Converter.byte2HexStr(mRealSHA256_1.get(role)));
                if (Arrays.equals(mTargetSHA256_1.get(role), mRealSHA256_1.get(role))) {
                    for(PARTITION_DATA pd: mTargetSHA256_1_pds.get(role)) {
                        pd.mIsDiff = false;
                    }
                    if(!mTargetSHA256_2_pd.get(role).mIsDiff && !mSHA256_1_hasGap.containsKey(role)){
                        PARTITION_DATA theLastPd = mTheLastPd.get(role);
                        if(Arrays.equals(theLastPd.mAddr, mTargetSHA256_2_pd.get(role).mAddr)){
                            skipType = SKIP_TYPE.All_stages;
                        }
                        else {
                            skipType = SKIP_TYPE.Erase_stages;
                        }
                    }
                }
            }
        }
        else{
            return SKIP_TYPE.Erase_stages;
        }
        return skipType;
    }

    @Override
    public void genRacePackets() {
        logger.d("", "fota_step = TWS Compare Partition");

        mTargetSHA256_1_mapKey = new HashMap<>();
        mTargetSHA256_2_mapKey = new HashMap<>();
        mTargetSHA256_1_pds = new HashMap<>();
        mTargetSHA256_2_pd = new HashMap<>();
        mTheLastPd = new HashMap<>();
        mSHA256_1_hasGap = new HashMap<>();
        mTargetSHA256_1 = new HashMap<>();
        mTargetSHA256_2 = new HashMap<>();
        mRealSHA256_1 = new HashMap<>();
        mRealSHA256_2 = new HashMap<>();

        byte[] erasedData = new byte[4096];
        Arrays.fill(erasedData, (byte) 0xFF);

        try{
            ArrayList<PARTITION_DATA> right_pds;
            ArrayList<PARTITION_DATA> left_pds;

            // The agent's own partition list always goes to role 0, whichever side the agent is
            // on.
            if( fotaMgr.checkAgentIsRight()){
                right_pds = new ArrayList<>(getTwsRightDeviceDiffPartitions().values());
                left_pds = new ArrayList<>(getTwsLeftDeviceDiffPartitions().values());
            }
            else{
                right_pds = new ArrayList<>(getTwsLeftDeviceDiffPartitions().values());
                left_pds = new ArrayList<>(getTwsRightDeviceDiffPartitions().values());
            }
            //check if the storage is erased or not
            if( ! (right_pds.get(0)).mIsErased ) {
                generateCmd((byte) 0, right_pds);
            }
            if( ! (left_pds.get(0)).mIsErased ) {
                generateCmd((byte) 1, left_pds);
            }

        } catch ( Exception e ){
            logger.e(e);
            return;
        }

        mInitialQueuedSize = packetQueue.size();
        mResonseCounter = 0;
    }

    @Override
    public boolean isCompleted() {
        // Skip types are worked out only after every mapped request has a successful reply.
        for (RacePacket racePacket : packetMap.values()) {
            if ( !racePacket.isRespStatusSuccess() ) {
                return false;
            }
        }
        SKIP_TYPE agentSkipType = getSkipType((byte)0);
        SKIP_TYPE clientSkipType = getSkipType((byte)1);
        fotaMgr.setClientSkipType(clientSkipType);

        logger.d(stageName, "state = agentSkipType: " + agentSkipType.toString());
        logger.d(stageName, "state = clientSkipType: " + clientSkipType.toString());


        // The default is Sinlge_StateUpdate_stages. An agent All_stages result overrides
        // everything. A partner All_stages or Erase_stages result becomes Erase_stages when the
        // agent can also skip erasing, and Client_Erase_stages otherwise.
        skipType = SKIP_TYPE.Sinlge_StateUpdate_stages;
        if ( agentSkipType == SKIP_TYPE.All_stages ){
            skipType = SKIP_TYPE.All_stages;
        }
        else if ( (clientSkipType == SKIP_TYPE.All_stages) || (clientSkipType == SKIP_TYPE.Erase_stages) ){
            if(agentSkipType == SKIP_TYPE.Erase_stages){
                skipType = SKIP_TYPE.Erase_stages;
            }
            else {
                skipType = SKIP_TYPE.Client_Erase_stages;
            }
        }

        // The partner needs no update at all, so progress is reported for the partner role.
        if ( clientSkipType == SKIP_TYPE.All_stages ){
            fotaMgr.setProgressRoleIndex(AgentPartnerEnum.PARTNER);
        }

        return true;
    }

    @Override
    public boolean parsePayloadAndCheckCompeted(int totalLen, byte[] payLoad, byte statusCode, int raceId) {
        // 93 is the response type set as expectedRaceType in the constructor.
        if( raceId != 93 ){
            logger.d(stageName, "state = raceType: " + raceId);
            return false;
        }
        if( statusCode != 0 ){
            return false;
        }
        RacePacket racePkt;
        // payload layout: storageType(1) role(1) partitionAddress(4) partitionLength(4) sha256(32), starting at offset 7
        int idx = 7;
        int fieldSizeOf_storageType = 1;
        byte partitionStorage = payLoad[idx];
        idx = idx + fieldSizeOf_storageType;

        int fieldSizeOf_role = 1;
        byte role = payLoad[idx];
        idx = idx + fieldSizeOf_role;

        int fieldSizeOf_partitionAddress = 4;
        byte[] partitionAddr = new byte[fieldSizeOf_partitionAddress];
        System.arraycopy(payLoad, idx, partitionAddr, 0, fieldSizeOf_partitionAddress);
        idx = idx + fieldSizeOf_partitionAddress;

        int fieldSizeOf_partitionLength = 4;
        byte[] partitionLen = new byte[fieldSizeOf_partitionLength];
        System.arraycopy(payLoad, idx, partitionLen, 0, fieldSizeOf_partitionLength);
        idx = idx + fieldSizeOf_partitionLength;

        int fieldSizeOf_sha256 = 32;
        byte[] sha256 = new byte[fieldSizeOf_sha256];
        System.arraycopy(payLoad, idx, sha256, 0, fieldSizeOf_sha256);

        logger.d(stageName, "state = resp storageType "+ Converter.byte2HexStr(partitionStorage));
        logger.d(stageName, "state = resp role: " + Converter.byte2HexStr(role));
        logger.d(stageName, "state = resp partitionAddress: " + Converter.byte2HexStr(partitionAddr));
        logger.d(stageName, "state = resp partitionLength: " + Converter.byte2HexStr(partitionLen));
        logger.d(stageName, "state = resp sha256: " + Converter.byte2HexStr(sha256));
        String key = Converter.byte2HexStr(partitionAddr) + Converter.byte2HexStr(role) ;
        if( (racePkt = packetMap.get(key)) != null) {
            // A repeated reply for a request that has already been answered is ignored and does
            // not raise the counter.
            if( racePkt.isRespStatusSuccess() ){
                return false;
            }
            racePkt.setIsRespStatusSuccess();

            mResonseCounter++;
            logger.d(stageName, "state = " + String.format(Locale.US, "Comparing: %d / %d", mResonseCounter, mInitialQueuedSize));
        }
        // The reply's hash is stored under whichever of the role's two keys it matches.
        if(key.equals(mTargetSHA256_1_mapKey.get(role))){
            mRealSHA256_1.put(role, sha256);
        }
        else if(key.equals(mTargetSHA256_2_mapKey.get(role))){
            mRealSHA256_2.put(role, sha256);
        }

        return true;
    }
}
