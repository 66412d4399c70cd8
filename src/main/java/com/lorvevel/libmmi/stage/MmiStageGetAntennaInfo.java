/*
 * Requests antenna information from the local device and reports it. genRacePackets queues one
 * command packet with id 5888 and stores it under TAG. When a response with the same id arrives,
 * parsePayloadAndCheckCompeted builds an AntennaInfo from the whole payload, notifies listeners
 * and marks the stored packet Success.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libmmi.model.AntennaInfo;
import com.lorvevel.libutils.Converter;

public class MmiStageGetAntennaInfo extends MmiStage {
    public MmiStageGetAntennaInfo(LorvevelMmiMgr context) {
        super(context);
        // The same 5888 id is used both to build the request and to match its response.
        mRaceId = 5888;
        mRaceRespType = 93;
    }

    @Override
    public final void genRacePackets(){
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 5888);
        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int resId, byte[] payload, byte status, int handleHint){
        gLogger.d(TAG, "MmiStageGetAntennaInfo " + (mIsRelay?"Relay":"") +  " resp packet: " + Converter.byte2HexStr(payload));

        if (resId == 5888) {
            RacePacket packet = mCmdPacketMap.get(TAG);

            AntennaInfo info = new AntennaInfo(payload);

            // Reports under the AGENT id unless mIsRelay is set, and this constructor does not set
            // it.
            gLorvevelMmiListenerMgr.notifyGetAntennaInfo(mIsRelay? AgentPartnerEnum.PARTNER.getId() : AgentPartnerEnum.AGENT.getId(), info);

            packet.setPacketStatusEnum(PacketStatusEnum.Success);
        }
    }

}
