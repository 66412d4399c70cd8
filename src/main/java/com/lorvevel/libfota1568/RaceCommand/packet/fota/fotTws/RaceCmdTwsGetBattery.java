package com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

/**
 * Asks a role's battery level. The notification (0x5D) holds role and level; status 2 means the check is not needed.
 */
public class RaceCmdTwsGetBattery extends RacePacket {
    public RaceCmdTwsGetBattery(byte[] role) {
        super(RacePacket.TYPE_CMD_NEED_RESP, 0x1C0C, role);
    }
}
