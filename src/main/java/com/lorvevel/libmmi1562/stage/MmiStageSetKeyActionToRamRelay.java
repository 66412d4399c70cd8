package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libmmi1562.Utility.KeyActionUtility;
import com.lorvevel.libmmi1562.model.KeyActionInfo;
import com.lorvevel.libutils.Converter;

/**
 * Writes the key actions to the partner: the inner 0x0A0A request is wrapped in a relay command,
 * so the outer reply is matched as 0x0D01 with type 0x5D.
 */
public class MmiStageSetKeyActionToRamRelay extends MmiStage{
    public byte[] keyStruct;

    public MmiStageSetKeyActionToRamRelay(LorvevelMmiMgr mgr) {
        super(mgr);
        this.stageName = "MmiStageSetKeyActionToRamRelay";

        this.expectedCmdId = 0x0D01;

        this.respType = 0x5D;
        this.relayRaceId = 0x0A0A;
        this.relayRaceType = 0x5B;
        this.relayMode = true;
    }

    @Override
    public final void genRacePackets() {

        // relayMode is true from the constructor, so the utility is set up for the partner before
        // the struct is generated.
        KeyActionUtility.setParam(this.relayMode, MmiStage.keyActionParam);

        this.keyStruct = KeyActionUtility.genKeyStruct(KeyActionInfo.getToSetGestureSetting());

        RacePacket packet = this.wrapInRelay(
                new RacePacket((byte) 0x5A, 0x0A0A, this.keyStruct)
        );

        this.cmdQueue.offer(packet);
        this.packetMap.put(this.stageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int id, byte[] payload, byte status, int type) {
        logger.d(this.stageName, "MmiStageSetKeyActionToRam " + (this.relayMode ? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(payload));
        // Filters on the inner id 0x0A0A, not on expectedCmdId 0x0D01. Any other id returns
        // without touching the packet.
        if (id != 0x0A0A) {
            return;
        }

        RacePacket p = (RacePacket) packetMap.get(this.stageName);

        AgentPartnerEnum addInfo = (this.relayMode ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT);
        // Reported through notifyReloadNv with PARTNER, for every status.
        listenerMgr.notifyReloadNv(addInfo.getId(), status);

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
