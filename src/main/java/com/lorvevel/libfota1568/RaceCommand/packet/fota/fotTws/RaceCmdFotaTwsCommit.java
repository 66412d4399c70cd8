package com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

/**
 * Commits the new firmware on both earbuds, which then reboot.
 */
public class RaceCmdFotaTwsCommit extends RacePacket {
    public RaceCmdFotaTwsCommit() {
        super(RacePacket.TYPE_CMD_NEED_RESP, 0x1C06);
    }
}
