/*
 * Queries partition layout over relay, decides whether the file system needs updating, and checks
 * that the file-system image fits. createRacePacket serialises the QueryPartitionInfo entries.
 * applyPartitionInfo parses the reply into gRespQueryPartitionInfos and sets
 * setNeedToUpdateFileSystem. parsePayloadAndCheckCompeted then compares each partition 1 length
 * with mFotaFileSystemInputStreamSize from the manager, and a size error replaces the status
 * passed to finishStage.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FotaStage_00_QueryPartitionInfoRelay extends FotaStage {
    private QueryPartitionInfo[] mQueryPartitionInfos;
    /**
     * Kept so the response check can read mFotaFileSystemInputStreamSize from the manager.
     */
    private Lorvevel1562FotaMgr mMgr;

    public FotaStage_00_QueryPartitionInfoRelay(Lorvevel1562FotaMgr fotaMgr, QueryPartitionInfo[] queryPartitionInfos) {
        super( fotaMgr );
        this.stageName = "00_QueryPartitionInfoRelay";
        this.raceId = 3329;
        this.raceRespType = 93;
        this.relayRaceId = 7168;
        this.relayRaceRespType = 93;
        this.isRelay = true;
        this.mQueryPartitionInfos = queryPartitionInfos;
        this.mMgr = fotaMgr;
    }

    public final RacePacket createRacePacket() throws IOException {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // The payload is one count byte followed by each entry's raw bytes. Only the low 8 bits of
        // the count are written.
        outputStream.write(mQueryPartitionInfos.length);

        for (int i = 0; i < mQueryPartitionInfos.length; i++) {
            outputStream.write(mQueryPartitionInfos[i].toRaw());
        }

        byte[] payload = outputStream.toByteArray();

        return new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 7168, payload);
    }

    final public void applyPartitionInfo(byte[] payload) {
        RespQueryPartitionInfo[] respQueryPartitionInfos = RespQueryPartitionInfo.extractRespPartitionInfo(payload);
        // Replaces the inherited gRespQueryPartitionInfos on every response, so the size check below sees
        // only this reply.
        gRespQueryPartitionInfos = respQueryPartitionInfos;

        // The flag changes only for a reply with exactly two entries. Any other count leaves the
        // earlier value in fotaData.
        if (gRespQueryPartitionInfos.length == 2) {
            RespQueryPartitionInfo A = gRespQueryPartitionInfos[0];
            RespQueryPartitionInfo B = gRespQueryPartitionInfos[1];

            // Two entries with Recipient -1 at the same address set the flag true, for example
            // both at 0x00200000. Different addresses, or any other recipient, set it false.
            if (A.Recipient == -1 && B.Recipient == -1) {
                int addressA = Converter.bytesToInt32(A.Address);
                int addressB = Converter.bytesToInt32(B.Address);

                if (addressA == addressB) {
                    this.fotaData.setNeedToUpdateFileSystem(true);
                    return;
                }
            }

            this.fotaData.setNeedToUpdateFileSystem(false);
        }
    }

    final public void enqueuePacket(RacePacket packet) {
        RacePacket wrapPacket = wrapPacket(packet);
        packetQueue.offer(wrapPacket);
        packetMap.put(stageName, wrapPacket);
    }


    @Override
    final public void genRacePackets() {

        RacePacket racePacket = null;

        try {
            racePacket = createRacePacket();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        enqueuePacket(racePacket);
    }


    @Override
    final public PacketStatusEnum parsePayloadAndCheckCompeted(int checksum, byte[] payload, byte statusByte,
                                                            int payloadLen) {

        logger.d(stageName, "resp status: " + statusByte);

        applyPartitionInfo(payload);

        // Check whether filesystem is out of range
        for (int i = 0; i < gRespQueryPartitionInfos.length; i++) {
            RespQueryPartitionInfo partitionInfo = gRespQueryPartitionInfos[i];

            // Every entry with PartitionID 1 is checked, so one too-small partition among several
            // still fails the stage.
            if (partitionInfo.PartitionID == 1) {

                int partitionSize = Converter.bytesToInt32(partitionInfo.Length);

                // For example, an image of 0x30000 bytes against a Length of 0x20000 fails with
                // FILESYSTEM_SIZE_FAIL, while an equal size passes.
                if (mMgr.mFotaFileSystemInputStreamSize > partitionSize) {
                    logger.d(stageName, "mFotaFileSystemInputStreamSize size " + mMgr.mFotaFileSystemInputStreamSize + " > " + partitionSize);
                    FotaErrorEnum errorEnum = FotaErrorEnum.FILESYSTEM_SIZE_FAIL;
                    // The error's ordinal takes the place of the device status, so finishStage
                    // reports the size failure.
                    statusByte = (byte)errorEnum.ordinal();
                    errorCode = errorEnum;
                }

            }
        }



        return finishStage(statusByte);
    }
}
