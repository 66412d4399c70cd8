package com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

/**
 * Asks both earbuds for their FOTA partition. The notification (0x5D) holds, per role, role, partition id, storage type, start address[4] and length[4].
 */
public class RaceCmdFotaTwsQueryPartition extends RacePacket {
    public RaceCmdFotaTwsQueryPartition(byte[] payload) {
        super(RacePacket.TYPE_CMD_NEED_RESP, 0x1C09, payload);
    }
}
