/*
 * Asks the device for one value of module 3 via command 0x0901 and hands it to notifyQueryVpIndex.
 * genRacePackets sends moduleId as a two-byte payload and keys the packet by TAG, and the response
 * handler reads it back from the map under the same key. A reply counts only if its command id
 * matches, bytes 7 and 6 form moduleId, and byte 8 is zero. The reported value is byte 9.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetVpIndex extends MmiStage {
    /**
     * This is sent as the payload and compared against the module id echoed in bytes 7 and 6 of
     * the reply. MmiStageQueryVPLanguage sends the same command with module 2.
     */
    public final short moduleId = 3;

    public MmiStageGetVpIndex(LorvevelMmiMgr mgr) {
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
        gLogger.d(TAG, "MmiStageGetVpIndex resp packet: " + Converter.byte2HexStr(payload));

        if ( commandId == this.mRaceId) {
            short module_id = Converter.bytesToShort(payload[7], payload[6]);
            gLogger.d(TAG, "module id = " + module_id);
            if (module_id == moduleId && payload[8] == 0){
                byte vpIndex = payload[9];
                RacePacket p = mCmdPacketMap.get(TAG);
                // The listener is notified whatever the status; mIsRespSuccess and mStatusCode are never
                // set here.
                if (status ==0)
                    p.setPacketStatusEnum(PacketStatusEnum.Success);
                else
                    p.setPacketStatusEnum(PacketStatusEnum.NotSend);

                gLorvevelMmiListenerMgr.notifyQueryVpIndex(vpIndex);
            }
        }

    }
}
