/*
 * A dump stage that sends command 0x1e0d, wrapped as a relay command under 0x0d01, with a payload
 * of headByte and one byte packed from two nibbles. It marks the stored packet Success on status 0
 * and Error on any other status.
 */
package com.lorvevel.liblogdump.cpufilter;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;

public class StageSetCpuFilterInfoRelay extends DumpStage {

    public byte headByte;
    public byte highNibble;
    public byte lowNibble;

    public StageSetCpuFilterInfoRelay(LorvevelDumpMgr mgr, byte headByte, byte highNibble, byte lowNibble) {
        super(mgr);
        this.simpleName = "StageSetCpuFilterInfoRelay";
        this.raceId = 0x0d01;
        this.respType = 93;

        relayRaceId = 0x1e0d;
        relayRespType = 91;
        relayEnabled = true;
        this.headByte = headByte;
        this.highNibble = highNibble;
        this.lowNibble = lowNibble;
        stopWhenFail = true;
    }

    @Override
    public final void genRacePackets() {
        // High nibble in bits 7-4 and low nibble in bits 3-0: highNibble 0x2 and lowNibble 0x5
        // give 0x25. lowNibble is not masked, so both values must stay in 0..15.
        byte tmp = (byte)((highNibble<<4)|lowNibble);
        byte[] payload = {headByte,tmp};
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, relayRaceId, payload);
        packet = wrapWithRelay(packet);
        cmdQueue.offer(packet);
        // The key matches the lookup in parsePayloadAndCheckCompeted, which marks this wrapped
        // packet.
        packetMap.put(simpleName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceid, byte[] payload, byte status, int length) {
        logger.d(simpleName, "RACE_ONLINE_LOG_SET_CPU_FILTER_INFO_RELAY resp status: " + status);
        RacePacket packet = packetMap.get(simpleName);
        if (status == 0x0) {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            packet.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }

}
