/*
 * Builds the TWS diff-partition maps from two separate firmware streams, putting the agent's
 * chunks in the map for its own side and the partner's in the other, and queues erase-status
 * queries over each range. parsePayloadAndCheckCompeted marks each matching query answered and
 * appends its bit set and chunk count to buffers kept per role, without touching the partitions.
 * When every query has answered, isCompleted runs checkEraseStatus for both roles over the joined
 * bits and then picks a skip type. genRacePackets must run before responses arrive, because it
 * fills packetMap with the address-plus-role keys that responses are matched by.
 */
package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.RaceCmdStorageGetPartitionErasedStatus;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libfota1568.fota.stage.ILorvevelFotaStage;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Agent and partner each have their own stream and start address here, and each range is queried
 * in pieces of gPartitionSize bytes. Bit sets are collected as responses arrive
 * and decoded only once every piece has answered.
 */
public class FotaStage_23_TwsGetPartitionEraseStatusStorageExt extends FotaStage {
    private int mInitialQueuedSize = 0;
    private int mResonseCounter = 0;
    /**
     * Set when either stream fails to read; isCompleted then always returns false.
     */
    private boolean mReadFailed = false;

    /**
     * Bit sets of one role appended in arrival order; checkEraseStatus reads each buffer as one
     * continuous run of bits.
     */
    private ByteArrayOutputStream mAgentEraseStatus = new ByteArrayOutputStream();
    private ByteArrayOutputStream mClientEraseStatus = new ByteArrayOutputStream();

    /**
     * Chunk and erased counts per role, assigned by checkEraseStatus and compared in isCompleted.
     */
    private int mAgentPartitionNum;
    private int mClientPartitionNum;

    private int mAgentErasedNum;
    private int mClientErasedNum;

    /**
     * Sum of the chunk counts reported by the responses of one role; it caps how many joined bits
     * are decoded.
     */
    private int mAgentTotalBitNum;
    private int mClientTotalBitNum;

    public FotaStage_23_TwsGetPartitionEraseStatusStorageExt(ILorvevelFotaMgr fotaMgr) {
        super(fotaMgr);
        raceId = 1075;
        expectedRaceType = 93;
        stageName = "23_TwsGetEraseStatusExt";
    }


    /**
     * Splits one stream into 4096-byte chunks in mPartitions. It then queues one erase status
     * query per full gPartitionSize, plus one for any remainder.
     */
    public final void loadPartitionsAndQueue(AgentPartnerEnum partnerEnum, InputStream fotaStream, LinkedHashMap<String, PARTITION_DATA> mPartitions) {

        // Agent and partner have separate start addresses, so their chunk keys, query ranges and
        // query keys all differ.
        final int startAddress = partnerEnum == AgentPartnerEnum.AGENT ?
                fotaMgr.getFotaPartitionStartAddress() :
                fotaMgr.getFotaPartitionStartAddressPartner();

        int address = startAddress;
        byte[] buffer = new byte[4096];
        Arrays.fill(buffer, (byte) 0xFF);

        int total_bytes_read = 0; //from InputStream
        try {
            while (true) {

                int bytes_read = fotaStream.read(buffer);

                if (bytes_read != -1) {

                    // A whole 4096 is counted per read even when bytes_read is smaller, so the
                    // total is the chunk count times 4096.
                    total_bytes_read += 4096;

                    byte[] partition_address_byte = Converter.intToByteArray(address);
                    mPartitions.put(Converter.byte2HexStr(partition_address_byte),//mapKey
                            new PARTITION_DATA(partition_address_byte, buffer, bytes_read));

                    address += 4096;

                }
                else {
                    // one query per gPartitionSize bytes, plus one for the remainder
                    int first7 = total_bytes_read / gPartitionSize;
                    // Example: 20 chunks give 81920 bytes; with gPartitionSize of 65536 that is
                    // one full query at the start address and a 16384-byte tail query at start
                    // plus 65536.
                    int tail8 = total_bytes_read % gPartitionSize;
                    byte[] first7byte = Converter.intToByteArray(gPartitionSize);
                    byte[] tail8byte = Converter.intToByteArray(tail8);

                    // address is reset because the chunk loop has moved it past the end of the
                    // stream.
                    address = partnerEnum == AgentPartnerEnum.AGENT ?
                            fotaMgr.getFotaPartitionStartAddress() :
                            fotaMgr.getFotaPartitionStartAddressPartner();
                    for(int i=0; i<first7; i++ ) {
                        final byte[] partition_address = Converter.intToByteArray(address);
                        // The key format matches the one parsePayloadAndCheckCompeted builds from
                        // the response's address and role byte.
                        String mapKey = Converter.byte2HexStr(partition_address) +
                                Converter.byte2HexStr(partnerEnum.getId());

                        RacePacket packet = new RaceCmdStorageGetPartitionErasedStatus(
                                partnerEnum.getId(),
                                fotaMgr.getFotaStorageType(),
                                partition_address,
                                first7byte);

                        packetQueue.offer(packet);
                        this.packetMap.put(mapKey, packet);

                        address += gPartitionSize;
                    }

                    // No tail query is sent when the length is an exact multiple of
                    // gPartitionSize, and an empty stream queues nothing.
                    if(tail8 > 0) {
                        final byte[] partition_address = Converter.intToByteArray(address);

                        String mapKey = Converter.byte2HexStr(partition_address) +
                                Converter.byte2HexStr(partnerEnum.getId());

                        RacePacket packet = new RaceCmdStorageGetPartitionErasedStatus(
                                partnerEnum.getId(),
                                fotaMgr.getFotaStorageType(),
                                partition_address,
                                tail8byte);

                        packetQueue.offer(packet);
                        this.packetMap.put(mapKey, packet);
                    }

                    break;
                }

            }
        } catch (IOException ex) {
            // On a read error nothing is queued for this stream, but chunks already stored stay in
            // mPartitions; the stage then never completes.
            fotaMgr.notifyAppListenerError(ex.getMessage());
            mReadFailed = true;
        }
    }

    @Override
    public final void genRacePackets() {

        logger.d("", "fota_step = TWS Get Partition Erase Status");

        InputStream aga_FotaStream = fotaMgr.getFotaInputStream();
        InputStream pn_FotaStream = fotaMgr.getFotaInputStreamPartner();

        FotaStage.newTwsLeftDeviceDiffPartitions();
        FotaStage.newTwsRightDeviceDiffPartitions();

        // The agent stream goes to the right map when the agent is the right device, which is the
        // map checkEraseStatus picks for role 0 with its XOR.
        LinkedHashMap<String, PARTITION_DATA> firstPartitions =
                fotaMgr.checkAgentIsRight() ?
                        FotaStage.getTwsRightDeviceDiffPartitions() :
                        FotaStage.getTwsLeftDeviceDiffPartitions();

        // Agent queries are queued before the partner's, and the partner load still runs if the
        // agent load fails.
        loadPartitionsAndQueue(AgentPartnerEnum.AGENT, aga_FotaStream, firstPartitions);

        LinkedHashMap<String, PARTITION_DATA> secondPartitions =
                fotaMgr.checkAgentIsRight() ?
                        FotaStage.getTwsLeftDeviceDiffPartitions() :
                        FotaStage.getTwsRightDeviceDiffPartitions();

        loadPartitionsAndQueue(AgentPartnerEnum.PARTNER, pn_FotaStream, secondPartitions);

        // Counts queries from both streams; it is only printed in progress logs.
        mInitialQueuedSize = packetQueue.size();
        mResonseCounter = 0;

        gTotalEraseCmdCount = FotaStage.getTwsLeftDeviceDiffPartitions().values().size();
        // Ceiling division: chunk count times 16 divided by gPageCountOfWriteCmd, plus one if
        // there is any remainder.
        gTotalWriteCmdCount = (gTotalEraseCmdCount * 16 / gPageCountOfWriteCmd);

        if ((gTotalEraseCmdCount * 16) % gPageCountOfWriteCmd != 0) {
            gTotalWriteCmdCount++;
        }


        // Same rounding for the right map, whose size can differ from the left here since the
        // streams are separate.
        gTotalRelayEraseCmdCount = FotaStage.getTwsRightDeviceDiffPartitions().values().size();
        gTotalRelayWriteCmdCount = (gTotalRelayEraseCmdCount * 16 / gPageCountOfWriteCmd);
        if ((gTotalRelayEraseCmdCount * 16) % gPageCountOfWriteCmd != 0) {
            gTotalRelayWriteCmdCount++;
        }

        logger.d(stageName, "variable = mInitialQueuedSize: " + mInitialQueuedSize);


    }

    private void checkEraseStatus(byte partnerId, int totalBitNum, byte[] bitSet) {
        logger.d(stageName, "state = role:"  + partnerId + "; isRight:" + fotaMgr.checkAgentIsRight());

        // For role 0 with the agent on the right, true ^ true is false and picks the right map,
        // the one genRacePackets filled from the agent stream.
        HashMap<String, PARTITION_DATA> partitionsMap_byRole = fotaMgr.checkAgentIsRight() ^ (partnerId == 0x00) ?
                FotaStage.getTwsLeftDeviceDiffPartitions() :
                FotaStage.getTwsRightDeviceDiffPartitions();
        ArrayList<PARTITION_DATA> partitions_byRole = new ArrayList<>(partitionsMap_byRole.values());

        int thisRoleErasedPartitionCounter = 0;
        // Decodes no more bits than the least of the summed chunk count, the joined bits and the
        // chunks in the map.
        final int checkedBitNum = Math.min(totalBitNum,
                Math.min(bitSet.length * 8, partitions_byRole.size()));
        for(int k = 0; k< checkedBitNum ; k++) {
            int b = (k / 8);
            // Bits are read most significant first: chunk 0 is bit 0x80 of byte 0, chunk 9 is bit
            // 0x40 of byte 1.
            int c = 0x80 >> (k % 8);
            boolean isErased = (bitSet[b] & c) == c;
            // Bit k goes to the k-th chunk in map iteration order, so the joined bits of all
            // pieces must follow that order.
            partitions_byRole.get(k).mIsErased = isErased;
            if (isErased) { thisRoleErasedPartitionCounter++; }
            logger.d(stageName,"state = partition " + k + " isErased: "  + isErased);

        }

        // The fields are assigned, not summed, so calling this again yields the same totals.
        if(partnerId == 0x00){
            mAgentPartitionNum = partitionsMap_byRole.size();
            mAgentErasedNum = thisRoleErasedPartitionCounter;
        }else{
            mClientPartitionNum = partitionsMap_byRole.size();
            mClientErasedNum = thisRoleErasedPartitionCounter;
        }
    }

    @Override
    public final boolean isCompleted() {
        // A failed stream never gets its queries, so the stage is held back here.
        if (mReadFailed) {
            return false;
        }
        // Unlike the single-stream stage there is no empty check: with no queries the loop passes,
        // the counts come out zero and the CompareErase_stages branch is taken.
        for (RacePacket p : this.packetMap.values()) {
            if (!p.isRespStatusSuccess()) {
                return false;
            }
        }

        logger.d(stageName, "state = all resp collected");

        // Decoding here applies the bits only after every piece for both roles has been joined;
        // each call decodes again and overwrites the same flags and counts.
        checkEraseStatus((byte)0, mAgentTotalBitNum, mAgentEraseStatus.toByteArray());
        checkEraseStatus((byte)1, mClientTotalBitNum, mClientEraseStatus.toByteArray());

        List<PARTITION_DATA> fotaPartitions = new ArrayList<>(FotaStage.getTwsLeftDeviceDiffPartitions().values());
        List<PARTITION_DATA> patnerPartitions = new ArrayList<>(FotaStage.getTwsRightDeviceDiffPartitions().values());

        // Skips both compare and erase stages when every chunk of both roles is erased; otherwise
        // the first chunk of each map decides whether only the compare stages are skipped.
        if((mAgentErasedNum == mAgentPartitionNum) && (mClientErasedNum == mClientPartitionNum)){
            logger.d(stageName, "state = SKIP_TYPE.CompareErase_stages");
            skipType = ILorvevelFotaStage.SKIP_TYPE.CompareErase_stages;
        }

        else if( fotaPartitions.get(0).mIsErased && patnerPartitions.get(0).mIsErased){
            logger.d(stageName, "state = SKIP_TYPE.Compare_stages");
            skipType = ILorvevelFotaStage.SKIP_TYPE.Compare_stages;
        }


        return true;

    }

    @Override
    public final boolean parsePayloadAndCheckCompeted(int gap, byte[] payload, byte status, int resRaceId) {

        int raceInternalOffset = 0;

        // Responses of any other race type are ignored and report not completed.
        if (resRaceId != 93) {
            logger.d(stageName, "variable = raceType: " + resRaceId);
            return false;
        }

        // A non-zero status returns false and leaves the query pending.
        if (status == 0) {

            //CmdId
            //RaceType  (0x005D)
            //Status ~ flag               fixed 5 bytes
            final int variableStart = raceInternalOffset + 3 + 5;

            // role  (0x00/0x01)    fixed 1 byte
            final byte role = payload[variableStart + 0];
            logger.d(stageName, "variable = role: "  + Converter.byte2HexStr(role));


            //address (start address)   fixed 4 bytes
            final byte[] startAddress= new byte[4];
            // Payload layout from offset 8: role at 8, start address at 9 to 12, piece length at
            // 13 to 16, bit-set length at 17 and 18, bit set from 19.
            System.arraycopy(payload, variableStart + 0 + 1, startAddress, 0, startAddress.length);
            logger.d(stageName, "variable = partitionAddress: " + Converter.byte2HexStr(startAddress));

            //length of partition   fixed 4 bytes
            final byte[] partitionSize= new byte[4];
            System.arraycopy(payload, variableStart + 0 + 1 + 4, partitionSize, 0, partitionSize.length);
            logger.d(stageName, "variable = partitionLength: " + Converter.byte2HexStr(partitionSize));

            final int partitionSizeValue = Converter.bytesToInt32(partitionSize);
            // One bit per 4096-byte chunk: a 65536-byte piece gives 16 bits.
            final int partitionClusterNum = partitionSizeValue / 4096;
            logger.d(stageName, "variable = totalBitNum: " + partitionClusterNum);

            //Bit Set Length       fixed 2 bytes, one bit per 4096-byte partition.
            final byte[] bitSetLength= new byte[2];
            System.arraycopy(payload, variableStart + 0 + 1 + 4 + 4, bitSetLength, 0, bitSetLength.length);
            logger.d(stageName, "variable = eraseStatusSize: " + Converter.byte2HexStr(bitSetLength));
            // The two length bytes are passed with the second one first.
            int byteLen = Converter.bytesToU16(bitSetLength[1], bitSetLength[0]);
            logger.d(stageName, "variable = eraseStatusByteLen: " + byteLen);

            //Bit Set           byteLen bytes
            final int bitSetOffset = variableStart + 0 + 1 + 4 + 4 + 2;
            // The copy is clamped to what the payload holds and never below zero.
            final byte[] bitSet= new byte[Math.max(0, Math.min(byteLen, payload.length - bitSetOffset))];
            System.arraycopy(payload, bitSetOffset, bitSet, 0, bitSet.length);
            logger.d(stageName, "variable = eraseStatus: " + Converter.byte2HexStr(bitSet));

            //packet idx : role + address
            final String mapKey = Converter.byte2HexStr(startAddress) + Converter.byte2HexStr(role);


            RacePacket p = this.packetMap.get(mapKey);

            if (p != null) {

                // A repeat response returns before its bits are appended a second time.
                if (p.isRespStatusSuccess()) return false; //the cmd already resp.

                // update status
                p.setIsRespStatusSuccess();

                // Role 0x00 feeds the agent buffers and any other role the client buffers; pieces
                // are appended in arrival order, not sorted by address.
                if(role == 0x00) {
                    mAgentTotalBitNum += partitionClusterNum;
                    try {
                        // The catch is there because OutputStream.write(byte[]) declares
                        // IOException.
                        mAgentEraseStatus.write(bitSet);
                    } catch (IOException e) {
                        logger.e(e);
                    }
                } else {
                    mClientTotalBitNum += partitionClusterNum;
                    try {
                        mClientEraseStatus.write(bitSet);
                    } catch (IOException e) {
                        logger.e(e);
                    }
                }

                ++mResonseCounter;

                logger.d(stageName, "state = " + String.format(Locale.US, "GetPartitionEraseStatus: %d / %d",
                        mResonseCounter,
                        mInitialQueuedSize));
            }

            // Every status-0 response of this race type returns true, even one whose key matches
            // no query, though such a response adds no bits.
            return true;
        }

        return false;
    }
}
