/*
 * Requests a gain value for module 0x0007 with command 0x0901, sending the module id as a two-byte
 * payload. parsePayloadAndCheckCompeted needs byte 8 to be zero and bytes 6–7 to name module
 * 0x0007. Only then does it mark the packet Success and report the gain read from bytes 9–10.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStageGetPassThruGain extends MmiStage {

    public final short moduleId = (short) 0x0007;

    public MmiStageGetPassThruGain(LorvevelMmiMgr mmiMgr) {
        super(mmiMgr);

        mExpectedCmdId = 0x0901;
        mExpectedType = 0x5B;
    }

    @Override
    public final void genRacePackets() {
        byte[] payload = Converter.shortToBytes(moduleId);
        RacePacket raceCmd = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mExpectedCmdId, payload);
        mCmdPacketQueue.offer(raceCmd);
        mPktMap.put(mStageName, raceCmd);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int fixedOffset) {
        mLogger.d(mStageName , "MmiStageGetPassThruGain resp packet: " + Converter.byte2HexStr(payload));

        RacePacket racePacket = mPktMap.get(mStageName);

        if (cmdId == 0x0901) {
            // A non-zero byte 8 sends the packet back to NotSend.
            if (payload[8] == (byte) 0x00) {
                // This local hides the field, so the test below is against the literal 0x0007.
                short moduleId = Converter.bytesToShort(payload[7], payload[6]);
                mLogger.d(mStageName, "module id = " + moduleId);
                // A reply for another module changes neither the packet status nor the flags.
                if (moduleId == 0x0007) {
                    mIsRespSuccess = true;
                    this.mStatusCode = 0;
                    racePacket.setPacketStatusEnum(PacketStatusEnum.Success);

                    // Byte 10 is passed first and byte 9 second, in the same order as the module
                    // id read above.
                    short passThroughGain =  Converter.bytesToShort(payload[10], payload[9]);

                    mListenerMgr.notifyGetPassThruGain(passThroughGain);
                }
            } else {
                racePacket.setPacketStatusEnum(PacketStatusEnum.NotSend);
            }
        }
    }
}
