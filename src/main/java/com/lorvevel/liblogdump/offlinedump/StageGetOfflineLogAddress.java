/*
 * Builds one request for the address and length of offline log data for a given dump type and
 * region, then reads the reply. genRacePackets queues the packet and stores it in packetMap under
 * TAG. The parser fetches it by that key to mark it Success or Error, and on success passes the
 * length and address to dumpListenerMgr.
 */
package com.lorvevel.liblogdump.offlinedump;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.liblogdump.stage.DumpStage;
import com.lorvevel.libutils.Converter;

public class StageGetOfflineLogAddress extends DumpStage {
    String TAG = "StageGetOfflineLogAddress";
    /**
     * Byte 0 holds the type ordinal and the region bytes follow from index 1, so the copy fits
     * only when Converter returns at most four bytes.
     */
    public byte[] payload = new byte[5];

    /**
     * Kept so the parser can report which region the decoded address belongs to.
     */
    private int mRegion;
    /**
     * constructor
     *
     * @param dumpMgr
     * @param type        dump type
     * @param region      region
     */
    public StageGetOfflineLogAddress(LorvevelDumpMgr dumpMgr, DumpTypeEnum type, int region) {
        super(dumpMgr);
        this.raceId = 7685;

        this.respType = 91;
        mRegion = region;

        byte[] byteRegion = Converter.intToByteArray(region);

        payload[0] = (byte) type.ordinal();
        System.arraycopy(byteRegion, 0, payload, 1, byteRegion.length);
    }

    @Override
    public void genRacePackets() {
        RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, this.raceId, payload);
        cmdQueue.offer(racePacket);
        // The parser reads this entry back by TAG, so both must use the same key.
        packetMap.put(TAG, racePacket);
    }

    @Override
    public void parsePayloadAndCheckCompeted(int cmdPacketId, byte[] payloads,
                                             byte status, int payloadLength) {

        logger.d(TAG, "StageGetOfflineLogAddress resp status: " + status);
        RacePacket packet = packetMap.get(TAG);

        if (status == 0) {
            packet.setPacketStatusEnum(PacketStatusEnum.Success);

            int address = 0;

            byte[] bAddress = new byte[4];
            byte[] bLength = new byte[4];

            // address is 4 bytes at offset 8, length is 3 bytes at offset 12
            System.arraycopy(payloads, 8, bAddress, 0,
                             bAddress.length);
            // Only three bytes are copied, so the fourth byte of bLength stays zero before
            // decoding.
            System.arraycopy(payloads, 12,
                             bLength, 0,
                             bLength.length - 1);

            address = Converter.bytesToInt32(bAddress);
            int length = Converter.bytesToInt32(bLength);

            dumpListenerMgr.notifyUpdateDumpAddrLength(length, address,
                                                              DumpTypeEnum.Offline_Log, mRegion);

        } else {
            // Any non-zero status is reported as an error and marks the stored packet Error.
            dumpListenerMgr.notifyRespError(TAG, "status error: " + status);
            packet.setPacketStatusEnum(PacketStatusEnum.Error);
        }

    }
}
