/*
 * Queries an address value with the 2560 command and reports it as colon-separated hex.
 * genRacePackets sends queryCode and a requested length of 100 as two-byte fields and stores the
 * packet under TAG. The handler skips other ids and payloads under 8 bytes, then takes the length
 * from bytes 6–7.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

public class MmiStageGetClassicDeviceAddr extends MmiStage{
    public short queryCode = 13824;
    public MmiStageGetClassicDeviceAddr(LorvevelMmiMgr context){
        super(context);
        mRaceId = 2560;
        mRaceRespType = 91;
    }


    @Override
    public final void genRacePackets(){
        byte[] type = Converter.shortToBytes(queryCode);
        byte[] length = Converter.shortToBytes((short) 100);

        byte[] payload = {
                type[0],
                type[1],
                length[0],
                length[1]
        };

        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 2560, payload);
        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int resId, byte[] payload, byte status, int handleHint){
        gLogger.d(TAG, "GetClassicDeviceAddr " + (mIsRelay?"Relay":"") +  " resp packet: " + Converter.byte2HexStr(payload));
        if (resId != 2560)
            return;

        if (payload.length < 8)
            return;

        RacePacket packet = mCmdPacketMap.get(TAG);

        short length = Converter.bytesToShort(payload[7], payload[6]);

        gLogger.d(TAG, "GetClassicDeviceAddr " + (mIsRelay?"Relay":"") +  " resp length: " + length);

        // Only a non-zero length notifies listeners and sets status 0. For example, length 6
        // copies bytes 8 to 13, giving six hex pairs joined by colons.
        if (length != 0) {
            // The address bytes start at byte 8, shown with colons between the bytes.
            byte[] addr = Arrays.copyOfRange(payload, 8, length + 8);
            String addrStr = Converter.byte2HexStr(addr, ":");

            gLorvevelMmiListenerMgr.notifyDeviceAddr(mIsRelay? AgentPartnerEnum.PARTNER.getId() : AgentPartnerEnum.AGENT.getId(), true, addrStr);
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
            mStatusCode = 0;
        }
        else {
            // A zero length produces no notification and leaves mStatusCode as it was. The packet
            // is set to NotSend instead of Success.
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

    }
}
