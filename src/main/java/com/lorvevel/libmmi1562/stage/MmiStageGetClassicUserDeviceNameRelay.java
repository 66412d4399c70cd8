/*
 * Reads the partner's user-set classic device name. The 0xf203 request is built as an inner 0x0a00
 * packet, wrapped by wrapInRelay and queued, and mPktMap keeps the wrapper under mStageName.
 * parsePayloadAndCheckCompeted looks for the inner id 0x0a00 and checks the length at bytes 6 and
 * 7 against the bytes after offset 8. It then decodes the name as UTF-8 and marks the stored
 * wrapper Success.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * This is the user-name query sent wrapped in relay command 0x0d01. With mRelayMode set, the name
 * is reported under the PARTNER id.
 */
public class MmiStageGetClassicUserDeviceNameRelay extends MmiStage {

    public short subCommand = (short) 0xf203;
    public MmiStageGetClassicUserDeviceNameRelay(LorvevelMmiMgr mgr) {
        super(mgr);
        mExpectedCmdId = 0x0d01;
        mExpectedType = 0X5D;
        // These equal the id and type of the inner packet that genRacePackets builds.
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
        // Only the wrapper is queued and stored, and the inner packet is kept nowhere in this
        // class, so status changes reach only the wrapper.
        RacePacket packet = wrapInRelay(relayPacket);

        mCmdPacketQueue.offer(packet);
        mPktMap.put(mStageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int timeout) {
        mLogger.d(mStageName, "GetUserDeviceName " + (mRelayMode ? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(payload));

        if (cmdId == 0x0a00) {
            if(payload.length < 8){
                return;
            }
            short length = Converter.bytesToShort(payload[7], payload[6]);
            mLogger.d(mStageName, "GetUserDeviceName " + (mRelayMode ? "Relay" : "") + " resp length: " + length);
            // Example: a 9-byte payload leaves one byte after offset 8, so lengths 0 and 1 pass,
            // and anything larger returns with no status set.
            if(length < 0 || length > payload.length - 8){
                return;
            }

            RacePacket packet = mPktMap.get(mStageName);
            String userDeviceName = "";
            if(length != 0){
                byte[] deviceNameBytes = Arrays.copyOfRange(payload, 8, length + 8);
                try {
                    // If decoding throws, the error is logged and the same bytes go through the
                    // hex-to-ASCII conversion instead.
                    userDeviceName = new String(deviceNameBytes, StandardCharsets.UTF_8);
                } catch (Exception e){
                    mLogger.e(e);
                    userDeviceName = Converter.hexToAsciiString(deviceNameBytes);
                }
            }
            mListenerMgr.notifyDeviceName((mRelayMode ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId(), true, false, userDeviceName);

            packet.setPacketStatusEnum(PacketStatusEnum.Success);
            mStatusCode = 0;
        }
    }
}
