/*
 * Packet with race id 0x0E01 and no payload, needing a reply.
 */
package com.lorvevel.libbase.RaceCommand.packet.mmi;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;

public class RaceCmdSuspendDsp extends RacePacket {
    public RaceCmdSuspendDsp() {
        super(TYPE_CMD_NEED_RESP, 0x0E01);
    }
}
