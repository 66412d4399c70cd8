package com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

/**
 * Asks for the FOTA state the device keeps (two bytes, little-endian, in the 0x5B reply).
 */
public class RaceCmdQueryState extends RacePacket {
    public RaceCmdQueryState() {
        super(RacePacket.TYPE_CMD_NEED_RESP, 0x1C04);
    }
}
