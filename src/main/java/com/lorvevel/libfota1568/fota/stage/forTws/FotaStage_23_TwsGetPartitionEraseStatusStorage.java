/*
 * Reads one firmware stream in 4096-byte chunks and records each chunk under its flash address in
 * both the left and the right TWS diff-partition maps. It then queues two erase-status queries
 * over the same range, one for role 0x00 and one for role 0x01. Each response is matched to its
 * query by a key made of the address hex plus the role hex, and its bit set marks every chunk of
 * one map as erased or not. Once both queries have answered, isCompleted picks a skip type for
 * later stages from the erased counts. genRacePackets must run first, since it builds the maps and
 * the keys that responses are looked up by.
 */
package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.RaceCmdStorageGetPartitionErasedStatus;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libfota1568.fota.stage.ILorvevelFotaStage;
import com.lorvevel.libutils.Converter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class FotaStage_23_TwsGetPartitionEraseStatusStorage extends FotaStage {


    /**
     * Queue length right after genRacePackets; it is only printed next to mResonseCounter in
     * progress logs.
     */
    private int mInitialQueuedSize = 0;
    private int mResonseCounter = 0;


    /**
     * Keys under which the two queries sit in packetMap, each the start address hex followed by
     * the role hex; parsePayloadAndCheckCompeted rebuilds the same string from every response.
     */
    private String mAgentCmd_mapKey;
    private String mClientCmd_mapKey;

    private byte[] mAgentEraseStatus;
    private byte[] mClientEraseStatus;

    /**
     * Chunk count and erased-chunk count per role, assigned by the response for that role and
     * compared in isCompleted.
     */
    private int mAgentPartitionNum;
    private int mClientPartitionNum;

    private int mAgentErasedNum;
    private int mClientErasedNum;


    public FotaStage_23_TwsGetPartitionEraseStatusStorage(ILorvevelFotaMgr fotaMgr) {
        super(fotaMgr);
        raceId = 1075;
        expectedRaceType = 93;
        stageName = "23_TwsGetEraseStatus";
    }

    @Override
    public final void genRacePackets() {

        logger.d("", "fota_step = TWS Get Partition Erase Status");

        // The start address is encoded once here for the query keys and packets; start_address
        // itself is advanced per chunk below.
        int start_address = fotaMgr.getFotaPartitionStartAddress();
        byte[] partition_address = Converter.intToByteArray(start_address);
        String partition_address_str = Converter.byte2HexStr(partition_address);


        InputStream fotaStream = fotaMgr.getFotaInputStream();

        FotaStage.newTwsLeftDeviceDiffPartitions();
        FotaStage.newTwsRightDeviceDiffPartitions();

        byte[] buffer = new byte[4096];
        Arrays.fill(buffer, (byte) 0xFF);

        int total_bytes_read = 0; //from InputStream

        try {
            while (true) {

                int bytes_read = fotaStream.read(buffer);

                if (bytes_read != -1) {

                    // A whole 4096 is counted per read even when bytes_read is smaller, so the
                    // queried length is the chunk count times 4096; a 10000-byte stream read as
                    // 4096, 4096 and 1808 gives three chunks and a length of 12288.
                    total_bytes_read += 4096;

                    byte[] partition_address_byte = Converter.intToByteArray(start_address);
                    String mapKey = Converter.byte2HexStr(partition_address_byte);
                    // Both maps get an entry at the same address, so left and right are built from
                    // the one stream and end up the same size.
                    FotaStage.putTwsLeftDeviceDiffPartition(mapKey,
                            new PARTITION_DATA(partition_address_byte, buffer, bytes_read));
                    FotaStage.putTwsRightDeviceDiffPartition(mapKey,
                            new PARTITION_DATA(partition_address_byte, buffer, bytes_read));
                    start_address += 4096;

                } else {//last packet


                    //CMD AgentFwUsed
/*我們要用的 partition number  和  end address可以根據 input stream來判斷*/
                    byte[] count_total_bytes = Converter.intToByteArray(total_bytes_read);
                    // The two queries cover the same address and length and differ only in the
                    // role byte, which also keeps their keys apart.
                    final byte agentRole = 0x00;
                    mAgentCmd_mapKey = partition_address_str + Converter.byte2HexStr(agentRole);
                    RacePacket packetRight = new RaceCmdStorageGetPartitionErasedStatus(
                            agentRole, fotaMgr.getFotaStorageType(), partition_address, count_total_bytes);
                    packetQueue.offer(packetRight);
                    packetMap.put(mAgentCmd_mapKey, packetRight);

                    //CMD ClientFwUsed
                    /*我們要用的 partition number  和  end address可以根據 input stream來判斷*/
                    final byte clientRole = 0x01;
                    mClientCmd_mapKey = partition_address_str + Converter.byte2HexStr(clientRole);
                    RacePacket LeftPacket = new RaceCmdStorageGetPartitionErasedStatus(
                            clientRole, fotaMgr.getFotaStorageType(), partition_address, count_total_bytes);
                    packetQueue.offer(LeftPacket);
                    packetMap.put(mClientCmd_mapKey, LeftPacket);

                    break;
                }

            }
        } catch (IOException ex) {
            // On a read error nothing is queued and the counts below stay unset; isCompleted keeps
            // returning false while packetMap is empty.
            logger.e(ex);
            return;
        }

        mInitialQueuedSize = packetQueue.size();
        mResonseCounter = 0;


        gTotalEraseCmdCount = FotaStage.getTwsLeftDeviceDiffPartitions().values().size();
        // Ceiling division of chunk count times 16 by gPageCountOfWriteCmd: 3 chunks give 48, and
        // with gPageCountOfWriteCmd of 5 that is 9 plus one for the remainder 3, so 10.
        gTotalWriteCmdCount = (gTotalEraseCmdCount * 16 / gPageCountOfWriteCmd);
        if ((gTotalEraseCmdCount * 16) % gPageCountOfWriteCmd != 0) {
            gTotalWriteCmdCount++;
        }


        // Same rounding for the right map, which holds the same number of chunks as the left here.
        gTotalRelayEraseCmdCount = FotaStage.getTwsRightDeviceDiffPartitions().values().size();
        gTotalRelayWriteCmdCount = (gTotalRelayEraseCmdCount * 16 / gPageCountOfWriteCmd);
        if ((gTotalRelayEraseCmdCount * 16) % gPageCountOfWriteCmd != 0) {
            gTotalRelayWriteCmdCount++;
        }

        logger.d(stageName, "state = mInitialQueuedSize: " + mInitialQueuedSize);


    }

    @Override
    public final boolean isCompleted() {
        // An empty map means genRacePackets queued nothing, so the stage is not done.
        if (this.packetMap.isEmpty()) {
            return false;
        }
        for (RacePacket p : this.packetMap.values()) {
            if (!p.isRespStatusSuccess()) {
                return false;
            }
        }

        logger.d(stageName, "state = all resp collected");

        List<PARTITION_DATA> fotaPartitions = new ArrayList<>(FotaStage.getTwsLeftDeviceDiffPartitions().values());
        List<PARTITION_DATA> patnerPartitions = new ArrayList<>(FotaStage.getTwsRightDeviceDiffPartitions().values());

        // If every chunk of both roles is already erased, both the compare and erase stages are
        // skipped; with empty maps both counts are zero, this branch is taken and get(0) below is
        // not reached.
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
            logger.d(stageName, "state = raceType: " + resRaceId);
            return false;
        }

        boolean result = false;
        // A non-zero status returns false without marking any query, so the query stays pending.
        if (status == 0) {

            //CmdId
            //RaceType  (0x005D)
            //Status ~ flag               fixed 5 bytes
            final int variableStart = raceInternalOffset + 3 + 5;

            // role  (0x00/0x01)    fixed 1 byte
            final byte role = payload[variableStart + 0];
            logger.d(stageName, "state = role: "  + Converter.byte2HexStr(role));


            //address (start address)   fixed 4 bytes
            final byte[] startAddress= new byte[4];
            // Payload layout from offset 8: role at 8, start address at 9 to 12, partition length
            // at 13 to 16, bit-set length at 17 and 18, bit set from 19.
            System.arraycopy(payload, variableStart + 0 + 1, startAddress, 0, startAddress.length);
            logger.d(stageName, "state = partitionAddress: " + Converter.byte2HexStr(startAddress));

            //length of partition   fixed 4 bytes
            final byte[] partitionSize= new byte[4];
            System.arraycopy(payload, variableStart + 0 + 1 + 4, partitionSize, 0, partitionSize.length);
            logger.d(stageName, "state = partitionLength: " + Converter.byte2HexStr(partitionSize));

            final int partitionSizeValue = Converter.bytesToInt32(partitionSize);
            // One bit per 4096-byte chunk, so a length of 12288 gives 3 bits.
            final int partitionClusterNum = partitionSizeValue / 4096;
            logger.d(stageName, "state = totalBitNum: " + partitionClusterNum);

            //Bit Set Length       fixed 2 bytes, one bit per 4096-byte partition.
            final byte[] bitSetLength= new byte[2];
            System.arraycopy(payload, variableStart + 0 + 1 + 4 + 4, bitSetLength, 0, bitSetLength.length);
            logger.d(stageName, "state = eraseStatusSize: " + Converter.byte2HexStr(bitSetLength));
            // The two length bytes are passed with the second one first.
            int byteLen = Converter.bytesToU16(bitSetLength[1], bitSetLength[0]);
            logger.d(stageName, "state = eraseStatusByteLen: " + byteLen);

            //Bit Set           byteLen bytes
            final int bitSetOffset = variableStart + 0 + 1 + 4 + 4 + 2;
            // The copy is clamped to what the payload holds and never below zero: byteLen 4 with
            // only 2 bytes after offset 19 copies 2 bytes.
            final byte[] bitSet= new byte[Math.max(0, Math.min(byteLen, payload.length - bitSetOffset))];
            System.arraycopy(payload, bitSetOffset, bitSet, 0, bitSet.length);
            logger.d(stageName, "state = eraseStatus: " + Converter.byte2HexStr(bitSet));

            //packet idx : role + address
            final String mapKey = Converter.byte2HexStr(startAddress) + Converter.byte2HexStr(role);

            logger.d(stageName,"state = mapKey: " + mapKey);

            RacePacket p = this.packetMap.get(mapKey);

            // A response with no matching query is not counted, but its bits are still decoded
            // below.
            if (p != null) {

                // A repeat response returns before its bits are decoded again.
                if (p.isRespStatusSuccess()) return false; //the cmd already resp.

                // update status
                p.setIsRespStatusSuccess();
                mResonseCounter++;

                logger.d(stageName, "state = " + String.format(Locale.US, "GetPartitionEraseStatus: %d / %d",
                        mResonseCounter,
                        mInitialQueuedSize));
            }

            // The XOR gives role 0x00 the map on the agent's side: agent on the right makes true ^
            // true = false, the right map; agent on the left makes false ^ true, the left map.
            // Role 0x01 gets the other map.
            HashMap<String, PARTITION_DATA> partitionsMap_byRole = fotaMgr.checkAgentIsRight() ^ (role == 0x00) ? FotaStage.getTwsLeftDeviceDiffPartitions() : FotaStage.getTwsRightDeviceDiffPartitions();
            ArrayList<PARTITION_DATA> partitions_byRole = new ArrayList<PARTITION_DATA>(partitionsMap_byRole.values());

            int thisRoleErasedPartitionCounter = 0;
            // No more bits are decoded than the least of the reported chunk count, the bits
            // received and the chunks in the map.
            final int checkedBitNum = Math.min(partitionClusterNum,
                    Math.min(bitSet.length * 8, partitions_byRole.size()));
            for(int k = 0; k< checkedBitNum ; k++) {
                int b = (k / 8);
                // Bits are read most significant first: chunk 0 is bit 0x80 of byte 0, chunk 9 is
                // bit 0x40 of byte 1.
                int c = 0x80 >> (k % 8);
                boolean isErased = (bitSet[b] & c) == c;
                // Bit k is applied to the k-th value in the map's iteration order.
                partitions_byRole.get(k).mIsErased = isErased;
                if (isErased) { thisRoleErasedPartitionCounter++; }
                logger.d(stageName,"state = partition " + k + " isErased: "  + isErased);

            }

            // Totals are assigned, not summed; each role has one query in this stage.
            if(role == 0x00){
                mAgentPartitionNum = partitionsMap_byRole.size();
                mAgentErasedNum = thisRoleErasedPartitionCounter;
            }else{
                mClientPartitionNum = partitionsMap_byRole.size();
                mClientErasedNum = thisRoleErasedPartitionCounter;
            }

            // true only says this response was parsed; whether the stage is finished is decided by
            // isCompleted.
            result = true;
        }

        return result;
    }
}
