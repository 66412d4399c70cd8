package com.lorvevel.libfota1568.RaceCommand.packet.fota;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

/**
 * Asks for the SHA-256 of a flash range: storage type, role, address[4], length[4]. The reply
 * (0x5D) echoes storage type, role, address and length and then holds the 32-byte digest.
 */
public class RaceCmdGetStoragePartitionSHA256 extends RacePacket {
    public RaceCmdGetStoragePartitionSHA256(byte role, byte storageType, byte[] address, byte[] length) {
        super(RacePacket.TYPE_CMD_NEED_RESP, 0x0431, new byte[]{storageType, role,
                address[0], address[1], address[2], address[3],
                length[0], length[1], length[2], length[3]});
        setAddr(address);
    }
}
