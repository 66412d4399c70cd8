package com.lorvevel.libfota1568.RaceCommand.packet.fota.fotTws;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

/**
 * Prepares active FOTA on the given role (0 agent, 1 partner). The notification (0x5D) echoes the role.
 */
public class RaceCmdFotaActiveFotaPreparation extends RacePacket {
    public RaceCmdFotaActiveFotaPreparation(byte agentOrClient) {
        super(RacePacket.TYPE_CMD_NEED_RESP, 0x1C10, new byte[]{agentOrClient});
    }
}
