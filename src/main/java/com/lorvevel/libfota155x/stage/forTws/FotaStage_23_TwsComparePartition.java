/*
 * Decides, for each earbud role, whether the new image's changed partitions are already on flash,
 * by asking the device for SHA-256 digests and comparing them with digests computed locally.
 * genRacePackets picks the agent and partner partition lists by which side the agent is on, and
 * generateCmd queues up to two hash queries per role: one for the last non-erased partition (slot
 * 2) and one for the run of partitions before it (slot 1). parsePayloadAndCheckCompeted matches
 * each response to its query by a hex key of address plus role. Once every query has succeeded,
 * isCompleted turns the digest matches into per-role and combined skip types, clearing mIsDiff on
 * partitions that already match.
 */
package com.lorvevel.libfota155x.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.RaceCommand.packet.fota.RaceCmdGetStoragePartitionSHA256;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota155x.LorvevelRaceOtaMgr;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.libfota155x.stage.FotaStage;
import com.lorvevel.libfota155x.stage.ILorvevelFotaStage.SKIP_TYPE;
import com.lorvevel.libutils.ContentConcatenater;
import com.lorvevel.libutils.Converter;
import com.lorvevel.libutils.SHA256;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

public class FotaStage_23_TwsComparePartition extends FotaStage {

    /**
     * Digests reported by the device, keyed by role byte: slot 1 covers the leading run of
     * partitions, slot 2 the last non-erased partition.
     */
    private HashMap<Byte, byte[]> mRealSHA256_1;
    private HashMap<Byte, byte[]> mRealSHA256_2;
    /**
     * Expected digests for the same two slots, compared with the mReal maps in getSkipType.
     */
    private HashMap<Byte, byte[]> mTargetSHA256_1;
    private HashMap<Byte, byte[]> mTargetSHA256_2;
    /**
     * Lookup keys, hex address followed by hex role, that tie a response to slot 1 or slot 2 and
     * to its entry in packetMap.
     */
    private HashMap<Byte, String> mTargetSHA256_1_mapKey;
    private HashMap<Byte, String> mTargetSHA256_2_mapKey;
    /**
     * Partitions covered by slot 1, and the single partition of slot 2; getSkipType clears their
     * mIsDiff flags on a match.
     */
    private HashMap<Byte, ArrayList<PARTITION_DATA>> mTargetSHA256_1_pds;
    private HashMap<Byte, PARTITION_DATA> mTargetSHA256_2_pd;
    /**
     * Last entry of each role's list, used to tell whether slot 2 reaches the end of the list.
     */
    private HashMap<Byte, PARTITION_DATA> mTheLastPd;
    /**
     * Set when an erased partition cut the slot 1 run short; a gap blocks any skip for that role.
     */
    private HashMap<Byte, Boolean> mSHA256_1_hasGap;
    /**
     * Queries queued and responses received so far, shown as the progress text.
     */
    private int mInitialQueuedSize = 0;
    private int mResonseCounter = 0;

    public FotaStage_23_TwsComparePartition(LorvevelRaceOtaMgr mgr) {
        super(mgr);

        stageName = "23_TwsComparePartition";
        raceId = 0x0431;
        responseRaceId = 0x5D;
        stageEnum = FotaStageEnum.TwsComparePartition;
    }

    /**
     * Generate flash compare cmd for one device(agent or partner)
     */
    private void generateCmd(Byte targetRole, ArrayList<PARTITION_DATA> pds) {
        // The caller only passes a list whose first entry is not erased, so at least one entry
        // qualifies for slot 2. The last entry is recorded first, even when no query is queued.
        int extractedSize = pds.size();
        PARTITION_DATA firstExtractedPd;
        int firstPd_relative_addr = -1;
        mTheLastPd.put(targetRole, pds.get(extractedSize - 1));

        // find the last partition that is not erased
        for (int i = (extractedSize - 1); i >= 0; i--) {
            if (!pds.get(i).mIsErased) {
                firstPd_relative_addr = i;
                break;
            }
        }

        // Slot 2 asks the device to hash exactly this partition's address and length; the expected
        // value is the partition's own stored mSHA256.
        if (firstPd_relative_addr >= 0) {
            firstExtractedPd = pds.get(firstPd_relative_addr);
            mTargetSHA256_2_pd.put(targetRole, firstExtractedPd);

            byte[] sha256_2_addr = firstExtractedPd.mAddr;
            String addr = Converter.byte2HexStr(sha256_2_addr);
            // The same key form is rebuilt from the response's address and role in
            // parsePayloadAndCheckCompeted.
            mTargetSHA256_2_mapKey.put(targetRole, addr + Converter.byte2HexStr(targetRole));
            mTargetSHA256_2.put(targetRole, firstExtractedPd.mSHA256);

            byte[] sha256_2_byteLen = Converter.intToByteArray(firstExtractedPd.mDataLen);

            logger.d(stageName, "target role: " + Converter.byte2HexStr(targetRole));
            logger.d(stageName, "target sha256_2_addr: " + Converter.byte2HexStr(sha256_2_addr));
            logger.d(stageName, "target sha256_2_byteLen: " + Converter.byte2HexStr(sha256_2_byteLen));
            logger.d(stageName, "target targetSHA256_2: " + Converter.byte2HexStr(firstExtractedPd.mSHA256));

            RaceCmdGetStoragePartitionSHA256 cmd = new RaceCmdGetStoragePartitionSHA256(targetRole, otaMgr.getFotaStorageType(), sha256_2_addr,sha256_2_byteLen);
            packetQueue.offer(cmd);
            packetMap.put(mTargetSHA256_2_mapKey.get(targetRole), cmd);
        }

        // Slot 1 exists only when partitions come before the slot 2 one. Example: with [A, B, C
        // erased, D], slot 2 is D; the loop adds A and B, stops at C and sets the gap flag; slot 1
        // then asks for the range at A's address with A's plus B's length.
        if (firstPd_relative_addr > 0){
            ArrayList<PARTITION_DATA> diffTwoPds = new ArrayList<>();
            mTargetSHA256_1_pds.put(targetRole, diffTwoPds);
            byte[] diffArrays = new byte[]{};
            for(int i = 0; i < firstPd_relative_addr; i++){
                PARTITION_DATA pd = pds.get(i);
                if (pd.mIsErased){
                    mSHA256_1_hasGap.put(targetRole, true);
                    break;
                }
                else
                {
                    diffTwoPds.add(pd);
                    diffArrays = ContentConcatenater.concatenateByteArrays(diffArrays, pd.mData);
                }
            }
            // The expected digest is taken over the concatenated mData of the run, while the
            // device hashes the flash range that starts at the first partition's address for the
            // summed length.
            mTargetSHA256_1.put(targetRole, SHA256.calculate(diffArrays));

            byte[] sha256_1_addr = pds.get(0).mAddr;
            String addr = Converter.byte2HexStr(sha256_1_addr);
            mTargetSHA256_1_mapKey.put(targetRole, addr + Converter.byte2HexStr(targetRole));

            int sha256_1_byteLen = 0;
            for(PARTITION_DATA pd : mTargetSHA256_1_pds.get(targetRole)){
                sha256_1_byteLen += pd.mDataLen;
            }

            // A total length of zero queues no query. Both slots get equal empty arrays, so
            // getSkipType treats slot 1 as matched. The map key is already stored but has no
            // packet.
            if (sha256_1_byteLen == 0)
            {
                mTargetSHA256_1.put(targetRole, new byte[]{});
                mRealSHA256_1.put(targetRole, new byte[]{});
                return;
            }

            byte[] sha256_1_byteLenArray = Converter.intToByteArray(sha256_1_byteLen);

            RaceCmdGetStoragePartitionSHA256 cmd = new RaceCmdGetStoragePartitionSHA256(targetRole, otaMgr.getFotaStorageType(), sha256_1_addr,sha256_1_byteLenArray);
            packetQueue.offer(cmd);
            packetMap.put(mTargetSHA256_1_mapKey.get(targetRole), cmd);

            logger.d(stageName, "target role: " + Converter.byte2HexStr(targetRole));
            logger.d(stageName, "target sha256_1_addr: " + Converter.byte2HexStr(sha256_1_addr));
            logger.d(stageName, "target sha256_1_byteLen: " + Converter.byte2HexStr(sha256_1_byteLenArray));
            logger.d(stageName, "target targetSHA256_1: " + Converter.byte2HexStr(mTargetSHA256_1.get(targetRole)));
        }
    }

    /**
     * Only meaningful once isCompleted has seen every query succeed, so each queried slot has a
     * real digest. It also changes state as it runs: matching partitions get mIsDiff cleared, and
     * the erase stage reads that flag.
     */
    public final SKIP_TYPE getSkipType(Byte role) {
        SKIP_TYPE skipType = SKIP_TYPE.None;
        if (mTargetSHA256_2.containsKey(role)){
            logger.d(stageName, "mTargetSHA256_2_" + role + Converter.byte2HexStr(mTargetSHA256_2.get(role)));
            logger.d(stageName, "mRealSHA256_2" + role + Converter.byte2HexStr(mRealSHA256_2.get(role)));
            // A matching slot 2 digest marks its partition as unchanged.
            if (Arrays.equals(mTargetSHA256_2.get(role), mRealSHA256_2.get(role))){
                mTargetSHA256_2_pd.get(role).mIsDiff = false;
            }

            if (mTargetSHA256_1.containsKey(role)){
                logger.d(stageName, "mTargetSHA256_1: " +Converter.byte2HexStr(mTargetSHA256_1.get(role)));
                logger.d(stageName, "mRealSHA256_1: " +Converter.byte2HexStr(mRealSHA256_1.get(role)));
                // A slot 1 match marks the run unchanged. All_stages then needs three things: slot
                // 2 matched, no gap, and the slot 2 partition is the list's last entry. If erased
                // entries follow it, the result is Erase_stages. A slot 1 mismatch leaves None.
                if (Arrays.equals(mTargetSHA256_1.get(role), mRealSHA256_1.get(role))){
                    for(PARTITION_DATA pd : mTargetSHA256_1_pds.get(role)){
                        pd.mIsDiff = false;
                    }

                    if (!mTargetSHA256_2_pd.get(role).mIsDiff && !Boolean.TRUE.equals(mSHA256_1_hasGap.get(role))){
                        if (Arrays.equals(mTheLastPd.get(role).mAddr, mTargetSHA256_2_pd.get(role).mAddr)){
                            skipType = SKIP_TYPE.All_stages;
                        }
                        else{
                            skipType = SKIP_TYPE.Erase_stages;
                        }
                    }
                }
            }
            else if (!mTargetSHA256_2_pd.get(role).mIsDiff){
                // Reached when there is no slot 1 (the slot 2 partition is first in the list). If
                // that partition is not flagged as differing, erasing can be skipped.
                skipType = SKIP_TYPE.Erase_stages;
            }
        }
        else
        {
          // A role with no slot 2 was never queried, because its list's first partition was
          // erased.
          return SKIP_TYPE.Erase_stages;
        }

        return skipType;
    }

    /**
     * Generate all flash compare cmd for all devices.
     */
    @Override
    public final void genRacePackets() {

        // Every map is rebuilt on each run, so results from a previous pass do not carry over.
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

        byte[] arr4KB = new byte[4*1024];
        Arrays.fill(arr4KB, (byte)0xFF);
        try {

            ArrayList<PARTITION_DATA> extractAgentPdList;
            ArrayList<PARTITION_DATA> extractPartnerPdList;

            // The right-side list belongs to the agent when the agent is the right earbud;
            // otherwise the sides swap.
            if (otaMgr.checkAgentIsRight()) {
                extractAgentPdList = new ArrayList<>(FotaStage.getTwsRightDeviceDiffPartitions().values());
                extractPartnerPdList = new ArrayList<>(FotaStage.getTwsLeftDeviceDiffPartitions().values());
            }
            else
            {
                extractAgentPdList = new ArrayList<>(FotaStage.getTwsLeftDeviceDiffPartitions().values());
                extractPartnerPdList = new ArrayList<>(FotaStage.getTwsRightDeviceDiffPartitions().values());
            }

            // A role whose first partition is erased gets no queries. Calling get(0) on an empty
            // list throws, and that lands in the catch below.
            if (!extractAgentPdList.get(0).mIsErased) {
                generateCmd((byte)AgentPartnerEnum.AGENT.ordinal(), extractAgentPdList);
            }
            if (!extractPartnerPdList.get(0).mIsErased){
                generateCmd((byte)AgentPartnerEnum.PARTNER.ordinal(), extractPartnerPdList);
            }
        }
        catch (Exception e)
        {
            // Any exception is reported to the app listener as EXCEPTION, and the method returns
            // without resetting the progress counters.
            errorEnum = FotaErrorEnum.EXCEPTION;
            listenerMgr.notifyAppListenerError(stageEnum,errorEnum, e.getMessage());
            return;
        }

        // The total is taken after queuing; for example, two roles that each need both slots give
        // 4.
        mInitialQueuedSize = packetQueue.size();
        mResonseCounter = 0;
    }

    /**
     * Return compare complete status
     */
    @Override
    public final boolean isCompleted() {
        // Every query must have been answered with status 0; a pending or NotSend packet keeps the
        // stage incomplete. The cast holds because this stage queues only
        // RaceCmdGetStoragePartitionSHA256 packets.
        for (RacePacket cmd : packetMap.values()) {
            if (cmd.getPacketStatusEnum() != PacketStatusEnum.Success) {
                RaceCmdGetStoragePartitionSHA256 temp = (RaceCmdGetStoragePartitionSHA256) cmd;
                String DMCMsg = "addr is not resp yet: " + "addr = " + Converter.byte2HexStr(temp.getAddr()) +
                         ", role = " + Converter.byte2HexStr(temp.getRole());

                logger.d(stageName,DMCMsg);
                return false;
            }
        }

        // If the agent gets All_stages, the combined result is All_stages. Otherwise, when the
        // partner gets All_stages or Erase_stages, the result is Erase_stages if the agent gets
        // Erase_stages and Partner_Erase_stages if not. Every other case gives
        // Single_StateUpdate_stages; for example, agent None with partner Erase_stages gives
        // Partner_Erase_stages.
        SKIP_TYPE agentSkipType = getSkipType((byte)AgentPartnerEnum.AGENT.ordinal());
        SKIP_TYPE partnerSkipType = getSkipType((byte)AgentPartnerEnum.PARTNER.ordinal());
        this.partnerSkipType = partnerSkipType;
        this.combinedSkipType = SKIP_TYPE.Single_StateUpdate_stages;

        if (agentSkipType == SKIP_TYPE.All_stages) {
            this.combinedSkipType = SKIP_TYPE.All_stages;
        } else if (partnerSkipType == SKIP_TYPE.All_stages || partnerSkipType == SKIP_TYPE.Erase_stages) {
            if (agentSkipType == SKIP_TYPE.Erase_stages) {
                this.combinedSkipType = SKIP_TYPE.Erase_stages;
            } else {
                this.combinedSkipType = SKIP_TYPE.Partner_Erase_stages;
            }
        }

        return true;
    }

    /**
     * Parse comapre resp and check comapare complete status
     */
    @Override
    public final void parsePayloadAndCheckCompeted(int startIndex, byte[] payload, byte status, int payloadLength) {
        logger.d(stageName, "resp status: " + status);

        mResonseCounter ++;
        listenerMgr.notifyAppListenerStatus(String.format(Locale.US, "Comparing: %d / %d", mResonseCounter, mInitialQueuedSize));

        // Fields are read from fixed offset 7 of the payload, and startIndex is not used: storage
        // type, role, 4-byte address, 4-byte length, then the 32-byte digest at offsets 17 to 48.
        byte storageType = payload[0 + 7];
        byte role = payload[1 + 7];
        byte[] partitionAddress = new byte[4];
        System.arraycopy(payload, 2 + 7, partitionAddress, 0, 4);
        byte[] partitionLength = new byte[4];
        System.arraycopy(payload, 6 + 7, partitionLength, 0, 4);
        byte[] sha256 = new byte[32];
        System.arraycopy(payload, 10 + 7, sha256, 0, 32);

        logger.d(stageName, "resp storageType " + Converter.byte2HexStr(storageType));
        logger.d(stageName, "resp role: " + Converter.byte2HexStr(role));
        logger.d(stageName, "resp partitionAddress: " + Converter.byte2HexStr(partitionAddress));
        logger.d(stageName, "resp partitionLength: " + Converter.byte2HexStr(partitionLength));
        logger.d(stageName, "resp sha256: " + Converter.byte2HexStr(sha256));

        // The key has the same form as in generateCmd, and role autoboxes to Byte for the map
        // lookups. A response whose key matches neither slot nor any packet only advances the
        // counter.
        String Key = Converter.byte2HexStr(partitionAddress) + Converter.byte2HexStr(role);

        if (Key.equals(mTargetSHA256_1_mapKey.get(role))){
            mRealSHA256_1.put(role, sha256);
        }
        else if (Key.equals(mTargetSHA256_2_mapKey.get(role))){
            mRealSHA256_2.put(role, sha256);
        }

        RacePacket cmd = packetMap.get(Key);
        if (null != cmd) {
            // A nonzero status sets the packet to NotSend, which keeps isCompleted returning
            // false.
            if (status == 0x00) {
                cmd.setPacketStatusEnum(PacketStatusEnum.Success);
            } else {
                cmd.setPacketStatusEnum(PacketStatusEnum.NotSend);
            }
        }
    }
}
