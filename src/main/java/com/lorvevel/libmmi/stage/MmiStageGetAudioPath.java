/*
 * Asks the device for the audio path of module 10 and reports it. The request payload is moduleId
 * as two bytes. A response is accepted only when its id matches mRaceId, byte 8 is zero and bytes
 * 6–7 give back the same module id. Byte 9 is then passed to listeners and the stored packet is
 * marked Success.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetAudioPath extends MmiStage {
    public final short moduleId = 10;

    public MmiStageGetAudioPath(LorvevelMmiMgr context) {
        super(context);
        mRaceId = 2305;
        mRaceRespType = 91;
    }

    @Override
    public final void genRacePackets(){
        byte[] payload = Converter.shortToBytes(moduleId);
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);
        mCmdPacketQueue.offer(packet);
        mCmdPacketMap.put(TAG, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int resId, byte[] payload, byte status, int handleHint){
        gLogger.d(TAG, "MmiStageGetAudioPath resp packet: " + Converter.byte2HexStr(payload));

        // If any check fails, the method returns without changing the packet's status. This
        // includes a zero byte 8 with another module such as 11.
        if (resId == mRaceId &&
                payload[8] == 0) {
            short module = Converter.bytesToShort(payload[7], payload[6]);

            gLogger.d(TAG, "module id = " + module);
            if(module == moduleId) {
                byte audioPath = payload[9];

                RacePacket packet = mCmdPacketMap.get(TAG);
                packet.setPacketStatusEnum(PacketStatusEnum.Success);

                gLorvevelMmiListenerMgr.notifyAudioPath(audioPath);
            }
        }
    }
}
