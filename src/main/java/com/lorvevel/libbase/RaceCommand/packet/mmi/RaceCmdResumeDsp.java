/*
 * Packet with race id 0x0E02 and no payload, needing a reply.
 */
package com.lorvevel.libbase.RaceCommand.packet.mmi;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;

public class RaceCmdResumeDsp extends RacePacket {
    public RaceCmdResumeDsp() {
        super(TYPE_CMD_NEED_RESP, 0x0E02);
    }
}
