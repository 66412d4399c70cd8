/*
 * Requests the start address and length of one region of a given dump type. It sends a 5-byte
 * payload: the type ordinal, then the region number. The decoded address and length are passed,
 * with the type and region, to the listener manager, and a non-zero status is reported as an
 * error.
 */
package com.lorvevel.liblogdump.offlinedump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;
import com.lorvevel.libutils.Converter;

public class StageQueryDumpLogAddress extends DumpStage {
    String stageName = "StageQueryDumpLogAddress";
    private DumpTypeEnum mType;
    private int mRegion;
    /**
     * Byte 0 holds the type ordinal and bytes 1 to 4 hold the region number.
     */
    public byte[] payload = new byte[5];

    public StageQueryDumpLogAddress(LorvevelDumpMgr mgr, DumpTypeEnum type, int region) {
        super(mgr);
        raceId = 0x1E05;
        respType = 0x5B;
        mRegion = region;
        mType = type;

        // The constructor builds the payload once, so the region and type are fixed for the life
        // of the stage.
        byte[] region_4bytes = Converter.intToByteArray(mRegion);
        payload[0] = (byte) type.ordinal();
        System.arraycopy(region_4bytes, 0, payload, 1, region_4bytes.length);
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

            byte[] startAddrBytes = new byte[4];
            byte[] lengthBytes = new byte[4];
            // The start address comes from offsets 8 to 11.
            System.arraycopy(payloadBuf, 8, startAddrBytes, 0, 4);
            // Only three bytes from offset 12 are copied, so the fourth byte of lengthBytes stays
            // zero. The reply must hold at least 15 bytes.
            System.arraycopy(payloadBuf, 12, lengthBytes, 0, 3);

            int startAddr = Converter.bytesToInt32(startAddrBytes);
            int length = Converter.bytesToInt32(lengthBytes);

            // The length is passed before the start address in this call.
            dumpListenerMgr.notifyUpdateDumpAddrLength(length, startAddr, mType, mRegion);
        } else {
            dumpListenerMgr.notifyRespError(stageName, "status error: " + status);
            packet.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
