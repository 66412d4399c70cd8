/*
 * Fetches firmware details from the partner side by sending the 0x1c09 request inside a relay
 * packet. genRacePackets builds the plain request, and placeCmd wraps it, queues the wrapper and
 * stores it under "00_GetFwInfoRelay". parsePayloadAndCheckCompeted then reads the reply.
 * passToMgr reports the information and version strings under the role given at construction.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class MmiStageGetFwInfoRelay extends MmiStage {

    public byte[] recipients = new byte[]{(byte) 0xFF};
    public AgentPartnerEnum role;

    public MmiStageGetFwInfoRelay(LorvevelMmiMgr mgr, AgentPartnerEnum role) {
        super(mgr);
        mStageName = "00_GetFwInfoRelay";
        mExpectedCmdId = 0x0d01;
        mExpectedType = 0X5D;
        // The inner id and type repeat those of the non-relay firmware-info stage, 0x1c09 and
        // 0x5D.
        mRelayRaceId = 0x1c09;
        mRelayRaceType = 0X5D;
        mRelayMode = true;
        this.role = role;
    }

    @Override
    public final void genRacePackets() {
        ByteArrayOutputStream outputStream;
        byte[] value;
        RacePacket racePacket;
        outputStream = new ByteArrayOutputStream();
        // The payload is the recipient count followed by the recipients; with the default
        // one-element array it is 0x01 0xFF.
        outputStream.write(recipients.length);
        try {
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
        // A non-zero status marks the stored wrapper NotSend and returns without reporting.
        if (status != 0) {
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
            return;
        }
        if (payload.length < 10) {
            return;
        }
        byte ver = payload[7];
        byte count = payload[9];
        // Example: a 15-byte payload leaves 5 bytes after offset 10, so counts 0 to 5 are
        // accepted, while a count byte of 0x80 reads as -128 and is rejected.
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

        // Worked case: a 49-byte block gives the information string from bytes 9 to 28 and the
        // version from bytes 29 to 48, while a 48-byte block becomes the version as a whole.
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
            strFwVersion = Converter.byte2HexStr(fwInfo);
            strFwVersion = strFwVersion.replace(" ", "");
            strFwVersion = Converter.hexStrToAsciiStr(strFwVersion);
        }
        // strFwInform is still empty when the block was shorter than 49 bytes.
        mListenerMgr.notifyFwInfo(role, strFwInform, strFwVersion);
    }

    public final void placeCmd(RacePacket packet) {
        // Wrapping happens here, so genRacePackets builds a plain 0x1c09 packet. mPktMap keeps
        // the wrapped one, and the status updates apply to it.
        RacePacket relayPacket = wrapInRelay(packet);
        mCmdPacketQueue.offer(relayPacket);
        mPktMap.put(mStageName, relayPacket);
    }
}
