/*
 * Requests the list of language codes for module 2 with command 0x0901, the same command
 * MmiStageGetVpIndex sends for module 3. A reply is accepted when its command id matches, bytes 7
 * and 6 form moduleId, and byte 8 is zero. Byte 9 then gives the number of codes. The listener is
 * called whatever the status is, while the packet is marked Success only for status 0.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageQueryVPLanguage extends MmiStage {
    public final short moduleId = 2;

    public MmiStageQueryVPLanguage(LorvevelMmiMgr mgr) {
        super(mgr);
        mRaceId = 0x0901;
        mRaceRespType = 0x5B;
    }

    @Override
    public final void genRacePackets() {
        byte[] payload = Converter.shortToBytes(moduleId);
        RacePacket p = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, payload);
        mCmdPacketQueue.offer(p);
        mCmdPacketMap.put(TAG, p);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int commandId, byte[] payload, byte status, int packetType) {
        gLogger.d(TAG, "MmiStageQueryVPLanguage resp packet: " + Converter.byte2HexStr(payload));

        if ( commandId == this.mRaceId) {
            short module_id = Converter.bytesToShort(payload[7], payload[6]);
            gLogger.d(TAG, "module id = " + module_id);
            if (module_id == moduleId && payload[8] == 0){
                // two bytes per language code
                int langCountSize = payload[9] * 2;
                byte[] languageCodeList = new byte[langCountSize];
                // For example, a count of 3 copies 6 bytes, payload[10] through payload[15], into
                // the new array.
                System.arraycopy(payload, 10, languageCodeList, 0, langCountSize);
                RacePacket p = mCmdPacketMap.get(TAG);
                if (status ==0)
                    p.setPacketStatusEnum(PacketStatusEnum.Success);
                else
                    p.setPacketStatusEnum(PacketStatusEnum.NotSend);

                gLorvevelMmiListenerMgr.notifyQueryVpLanguage(languageCodeList);
            }
        }

    }
}
