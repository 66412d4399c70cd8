/*
 * Checks RacePacket byte layouts as a plain JUnit test without Robolectric. It covers the header
 * with its little-endian length and id, the 0x10 channel bit that FOTA mode adds, and relay
 * packets that nest another packet for a destination and are unwrapped from the reply. Each
 * expected hex string is a whole raw packet.
 */
package com.lorvevel.libbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.RaceCommand.packet.mmi.RaceCmdWriteNv;
import com.lorvevel.libbase.relay.Dst;
import com.lorvevel.libbase.relay.RaceCmdRelayPass;
import com.lorvevel.libbase.relay.RelayRespExtracter;
import com.lorvevel.libutils.Converter;

import org.junit.Test;

/** The RACE wire format, FOTA mode's channel and the relay wrapping. */
public class RacePacketTest {

    @Test
    public void packetHasChannelTypeLengthIdAndPayloadLittleEndian() {
        RacePacket packet = new RacePacket((byte) 0x5A, 0x0A01, new byte[]{1, 2, 3});
        // Traced: channel 05, type 5A, length 0500 (little-endian 5 = 2 id bytes + 3 payload
        // bytes), id 010A for 0x0A01, then 01 02 03.
        assertEquals("055A0500010A010203", Converter.byte2HexStr(packet.getRaw()));
        assertTrue(packet.isNeedResp());
        assertFalse(new RacePacket((byte) 0x5C, 0x0A01).isNeedResp());
        // A lead of 0 keeps the default channel.
        assertEquals(0x05, new RacePacket((byte) 0, (byte) 0x5A, 0x0A00).getRaw()[0]);
    }

    @Test
    public void fotaModeSetsTheChannelBit() {
        RacePacket packet = new RacePacket((byte) 0x5A, 0x1C01);
        // getRawFotaMode sets the bit whatever the static flag holds; getRaw sets it only while
        // setIsFotaStarted(true) is in force.
        assertEquals(0x15, packet.getRawFotaMode()[0]);
        try {
            RacePacket.setIsFotaStarted(true);
            assertEquals(0x15, packet.getRaw()[0]);
        } finally {
            // The flag is static and shared with other tests, so it is reset in finally even when
            // an assertion fails.
            RacePacket.setIsFotaStarted(false);
        }
        assertEquals(0x05, packet.getRaw()[0]);
    }

    @Test
    public void relayWrapsTheInnerPacketAndTheAnswerUnwraps() {
        Dst partner = new Dst();
        partner.Type = 5;
        partner.Id = 1;
        RacePacket inner = new RaceCmdWriteNv(0xF2E6, new byte[]{(byte) 0xAA});
        RacePacket relay = new RaceCmdRelayPass(partner, inner);
        // Outer length 0x0D = 2 id bytes + destination 05 01 + the 9-byte inner packet. The inner
        // payload E6 F2 AA is the NV key 0xF2E6 in little-endian order, then the value.
        assertEquals("055A0D00010D0501" + "055A0500010AE6F2AA", Converter.byte2HexStr(relay.getRaw()));
        // Without a destination the stages' fallback pair is used.
        assertEquals("06FF", Converter.byte2HexStr(new RaceCmdRelayPass(null, inner).getRaw()).substring(12, 16));

        byte[] answer = Converter.hexStrToBytes("055D0B00010D0501" + "055B0300010A00");
        byte[] reply = RelayRespExtracter.extractRelayRespPacket(answer);
        assertEquals(0x5B, RelayRespExtracter.extractRaceType(reply));
        assertEquals(0x0A01, RelayRespExtracter.extractRaceId(reply));
        // The extracted reply is 05 5B 03 00 01 0A 00: type 0x5B, id 0x0A01, and status 0 right
        // after the id.
        assertEquals(0, RelayRespExtracter.extractStatus(reply));
        // Ids 0x0900 and 0x0901 carry their status at [8].
        byte[] odd = Converter.hexStrToBytes("055B05000009AABB07");
        // Indexing 05 5B 05 00 00 09 AA BB 07 gives 07 at byte 8, past the two bytes AA BB that
        // follow id 0x0900.
        assertEquals(7, RelayRespExtracter.extractStatus(odd));
        assertArrayEquals(new byte[]{5, 1}, partner.toRaw());
    }
}
