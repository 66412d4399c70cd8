package com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

/**
 * Writes the FOTA state of both earbuds (agent state[2], partner state[2]).
 */
public class RaceCmdFotaTwsWriteState extends RacePacket {
    public RaceCmdFotaTwsWriteState(byte[] states) {
        super(RacePacket.TYPE_CMD_NEED_RESP, 0x1C07, states);
    }
}
