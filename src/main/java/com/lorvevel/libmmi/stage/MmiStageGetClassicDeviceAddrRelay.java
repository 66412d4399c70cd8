/*
 * Relay form of the address query. The 2560 request, carrying queryCode and a requested length of
 * 100, is wrapped by genRelayPacket into a 3329 packet aimed at the partner. The handler matches
 * the inner id 2560, needs at least 8 payload bytes and reads the length from bytes 6–7. Since
 * mIsRelay is set, it reports the colon-joined hex address under the PARTNER id.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

public class MmiStageGetClassicDeviceAddrRelay extends MmiStage{
    public short queryCode = 13824;
    public MmiStageGetClassicDeviceAddrRelay(LorvevelMmiMgr context){
        super(context);
        mRaceId = 3329;
        mRaceRespType = 93;
        mRelayRaceId = 2560;
        mRelayRaceRespType = 91;
        mIsRelay = true;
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
        // The queue and the TAG map both hold the wrapped packet, which is the one the handler
        // marks.
        packet = genRelayPacket(packet);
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

        // With length 6 the address is bytes 8–13. A zero length sends no notification, marks the
        // packet NotSend and leaves mStatusCode unchanged.
        if (length != 0) {
            byte[] addr = Arrays.copyOfRange(payload, 8, length + 8);
            String addrStr = Converter.byte2HexStr(addr, ":");

            gLorvevelMmiListenerMgr.notifyDeviceAddr(mIsRelay? AgentPartnerEnum.PARTNER.getId() : AgentPartnerEnum.AGENT.getId(), true, addrStr);
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
            mStatusCode = 0;
        }
        else {
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

    }
}
