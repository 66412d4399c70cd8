/*
 * Checks that a partition on the device holds the same file-system image as the update package.
 * genRacePackets reads the whole image from the manager's stream and stores its SHA-256 digest in
 * a field. It then queues one wrapped request for the digest of the partition described by the
 * first inherited partition-info entry, sized to the image length. When the response arrives,
 * parsePayloadAndCheckCompeted takes the device digest from the packet and compares it with the
 * stored one, so genRacePackets must run first.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.RaceCommand.packet.fota.RaceCmdGetStoragePartitionSHA256;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.libutils.Converter;
import com.lorvevel.libutils.SHA256;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class FotaStage_25_ComparePartitionFSRelay extends FotaStage {
    /**
     * Digest of the local image, set in genRacePackets and read when the response is parsed; it
     * stays null if reading the image failed.
     */
    private byte[] mFileSystemBinSha256;
    public File file;

    public FotaStage_25_ComparePartitionFSRelay(Lorvevel1562FotaMgr fotaMgr) {
        super(fotaMgr);

        this.stageName = "25_ComparePartitionFSRelay";
        this.raceId = 0xD01;
        this.raceRespType = 0x5D;
        this.relayRaceId = 0x431;
        this.relayRaceRespType = 0x5D;
        this.expectsResponse = true;
        this.stageEnum = FotaStageEnum.ComparePartition;
    }

    public FotaStage_25_ComparePartitionFSRelay(Lorvevel1562FotaMgr fotaMgr, File file) {
        super(fotaMgr);

        this.stageName = "25_ComparePartitionFSRelay";
        this.raceId = 0xD01;
        this.raceRespType = 0x5D;
        this.relayRaceId = 0x431;
        this.relayRaceRespType = 0x5D;
        this.expectsResponse = true;
        this.stageEnum = FotaStageEnum.ComparePartition;

        this.file = file;
    }

    /**
     * Wraps the packet before queuing it and records it under the stage name, so a second call
     * replaces the map entry while both packets stay in the queue.
     */
    public final void enqueueRacePacket(RacePacket packet) {
        packet = wrapPacket(packet);
        packetQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public final void genRacePackets() {
        logger.d(stageName, "genRacePackets()");

        try {
            InputStream inputStream = mgr.getFotaFileSystemInputStream();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int size;
            // Copies in 1024-byte chunks until read returns -1, so the whole image is held in
            // memory before it is hashed.
            while ((size = inputStream.read(buffer, 0, buffer.length)) != -1) {
                byteArrayOutputStream.write(buffer, 0, size);
            }
            inputStream.close();
            byte[] data = byteArrayOutputStream.toByteArray();
            logger.d(stageName, "file data size = " + data.length);

            mFileSystemBinSha256 = SHA256.calculate(data);

            byteArrayOutputStream.close();

            logger.d(stageName, "FileSystem Bin SHA256" + Converter.byte2HexStr(mFileSystemBinSha256));
        } catch (IOException e) {
            logger.e(stageName, e.getMessage());
            listener.notifyAppListenerError(stageEnum, FotaErrorEnum.ERROR_SHA256);
            hasError = true;
            return;
        }

        // Only the first entry is used; its recipient, storage type and address select the
        // partition the device hashes.
        RespQueryPartitionInfo partitionInfo = gRespQueryPartitionInfos[0];

        // The length is the manager's stream size converted to bytes, so the device hashes as many
        // bytes as the local image holds.
        enqueueRacePacket(
            new RaceCmdGetStoragePartitionSHA256(
                partitionInfo.Recipient,
                partitionInfo.StorageType,
                partitionInfo.Address,
                Converter.intToByteArray(mgr.getFotaFileSystemInputStreamSize()),
                true
            )
        );
    }

    @Override
    public final PacketStatusEnum parsePayloadAndCheckCompeted(int cmdId, byte[] checkId, byte result, int payloadLength) {
        // Response layout: result at 7, role at 8, storage type at 9, then address, length and SHA-256 digest
        byte resultCode = checkId[7];
        byte role = checkId[8];
        byte storageType = checkId[9];
        // Fields have fixed sizes: four address bytes from 10, four length bytes from 14 and 32
        // digest bytes from 18 to 49, so checkId must hold at least 50 bytes.
        byte[] addr = new byte[4];
        System.arraycopy(checkId, 10, addr, 0, 4);
        byte[] length = new byte[4];
        System.arraycopy(checkId, 14, length, 0, 4);
        byte[] sha256 = new byte[32];
        System.arraycopy(checkId, 18, sha256, 0, 32);

        logger.d(stageName, "resp storageType " + Converter.byte2HexStr(storageType));
        logger.d(stageName, "resp role: " + Converter.byte2HexStr(role));
        logger.d(stageName, "resp partitionAddress: " + Converter.byte2HexStr(addr));
        logger.d(stageName, "resp partitionLength: " + Converter.byte2HexStr(length));
        logger.d(stageName, "resp sha256: " + Converter.byte2HexStr(sha256));

        // A null local digest also counts as a mismatch; a mismatch notifies the app and flags an
        // error, yet the stage still ends through finishStage with the response result.
        if (!Arrays.equals(sha256, mFileSystemBinSha256)) {
            listener.notifyAppListenerError(stageEnum, FotaErrorEnum.ERROR_SHA256);
            hasError = true;
        }

        return finishStage((result));
    }
}
