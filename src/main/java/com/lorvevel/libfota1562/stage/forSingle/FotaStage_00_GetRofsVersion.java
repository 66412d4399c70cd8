/*
 * Reads the ROFS version from the device and passes it to the manager. genRacePackets packs a read
 * request of flash id, start offset and read length (2 + 4 + 4 bytes, order set by Converter) and
 * queues it. On the response, parsePayloadAndCheckCompeted collects the version bytes, boxes them
 * through a list, turns them back into an array with convertToBytes and stores it. The stage is
 * then finished as a success whatever the status.
 */
package com.lorvevel.libfota1562.stage.forSingle;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

public class FotaStage_00_GetRofsVersion extends FotaStage {

    private final short ROFS_ID = (short) 0xFF00;
    private final int START_OFFSET = 0;
    private final int READ_LENGTH = 256;

    public FotaStage_00_GetRofsVersion(Lorvevel1562FotaMgr fotaMgr) {
        super(fotaMgr);
        stageName = "00_GetRofsVersion";
        raceId = 7426;
        raceRespType = 91;
        stageEnum = FotaStageEnum.GetRofsVersion;
    }

    public final void storeRofsVersion(byte[] rofs_ver) {
        mgr.setAgentRofsVersion(rofs_ver);
    }

//----------------------------------------------------------------------------------------------------------------------------

    public final void enqueuePacket(RacePacket pkt) {
        packetQueue.offer(pkt);
        packetMap.put(stageName, pkt);
    }

    /**
     * Unboxes each element into a primitive array. An empty input gives a zero-length array and a
     * null input gives null. If an element is not a Byte, the error is logged and the array is
     * returned with its remaining slots left at zero.
     */
    public final byte[] convertToBytes(Object[] bytes) {
        byte[] bts = null;
        try {
            bts = new byte[bytes.length];
            int i = 0;
            for(i = 0; i < bytes.length; i++) {
                bts[i] = (Byte) bytes[i];
            }
        } catch (Exception ex) {
            logger.e(ex);
        }
        return bts;
    }

//----------------------------------------------------------------------------------------------------------------------------

    @Override
    public final void genRacePackets() {
        // Any failure while building is only logged, and then no packet is queued for this stage.
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // #1 FLASH Id
            byte[] rofsId_byte = Converter.shortToBytes(ROFS_ID);
            bytes.write(rofsId_byte);
            // #2 Start Offset
            byte[] startOffset_byte = Converter.intToByteArray(START_OFFSET);
            bytes.write(startOffset_byte);
            // #3 Read Length
            byte[] readLength_byte = Converter.intToByteArray(READ_LENGTH);
            bytes.write(readLength_byte);

            // #4 END
            bytes.close();
            // genPayload
            byte[] payload = bytes.toByteArray();

            // genPacket
            RacePacket pkt = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 7426);
            pkt.setPayload(payload);
            enqueuePacket(pkt);
        } catch (Exception ex) {
            logger.e(ex);
        }
    }

    @Override
    public final PacketStatusEnum parsePayloadAndCheckCompeted(int type, byte[] payload, byte id, int event_id) {
        PacketStatusEnum ret;
        logger.d(stageName, "resp status: " + id);

        LinkedList<Byte> rofs_ver = new LinkedList<>();
        // A non-zero status leaves the list empty, so a zero-length version is stored.
        if (id == 0x00) {
            // version bytes end at the first 0x00 or 0xFF
            for(int i = 7; i < payload.length; i++) {
                if(payload[i] != 0x00 && payload[i] != (byte) 0xFF) {
                    rofs_ver.add(payload[i]);
                } else {
                    break;
                }
            }
        }
        // Result code and finish status are forced to zero, so this stage reports success even
        // when the response status was not zero.
        resultCode = 0;
        storeRofsVersion(convertToBytes(rofs_ver.toArray()));
        ret = finishStage((byte) 0x00);

        return ret;
    }
}
