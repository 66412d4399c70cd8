package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

/**
 * <p>
 * Execute the MMI stage of reloading an NV item.
 */
public class MmiStageReloadNv extends MmiStage{
    public short nvId;

    public MmiStageReloadNv(LorvevelMmiMgr mgr, short nvId) {
        super(mgr);
        this.stageName = "MmiStageReloadNv";
        this.nvId = nvId;

        this.expectedCmdId = 0x0A09;

        this.respType = 0x5B;
    }

    @Override
    public final void genRacePackets() {
        byte[] arg1 = Converter.shortToBytes(this.nvId);

        // Sent straight to the connected device. MmiStageReloadNvRelay wraps the same 0x0A09
        // request in a relay command instead.
        RacePacket packet = new RacePacket((byte) 0x5A, this.expectedCmdId, arg1);

        this.cmdQueue.offer(packet);
        this.packetMap.put(this.stageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int id, byte[] payload, byte status, int type) {
        logger.d(this.stageName, "MmiStageReloadNv " + (this.relayMode ? "Relay" : "") + " resp status: " + status);
        RacePacket p = (RacePacket) packetMap.get(this.stageName);

        // Listeners learn which side answered: PARTNER when relayMode is set, otherwise AGENT.
        AgentPartnerEnum addInfo = (this.relayMode ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT);
        // Listeners are notified before the status check, so they also receive non-zero statuses.
        listenerMgr.notifyReloadNv(addInfo.getId(), status);

        if (status == 0) {
            p.setPacketStatusEnum(PacketStatusEnum.Success);
            respSuccess = true;
            this.status = 0;

        }
        else {
            // On failure only the packet state changes. respSuccess and status keep their previous
            // values.
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

    }
}
