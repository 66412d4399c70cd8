/*
 * Builds one relayed erase command, id 1028, for each shared partition that has a diff image and
 * is not yet erased, and tracks each command under a key made from its address. Replies are
 * matched by reading the address back out of the payload. isCompleted finishes the stage once
 * every tracked packet is Success.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

public class FotaStage_21_EraseFlashPartitionRelay extends FotaStage {

    // used for counting response packet
    private int mInitialQueuedSize = 0;
    /**
     * mInitialQueuedSize holds the queue size right after generation, and mResonseCounter counts
     * accepted replies; both are reset at the end of genRacePackets.
     */
    private int mResonseCounter = 0;

    /**
     * The key under which the erase-command count for the partner is stored.
     */
    public int partnerId = AgentPartnerEnum.PARTNER.getId();

    public FotaStage_21_EraseFlashPartitionRelay(Lorvevel1562FotaMgr mgr) {
        super(mgr);

        stageName = "21_EraseFlashPartitionRelay";
        raceId = 3329;
        raceRespType = 93;

        relayRaceId = 1028;
        relayRaceRespType = 93;

        expectsResponse = true;
        stageEnum = FotaStageEnum.TwsErasePartition;
    }

    public final void enqueuePacket(RacePacket packet, String PartitionAddr) {
        packet = wrapPacket(packet);        // wrap temply enqueued packet
        packet.setQueryKey(PartitionAddr);
        packetQueue.offer(packet);
        // Two partitions with the same address share one map entry: the later one replaces the
        // earlier, while the queue keeps both packets.
        packetMap.put(PartitionAddr, packet);
    }

    @Override
    public final void genRacePackets() {
        RacePacket packet;

        // init
        FotaStage.setRealEraseCmdCount(partnerId, 0);

        // prepare partition info
        FotaStage.reverseSingleDeviceDiffPartitions();

        for (FotaStage.PARTITION_DATA partition_data : FotaStage.getSingleDeviceDiffPartitions()) {

            // if current partition has no diff image or already erased
            if(!partition_data.mIsDiff || partition_data.mIsErased)
                continue;

            ByteArrayOutputStream stream_out = new ByteArrayOutputStream();
            byte[] payload;

            // After the leading count byte, each query entry adds its recipient byte, its
            // storage-type byte, the raw address bytes and the length from
            // Converter.intToByteArray.
            stream_out.write(gRespQueryPartitionInfos.length);

            try {
                for (int i = 0; i < gRespQueryPartitionInfos.length; i++) {
                    stream_out.write(gRespQueryPartitionInfos[i].Recipient);
                    stream_out.write(gRespQueryPartitionInfos[i].StorageType);
                    stream_out.write(partition_data.mAddr);
                    stream_out.write(Converter.intToByteArray(partition_data.mDataLen));
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                // Returning here leaves the shared list reversed, keeps any commands already
                // queued and skips the counter reset at the end.
                return;
            }

            payload = stream_out.toByteArray();

            packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 1028);
            packet.setPayload(payload);

            // enqueue, add into map (key: partitionAddr)
            enqueuePacket(packet, Converter.byte2HexStr(partition_data.mAddr));

            // increase counter
            FotaStage.setRealEraseCmdCount(partnerId, FotaStage.getRealEraseCmdCount(partnerId) +1);
        }

        // unreverse
        FotaStage.reverseSingleDeviceDiffPartitions();

        mInitialQueuedSize = packetQueue.size();
        mResonseCounter = 0;
    }

    @Override
    public final boolean isCompleted(){
        // An empty map, as when no command was queued, passes this loop and finishes the stage at
        // once.
        for(RacePacket packet : packetMap.values() ){
            if(packet.getPacketStatusEnum() != PacketStatusEnum.Success){
                logger.d(stageName, "addr is not resp yet: " + Converter.byte2HexStr(packet.getAddr()) );
                return false;
            }
        }
        finishStage();
        return true;
    }

    @Override
    public final PacketStatusEnum parsePayloadAndCheckCompeted(int groupId, byte[] payload, byte status, int cmdType) {

        logger.d(stageName, "resp status: " + status);

        // parse from payload
        byte[] addrBytes = Arrays.copyOfRange(payload,10,14);
        String PartitionAddr = Converter.byte2HexStr(addrBytes);
        RacePacket packet = packetMap.get(PartitionAddr);

        if(packet != null) {

            if(status == 0 ||
                    status == -48 ||
                    status == -47){

                mResonseCounter ++;
                packet.setPacketStatusEnum(PacketStatusEnum.Success);

            } else{
                packet.setPacketStatusEnum(PacketStatusEnum.Error);
            }

            return packet.getPacketStatusEnum();

        } else{
            // A reply whose address matches no queued command leaves every packet unchanged and
            // reports Sent.
            return PacketStatusEnum.Sent;
        }
    }
}
