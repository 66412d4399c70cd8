package com.lorvevel.libbase.relay;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;

/**
 * Relays a packet to the partner: payload = destination Type, Id, then the inner packet's bytes.
 * The partner's answer comes back as a 0x5D 0x0D01 notification wrapping its reply.
 */
public class RaceCmdRelayPass extends RacePacket {
    public RaceCmdRelayPass(Dst dst, RacePacket packet) {
        super(TYPE_CMD_NEED_RESP, 0x0D01);
        byte[] inner = packet.getRaw();
        byte[] payload = new byte[2 + inner.length];
        // With no destination known yet, the type 6 / id -1 pair the stages fall back to is used.
        payload[0] = dst == null ? 6 : dst.Type;
        payload[1] = dst == null ? (byte) -1 : dst.Id;
        System.arraycopy(inner, 0, payload, 2, inner.length);
        setPayload(payload);
    }
}
