package com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

/**
 * Sets the flash protect bits (one byte; 0x00 unlocks). The reply (0x5B) holds only the status.
 */
public class RaceCmdFlashSetProtectBit extends RacePacket {
    public RaceCmdFlashSetProtectBit(byte[] protectBits) {
        super(RacePacket.TYPE_CMD_NEED_RESP, 0x0702, protectBits);
    }
}
