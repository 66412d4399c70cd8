/*
 * Asks the partner side to reload one NV item by wrapping a reload command (inner id 0x0A09, type
 * 0x5B) in a relay command, and waits for the relay reply (id 0x0D01, type 0x5D). The parser
 * reports the raw status to listeners and, on status 0, marks the stored packet successful and
 * sets the success fields; failure only marks the packet NotSend.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageReloadNvRelay extends MmiStage{
    public short nvId;

    public MmiStageReloadNvRelay(LorvevelMmiMgr mgr, short nvId) {
        super(mgr);
        this.mStageName = "MmiStageReloadNvRelay";
        this.nvId = nvId;

        // The outer ids describe the relay reply the stage waits for, while mRelayRaceId and
        // mRelayRaceType describe the command the partner runs.
        this.mExpectedCmdId = 0x0D01;

        this.mExpectedType = 0x5D;
        this.mRelayRaceId = 0x0A09;
        this.mRelayRaceType = 0x5B;
        this.mRelayMode = true;
    }

    @Override
    public final void genRacePackets() {
        // The NV id becomes the whole argument of the inner command.
        byte[] arg1 = Converter.shortToBytes(this.nvId);

        RacePacket packet = this.wrapInRelay(
                new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, this.mRelayRaceId, arg1)
        );

        this.mCmdPacketQueue.offer(packet);
        this.mPktMap.put(this.mStageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int id, byte[] payload, byte status, int type) {
        mLogger.d(this.mStageName, "MmiStageReloadNv " + (this.mRelayMode ? "Relay" : "") + " resp status: " + status);
        RacePacket p = mPktMap.get(this.mStageName);

        // The constructor sets mRelayMode, so this reports PARTNER unless the field is cleared
        // afterwards.
        AgentPartnerEnum addInfo = (this.mRelayMode ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT);
        mListenerMgr.notifyReloadNv(addInfo.getId(), status);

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
