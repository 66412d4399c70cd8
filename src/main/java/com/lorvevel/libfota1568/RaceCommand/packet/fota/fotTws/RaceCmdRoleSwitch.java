package com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

/**
 * Asks the agent to hand its role to the partner. The handover ends with a 0x0900 notification.
 */
public class RaceCmdRoleSwitch extends RacePacket {
    public RaceCmdRoleSwitch() {
        super(RacePacket.TYPE_CMD_NEED_RESP, 0x1C0E);
    }
}
