/*
 * Sends a one-byte request naming a CPU and, on reply, decodes that CPU's filter flags and passes
 * them to the listener manager. The request packet is stored in packetMap under simpleName, and
 * the response handler looks it up under the same key, so genRacePackets must run before a reply
 * is parsed.
 */
package com.lorvevel.liblogdump.cpufilter;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;

public class StageQueryCpuFilterInfo extends DumpStage {

    private byte mCpuId;

    public StageQueryCpuFilterInfo(LorvevelDumpMgr mgr, byte cpuId) {
        super(mgr);
        raceId = 0x1E0C;
        respType = 0x5B;
        mCpuId = cpuId;
    }

    @Override
    public void genRacePackets() {
        byte[] payload = new byte[1];
        payload[0] = mCpuId;
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, payload);
        cmdQueue.offer(packet);
        packetMap.put(simpleName, packet);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int pktId, byte[] payloadBuf, byte status, int payloadLen) {
        logger.d(simpleName, "RACE_ONLINE_LOG_QUERY_CPU_FILTER_INFO resp status: " + status);
        RacePacket packet = packetMap.get(simpleName);
        if (status == 0) {

            packet.setPacketStatusEnum(PacketStatusEnum.Success);

            // Reply data starts at offset 7: byte 7 echoes the CPU id and byte 8 packs both flags.
            // For example, 0x13 gives exceptionEnable 1 and runtimeEnable 3.
            byte cpuID = payloadBuf[7];
            byte enableValue = payloadBuf[8];
            // bit 4: exception enable, bits 0-1: runtime enable
            byte exceptionEnable = (byte) ((enableValue & 0x10) >> 4);
            byte runtimeEnable = (byte) (enableValue & 0x03);

            dumpListenerMgr.notifyCpuFilterInfo(cpuID, exceptionEnable, runtimeEnable);

        } else {
            // A non-zero status only marks the packet Error and tells no listener.
            packet.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
