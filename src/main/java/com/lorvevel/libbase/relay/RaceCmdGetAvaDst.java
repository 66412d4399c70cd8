package com.lorvevel.libbase.relay;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;

/** Asks for the available relay destinations; the reply lists (Type, Id) pairs from [6]. */
public class RaceCmdGetAvaDst extends RacePacket {
    public RaceCmdGetAvaDst() {
        super(TYPE_CMD_NEED_RESP, 0x0D00);
    }
}
