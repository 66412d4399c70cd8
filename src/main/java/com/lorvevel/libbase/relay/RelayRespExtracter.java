package com.lorvevel.libbase.relay;

import com.lorvevel.libutils.Converter;

import java.util.Arrays;

/**
 * Reads a relayed answer: the outer 0x0D01 packet holds [6] Type, [7] Id, then the inner packet
 * from [8].
 */
public class RelayRespExtracter {

    public static byte[] extractRelayRespPacket(byte[] relayPacket) {
        return Arrays.copyOfRange(relayPacket, 8, relayPacket.length);
    }

    public static byte extractRaceType(byte[] packet) {
        return packet[1];
    }

    public static int extractRaceId(byte[] packet) {
        return Converter.bytesToU16(packet[5], packet[4]);
    }

    /** The status byte: [6], or [8] for ids 0x0900 and 0x0901. */
    public static byte extractStatus(int raceId, byte[] packet) {
        return (raceId == 0x0900 || raceId == 0x0901) ? packet[8] : packet[6];
    }

    public static byte extractStatus(byte[] packet) {
        return extractStatus(extractRaceId(packet), packet);
    }
}
