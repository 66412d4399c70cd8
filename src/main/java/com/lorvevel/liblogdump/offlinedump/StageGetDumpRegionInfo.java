/*
 * Asks the device about the dump region of one dump type, sending the type's ordinal as the only
 * payload byte. On success it reads a length and an active region id from the reply and passes
 * both, with the type, to the listener manager. On failure it reports the type's name as the error
 * message.
 */
package com.lorvevel.liblogdump.offlinedump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;
import com.lorvevel.libutils.Converter;

public class StageGetDumpRegionInfo extends DumpStage {
    String stageName = "StageGetDumpRegionInfo";
    private DumpTypeEnum mType;
    /**
     * The constructor fills this array, and genRacePackets sends whatever it holds at that moment.
     */
    public byte[] payload = new byte[1];

    public StageGetDumpRegionInfo(LorvevelDumpMgr mgr, DumpTypeEnum type) {
        super(mgr);
        raceId = 0x1E04;
        respType = 0x5B;
        // The ordinal follows the declaration order in DumpTypeEnum, so reordering its constants
        // changes the byte sent.
        payload[0] = (byte) type.ordinal();
        mType = type;
    }

    @Override
    public void genRacePackets() {
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, payload);
        cmdQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int pktId, byte[] payloadBuf, byte status, int payloadLen) {
        logger.d(stageName, stageName + " resp status: " + status);
        RacePacket packet = packetMap.get(stageName);
        if (status == 0) {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);

            byte[] lengthBytes = new byte[4];
            byte[] activeRegionIdBytes = new byte[4];
            // The length is at offsets 8 to 11 and the active region id at offsets 12 to 15. The
            // reply must hold at least 16 bytes, or arraycopy throws IndexOutOfBoundsException.
            System.arraycopy(payloadBuf, 8, lengthBytes, 0, 4);
            System.arraycopy(payloadBuf, 12, activeRegionIdBytes, 0, 4);

            int length = Converter.bytesToInt32(lengthBytes);
            int activeRegionId = Converter.bytesToInt32(activeRegionIdBytes);

            dumpListenerMgr.notifyOfflineLogRegion(length, activeRegionId, mType);

        } else {
            dumpListenerMgr.notifyRespError(stageName, mType + "");
            packet.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
