/*
 * Fetches firmware details for the role given at construction and hands them to listeners through
 * notifyFwInfo. genRacePackets builds a 0x1c09 request whose payload is the recipient count
 * followed by the recipient bytes. It passes the request to placeCmd, which queues it and stores
 * it under "00_GetFwInfo". parsePayloadAndCheckCompeted checks the status and cuts a
 * count-prefixed block from the reply. passToMgr then splits that block into an information string
 * and a version string.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MmiStageGetFwInfo extends MmiStage {

    /**
     * The array is written as a length byte plus its contents, so the default yields the 2-byte
     * payload 0x01 0xFF.
     */
    public byte[] recipients = new byte[]{(byte) 0xFF};
    /**
     * The role is only passed through to notifyFwInfo, to say which side the information belongs
     * to.
     */
    public AgentPartnerEnum role;

    public MmiStageGetFwInfo(LorvevelMmiMgr mgr, AgentPartnerEnum role) {
        super(mgr);
        mStageName = "00_GetFwInfo";
        mExpectedCmdId = 0x1c09;
        mExpectedType = 0X5D;
        this.role = role;
    }

    @Override
    public final void genRacePackets() {
        ByteArrayOutputStream outputStream;
        byte[] value;
        RacePacket racePacket;

        outputStream = new ByteArrayOutputStream();
        outputStream.write(recipients.length);
        try {
            // OutputStream.write(byte[]) declares IOException, so the call needs the catch even on
            // a ByteArrayOutputStream.
            outputStream.write(recipients);
        } catch (IOException e) {
            e.printStackTrace();
        }
        value = outputStream.toByteArray();

        racePacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 0x1c09);
        racePacket.setPayload(value);

        placeCmd(racePacket);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int timeout) {
        mLogger.d(mStageName, "resp status: " + status);

        RacePacket packet = mPktMap.get(mStageName);
        // A non-zero status marks the stored packet NotSend and stops, so nothing is reported.
        if (status != 0) {
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }
        if (payload.length < 10) {
            return;
        }
        byte ver = payload[7];
        byte count = payload[9];
        // count is a signed byte, so values above 127 read as negative and are rejected, as are
        // counts longer than the bytes after offset 10.
        if (count < 0 || count > payload.length - 10) {
            return;
        }
        byte[] fwInfo = new byte[count];
        System.arraycopy(payload, 10, fwInfo, 0, count);

        passToMgr(fwInfo);
    }

    private void passToMgr(byte[] fwInfo) {
        String strFwInform = "";
        String strFwVersion;

        // A block of 49 bytes or more is split: bytes 9 to 28 become the information string and
        // bytes 29 to 48 the version. Each part is turned to hex, stripped of spaces and read back
        // as ASCII.
        if (fwInfo.length >= 49) {
            byte[] chipId = new byte[6];
            System.arraycopy(fwInfo, 0, chipId, 0, chipId.length);
            System.arraycopy(fwInfo, 6, new byte[3], 0, 3);
            byte[] fwInform = new byte[20];
            System.arraycopy(fwInfo, 9, fwInform, 0, fwInform.length);
            byte[] fwVersion = new byte[20];
            System.arraycopy(fwInfo, 29, fwVersion, 0, fwVersion.length);

            strFwInform = Converter.byte2HexStr(fwInform);
            strFwInform = strFwInform.replace(" ", "");
            strFwInform = Converter.hexStrToAsciiStr(strFwInform);

            strFwVersion = Converter.byte2HexStr(fwVersion);
            strFwVersion = strFwVersion.replace(" ", "");
            strFwVersion = Converter.hexStrToAsciiStr(strFwVersion);

            int totalCount = Converter.bytesToU16(chipId[3], chipId[2]);
            int indexNo = Converter.bytesToU16(chipId[5], chipId[4]);
        } else {
            // A shorter block is taken whole as the version, and the information string stays
            // empty.
            strFwVersion = Converter.byte2HexStr(fwInfo);
            strFwVersion = strFwVersion.replace(" ", "");
            strFwVersion = Converter.hexStrToAsciiStr(strFwVersion);
        }
        mListenerMgr.notifyFwInfo(role, strFwInform, strFwVersion);
    }

    public final void placeCmd(RacePacket packet) {
        mCmdPacketQueue.offer(packet);
        mPktMap.put(mStageName, packet);
    }
}
