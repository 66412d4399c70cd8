/*
 * Queries the partner side's default classic device name by sending the 0xf202 request inside a
 * relay packet. genRacePackets builds the inner 0x0a00 packet, wraps it with wrapInRelay, queues
 * the wrapper and keeps it in mPktMap under mStageName. parsePayloadAndCheckCompeted reads a
 * length at bytes 6 and 7 and the name from byte 8, reports the name, then marks the stored
 * wrapper Success.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

/**
 * This is the same default-name query, wrapped in relay command 0x0d01. Because mRelayMode is true,
 * the name is reported under the PARTNER id.
 */
public class MmiStageGetClassicDefaultDeviceNameRelay extends MmiStage {

    public short subCommand = (short) 0xf202;
    public MmiStageGetClassicDefaultDeviceNameRelay(LorvevelMmiMgr mgr) {
        super(mgr);
        mExpectedCmdId = 0x0d01;
        mExpectedType = 0X5D;
        // mRelayRaceId and mRelayRaceType repeat the inner request's id and type, 0x0a00 and 0x5B,
        // which are the expected values in the non-relay stage.
        mRelayRaceId = 0x0a00;
        mRelayRaceType = 0X5B;
        mRelayMode = true;
    }

    @Override
    public final void genRacePackets() {
        // payload: sub command followed by a 16-bit parameter
        byte[] param1 = Converter.shortToBytes(subCommand);
        byte[] param2 = Converter.shortToBytes((short) 100);
        byte[] payload = new byte[4];
        payload[0] = param1[0];
        payload[1] = param1[1];
        payload[2] = param2[0];
        payload[3] = param2[1];

        RacePacket relayPacket = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 0x0a00, payload);
        // mPktMap stores the wrapped packet, so Success is set on the relay packet rather than
        // on the inner one.
        RacePacket packet = wrapInRelay(relayPacket);

        mCmdPacketQueue.offer(packet);
        mPktMap.put(mStageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int timeout) {
        mLogger.d(mStageName, "GetDefaultDeviceName " + (mRelayMode ? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(payload));
        // The parser tests the inner id 0x0a00, the value in mRelayRaceId, rather than the outer
        // 0x0d01 held in mExpectedCmdId.
        if (cmdId == 0x0a00) {
            if(payload.length < 8){
                return;
            }
            RacePacket packet = mPktMap.get(mStageName);
            short length = Converter.bytesToShort(payload[7], payload[6]);
            mLogger.d(mStageName, "GetDefaultDeviceName " + (mRelayMode ? "Relay" : "") + " resp length: " + length);
            // Example: a 14-byte payload leaves 6 bytes after offset 8, so a length of 6 is
            // accepted and copyOfRange(payload, 8, 14) takes all of them, while a length of 7
            // returns without a status.
            if(length < 0 || length > payload.length - 8){
                return;
            }
            String defaultDeviceName = "";
            // A zero length skips the copy, so an empty name is reported and the reply still
            // counts as success.
            if(length != 0){
                byte[] deviceNameBytes = Arrays.copyOfRange(payload, 8, length + 8);
                defaultDeviceName = Converter.hexToAsciiString(deviceNameBytes);
            }
            mListenerMgr.notifyDeviceName((mRelayMode ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId(), true, true, defaultDeviceName);
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsRespSuccess = true;
            mStatusCode = 0;
        }
    }
}
