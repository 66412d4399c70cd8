/*
 * Reads six bytes of stored data for key nvKeyId and passes them to notifyReadAncNv. The inherited
 * genReadNvKeyPacket builds the request from the two bytes of nvKeyId, so the constructor sets no
 * command id of its own. The handler checks neither commandId nor status; it decides only on the
 * length field in bytes 7 and 6.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageReadAncNv extends MmiStage {

    public int nvKeyId = 0xE18C;
    public AgentPartnerEnum target = AgentPartnerEnum.AGENT;

    public MmiStageReadAncNv(LorvevelMmiMgr mgr) {
        super(mgr);
    }

    @Override
    public final void genRacePackets() {
        byte[] payload = Converter.shortToBytes((short)nvKeyId);
        RacePacket p = genReadNvKeyPacket(payload);
        mCmdPacketQueue.offer(p);
        mCmdPacketMap.put(TAG, p);

    }

    @Override
    public final void parsePayloadAndCheckCompeted(int commandId, byte[] payload, byte status, int packetType) {
        short length = Converter.bytesToShort(payload[7], payload[6]);

        gLogger.d(TAG, "resp length: " + length);

        RacePacket p = mCmdPacketMap.get(TAG);
        // The length must be exactly 6, in which case the bytes payload[8] through payload[13] are
        // copied. Any other length marks the packet NotSend and notifies no one.
        if (length == 6)    {
            byte[] nvData = new byte[6];
            System.arraycopy(payload, 8, nvData, 0, 6);
            mIsRespSuccess = true;
            mStatusCode = 0;
            p.setPacketStatusEnum(PacketStatusEnum.Success);
            gLorvevelMmiListenerMgr.notifyReadAncNv(nvData);
        }
        else
            p.setPacketStatusEnum(PacketStatusEnum.NotSend);
    }

}
