/*
 * Asks the device for the mini dump's start address and total length with one command that expects
 * a response, then reports both to the dump listeners. genRacePackets queues the packet and stores
 * it under tag, and parsePayloadAndCheckCompeted looks it up by the same key to mark it Error or
 * Success, so it relies on genRacePackets having run first.
 */
package com.lorvevel.liblogdump.minidump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.offlinedump.DumpTypeEnum;
import com.lorvevel.liblogdump.stage.DumpStage;
import com.lorvevel.libutils.Converter;

// response payload:
// [7-10]: Address
// [11-13] : len
public class StageGetDumpAddress extends DumpStage {
    public String tag = "StageGetDumpAddress";

    public StageGetDumpAddress(LorvevelDumpMgr mgr) {
        super(mgr);
        this.raceId = 0x1E02;
        this.respType = 0x5B;
    }

    @Override
    public final void genRacePackets() {
        RacePacket p = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, this.raceId);
        cmdQueue.offer(p);

        this.packetMap.put(this.tag, p);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int avieId, byte[] payload, byte status, int raceStatus) {
        logger.d(tag, "RACE_GET_DUMP_ADDR resp status: " + status);
        RacePacket p = this.packetMap.get(this.tag);
        if (status != 0) {
            p.setPacketStatusEnum(PacketStatusEnum.Error);
            dumpListenerMgr.notifyRespError(tag, "status error: " + status);
            return;

        }

        p.setPacketStatusEnum(PacketStatusEnum.Success);

        // addr gets payload bytes 7 to 10, while len gets only bytes 11 to 13 in its first three
        // slots, so len[3] stays zero before both are turned into ints.
        byte[] addr = new byte[4];
        byte[] len = new byte[4];
        System.arraycopy(payload, 7, addr, 0, 4);
        System.arraycopy(payload, 11, len, 0, 3);
        int startAddr = Converter.bytesToInt32(addr);
        int totalLen = Converter.bytesToInt32(len);
        dumpListenerMgr.notifyUpdateDumpAddrLength(totalLen, startAddr, DumpTypeEnum.Mini_Dump, 1);
        dumpListenerMgr.notifyRespSuccess(tag);
    }
}
