/*
 * Sends one byte, 1 for enable and 0 for disable, under id 0x2C10, and reports the outcome through
 * notifyIrOnOff when a reply with that same id arrives. Replies with any other cmdId return at
 * once and leave the stored packet unchanged.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStage_IR_SetOnOff extends MmiStage {
    public byte enable;

    /**
     * class Constructor, use default CmdId instead
     *
     * @param mgr LorvevelMmiMgr
     */
    public MmiStage_IR_SetOnOff(LorvevelMmiMgr mgr, boolean enable) {
        super(mgr);
        mStageName = "MmiStage_IR_SetOnOff";

        // The boolean is kept as the byte that genRacePackets later sends as the whole payload.
        if (enable == true) {
            this.enable = 0x01;
        } else {
            this.enable = 0x00;
        }
        mExpectedCmdId = 0x2C10;

        mExpectedType = 0x5B;
        mStopWhenFail = true;
    }

    @Override
    public final void genRacePackets() {

        byte[] payload = new byte[]{this.enable};

        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, mExpectedCmdId, payload);
        mCmdPacketQueue.offer(packet);
        mPktMap.put(mStageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int type) {
        mLogger.d(mStageName, "MmiStage_IR_SetOnOff resp packet: " + Converter.byte2HexStr(payload));

        if (cmdId != mExpectedCmdId)
            return;

        RacePacket packet = mPktMap.get(mStageName);

        if (status == 0) {
            // On status 0, listeners receive the value that was sent, not a value read from the
            // reply. On any other status they receive -1 and the packet becomes NotSend.
            mListenerMgr.notifyIrOnOff(enable);
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            mListenerMgr.notifyIrOnOff((byte) -1);
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

    }


}
