/*
 * Sends the same two-byte key command as MmiStageSendKeyEvent, but relayed. The inner command is
 * built with relayRaceId, and wrapWithRelay places it inside an outer command set up by DumpStage.
 * The wrapped packet is queued on cmdQueue and stored in packetMap under simpleName. The response
 * handler then marks it Success or NotSend from the reply status.
 */
package com.lorvevel.liblogdump.offlinedump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;

import java.io.ByteArrayOutputStream;

public class MmiStageSendKeyEventRelay extends DumpStage {
    public byte[] keyInfo;

    public MmiStageSendKeyEventRelay(LorvevelDumpMgr dumpMgr, byte[] keyInfo) {
        super(dumpMgr);
        setRequest(keyInfo);
    }

    public MmiStageSendKeyEventRelay(LorvevelDumpMgr dumpMgr, byte[] keyInfo, int retryLimit) {
        super(dumpMgr);
        setRequest(keyInfo);
        this.retryLimit = retryLimit;
    }

    /**
     * The wrapped packet, not the inner one, is both queued and stored, so the response handler
     * updates the status of the packet that was actually sent.
     */
    private void placeCmd(RacePacket racePacket) {
        RacePacket racePacketWithRelay = wrapWithRelay(racePacket);
        cmdQueue.offer(racePacketWithRelay);
        packetMap.put(simpleName, racePacketWithRelay);
    }

    /**
     * Two id pairs are set: raceId and respType for the outer relay command, and relayRaceId and
     * relayRespType for the inner key command, whose values equal those of the direct stage.
     */
    public final void setRequest(byte[] keyInfo) {
        raceId = 0xd01;
        respType = 0x5d;
        relayRaceId = 0x1101;
        relayRespType = 0x5b;
        this.keyInfo = keyInfo;
        stopWhenFail = true;
        relayEnabled = true;
    }

    @Override
    public final void genRacePackets() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // key info is sent with its two bytes swapped
        baos.write(keyInfo[1]);
        baos.write(keyInfo[0]);
        byte[] payload = baos.toByteArray();

        // The inner packet uses relayRaceId; raceId is not used when building it here.
        RacePacket packet =
                new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, relayRaceId, payload);
        placeCmd(packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int raceId, byte[] racePacket, byte payloadLength,
                                             int rawLength) {
        // As in the direct stage, status is read from raw index 6 and any non-zero value marks the
        // packet NotSend.
        byte status = racePacket[6];

        logger.d(simpleName
                , "MmiStageSendKeyEvent resp status: " + payloadLength);
        RacePacket racePacketElem = packetMap.get(simpleName);
        if (status == 0) {
            //RACE_OK
            racePacketElem.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            racePacketElem.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }
    }
}
