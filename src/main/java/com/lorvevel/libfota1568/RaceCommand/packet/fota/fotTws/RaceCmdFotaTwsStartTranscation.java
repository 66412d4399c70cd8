package com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

/**
 * Opens a FOTA transaction on the partner. The notification (0x5D) holds only the status.
 */
public class RaceCmdFotaTwsStartTranscation extends RacePacket {
    public RaceCmdFotaTwsStartTranscation() {
        super(RacePacket.TYPE_CMD_NEED_RESP, 0x1C0B);
    }
}
