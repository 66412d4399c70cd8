/*
 * Sends a one-byte vpIndex behind a two-byte value made from 4 and passes byte 8 of the matching
 * reply to listeners. The packet is queued and stored under TAG. The reply handler marks it
 * according to status but never sets mIsCompleted.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageSetVpIndex extends MmiStage {
    public byte vpIndex;

    public MmiStageSetVpIndex(LorvevelMmiMgr mgr, byte vp_index) {
        super(mgr);
        this.vpIndex = vp_index;
        mRaceId = 2304; // 0x0900
        mRaceRespType = 91; // 0x005b
    }

    @Override
    public final void genRacePackets() {
        // The layout matches the audio path command on the same mRaceId, with 4 in place of 10.
        byte[] len_littleEndian = Converter.shortToBytes((short)4);
        byte[] paramBuf = new byte[2+1];
        System.arraycopy(len_littleEndian, 0, paramBuf, 0, 2);
        paramBuf[2] = vpIndex;
        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, paramBuf);
        mCmdPacketQueue.offer(racePacket);
        mCmdPacketMap.put(TAG, racePacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int extra) {
        gLogger.d(TAG, "MmiStageSetVpIndex resp packet: "  + Converter.byte2HexStr(payload));
        if (cmdId != mRaceId)
            return;
        // Only reply byte 6 is compared with 4, not byte 7. payload[8] is read afterwards, so the
        // reply needs at least 9 bytes.
        if (payload[6] != (byte)0x04)
            return;
        // Byte 8 is the reply's status: listeners hear success for 0 and failure for any other value.
        byte _voiceIndex = payload[8];
        gLorvevelMmiListenerMgr.notifySetVpIndex(_voiceIndex);
        // The packet's status comes from the status argument, not from payload[8].
        RacePacket racePacket = mCmdPacketMap.get(TAG);
        if (status == 0){
            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
        }else{
            racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
