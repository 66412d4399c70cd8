package com.lorvevel.libbase.RaceCommand.packet.fota;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;

/**
 * Asks for the SHA-256 of a flash range. Payload: storage type, role, address[4], length[4]
 * (role first when roleFirst). The answer is a 0x5D notification.
 */
public class RaceCmdGetStoragePartitionSHA256 extends RacePacket {
    private final byte mRole;

    public RaceCmdGetStoragePartitionSHA256(byte role, byte storageType, byte[] partitionAddress, byte[] partitionLength) {
        this(role, storageType, partitionAddress, partitionLength, false);
    }

    public RaceCmdGetStoragePartitionSHA256(byte role, byte storageType, byte[] partitionAddress, byte[] partitionLength, boolean roleFirst) {
        super(TYPE_CMD_NEED_RESP, 0x0431,
                StoragePayload.build(role, storageType, partitionAddress, partitionLength, roleFirst));
        setAddr(partitionAddress);
        mRole = role;
    }

    public final byte getRole() {
        return mRole;
    }
}
