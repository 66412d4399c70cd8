/*
 * Sends a command with no payload and records only whether the device answered with status zero.
 * No reply data is read and no listener is told of the outcome.
 */
package com.lorvevel.liblogdump.cpufilter;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;

public class StageSaveCpuFilter extends DumpStage {

    public StageSaveCpuFilter(LorvevelDumpMgr mgr) {
        super(mgr);
        raceId = 0x1E0E;
        respType = 0x5B;
    }

    @Override
    public void genRacePackets() {
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId);
        cmdQueue.offer(packet);
        // The packet is stored under simpleName so the response handler can look up the same packet.
        packetMap.put(simpleName, packet);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int pktId, byte[] payloadBuf, byte status, int payloadLen) {
        logger.d(simpleName, "RACE_ONLINE_LOG_SAVE_CPU_FILTER resp status: " + status);
        // This lookup finds the packet only if genRacePackets ran first for this instance.
        RacePacket packet = packetMap.get(simpleName);
        if (status == 0) {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            packet.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
