/*
 * Builds a key-map command from the gesture settings that are waiting to be applied, sends it to
 * the peer inside a relay packet, and records the peer's reply. genRacePackets queues the wrapped
 * packet and also stores it in packetMap under logTag. parsePayloadAndCheckCompeted looks the
 * packet up by that same key, so packets must be generated before any reply is parsed. A zero
 * status completes the stage; any other status puts the packet back to NotSend.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libmmi158x.Utility.KeyActionUtility;
import com.lorvevel.libmmi158x.model.KeyActionInfo;
import com.lorvevel.libutils.Converter;

public class MmiStageSetPeerKeyMapRelay extends MmiStage {
    public byte[] peerKeyStruct;

    public MmiStageSetPeerKeyMapRelay(LorvevelMmiMgr158x mgr) {
        super(mgr);
        logTag = "MmiStageSetPeerKeyMapRelay";

        // The inner packet is built with relayRaceId, and replies are matched against the same
        // 0x0a01 value in parsePayloadAndCheckCompeted.
        raceId = 0x0d01;
        raceType = 0x5d;

        relayRaceId = 0x0a01;
        relayRaceType = 0x5b;

        isRelay = true;
    }

    @Override
    public final void genRacePackets() {
        KeyActionUtility.setParam(isRelay, gIsAgentRight);
        peerKeyStruct = KeyActionUtility.genPeerKeyStruct(KeyActionInfo.getToSetGestureSetting());

        // The payload is the two fixed bytes 0xef and 0xf2 followed by the struct, so a 10-byte
        // struct gives a 12-byte payload.
        byte[] payload = new byte[2 + peerKeyStruct.length];
        payload[0] = (byte) 0xef;
        payload[1] = (byte) 0xf2;
        System.arraycopy(peerKeyStruct, 0, payload, 2, peerKeyStruct.length);

        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, relayRaceId, payload);
        RacePacket wrappedPacket =  wrapInRelay(racePacket);
        cmdQueue.offer(wrappedPacket);
        // The wrapped packet is stored under logTag so the reply handler updates this same object.
        packetMap.put(logTag, wrappedPacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte raceStatus, int racePacketStatus) {
        gLogger.d(logTag, "MmiStageSetKeyMap " + (isRelay ? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(payload));

        // Replies with any other id leave the packet status, respSuccess and status unchanged, and
        // no listener is told.
        if (raceId != 0x0a01) {
            return;
        }

        RacePacket racePacket = packetMap.get(logTag);

        // The constructor sets isRelay to true, so this reports PARTNER unless the flag is changed
        // later.
        AgentPartnerEnum agentPartnerEnum = isRelay ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT;
        gLorvevelMmiListenerMgr.notifySetKeyMap(agentPartnerEnum.getId(), raceStatus);

        if (raceStatus == 0) {
            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
            respSuccess = true;
            status = 0;
        } else {
            // mark for resending
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
