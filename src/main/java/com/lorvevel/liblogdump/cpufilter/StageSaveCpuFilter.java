package com.lorvevel.liblogdump.cpufilter;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;

/**
 * Sends a command with no payload. Only the response status is used, and it marks the stored
 * packet as success or error.
 */
public class StageSaveCpuFilter extends DumpStage {

    public StageSaveCpuFilter(LorvevelDumpMgr mgr) {
        super(mgr);
        mRaceId = 0x1E0E;
        mRaceRespType = 0x5B;
        mIsRespExpected = true;
    }

    @Override
    public void genRacePackets() {
        RacePacket packet = new RacePacket((byte) 0x5A, mRaceId);
        mCmdPacketQueue.offer(packet);
        // The packet is stored under TAG so the response handler can look up the same packet.
        mCmdPacketMap.put(TAG, packet);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int pktId, byte[] payloadBuf, byte status, int payloadLen) {
        gLogger.d(TAG, "RACE_ONLINE_LOG_SAVE_CPU_FILTER resp status: " + status);
        RacePacket packet = mCmdPacketMap.get(TAG);
        if (status == 0) {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            packet.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
