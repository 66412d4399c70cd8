/*
 * Builds a dump stage that sends a two-byte key value to the device as a command that expects a
 * response, then turns the reply status into a packet status. The constructors store the key and
 * fix the command ids. genRacePackets builds the packet and has placeCmd queue it on cmdQueue and
 * record it in packetMap under simpleName. parsePayloadAndCheckCompeted later fetches it from
 * packetMap to mark it Success or NotSend.
 */
package com.lorvevel.liblogdump.offlinedump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;

import java.io.ByteArrayOutputStream;

public class MmiStageSendKeyEvent extends DumpStage {
    public byte[] keyInfo;

    public MmiStageSendKeyEvent(LorvevelDumpMgr dumpMgr, byte[] keyInfo) {
        super(dumpMgr);
        setRequest(keyInfo);
    }

    public MmiStageSendKeyEvent(LorvevelDumpMgr dumpMgr, byte[] keyInfo, int retryLimit) {
        super(dumpMgr);
        setRequest(keyInfo);
        this.retryLimit = retryLimit;
    }

    private void placeCmd(RacePacket racePacket) {
        cmdQueue.offer(racePacket);
        packetMap.put(simpleName, racePacket);
    }

    /**
     * Sets the command id and response type this stage sends and expects, and sets stopWhenFail,
     * which DumpStage reads.
     */
    public final void setRequest(byte[] keyInfo) {
        this.keyInfo = keyInfo;
        raceId = 0x1101;
        respType = 0x5b;
        stopWhenFail = true;
    }

    @Override
    public final void genRacePackets() {
        // keyInfo must hold at least two bytes or indexing throws ArrayIndexOutOfBoundsException;
        // for keyInfo {0x01, 0x02} the payload becomes {0x02, 0x01}.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // key info is sent with its two bytes swapped
        baos.write(keyInfo[1]);
        baos.write(keyInfo[0]);
        byte[] payload = baos.toByteArray();

        RacePacket packet =
                new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, payload);
        placeCmd(packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] racePacket, byte payloadLength,
                                             int rawLength) {
        // Status is taken from index 6 of the raw response; any non-zero value marks the packet
        // NotSend rather than Error.
        byte status = racePacket[6];

        logger.d(simpleName
                , "MmiStageSendKeyEvent resp status: " + payloadLength);
        // The key matches the one used by placeCmd, so genRacePackets must have run before a
        // response is parsed.
        RacePacket racePacketElem = packetMap.get(simpleName);
        if (status == 0) {
            //RACE_OK
            racePacketElem.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            racePacketElem.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
