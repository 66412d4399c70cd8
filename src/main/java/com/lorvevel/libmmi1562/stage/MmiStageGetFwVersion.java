/*
 * Requests the firmware version string for one role and reports it through notifyFwVersion.
 * genRacePackets sends a 0x1c07 request carrying the recipient count and the recipient bytes.
 * placeCmd queues that request and stores it under "00_GetFwVersion". parsePayloadAndCheckCompeted
 * sets the stored packet's status and, for a well-formed reply, decodes the version bytes.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MmiStageGetFwVersion extends MmiStage {

    /**
     * The array is written as its length followed by its bytes, giving the request payload 0x01
     * 0xFF.
     */
    private byte[] mRecipients = { (byte) 0xFF };
    private AgentPartnerEnum mRole;

    public MmiStageGetFwVersion(LorvevelMmiMgr mgr, AgentPartnerEnum role) {
        super(mgr);
        mStageName = "00_GetFwVersion";
        mExpectedCmdId = 0x1c07;
        mExpectedType = 0X5D;
        mRole = role;
    }

    @Override
    public final void genRacePackets() {
        ByteArrayOutputStream outputStream;
        byte[] bytValue;
        RacePacket rpRacePacket;

        outputStream = new ByteArrayOutputStream();
        outputStream.write(mRecipients.length);
        try {
            outputStream.write(mRecipients);
        } catch (IOException e) {
            e.printStackTrace();
        }
        bytValue = outputStream.toByteArray();

        rpRacePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 0x1c07);
        rpRacePacket.setPayload(bytValue);

        placeCmd(rpRacePacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int timeout) {
        mLogger.d(mStageName, "resp status: " + status);

        RacePacket packet = mPktMap.get(mStageName);
        if (status != 0) {
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        } else {
            // Success is set before the payload is examined, so a zero status counts as success
            // even when no version is then reported.
            packet.setPacketStatusEnum(PacketStatusEnum.Success);

            byte len;
            byte recipient;
            byte[] byts;

            // The version is read only when byte 7 is 0x01 and bytes 8 and 9 exist; byte 9 gives
            // the version length, and the version starts at byte 10.
            if (payload.length >= 10 && payload[7] == 0x01) {
                len = payload[9];
                recipient = payload[8];
                // For a 16-byte payload, lengths 0 to 6 pass, and a negative byte or a longer
                // length returns without notifying.
                if (len < 0 || len > payload.length - 10) {
                    return;
                }
                byts = new byte[len];
                System.arraycopy(payload,10,byts,0,byts.length);
                String str = null;
                str = Converter.hexToAsciiString(byts);
                mListenerMgr.notifyFwVersion(mRole, str);
            }
        }
    }

    public final void placeCmd(RacePacket racePacket) {
        mCmdPacketQueue.offer(racePacket);
        mPktMap.put(mStageName, racePacket);
    }
}
