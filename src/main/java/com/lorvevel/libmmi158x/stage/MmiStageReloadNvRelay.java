/*
 * Relay form of the NV reload. The inner command, built from relayRaceId and the nvId bytes, is
 * wrapped by wrapInRelay into an outer packet that uses raceId and raceType. The wrapped packet is
 * then queued and stored under logTag. The parse step notifies the listener with the status and
 * marks the stored packet by whether the status is zero. eventId and payload are not inspected.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;

public class MmiStageReloadNvRelay extends MmiStage{
    public short nvId;

    /**
     * The outer relay id and type go into raceId and raceType, and the inner command's into the
     * relay fields. isRelay is set true, which selects PARTNER when parsing.
     */
    public MmiStageReloadNvRelay(LorvevelMmiMgr158x mMmiMgr, short nvId){
        super(mMmiMgr);
        this.logTag = "MmiStageReloadNvRelay";
        this.nvId = nvId;
        this.raceId = 3329;
        this.raceType = 93;
        this.relayRaceId = 2569;
        this.relayRaceType = 91;
        this.isRelay = true;
    }


    @Override
    public final void genRacePackets() {
        byte[] nvIdBytes = Converter.shortToBytes(nvId);
        // The inner command uses relayRaceId, with the nvId bytes as its whole payload.
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, relayRaceId, nvIdBytes);
        // packetMap ends up holding the wrapped outer packet, which is the one whose status is set
        // in the parse step.
        packet = wrapInRelay(packet);

        //offer packet
        cmdQueue.offer(packet);
        packetMap.put(logTag,packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int eventId, byte[] payload, byte status, int eventType) {
        gLogger.d(logTag, "MmiStageReloadNv " + (isRelay?"Relay":"")  + " resp status: " + status);
        RacePacket packet = packetMap.get(logTag);

        AgentPartnerEnum agentPartner = isRelay? AgentPartnerEnum.PARTNER :AgentPartnerEnum.AGENT;
        // With isRelay true, the listener receives the PARTNER id for every reply, whatever its
        // status.
        gLorvevelMmiListenerMgr.notifyReloadNv(agentPartner.getId(),status);

        // On failure respSuccess and status are left unchanged.
        final int RACE_ERRCODE_SUCCESS = 0x00 ;
        if(status == RACE_ERRCODE_SUCCESS) {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
            respSuccess = true;
            this.status = 0;
        }else
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
    }

}
