package com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

/**
 * Asks which side the agent is on. The reply (0x5B) holds 0x01 when the agent is the right earbud.
 */
public class RaceCmdCheckAgentChannel extends RacePacket {
    public RaceCmdCheckAgentChannel() {
        super(RacePacket.TYPE_CMD_NEED_RESP, 0x1C0F);
    }
}
