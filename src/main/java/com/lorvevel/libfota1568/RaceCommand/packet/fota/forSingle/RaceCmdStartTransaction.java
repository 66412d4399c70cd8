package com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

/**
 * Opens a FOTA transaction on the agent. The reply (0x5B) holds only the status.
 */
public class RaceCmdStartTransaction extends RacePacket {
    public RaceCmdStartTransaction() {
        super(RacePacket.TYPE_CMD_NEED_RESP, 0x1C0A);
    }
}
