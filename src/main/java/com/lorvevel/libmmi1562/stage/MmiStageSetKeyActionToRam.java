package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libmmi1562.Utility.KeyActionUtility;
import com.lorvevel.libmmi1562.model.KeyActionInfo;
import com.lorvevel.libutils.Converter;

public class MmiStageSetKeyActionToRam extends MmiStage{
    public byte[] keyStruct;
    public MmiStageSetKeyActionToRam(LorvevelMmiMgr mgr) {
        super(mgr);
        this.stageName = "MmiStageSetKeyActionToRam";

        this.expectedCmdId = 0x0A0A;

        this.respType = 0x5B;
    }

    @Override
    public final void genRacePackets() {

        // The utility gets this stage's relayMode and the shared static MmiStage.keyActionParam
        // before it builds the struct from the pending gesture setting. Every stage that uses it
        // shares that parameter.
        KeyActionUtility.setParam(this.relayMode, MmiStage.keyActionParam);

        this.keyStruct = KeyActionUtility.genKeyStruct(KeyActionInfo.getToSetGestureSetting());

        RacePacket packet = new RacePacket((byte) 0x5A, 0x0A0A, this.keyStruct);

        this.cmdQueue.offer(packet);
        this.packetMap.put(this.stageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int id, byte[] payload, byte status, int type) {
        logger.d(this.stageName, "MmiStageSetKeyActionToRam " + (this.relayMode ? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(payload));
        // Replies for other ids are ignored without touching the packet or notifying anyone.
        if (id != 0x0A0A) {
            return;
        }
        RacePacket p = (RacePacket) packetMap.get(this.stageName);

        AgentPartnerEnum addInfo = (this.relayMode ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT);
        // The result is reported through notifyReloadNv, the same listener the NV reload stages
        // use, tagged AGENT or PARTNER.
        listenerMgr.notifyReloadNv(addInfo.getId(), status);

        // Only status 0 sets respSuccess and status. Otherwise the packet is just marked NotSend.
        if (status == 0) {
            p.setPacketStatusEnum(PacketStatusEnum.Success);
            respSuccess = true;
            this.status = 0;
        }
        else {
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }

}
