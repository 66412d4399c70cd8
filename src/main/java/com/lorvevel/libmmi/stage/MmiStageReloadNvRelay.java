package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageReloadNvRelay extends MmiStage {
    public MmiStageReloadNvRelay(LorvevelMmiMgr mgr, short nvkeyId) {
        super(mgr);
        // A distinct tag keeps this stage's packetMap entry apart from the non-relay stage's.
        tag = "MmiStageReloadNvRelay";
        nvKeyId = nvkeyId;
        commandId = 0x0D01;
        packetType = 0x5D;

        relayedCommandId = 0x0A09;
        relayedPacketType = 0x5B;
        relay = true;
    }

    public short nvKeyId;

    @Override
    public final void genRacePackets() {
        byte[] payload = Converter.shortToBytes(nvKeyId);
        // The reload request goes out under the relayed command id, wrapped in the outer relay
        // command.
        RacePacket p = wrapRelayPacket(new RacePacket((byte)0x5A, relayedCommandId, payload));
        packetQueue.offer(p);
        packetMap.put(tag, p);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int commandId, byte[] payload, byte status, int packetType) {
        gLogger.d(tag, "MmiStageReloadNv " + (relay ? "Relay" : "") + " resp status: " + status);

        RacePacket p = packetMap.get(tag);

        // Notified before the status check, for success and failure alike. relay is true, so
        // PARTNER.
        gLorvevelMmiListenerMgr.notifyReloadNv((relay? AgentPartnerEnum.PARTNER: AgentPartnerEnum.AGENT).getId(), status);
        if (status ==0) {
            p.setPacketStatusEnum(PacketStatusEnum.Success);
            success = true;
            returnCode = 0;
        }
        else {
            // A failure leaves success and returnCode unchanged.
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
