/*
 * Asks the device for its default classic device name and reports it to listeners. genRacePackets
 * queues one 0x0a00 request carrying sub command 0xf202 and stores it in mPktMap under mStageName.
 * parsePayloadAndCheckCompeted later fetches that same packet by the same key and reads a
 * length-prefixed name from the reply. On a well-formed reply it marks the packet Success and sets
 * mIsRespSuccess and mStatusCode.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

public class MmiStageGetClassicDefaultDeviceName extends MmiStage {

    /**
     * Sent as the first two payload bytes; the user-name stages use 0xf203 with the same layout.
     */
    public short subCommand = (short) 0xf202;
    public MmiStageGetClassicDefaultDeviceName(LorvevelMmiMgr mgr) {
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

        mLogger.d(mStageName, "GetDefaultDeviceName " + (mRelayMode ? "Relay" : "") + " resp packet: " + Converter.byte2HexStr(payload));


        if (cmdId == 0x0a00) {
            // Bytes 6 and 7 hold the name length, so a reply of fewer than 8 bytes leaves nothing
            // to read, and returning here sets no status.
            if(payload.length < 8){
                return;
            }

            RacePacket packet = mPktMap.get(mStageName);
            short length = Converter.bytesToShort(payload[7], payload[6]);
            mLogger.d(mStageName, "GetDefaultDeviceName " + (mRelayMode ? "Relay" : "") + " resp length: " + length);
            // The name starts at offset 8, so its length must fit in the bytes after that: a
            // 12-byte payload allows up to 4 name bytes, and a length of 5 is rejected.
            if(length < 0 || length > payload.length - 8){
                return;
            }

            String defaultDeviceName = "";
            if(length != 0){
                byte[] deviceNameBytes = Arrays.copyOfRange(payload, 8, length + 8);
                defaultDeviceName = Converter.hexToAsciiString(deviceNameBytes);
            }
            // The name is reported as AGENT unless mRelayMode is set, and the third argument true
            // marks it as the default name where the user-name stages pass false.
            mListenerMgr.notifyDeviceName((mRelayMode ? AgentPartnerEnum.PARTNER : AgentPartnerEnum.AGENT).getId(), true, true, defaultDeviceName);

            packet.setPacketStatusEnum(PacketStatusEnum.Success);
            mIsRespSuccess = true;
            mStatusCode = 0;
        }
    }
}
