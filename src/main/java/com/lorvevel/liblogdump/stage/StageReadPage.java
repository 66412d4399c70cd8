/*
 * Reads one flash page from the device. A caller fills the public 6-byte payload before
 * genRacePackets, which queues it and records the address from bytes 2 to 5. The response handler
 * checks the echoed address and then sets the stored packet's status.
 */
package com.lorvevel.liblogdump.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.liblogdump.LorvevelDumpMgr;
import com.lorvevel.libutils.Converter;

public class StageReadPage extends DumpStage {

    public String TAG = "StageReadPage";

    private int address;
    /**
     * Request body, whose bytes 2 to 5 hold the page address that the response must echo back.
     */
    public byte[] payload = new byte[6];

    public StageReadPage(LorvevelDumpMgr mgr) {
        super(mgr);
        raceId = 1027;
        respType = 91;
        retryLimit = 2;
        stopWhenFail = true;
    }

    @Override
    public final void genRacePackets() {
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, payload);

        byte[] byteArray32bit = new byte[4];
        System.arraycopy(payload, 2, byteArray32bit, 0, 4);
        address = Converter.bytesToInt32(byteArray32bit);

        cmdQueue.offer(packet);
        packetMap.put(TAG, packet);
    }

    /**
     * Inside this method, payload is the response parameter, not the field, and its bytes 10 to 13
     * are compared with the address taken in genRacePackets. On a mismatch the stage fails with
     * status 1 and the packet status is left unset.
     */
    @Override
    public final void parsePayloadAndCheckCompeted(int raceType, byte[] payload, byte raceStatus, int raceLen) {
        logger.d(TAG, "RACE_FLASH_PAGE_READ resp status: " + raceStatus);

        RacePacket packet = packetMap.get(TAG);
        if (raceStatus == 0) {
            byte[] byteArray32bit = new byte[4];
            System.arraycopy(payload, 10, byteArray32bit, 0, 4);
            int respAddress = Converter.bytesToInt32(byteArray32bit);

            if (respAddress != address) {
                respStatusSuccess = false;
                status = 1;

                logger.d(TAG, "RACE_FLASH_PAGE_READ ret addr :" + respAddress + " is not match : " + address);

                return;
            }

            packet.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            packet.setPacketStatusEnum(PacketStatusEnum.Error);
        }
    }
}
