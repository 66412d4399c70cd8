package com.lorvevel.libfota1568.RaceCommand.packet.fota;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

/**
 * Asks which 4096-byte partitions of a flash range are erased: storage type, role, address[4],
 * length[4]. The reply (0x5D) echoes storage type, role, address and length, then a bit count in bytes (2,
 * little-endian) and one bit per partition, most significant bit first.
 */
public class RaceCmdStorageGetPartitionErasedStatus extends RacePacket {
    public RaceCmdStorageGetPartitionErasedStatus(byte role, byte storageType, byte[] address, byte[] length) {
        super(RacePacket.TYPE_CMD_NEED_RESP, 0x0433, new byte[]{storageType, role,
                address[0], address[1], address[2], address[3],
                length[0], length[1], length[2], length[3]});
        setAddr(address);
    }
}
