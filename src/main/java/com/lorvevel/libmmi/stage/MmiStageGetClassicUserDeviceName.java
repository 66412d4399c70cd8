/*
 * Reads a device name using queryCode -3581 with the 2560 command and reports it. genRacePackets
 * sends queryCode and a requested length of 100 as two-byte fields and keys the packet by TAG. The
 * handler ignores other ids and payloads under 8 bytes and reads the name length from bytes 6–7.
 * It decodes that many bytes from offset 8 and notifies listeners with the second flag false. It
 * then marks the packet Success and sets status 0.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class MmiStageGetClassicUserDeviceName extends MmiStage{
    public short queryCode = -3581;
    public MmiStageGetClassicUserDeviceName(LorvevelMmiMgr context){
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
        gLogger.d(TAG, "GetUserDeviceName " + (mIsRelay?"Relay":"") +  " resp packet: " + Converter.byte2HexStr(payload));
        if (resId != 2560)
            return;

        if (payload.length < 8)
            return;

        short length = Converter.bytesToShort(payload[7], payload[6]);

        gLogger.d(TAG, "GetUserDeviceName " + (mIsRelay?"Relay":"") +  " resp length: " + length);
        RacePacket packet = mCmdPacketMap.get(TAG);

        String deviceName = "";

        // A zero length reports an empty string. Otherwise, with length 4 for example, bytes 8–11
        // are decoded as UTF-8.
        if (length != 0) {
            byte[] nameRaw = Arrays.copyOfRange(payload, 8, length + 8);
            try {
                deviceName = new String(nameRaw, StandardCharsets.UTF_8);
            }catch (Exception e){
                gLogger.e(e);
                // If UTF-8 decoding throws, the exception is logged and the same bytes are
                // converted with hexToAsciiString instead.
                deviceName = Converter.hexToAsciiString(nameRaw);
            }
        }

        gLorvevelMmiListenerMgr.notifyDeviceName(mIsRelay? AgentPartnerEnum.PARTNER.getId() : AgentPartnerEnum.AGENT.getId(), true, false, deviceName);
        packet.setPacketStatusEnum(PacketStatusEnum.Success);
        mStatusCode = 0;
    }
}
