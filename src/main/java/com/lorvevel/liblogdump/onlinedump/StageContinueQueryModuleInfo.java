/*
 * Requests the next chunk of online-log module info by sending a single 0xff byte, and hands each
 * chunk to the listeners along with whether it is the last. The packet is stored under simpleName
 * when it is generated and fetched by the same key when the response arrives; a nonzero status
 * only marks it Error.
 */
package com.lorvevel.liblogdump.onlinedump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;
import com.lorvevel.libutils.Converter;

public class StageContinueQueryModuleInfo extends DumpStage {

    public StageContinueQueryModuleInfo(LorvevelDumpMgr mgr) {
        super(mgr);
        this.raceId = 0x1E0A;
        this.respType = 0x5B;
    }

    @Override
    public final void genRacePackets() {
        byte[] payload = {(byte) 0xff};
        RacePacket p = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, this.raceId, payload);
        this.cmdQueue.offer(p);

        packetMap.put(this.simpleName, p);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int avieId, byte[] payload, byte status, int raceStatus) {
        logger.d(simpleName, "RACE_ONLINE_LOG_CONTINUE_QUERY_MODULE_INFO resp status: " + status);
        RacePacket p = packetMap.get(this.simpleName);
        if (status == 0) {
            // Payload bytes 2 and 3 give a length that counts four bytes ahead of the module data;
            // for example a value of 10 gives len 6, needs at least 14 payload bytes, and copies
            // bytes 8 to 13.
            int len = Converter.bytesToU16(payload[3], payload[2]) - 4;
            if (len < 0 || payload.length < 8 + len) {
                p.setPacketStatusEnum(PacketStatusEnum.Error);
                return;
            }
            p.setPacketStatusEnum(PacketStatusEnum.Success);

            byte[] moduleInfo = new byte[len];
            System.arraycopy(payload, 8, moduleInfo, 0, len);

            // 0xf0 marks the last module info chunk
            boolean isCompleted = payload[7] == (byte) 0xf0;
            dumpListenerMgr.notifyUpdateModuleInfo(moduleInfo, isCompleted);
        } else {
            p.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }

}
