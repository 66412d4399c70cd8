/*
 * Asks the device for the transmit interval of one role (race id 7196) and passes the role and
 * interval from the reply to the manager. Only replies whose race type equals 93 are examined; any
 * other reply is only logged. The first zero-status reply completes the stage and flags the stored
 * packet, so later duplicate replies return false.
 */
package com.lorvevel.libfota1568.fota.stage;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;
import com.lorvevel.libfota1568.fota.ILorvevelFotaMgr;
import com.lorvevel.libutils.Converter;

public class FotaStage_07_TwsQueryTransmitInterval extends FotaStage {
    /**
     * Role byte given by the caller, sent unchanged as the second payload byte.
     */
    private byte mAgentOrClient;

    public FotaStage_07_TwsQueryTransmitInterval(ILorvevelFotaMgr fotaMgr, byte whatRole) {
        super(fotaMgr);
        mAgentOrClient = whatRole;
        raceId = 7196;
        expectedRaceType = 93;
        stageName = "FotaStage_07";
    }
    @Override
    public final void genRacePackets(){
        logger.d("","fota_step = Query Transmit Interval");
        byte[] data = new byte[2];
        data[0] = 0x01;
        data[1] = mAgentOrClient;
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, raceId, data);
        packetQueue.offer(packet);
        packetMap.put(stageName, packet);
    }

    @Override
    public final boolean parsePayloadAndCheckCompeted(final int commandId, final byte[] payload, final byte status, final int raceType) {
        boolean isCompleted = false;
        if (raceType == expectedRaceType) {
            if (status == (byte) 0x00) {
                final RacePacket packet = packetMap.get(stageName);
                if (!packet.isRespStatusSuccess()) {
                    isCompleted = true;
                    // The reply must hold at least 11 bytes; a shorter payload throws
                    // ArrayIndexOutOfBoundsException here. The role comes from offset 8, and bytes
                    // 10 and 9 are passed to the converter in that order.
                    byte role = payload[8];
                    short interval = Converter.bytesToShort(payload[10], payload[9]);
                    fotaMgr.notifyTransmitInterval(role, interval);
                    packet.setIsRespStatusSuccess();
                }
            }
        } else {
            logger.d(stageName, "state = raceType: " + raceType);
        }
        return isCompleted;
    }
}
