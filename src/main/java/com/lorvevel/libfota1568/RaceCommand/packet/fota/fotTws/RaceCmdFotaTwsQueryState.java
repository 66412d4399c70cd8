package com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

/**
 * Asks both earbuds for their FOTA state. The notification (0x5D) holds the agent's and then the partner's state, two bytes each.
 */
public class RaceCmdFotaTwsQueryState extends RacePacket {
    public RaceCmdFotaTwsQueryState() {
        super(RacePacket.TYPE_CMD_NEED_RESP, 0x1C12);
    }
}
