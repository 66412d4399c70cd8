/*
 * Writes the pending gesture key settings to the partner's RAM. genRacePackets configures
 * KeyActionUtility, builds the key struct from KeyActionInfo's to-set gesture setting, and queues
 * it as an inner 0x0A0A command wrapped in a relay command. The parser reacts only to id 0x0A0A,
 * reports the status to listeners through notifyReloadNv with the PARTNER id, and sets the success
 * fields on status 0.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libmmi1562.Utility.KeyActionUtility;
import com.lorvevel.libmmi1562.model.KeyActionInfo;
import com.lorvevel.libutils.Converter;

public class MmiStageSetKeyActionToRamRelay extends MmiStage{
    /**
     * Holds the struct from the last genRacePackets call, so it is null until packets are
     * generated.
     */
    public byte[] keyStruct;

    public MmiStageSetKeyActionToRamRelay(LorvevelMmiMgr mgr) {
        super(mgr);
        this.mStageName = "MmiStageSetKeyActionToRamRelay";

        this.mExpectedCmdId = 0x0D01;

        this.mExpectedType = 0x5D;
        this.mRelayRaceId = 0x0A0A;
        this.mRelayRaceType = 0x5B;
        this.mRelayMode = true;
    }

    @Override
    public final void genRacePackets() {

        // mRelayMode is true from the constructor, so the utility is set up for the partner before
        // the struct is generated.
        KeyActionUtility.setParam(this.mRelayMode, MmiStage.agentIsRight);

        this.keyStruct = KeyActionUtility.genKeyStruct(KeyActionInfo.getToSetGestureSetting());

        // The inner command carries the key struct as its arguments; the wrapper is what gets
        // queued and what the parser later marks.
        RacePacket packet = this.wrapInRelay(
                new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 0x0A0A, this.keyStruct)
        );

        this.mCmdPacketQueue.offer(packet);
        this.mPktMap.put(this.mStageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int id, byte[] payload, byte status, int type) {
        mLogger.d(this.mStageName, "MmiStageSetKeyActionToRam " + (this.mRelayMode ? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(payload));
        // Filters on the inner id 0x0A0A, not on mExpectedCmdId 0x0D01. Any other id returns
        // without touching the packet.
        if (id != 0x0A0A) {
            return;
        }

        RacePacket p = mPktMap.get(this.mStageName);

        AgentPartnerEnum addInfo = (this.mRelayMode ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT);
        mListenerMgr.notifyReloadNv(addInfo.getId(), status);

        // Failure leaves mIsRespSuccess and status as they were; only the packet becomes NotSend.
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
