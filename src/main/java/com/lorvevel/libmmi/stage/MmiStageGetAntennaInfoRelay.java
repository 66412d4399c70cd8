/*
 * Requests the same antenna information as the non-relay stage, but from the partner side. The
 * 5888 command is wrapped by genRelayPacket inside a relay packet whose outer id is 3329. The
 * response handler still matches on the inner id 5888. Because mIsRelay is set, the AntennaInfo is
 * reported under the PARTNER id.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi.model.AntennaInfo;
import com.lorvevel.libutils.Converter;

public class MmiStageGetAntennaInfoRelay extends MmiStage{
    public MmiStageGetAntennaInfoRelay(LorvevelMmiMgr context){
        super(context);
        mRaceId = 3329;
        mRaceRespType = 93;
        mRelayRaceId = 5888;
        mRelayRaceRespType = 93;
        mIsRelay = true;
    }

    @Override
    public final void genRacePackets(){
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 5888);
        // The wrapped packet, not the inner one, is queued and stored under TAG, so the status set
        // on the response applies to it.
        packet = genRelayPacket(packet);
        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int resId, byte[] payload, byte status, int handleHint){
        gLogger.d(TAG, "MmiStageGetAntennaInfo " + (mIsRelay?"Relay":"") +  " resp packet: " + Converter.byte2HexStr(payload));

        if (resId == 5888) {
            RacePacket packet = mCmdPacketMap.get(TAG);

            AntennaInfo info = new AntennaInfo(payload);

            gLorvevelMmiListenerMgr.notifyGetAntennaInfo(mIsRelay? AgentPartnerEnum.PARTNER.getId() : AgentPartnerEnum.AGENT.getId(), info);

            packet.setPacketStatusEnum(PacketStatusEnum.Success);
        }
    }
}
