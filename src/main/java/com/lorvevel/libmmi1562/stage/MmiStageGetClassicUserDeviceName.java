/*
 * Reads the user-set classic device name with sub command 0xf203 and passes it to listeners. The
 * request and reply layout match the default-name stage. The request is a 4-byte payload queued as
 * one 0x0a00 packet and stored under mStageName. In the reply, bytes 6 and 7 give the name length
 * and the name starts at byte 8. On a valid reply the stored packet is marked Success and
 * mStatusCode is set to 0.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class MmiStageGetClassicUserDeviceName extends MmiStage {

    public short subCommand = (short) 0xf203;
    public MmiStageGetClassicUserDeviceName(LorvevelMmiMgr mgr) {
        super(mgr);
        mExpectedCmdId = 0x0a00;
        mExpectedType = 0x5B;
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

        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, 0x0a00, payload);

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
            // The length is read before the packet is looked up, so a malformed reply returns
            // without touching mPktMap.
            short length = Converter.bytesToShort(payload[7], payload[6]);
            mLogger.d(mStageName, "GetUserDeviceName " + (mRelayMode ? "Relay" : "") + " resp length: " + length);
            // The length must lie from 0 to payload.length - 8, so with a 10-byte payload only 0,
            // 1 or 2 pass.
            if(length < 0 || length > payload.length - 8){
                return;
            }

            RacePacket packet = mPktMap.get(mStageName);
            String userDeviceName = "";
            if(length != 0){
                byte[] deviceNameBytes = Arrays.copyOfRange(payload, 8, length + 8);
                try {
                    // Unlike the default-name stages, this one decodes the bytes as UTF-8, so
                    // names beyond ASCII keep their characters; the hex-to-ASCII conversion is the
                    // fallback if decoding throws.
                    userDeviceName = new String(deviceNameBytes, StandardCharsets.UTF_8);
                } catch (Exception e){
                    mLogger.e(e);
                    userDeviceName = Converter.hexToAsciiString(deviceNameBytes);
                }
            }
            // false in the third argument marks this as the user name, and the id is AGENT unless
            // mRelayMode is set.
            mListenerMgr.notifyDeviceName((mRelayMode ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId(), true, false, userDeviceName);

            packet.setPacketStatusEnum(PacketStatusEnum.Success);
            mStatusCode = 0;
        }
    }
}
