/*
 * Reads the default device name of the local device with a 2560 query and reports it.
 * genRacePackets sends queryCode followed by a requested length of 100, each as two bytes, and
 * stores the packet under TAG. The response handler ignores other ids and payloads shorter than 8
 * bytes. It reads the name length from bytes 6–7 and decodes that many bytes from offset 8. It
 * then notifies listeners and marks the stage completed with status 0.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

public class MmiStageGetClassicDefaultDeviceName extends MmiStage{
    public short queryCode = -3582;
    public MmiStageGetClassicDefaultDeviceName(LorvevelMmiMgr context){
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
        gLogger.d(TAG, "GetDefaultDeviceName " + (mIsRelay?"Relay":"") +  " resp packet: " + Converter.byte2HexStr(payload));
        if (resId != 2560)
            return;

        if (payload.length < 8)
            return;

        RacePacket packet = mCmdPacketMap.get(TAG);

        short length = Converter.bytesToShort(payload[7], payload[6]);

        gLogger.d(TAG, "GetDefaultDeviceName " + (mIsRelay?"Relay":"") +  " resp length: " + length);

        String deviceName = "";

        // A zero length skips decoding and reports an empty name, which still counts as success.
        // With length 5 the name is bytes 8 through 12.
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
