/*
 * Sends a set-module-info command (RACE id 0x1E0B) built from the module id, sub id and two flag
 * nibbles. It queues one packet under simpleName and marks it Success or Error from the response
 * status alone.
 */
package com.lorvevel.liblogdump.onlinedump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;

public class StageSetModuleInfo extends DumpStage {

    byte moduleId, moduleSubId, flagsHigh, flagsLow;

    public StageSetModuleInfo(LorvevelDumpMgr mgr, byte moduleId, byte moduleSubId, byte flagsHigh, byte flagsLow) {
        super(mgr);

        raceId = 0x1E0B;//RaceId
        respType = 0x5B; //RaceType

        this.moduleId = moduleId;
        this.moduleSubId = moduleSubId;
        this.flagsHigh = flagsHigh;
        this.flagsLow = flagsLow;
    }

    @Override
    public void genRacePackets() {
        // Packs the flags into one byte: with flagsHigh 0x3 and flagsLow 0x5 the result is 0x35.
        // The shift is cast back to byte, so only the low nibble of flagsHigh survives. Any
        // flagsLow bits above 0x0F are also ORed into the upper nibble.
        byte newByte = flagsHigh;
        newByte <<= 4;
        newByte |= flagsLow;
        byte[] payload = new byte[3];
        payload[0] = moduleId;
        payload[1] = moduleSubId;
        payload[2] = newByte;
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP,raceId,payload);

        cmdQueue.offer(packet);
        packetMap.put(simpleName, packet);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int id, byte[] payload, byte raceStatus, int statusIndex) {
        logger.d(simpleName, "RACE_ONLINE_LOG_SET_MODULE_INFO resp status: " + raceStatus);
        RacePacket curRacePacket = packetMap.get(simpleName);
        // The response payload is not read; only the status byte decides the result.
        if (raceStatus == 0) {//resp normally
            curRacePacket.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            curRacePacket.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
