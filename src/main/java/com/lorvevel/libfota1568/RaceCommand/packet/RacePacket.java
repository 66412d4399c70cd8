package com.lorvevel.libfota1568.RaceCommand.packet;

/**
 * The FOTA library's packet type. Wire format, FOTA mode flag, retry and response status are the
 * base library's; the FOTA commands under packet.fota extend this class.
 */
public class RacePacket extends com.lorvevel.libbase.RaceCommand.packet.RacePacket {

    public RacePacket(byte raceType, int raceId) {
        super(raceType, raceId);
    }

    public RacePacket(byte raceType, int raceId, byte[] payload) {
        super(raceType, raceId, payload);
    }
}
