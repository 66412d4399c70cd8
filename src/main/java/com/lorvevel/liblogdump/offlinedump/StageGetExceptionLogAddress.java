/*
 * Fetches the exception log's start address and length from the device and passes them to the dump
 * listeners tagged Exception_Log. The packet queued in genRacePackets is kept in packetMap under
 * tag, so the response handler can find it and mark it Error or Success.
 */
package com.lorvevel.liblogdump.offlinedump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;
import com.lorvevel.libutils.Converter;

// response payload:
// [7-10]: Address
// [11-13] : len
public class StageGetExceptionLogAddress extends DumpStage {
    public String tag = "StageGetExceptionLogAddress";

    public StageGetExceptionLogAddress(LorvevelDumpMgr mgr) {
        super(mgr);
        raceId = 0x1E06;
        respType = 0x5B;
    }

    @Override
    public final void genRacePackets() {
        RacePacket p = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId);
        cmdQueue.offer(p);

        packetMap.put(tag, p);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int avieId, byte[] payload, byte status, int raceStatus) {
        logger.d(tag, "StageGetExceptionLogAddress resp status: " + status);
        RacePacket p = packetMap.get(tag);
        if (status != 0) {
            dumpListenerMgr.notifyRespError(tag, "status error: " + status);
            p.setPacketStatusEnum(PacketStatusEnum.Error);
            return;
        }
        p.setPacketStatusEnum(PacketStatusEnum.Success);
        // The three length bytes 11 to 13 fill len[0..2] and leave len[3] zero; a nonzero status
        // returns before this point, so a failed response never reaches the listeners' address
        // update.
        byte[] addr = new byte[4];
        byte[] len = new byte[4];
        System.arraycopy(payload, 7, addr, 0, 4);
        System.arraycopy(payload, 11, len, 0, 3);
        int startAddr = Converter.bytesToInt32(addr);
        int totalLen = Converter.bytesToInt32(len);
        dumpListenerMgr.notifyUpdateDumpAddrLength(totalLen, startAddr, DumpTypeEnum.Exception_Log, 1);
    }
}
