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
        this.mStageName = "MmiStageReloadNv";
        this.nvId = nvId;

        this.mExpectedCmdId = 0x0A09;

        this.mExpectedType = 0x5B;
    }

    @Override
    public final void genRacePackets() {
        byte[] arg1 = Converter.shortToBytes(this.nvId);

        // Sent straight to the connected device. MmiStageReloadNvRelay wraps the same 0x0A09
        // request in a relay command instead.
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, this.mExpectedCmdId, arg1);

        this.mCmdPacketQueue.offer(packet);
        this.mPktMap.put(this.mStageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int id, byte[] payload, byte status, int type) {
        mLogger.d(this.mStageName, "MmiStageReloadNv " + (this.mRelayMode ? "Relay" : "") + " resp status: " + status);
        RacePacket p = mPktMap.get(this.mStageName);

        // Listeners learn which side answered: PARTNER when mRelayMode is set, otherwise AGENT.
        AgentPartnerEnum addInfo = (this.mRelayMode ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT);
        // Listeners are notified before the status check, so they also receive non-zero statuses.
        mListenerMgr.notifyReloadNv(addInfo.getId(), status);

        if (status == 0) {
            p.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsRespSuccess = true;
            this.mStatusCode = 0;

        }
        else {
            // On failure only the packet state changes. mIsRespSuccess and status keep their previous
            // values.
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

    }
}
