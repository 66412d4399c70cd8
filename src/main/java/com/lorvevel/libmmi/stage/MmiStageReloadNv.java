/*
 * Asks the device to reload one stored key, whose id comes from the constructor, using command
 * 0x0A09 with the key id's two bytes as the payload. The handler ignores commandId and payload and
 * looks only at status. The listener gets the side chosen by mIsRelay and the raw status before
 * the packet status is updated, so it hears about failures as well as successes.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageReloadNv extends MmiStage {
    public MmiStageReloadNv(LorvevelMmiMgr mgr, short nvkeyId) {
        super(mgr);
        // A fixed TAG keeps the mCmdPacketMap key the same in genRacePackets and the response handler.
        TAG = "MmiStageReloadNv";
        nvKeyId = nvkeyId;
        mRaceId = 0x0A09;
        mRaceRespType = 0x5B;
    }

    /**
     * Set once by the constructor and read by genRacePackets to build the payload.
     */
    public short nvKeyId;

    @Override
    public final void genRacePackets() {
        byte[] payload = Converter.shortToBytes(nvKeyId);
        RacePacket p = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);
        mCmdPacketQueue.offer(p);
        mCmdPacketMap.put(TAG, p);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int commandId, byte[] payload, byte status, int packetType) {
        gLogger.d(TAG, "MmiStageReloadNv " + (mIsRelay ? "Relay" : "") + " resp status: " + status);

        RacePacket p = mCmdPacketMap.get(TAG);

        // The notification comes first and does not depend on status.
        gLorvevelMmiListenerMgr.notifyReloadNv((mIsRelay? AgentPartnerEnum.PARTNER: AgentPartnerEnum.AGENT).getId(), status);
        if (status ==0) {
            p.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsRespSuccess = true;
            mStatusCode = 0;
        }
        else {
            // A failure leaves mIsRespSuccess and mStatusCode unchanged.
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
