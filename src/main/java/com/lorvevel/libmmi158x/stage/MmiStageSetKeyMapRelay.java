/*
 * Builds a key mapping from the pending gesture settings and sends it to the partner through a
 * relay. genRacePackets configures KeyActionUtility, generates the key struct and keeps it in
 * keyStruct. It then puts two fixed bytes in front, builds the inner command and wraps it. The
 * parse step ignores replies for any other event id; otherwise it notifies the listener with the
 * status and marks the stored packet.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libmmi158x.Utility.KeyActionUtility;
import com.lorvevel.libmmi158x.model.KeyActionInfo;
import com.lorvevel.libutils.Converter;

public class MmiStageSetKeyMapRelay extends MmiStage{

    /**
     * The last generated key struct, without the two-byte prefix.
     */
    public byte[] keyStruct;

    public MmiStageSetKeyMapRelay(LorvevelMmiMgr158x mMmiMgr){
        super(mMmiMgr);
        logTag = "MmiStageSetKeyMapRelay";
        this.raceId = 3329;
        this.raceType = 93;
        this.relayRaceId = 2561;
        this.relayRaceType = 91;
        this.isRelay = true;
    }


    @Override
    public final void genRacePackets() {

        // setParam runs before genKeyStruct, with this stage's isRelay and gIsAgentRight values.
        KeyActionUtility.setParam(isRelay, gIsAgentRight);
        byte[] setKeyStruct = KeyActionUtility.genKeyStruct(KeyActionInfo.getToSetGestureSetting());
        this.keyStruct = setKeyStruct;
        // The payload is two leading bytes plus the struct. For example, a 12-byte struct gives a
        // 14-byte payload.
        byte[] setKeyActionBytes = new byte[setKeyStruct.length+2];
        setKeyActionBytes[0] = (byte)0xD6;
        setKeyActionBytes[1] = (byte)0xF2;
        System.arraycopy(setKeyStruct, 0, setKeyActionBytes, 2, setKeyStruct.length);
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, relayRaceId, setKeyActionBytes);
        // The wrapped packet replaces the inner one and is the packet stored under logTag.
        packet = wrapInRelay(packet);

        //offer packet
        cmdQueue.offer(packet);
        packetMap.put(logTag,packet);

    }

    @Override
    public final void parsePayloadAndCheckCompeted(int eventId, byte[] payload, byte status, int eventType) {

        gLogger.d(logTag, "MmiStageSetKeyMap " + (isRelay?"Relay":"")  + " resp packet: " + Converter.byte2HexStr(payload));
        // A reply whose id is not the inner command id leaves the packet, the flags and the
        // listener untouched.
        if(eventId != 2561)
            return;

        RacePacket packet = packetMap.get(logTag);

        AgentPartnerEnum agentPartner = isRelay? AgentPartnerEnum.PARTNER :AgentPartnerEnum.AGENT;
        // The listener is notified before the status check, so failures are reported as well.
        gLorvevelMmiListenerMgr.notifySetKeyMap(agentPartner.getId(),status);

        final int RACE_ERRCODE_SUCCESS = 0x00 ;
        // Failure leaves respSuccess and status as they were.
        if(status == RACE_ERRCODE_SUCCESS)
        {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
            respSuccess = true;
            this.status = 0;
        }else
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
    }

}
