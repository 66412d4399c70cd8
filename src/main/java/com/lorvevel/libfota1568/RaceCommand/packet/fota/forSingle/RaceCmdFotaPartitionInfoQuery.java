package com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

/**
 * Asks for the FOTA partition. The reply (0x5B) holds partition id, storage type, start address[4] and length[4].
 */
public class RaceCmdFotaPartitionInfoQuery extends RacePacket {
    public RaceCmdFotaPartitionInfoQuery(byte[] payload) {
        super(RacePacket.TYPE_CMD_NEED_RESP, 0x1C00, payload);
    }
}
