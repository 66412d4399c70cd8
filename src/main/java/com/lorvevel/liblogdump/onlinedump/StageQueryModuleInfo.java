/*
 * Queries module info from the device with a one-byte command (RACE id 0x1E0A) and reports the
 * returned bytes and an online flag to the dump manager. genRacePackets queues the command and
 * records it in packetMap under simpleName. parsePayloadAndCheckCompeted later looks up that same
 * entry to mark it Success or Error, so it must run after genRacePackets.
 */
package com.lorvevel.liblogdump.onlinedump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;
import com.lorvevel.libutils.Converter;

public class StageQueryModuleInfo extends DumpStage {
    public StageQueryModuleInfo(LorvevelDumpMgr mgr) {
        super(mgr);
        raceId = 0x1E0A;//RaceId
        respType = 0x5B; //RaceType
    }

    @Override
    public void genRacePackets() {
        byte[] payload = new byte[1];
        payload[0] = 0;

        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, payload);

        cmdQueue.offer(packet);
        packetMap.put(simpleName, packet);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int id, byte[] payload, byte raceStatus, int statusIndex) {
        logger.d(simpleName, "RACE_ONLINE_LOG_QUERY_MODULE_INFO resp status: " + raceStatus);
        RacePacket curRacePacket = packetMap.get(simpleName);
        // At least 8 bytes are needed because the length sits at indexes 2–3, the flag at index 7
        // and the module data starts at index 8.
        if (raceStatus == 0 && payload != null && payload.length >= 8) {//resp normally
            int len = Converter.bytesToU16(payload[3], payload[2]);
            // The length field counts 4 bytes before the data, e.g. len 10 gives 6 bytes copied
            // from offset 8, which needs a payload of at least 14 bytes.
            int moduleInfolen = len - 4;
            if (moduleInfolen < 0 || moduleInfolen > payload.length - 8) {
                curRacePacket.setPacketStatusEnum(PacketStatusEnum.Error);
                return;
            }
            curRacePacket.setPacketStatusEnum(PacketStatusEnum.Success);
            byte[] moduleInfo = new byte[moduleInfolen];
            System.arraycopy(payload, 8, moduleInfo, 0, moduleInfolen);
            boolean isOnline = false;
            // Only the exact byte 0xF0 counts as online; any other value reports false.
            if (payload[7] == (byte) 0xF0) {
                isOnline = true;
            }

            dumpMgr.notifyUpdateModuleInfo(moduleInfo, isOnline);
        }else{
            curRacePacket.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
