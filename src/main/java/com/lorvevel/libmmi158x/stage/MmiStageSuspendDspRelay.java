/*
 * Sends the suspend-DSP command to the peer device by wrapping an empty inner packet in a relay
 * packet, and reports the result as the partner's. The wrapped packet is queued and stored under
 * logTag so that parsePayloadAndCheckCompeted can find it and mark it successful when a reply
 * arrives.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;

public class MmiStageSuspendDspRelay extends MmiStage {
    public MmiStageSuspendDspRelay(LorvevelMmiMgr158x mgr) {
        super(mgr);

        raceId = 0x0d01;
        raceType = 0x5d;

        // The inner command id matches the id used by the direct suspend stage, and the outer
        // raceId matches the one used by the key-map relay stage.
        relayRaceId = 0x0e01;
        relayRaceType = 0x5b;

        isRelay = true;
        logTag = "MmiStageSuspendDspRelay";
    }

    @Override
    public final void genRacePackets() {
        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, relayRaceId, null);
        RacePacket wrappedPacket =  wrapInRelay(racePacket);

        cmdQueue.offer(wrappedPacket);
        packetMap.put(logTag, wrappedPacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte raceStatus, int racePacketStatus) {
        // Unlike the key-map relay stage, no id check happens here, so any reply completes the
        // stage; the payload must hold at least 4 bytes for this read.
        short nLen = Converter.bytesToShort(payload[3], payload[2]);
        gLogger.d(logTag, "resp length: " + nLen);

        RacePacket racePacket = packetMap.get(logTag);
        respSuccess = true;
        status = 0;
        racePacket.setPacketStatusEnum(PacketStatusEnum.Success);

        // The constructor sets isRelay to true, so PARTNER is reported unless the flag is changed
        // later.
        AgentPartnerEnum agentPartnerEnum = isRelay ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT;
        gLorvevelMmiListenerMgr.notifySuspendDsp(agentPartnerEnum.getId(), raceStatus);
    }
}
