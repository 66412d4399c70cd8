/*
 * Packet with race id 0x0A01 that carries the NV key and its value, needing a reply.
 */
package com.lorvevel.libbase.RaceCommand.packet.mmi;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libutils.Converter;
import com.lorvevel.libutils.ContentConcatenater;

/** Writes a whole NV key: payload = key (little-endian) + value. */
public class RaceCmdWriteNv extends RacePacket {
    public RaceCmdWriteNv(int nvKey, byte[] value) {
        // The key is cut to 16 bits, so 0x1F0A01 is sent as 0x0A01.
        super(TYPE_CMD_NEED_RESP, 0x0A01,
                ContentConcatenater.concatenateByteArrays(Converter.shortToBytes((short) nvKey), value));
    }
}
