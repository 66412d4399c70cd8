/*
 * Sends one command that expects a response, to set an audio path, and passes the value the device
 * echoes back to listeners. genRacePackets must run before any reply is parsed. It queues the
 * packet, stores it under TAG for the later status update, and fills expectedReply, which the
 * parser compares with reply bytes 6 and 7.
 */
package com.lorvevel.libmmi.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

public class MmiStageSetAudioPath extends MmiStage {
    public byte audioPath;
    public byte[] expectedReply;

    public MmiStageSetAudioPath(LorvevelMmiMgr mgr, byte audioPath) {
        super(mgr);
        this.audioPath = audioPath;
        mRaceId = 2304; // 0x0900
        mRaceRespType = 91; // 0x005b
    }

    @Override
    public final void genRacePackets() {
        // The two bytes made from 10 are sent as the parameter prefix and also kept in
        // expectedReply. A reply is accepted only when it carries them back at bytes 6 and 7.
        short len = 10;
        byte[] len_littleEndian = Converter.shortToBytes(len);
        expectedReply = len_littleEndian;

        byte[] paramBuf = new byte[2 + 1];
        System.arraycopy(len_littleEndian, 0, paramBuf, 0, 2);
        paramBuf[2] = audioPath;

        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mRaceId, paramBuf);
        mCmdPacketQueue.offer(racePacket);
        mCmdPacketMap.put(TAG, racePacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int seqNo) {
        gLogger.d(TAG, "MmiStageSetAudioPath resp packet: "  + Converter.byte2HexStr(payload));
        if (cmdId != mRaceId)
            return;
        // Byte 8 is read below, so an accepted reply needs at least 9 bytes.
        byte[] expectedHeaderToCompare = Arrays.copyOfRange(payload, 6, 8);
        if (expectedHeaderToCompare[0] != expectedReply[0] ||
            expectedHeaderToCompare[1] != expectedReply[1])
            return;
        byte _audioPath = payload[8];
        gLorvevelMmiListenerMgr.notifySetAudioPath(_audioPath);
        RacePacket racePacket = mCmdPacketMap.get(TAG);
        // The packet is marked Success without checking status, and mIsCompleted is not set here.
        racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
    }
}
