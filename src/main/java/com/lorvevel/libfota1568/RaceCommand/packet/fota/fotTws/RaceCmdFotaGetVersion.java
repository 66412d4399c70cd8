package com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

/**
 * Asks for a role's firmware version. The notification (0x5D) holds role, length and the version's ASCII bytes.
 */
public class RaceCmdFotaGetVersion extends RacePacket {
    public RaceCmdFotaGetVersion(byte[] role) {
        super(RacePacket.TYPE_CMD_NEED_RESP, 0x1C0D, role);
    }
}
