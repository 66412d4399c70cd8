/*
 * Reads two version strings through the inherited genReadNvKeyPacket and reports them with
 * notifyFwInfo. genRacePackets builds the read packet from commandParam cast to a short, so 62720
 * becomes -2816 before conversion to bytes, and stores it under TAG. The handler takes a length
 * from bytes 2–3 and acts only when it is 44. It then decodes two 20-byte ASCII fields and reports
 * them together with the partner field.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

public class MmiStageGetFwInfo extends MmiStage {

    public int commandParam = 62720;
    public AgentPartnerEnum partner = AgentPartnerEnum.AGENT;

    public MmiStageGetFwInfo(LorvevelMmiMgr context) {
        super(context);
    }

    @Override
    public final void genRacePackets(){
        RacePacket packet = genReadNvKeyPacket(Converter.shortToBytes((short)commandParam));
        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int resId, byte[] payload, byte status, int handleHint){
        short length = Converter.bytesToShort(payload[3], payload[2]);
        gLogger.d(TAG, "resp length: " + length);
        if (length != 44)
            return;

        RacePacket packet = mCmdPacketMap.get(TAG);

        if(length > 40){
            // Bytes 8–27 hold the partner string and bytes 28–47 the agent string, so a full
            // response reaches byte 47.
            byte[] partnerVerRaw = Arrays.copyOfRange(payload,8,28);
            String partnerVer = Converter.hexToAsciiString(partnerVerRaw);

            byte[] agentVerRaw = Arrays.copyOfRange(payload,28,48);
            String agentVer = Converter.hexToAsciiString(agentVerRaw);

            mIsCompleted = true;
            mStatusCode = 0;
            packet.setPacketStatusEnum(PacketStatusEnum.Success);

            gLorvevelMmiListenerMgr.notifyFwInfo(partner, partnerVer, agentVer);
        } else{
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }

}
