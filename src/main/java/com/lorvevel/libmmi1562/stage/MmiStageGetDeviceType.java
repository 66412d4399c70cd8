/*
 * Asks the device whether it is a single headset or a TWS pair. genRacePackets queues one 0x0a00
 * request whose first two bytes are 0xb0 0xf2 and stores it under mStageName.
 * parsePayloadAndCheckCompeted reads the type byte at offset 8 of the reply, notifies listeners
 * and marks the stored packet Success.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetDeviceType extends MmiStage {

    public MmiStageGetDeviceType(LorvevelMmiMgr mgr) {
        super(mgr);
        mExpectedCmdId = 0x0a00;
        mExpectedType = 0x5B;
    }

    @Override
    public final void genRacePackets() {

        // payload: sub command followed by a 16-bit parameter
        byte[] param1 = new byte[] { (byte) 0xb0, (byte) 0xf2 };
        // The second half of the payload is 1000 here, where the name stages send 100.
        byte[] param2 = Converter.shortToBytes((short) 1000);
        byte[] payload = new byte[4];
        payload[0] = param1[0];
        payload[1] = param1[1];
        payload[2] = param2[0];
        payload[3] = param2[1];

        // The request is built from mExpectedCmdId, so it and the 0x0a00 check in the parser must
        // stay equal.
        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mExpectedCmdId, payload);

        mCmdPacketQueue.offer(packet);
        mPktMap.put(mStageName, packet);


    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int timeout) {

        mLogger.d(mStageName, "MmiStageGetDeviceType resp packet: " + Converter.byte2HexStr(payload));


        if (cmdId == 0x0a00) {
            // The type byte sits at index 8, so a reply needs at least 9 bytes; shorter replies
            // return with no status change.
            if(payload.length < 9){
                return;
            }
            byte deviceType = payload[8];
            // Only zero means headset: every non-zero value, not just 1, is reported as TWS
            // through notifyDeviceType(true).
            if(deviceType == 0){
                mListenerMgr.notifyDeviceType(false);
                mLogger.d(mStageName, "MmiStageGetDeviceType: Device type is Headset.");
            } else {
                mListenerMgr.notifyDeviceType(true);
                mLogger.d(mStageName, "MmiStageGetDeviceType: Device type is TWS.");
            }


            RacePacket packet = mPktMap.get(mStageName);
            packet.setPacketStatusEnum(PacketStatusEnum.Success);

            mIsRespSuccess = true;
            mStatusCode = 0;
        }
    }
}
