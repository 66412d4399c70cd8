package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;

/**
 * Relay form of the vaIndex write. isRelay is set here, so listeners always get PARTNER.
 */
public class MmiStageSetVaIndexRelay extends MmiStage {
    public byte vaIndex;

    public MmiStageSetVaIndexRelay(LorvevelMmiMgr mgr, byte vaIndex) {
        super(mgr);
        commandId = 3329; // 0x0D01
        replyCommandId = 93; // 0x5D
        this.vaIndex = vaIndex;
        relayCommandId = 2561;
        relayReplyCommandId = 91; // 0x5B
        isRelay = true;
    }

    @Override
    public final void genRacePackets() {
        // two-byte data id, followed by the index
        byte[] payload = {(byte) 0xEA, (byte) 0xF2, vaIndex};
        // The inner packet uses relayCommandId 2561. Only the wrapped packet is queued.
        RacePacket racePacket_ = new RacePacket((byte) 90, relayCommandId, payload);
        RacePacket racePacket = wrapRelayPacket(racePacket_);
        packetQueue.offer(racePacket);
        packetMap.put(stageName, racePacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int extra) {
        gLogger.d(stageName, "MmiStageSetVaIndex " + (isRelay ? "Relay" : "") + " resp status: " + status);
        // Listeners get the status, yet Success and finished are set for any status value.
        gLorvevelMmiListenerMgr.notifySetVaIndex((isRelay ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId(), status);
        RacePacket racePacket = packetMap.get(stageName);
        racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
        finished = true;
        progress = 0;
    }
}
