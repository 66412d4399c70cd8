/*
 * A dump stage that sends command 0x1e0e with no payload, wrapped as a relay command under 0x0d01.
 * It turns the response status into Success or Error on the stored packet, then reports the status
 * to listeners as "SaveCpuFilter".
 */
package com.lorvevel.liblogdump.cpufilter;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;

public class StageSaveCpuFilterRelay extends DumpStage {

    public StageSaveCpuFilterRelay(LorvevelDumpMgr mgr) {
        super(mgr);
        this.simpleName = "StageSaveCpuFilterRelay";
        this.raceId = 0x0d01;
        this.respType = 93;

        relayRaceId = 0x1e0e;
        relayRespType = 91;
        relayEnabled = true;
        stopWhenFail = true;
    }

    @Override
    public final void genRacePackets() {
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, relayRaceId);
        packet = wrapWithRelay(packet);
        cmdQueue.offer(packet);
        // The wrapped packet, the one actually queued, is stored under simpleName, the key
        // parsePayloadAndCheckCompeted uses to find the packet it marks.
        packetMap.put(simpleName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceid, byte[] payload, byte status, int length) {
        logger.d(simpleName, "RACE_ONLINE_LOG_SAVE_CPU_FILTER_RELAY resp status: " + status);
        RacePacket packet = packetMap.get(simpleName);
        // Only status 0 counts as success.
        if (status == 0x0) {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            packet.setPacketStatusEnum(PacketStatusEnum.Error);
        }
        dumpListenerMgr.onUpdateStatus("SaveCpuFilter", status);
    }

}
