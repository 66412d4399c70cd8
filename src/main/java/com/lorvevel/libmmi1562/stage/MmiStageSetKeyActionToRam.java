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
        this.mStageName = "MmiStageSetKeyActionToRam";

        this.mExpectedCmdId = 0x0A0A;

        this.mExpectedType = 0x5B;
    }

    @Override
    public final void genRacePackets() {

        // The utility gets this stage's mRelayMode and the shared static MmiStage.agentIsRight
        // before it builds the struct from the pending gesture setting. Every stage that uses it
        // shares that parameter.
        KeyActionUtility.setParam(this.mRelayMode, MmiStage.agentIsRight);

        this.keyStruct = KeyActionUtility.genKeyStruct(KeyActionInfo.getToSetGestureSetting());

        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 0x0A0A, this.keyStruct);

        this.mCmdPacketQueue.offer(packet);
        this.mPktMap.put(this.mStageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int id, byte[] payload, byte status, int type) {
        mLogger.d(this.mStageName, "MmiStageSetKeyActionToRam " + (this.mRelayMode ? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(payload));
        // Replies for other ids are ignored without touching the packet or notifying anyone.
        if (id != 0x0A0A) {
            return;
        }
        RacePacket p = mPktMap.get(this.mStageName);

        AgentPartnerEnum addInfo = (this.mRelayMode ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT);
        // The result is reported through notifyReloadNv, the same listener the NV reload stages
        // use, tagged AGENT or PARTNER.
        mListenerMgr.notifyReloadNv(addInfo.getId(), status);

        // Only status 0 sets mIsRespSuccess and status. Otherwise the packet is just marked NotSend.
        if (status == 0) {
            p.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsRespSuccess = true;
            this.mStatusCode = 0;
        }
        else {
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }

}
