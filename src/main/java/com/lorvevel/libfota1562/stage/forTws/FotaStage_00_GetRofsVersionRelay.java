/*
 * Reads the partner's ROFS version string over relay. The request asks for READ_LENGTH bytes from
 * START_OFFSET of the ROFS_ID area. The reply's bytes from index 7 are gathered up to a terminator
 * and saved as the partner's ROFS version. The stage finishes with status 0 whatever the device
 * answered, so a failed read leaves an empty version rather than an error.
 */
package com.lorvevel.libfota1562.stage.forTws;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1562.Lorvevel1562FotaMgr;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;
import java.util.List;

public class FotaStage_00_GetRofsVersionRelay extends FotaStage {

    /**
     * ROFS_ID, START_OFFSET and READ_LENGTH are written into the request in that order, each
     * converted through Converter.
     */
    final private short ROFS_ID = (short) 0xFF00;
    final private int START_OFFSET = 0;
    final private int READ_LENGTH = 0x100;


    public FotaStage_00_GetRofsVersionRelay(Lorvevel1562FotaMgr mFotaMgr) {
        super( mFotaMgr );
        this.stageName = "GetRofsVersionRelay";
        this.raceId = 3329;
        this.raceRespType = 93;
        this.relayRaceId = 7426;
        this.relayRaceRespType = 91;
        this.isRelay = true;
        this.stageEnum = FotaStageEnum.GetRofsVersion;
    }

    final public void savePartnerRofsVersion(byte[] partnerRofsVersion) {
        this.fotaData.setPartnerRofsVersion(partnerRofsVersion);
    }

    final public void enqueuePacket(RacePacket packet) {
        RacePacket wrapPacket = wrapPacket(packet);
        packetQueue.offer(wrapPacket);
        packetMap.put(stageName, wrapPacket);
    }

    /**
     * Turns the boxed list contents back into a byte[]. The array is allocated before the loop, so
     * if an element is null or not a Byte, the exception is logged and the partly filled array is
     * returned. Only a null argument gives null.
     */
    final public byte[] unboxBytes(Object[] bytes) {
        byte[] result = null;

        try {
            result = new byte[bytes.length];

            for (int i = 0; i < bytes.length; i++) {
                result[i] = (Byte) bytes[i];
            }
        } catch (Exception e) {
            logger.e(e);
        }

        return result;
    }

    @Override
    final public void genRacePackets() {

        // Any failure while building the payload is logged and nothing is enqueued.
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            os.write(Converter.shortToBytes(ROFS_ID));
            os.write(Converter.intToByteArray(START_OFFSET));
            os.write(Converter.intToByteArray(READ_LENGTH));
            os.close();

            byte[] payload = os.toByteArray();
            RacePacket racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 7426);

            racePacket.setPayload(payload);
            enqueuePacket(racePacket);
        } catch (Exception e) {
            logger.e(e);
        }
    }


    @Override
    final public PacketStatusEnum parsePayloadAndCheckCompeted(int checksum, byte[] payload, byte statusByte,
                                                                  int payloadLen) {

        logger.d(stageName, "resp status: " + statusByte);

        int payloadIndex = 7;
        List<Byte> rofsBytes = new LinkedList<>();

        // Only a zero status is parsed. Any other status leaves rofsBytes empty, so an empty
        // version is saved.
        if (statusByte == 0x00) {
            while (payloadIndex < payload.length) {
                byte value = payload[payloadIndex++];

                // Either 0x00 or 0xFF ends the string and is not kept, so 0x31, 0x2E, 0x32, 0x00
                // saves three bytes. Without a terminator, the loop reads to the end of the
                // payload.
                if (value == 0x0 || value == (byte) 0xFF) {
                    // this is the end of the string
                    break;
                }

                rofsBytes.add(value);
            }
        }

        // resultCode and the status passed to finishStage are both forced to 0, so the stage
        // counts as done even after a nonzero response status.
        resultCode = 0x00;

        byte[] rofsVersion =  unboxBytes(rofsBytes.toArray());
        savePartnerRofsVersion(rofsVersion);

		return finishStage((byte) 0x00);
    }




}
