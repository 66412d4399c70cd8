/*
 * Hashes the whole file system image with SHA-256 and asks the device for the digest of the same
 * number of bytes at the first queried partition's address, then compares the two. genRacePackets
 * stores the local digest, which parsePayloadAndCheckCompeted later checks against bytes [18..49]
 * of the answer. If the image cannot be read, the error is reported, hasError is set and no
 * command is queued.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.fota.RaceCmdGetStoragePartitionSHA256;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.libutils.Converter;
import com.lorvevel.libutils.SHA256;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Checks the file system image written to the first queried partition: the device's SHA-256 of it
 * (0x0431, role first) must equal the file's. The Relay twin checks the partner's.
 */
public class FotaStage_15_ComparePartitionFS extends FotaStage {
    /**
     * Set only by genRacePackets; it stays null when reading the image failed.
     */
    private byte[] mFileSystemBinSha256;

    public FotaStage_15_ComparePartitionFS(Lorvevel1562FotaMgr fotaMgr) {
        super(fotaMgr);
        stageName = "15_ComparePartitionFS";
        raceId = 0x431;
        raceRespType = 0x5D;
        stageEnum = FotaStageEnum.ComparePartition;
    }

    @Override
    public final void genRacePackets() {
        try (InputStream inputStream = mgr.getFotaFileSystemInputStream()) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads in 1024-byte chunks until the end of the stream, so the whole image is held in
            // memory before it is hashed.
            for (int size; (size = inputStream.read(buffer, 0, buffer.length)) != -1; ) {
                data.write(buffer, 0, size);
            }
            mFileSystemBinSha256 = SHA256.calculate(data.toByteArray());
        } catch (IOException e) {
            logger.e(stageName, String.valueOf(e.getMessage()));
            listener.notifyAppListenerError(stageEnum, FotaErrorEnum.ERROR_SHA256);
            hasError = true;
            return;
        }
        // Needs at least one queried partition; an empty array throws
        // ArrayIndexOutOfBoundsException here.
        RespQueryPartitionInfo partitionInfo = gRespQueryPartitionInfos[0];
        // The length is the image's size, so the device hashes exactly as many bytes as the file
        // holds.
        RaceCmdGetStoragePartitionSHA256 packet = new RaceCmdGetStoragePartitionSHA256(partitionInfo.Recipient,
                partitionInfo.StorageType, partitionInfo.Address,
                Converter.intToByteArray(mgr.getFotaFileSystemInputStreamSize()), true);
        packetQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    /** Answer: [7] result, [8] role, [9] storage type, [10..13] address, [14..17] length, [18..49] SHA-256. */
    @Override
    public final PacketStatusEnum parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int raceType) {
        // copyOfRange pads an answer shorter than 50 bytes with zeros, which then fails the
        // compare; an answer shorter than 18 bytes throws.
        byte[] sha256 = Arrays.copyOfRange(payload, 18, 50);
        logger.d(stageName, "resp sha256: " + Converter.byte2HexStr(sha256));
        if (!Arrays.equals(sha256, mFileSystemBinSha256)) {
            listener.notifyAppListenerError(stageEnum, FotaErrorEnum.ERROR_SHA256);
            hasError = true;
        }
        // A mismatch only sets hasError; the status goes to finishStage in either case.
        return finishStage(status);
    }
}
