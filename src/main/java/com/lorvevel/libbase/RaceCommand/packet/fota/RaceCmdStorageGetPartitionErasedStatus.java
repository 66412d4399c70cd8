package com.lorvevel.libbase.RaceCommand.packet.fota;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;

/**
 * Asks which 4 KB blocks of a flash range are erased. Payload: storage type, role, address[4],
 * length[4]. The answer is a 0x5D notification with one bit per block.
 */
public class RaceCmdStorageGetPartitionErasedStatus extends RacePacket {
    public RaceCmdStorageGetPartitionErasedStatus(byte role, byte storageType, byte[] partitionAddress, byte[] partitionLength) {
        super(TYPE_CMD_NEED_RESP, 0x0433,
                StoragePayload.build(role, storageType, partitionAddress, partitionLength, false));
        setAddr(partitionAddress);
    }
}
