/*
 * Relay form of the default device name query. The same four-byte 2560 request is wrapped by
 * genRelayPacket in a 3329 relay packet and sent toward the partner. Responses are parsed exactly
 * like the local version, matching the inner id 2560. Because mIsRelay is set, the name is
 * reported under the PARTNER id with both flags true.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

public class MmiStageGetClassicDefaultDeviceNameRelay extends MmiStage{
    public short queryCode = -3582;
    public MmiStageGetClassicDefaultDeviceNameRelay(LorvevelMmiMgr context){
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
        // The wrapped packet replaces the inner one, so it is the packet that is queued and later
        // marked Success through the TAG lookup.
        packet = genRelayPacket(packet);
        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int resId, byte[] payload, byte status, int handleHint){
        gLogger.d(TAG, "GetDefaultDeviceName " + (mIsRelay?"Relay":"") +  " resp packet: " + Converter.byte2HexStr(payload));
        if (resId != 2560)
            return;

        if (payload.length < 8)
            return;

        RacePacket packet = mCmdPacketMap.get(TAG);

        short length = Converter.bytesToShort(payload[7], payload[6]);

        gLogger.d(TAG, "GetDefaultDeviceName " + (mIsRelay?"Relay":"") +  " resp length: " + length);
        String deviceName = "";

        // Bytes 8 onward hold the name, and a zero length reports an empty name.
        // Arrays.copyOfRange pads with zero bytes if length runs past the end of the payload.
        if (length != 0) {
            byte[] nameRaw = Arrays.copyOfRange(payload, 8, length + 8);
            deviceName = Converter.hexToAsciiString(nameRaw);
        }

        gLorvevelMmiListenerMgr.notifyDeviceName(mIsRelay? AgentPartnerEnum.PARTNER.getId() : AgentPartnerEnum.AGENT.getId(), true, true, deviceName);

        packet.setPacketStatusEnum(PacketStatusEnum.Success);
        mIsCompleted = true;
        mStatusCode = 0;
    }
}
