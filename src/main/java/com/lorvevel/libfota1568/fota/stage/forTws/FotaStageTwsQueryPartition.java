/*
 * Queries the partition layout of both earbuds and checks that each firmware image fits. From the
 * response it stores the storage type and the agent and partner start addresses and lengths in the
 * manager. It then reads the size of the agent and partner input streams. Using checkAgentIsRight,
 * it pairs each stream with its partition as right or left. The stage needs the agent side to be
 * known before the response arrives, and the manager's input streams must already be set.
 */
package com.lorvevel.libfota1568.fota.stage.forTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws.RaceCmdFotaTwsQueryPartition;
import com.lorvevel.libfota1568.fota.LorvevelFotaErrorEnum;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libfota1568.fota.stage.FotaStage;
import com.lorvevel.libutils.Converter;

import java.io.InputStream;

public class FotaStageTwsQueryPartition extends FotaStage {

    public FotaStageTwsQueryPartition(ILorvevelFotaMgr fotaMgr) {
        super(fotaMgr);

        expectedRaceType = 93;
        stageName = "FotaStageTwsQueryPartition";
    }


    @Override
    public final void genRacePackets() {
        logger.d("", "fota_step = TWS Query Partition Info");
        byte [] flashId = new byte[]{0};
        RacePacket racePacket = new RaceCmdFotaTwsQueryPartition(flashId);
        raceId = racePacket.getRaceId();
        packetQueue.offer(racePacket);
        packetMap.put(stageName, racePacket);
    }

    @Override
    public final boolean parsePayloadAndCheckCompeted(int raceId, byte[] payload,
                                                      byte status, int raceType) {
        // Responses of any other type are logged and ignored, so the stage keeps waiting.
        if (raceType != 93) {
            logger.d(stageName, "state = raceType: " + raceType);
            return false;
        }
        if (status != 0) {
            return false;
        }
        RacePacket packet = packetMap.get(stageName);
        // The packet is marked before parsing. A later duplicate therefore returns false and is
        // never parsed twice.
        if (packet.isRespStatusSuccess()) {
            return false;
        }
        packet.setIsRespStatusSuccess();
        /*
         Payload layout:
         [8]: storage type
         [9..12]: agent start address, [13..16]: agent length
         [18..21]: partner start address, [22..25]: partner length
         */
        int idx = 8;
        // Byte 8 holds the storage type. It goes to the manager before any check, so it is stored
        // even if the stage then fails.
        byte partitionIndex = payload[idx];
        fotaMgr.setFotaStorageType(partitionIndex);
        logger.d(stageName, "state = agent storageType: " + partitionIndex);

        byte[] temp  = new byte[4];
        // agent start address
        idx += 1;
        System.arraycopy(payload, idx, temp, 0, 4);
        idx += 4;
        // agent Partition length
        byte[] temp1  = new byte[4];
        System.arraycopy(payload, idx, temp1, 0, 4);
        // Advancing by 5 instead of 4 skips byte 17, so the partner start address is read from
        // byte 18 as the layout says.
        idx += 5;
        int agentStartAddr = Converter.bytesToInt32(temp);
        int agentLength = Converter.bytesToInt32(temp1);

        // The agent partition is accepted when the storage type is 1 or the start address is
        // nonzero. Otherwise the stage errors without parsing the partner fields.
        if(partitionIndex == 1 || agentStartAddr !=0) {
            fotaMgr.setFotaPartitionStartAddress(agentStartAddr);
            fotaMgr.setFotaPartitionLength(agentLength);
        }
        else{
            errorOccurred = true;
            return false;
        }

        //partner
        // parse partner start address
        System.arraycopy(payload, idx, temp, 0, 4);
        idx += 4;
        int partnerStartAddr = Converter.bytesToInt32(temp);

        temp  = new byte[4];
        // partner Partition length
        System.arraycopy(payload, idx, temp, 0, 4);
        int partnerLength = Converter.bytesToInt32(temp);

        fotaMgr.setFotaPartitionStartAddressPartner(partnerStartAddr);
        fotaMgr.setFotaPartitionLengthPartner(partnerLength);

        // Match partitions and bin files to the right/left earbud depending on the agent side
        InputStream agentInputStream = fotaMgr.getFotaInputStream();
        InputStream partnerInputStream = fotaMgr.getFotaInputStreamPartner();
        try {
            int availableRight, availableLeft, serviceFreeSize, partnerServiceFreeSize;
            // When the agent is the right earbud, the agent partition bounds the right image.
            // Otherwise the partner partition does. Each free size reserves 4096 bytes, so a
            // 131072-byte partition leaves 126976.
            if(fotaMgr.checkAgentIsRight()){
                serviceFreeSize =  fotaMgr.getFotaPartitionLength() - 4096;
                partnerServiceFreeSize = fotaMgr.getFotaPartitionLengthPartner() - 4096;
                availableRight = agentInputStream.available();
                availableLeft = partnerInputStream.available();
            }
            else {
                partnerServiceFreeSize =  fotaMgr.getFotaPartitionLength() - 4096;
                serviceFreeSize = fotaMgr.getFotaPartitionLengthPartner() - 4096;
                availableRight = partnerInputStream.available();
                availableLeft = agentInputStream.available();
            }
            // Sizes round up to whole 4096-byte blocks. For example, 5000 gives 5000 / 4096 + 1 =
            // 2 blocks, which is 8192, while 8192 stays 8192.
            if (availableRight % 4096 != 0) {
                availableRight = (availableRight / 4096 + 1)
                        * 4096;
            }
            if (availableLeft % 4096 != 0) {
                availableLeft = (availableLeft / 4096 + 1)
                        * 4096;
            }
            // The check is skipped when the free size is zero or negative. An image of 126977 or
            // more rounded bytes against 126976 free fails it.
            if (serviceFreeSize>0 && availableRight > serviceFreeSize ) {
                logger.e(stageName, "error = Right Bin File Size is too large");
                this.errorOccurred = true;
                this.errorCode = LorvevelFotaErrorEnum.FOTA_BIN_FILE_SIZE_TOO_LARGE;
            }
            if (partnerServiceFreeSize>0 && availableLeft > partnerServiceFreeSize ) {
                logger.e(stageName, "error = Left Bin File Size is too large");
                this.errorOccurred = true;
                this.errorCode = LorvevelFotaErrorEnum.FOTA_BIN_FILE_SIZE_TOO_LARGE;
            }
        } catch (Exception e) {
            // A failure while reading stream sizes, including a null stream, is reported as
            // EXCEPTION rather than propagated.
            logger.e(e);
            this.errorOccurred = true;
            this.errorCode = LorvevelFotaErrorEnum.EXCEPTION;
        }
        // This returns true even after a size or exception error. The failure is carried in
        // errorOccurred and errorCode, not in the return value.
        return true;
    }
}
