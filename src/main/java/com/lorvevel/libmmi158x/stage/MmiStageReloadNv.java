/*
 * Sends one command carrying an NV key id and reports the device's status byte to a listener.
 * genRacePackets queues the packet and stores it in packetMap under logTag. The parse step looks
 * up that entry, notifies the listener with the raw status before checking it, and then marks the
 * packet by whether the status is zero.
 */
package com.lorvevel.libmmi158x.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi158x.LorvevelMmiMgr158x;
import com.lorvevel.libutils.Converter;

public class MmiStageReloadNv extends MmiStage{
    public short nvId;

    public MmiStageReloadNv(LorvevelMmiMgr158x mMmiMgr, short nvId){
        super(mMmiMgr);
        logTag = "MmiStageReloadNv";
        this.nvId = nvId;
        this.raceId = 2569;
        this.raceType = 91;
    }


    @Override
    public final void genRacePackets() {
        // The command payload is just the nvId bytes.
        byte[] nvIdBytes = Converter.shortToBytes(nvId);
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, nvIdBytes);

        //offer packet
        cmdQueue.offer(packet);
        packetMap.put(logTag,packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int eventId, byte[] payload, byte status, int eventType) {
        gLogger.d(logTag, "MmiStageReloadNv " + (isRelay?"Relay":"")  + " resp status: " + status);
        RacePacket packet = packetMap.get(logTag);

        AgentPartnerEnum agentPartner = isRelay? AgentPartnerEnum.PARTNER :AgentPartnerEnum.AGENT;
        // The listener is told of every reply, success or failure. Neither eventId nor payload is
        // checked.
        gLorvevelMmiListenerMgr.notifyReloadNv(agentPartner.getId(),status);

        // On a nonzero status only the packet status changes; respSuccess and status keep
        // their prior values.
        final int RACE_ERRCODE_SUCCESS = 0x00 ;
        if(status == RACE_ERRCODE_SUCCESS) {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
            respSuccess = true;
            this.status = 0;
        }else
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
    }

}
