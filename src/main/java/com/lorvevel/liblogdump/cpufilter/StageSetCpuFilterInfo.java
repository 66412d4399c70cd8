/*
 * Builds a single RACE command that sets a CPU log filter, queues it for sending, and marks it
 * succeeded or failed from the response status. genRacePackets has to run first, because the
 * response handler reads the packet it stored in packetMap under simpleName.
 */
package com.lorvevel.liblogdump.cpufilter;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;

public class StageSetCpuFilterInfo extends DumpStage {

    public StageSetCpuFilterInfo(LorvevelDumpMgr lorvevelDumpMgr, byte cpufilter_subcmd, byte cpufilter_group, byte cpufilter_level) {
        super(lorvevelDumpMgr);
        raceId = 7693;
        respType = 91;

        cpuFilterSubCmd = cpufilter_subcmd;
        cpuFilterGroup = cpufilter_group;
        cpuFilterLevel = cpufilter_level;

    }

    /**
     * Stored unchanged by the constructor and only combined when genRacePackets builds the
     * payload.
     */
    byte cpuFilterSubCmd , cpuFilterGroup , cpuFilterLevel;


    @Override
    public void genRacePackets() {
        // Group in the high nibble, level in the low nibble
        byte cmd = (byte) ((cpuFilterGroup << 4) | cpuFilterLevel);
        // Two bytes: the subcommand, then the packed byte; group 2 with level 3 gives 0x23.
        byte[] payload = new byte[]{cpuFilterSubCmd,cmd};

        RacePacket racePacketSetFilter = new RacePacket(
                (byte) 90 , raceId , payload
        );
        cmdQueue.offer(racePacketSetFilter);
        // The same packet object goes into both the send queue and the map, so the status set
        // later is seen through either.
        packetMap.put(simpleName,racePacketSetFilter);

    }


    @Override
    public void parsePayloadAndCheckCompeted(int raceId, byte[] payload, byte status, int packetId) {

        logger.d(simpleName, "RACE_ONLINE_LOG_SET_CPU_FILTER_INFO resp status: " + status);
        // Retrieves the packet stored under simpleName in genRacePackets; status 0 marks it Success, any
        // other value Error.
        RacePacket racePacket = packetMap.get(simpleName);

        if (status == 0){
            racePacket.setPacketStatusEnum(PacketStatusEnum.Success);
        }else {
            racePacket.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }


}
