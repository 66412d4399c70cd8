/*
 * Sends a command with no payload to trigger a log dump and marks the stored packet Success or
 * Error by the reply status. Failures are also reported to the listener manager, and only the
 * status is read from the reply.
 */
package com.lorvevel.liblogdump.offlinedump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;

public class StageTriggerLogDump extends DumpStage {
    String stageName = "StageTriggerLogDump";

    public StageTriggerLogDump(LorvevelDumpMgr mgr) {
        super(mgr);
        raceId = 0x1E03;
        respType = 0x5B;
    }

    @Override
    public void genRacePackets() {
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId);
        cmdQueue.offer(packet);
        // The response handler finds the packet under this same stageName key, so this must run
        // before a reply is parsed.
        packetMap.put(stageName, packet);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int pktId, byte[] payloadBuf, byte status, int payloadLen) {
        logger.d(stageName, "RACE_TRIGGER_LOG_DUMP resp status: " + status);
        RacePacket packet = packetMap.get(stageName);
        if (status == 0) {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            // Unlike StageSaveCpuFilter, a failure here is also reported through notifyRespError
            // with the status number.
            dumpListenerMgr.notifyRespError(stageName, "status error: " + status);
            packet.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
