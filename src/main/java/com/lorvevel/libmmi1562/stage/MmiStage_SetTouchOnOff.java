/*
 * Sends a one-byte command, 1 to enable and 0 to disable, under id 0x000E, and reports the outcome
 * through notifyTouchOnOff when a reply with that id arrives. Replies with other ids return at
 * once without touching the packet stored in mPktMap.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

public class MmiStage_SetTouchOnOff extends MmiStage {
    public byte enable;

    /**
     * class Constructor, use default CmdId instead
     *
     * @param mgr LorvevelMmiMgr
     */
    public MmiStage_SetTouchOnOff(LorvevelMmiMgr mgr, boolean enable) {
        super(mgr);
        mStageName = "MmiStage_SetTouchOnOff";

        if (enable == true) {
            this.enable = 0x01;
        } else {
            this.enable = 0x00;
        }
        mExpectedCmdId = 0x000E;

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
        mLogger.d(mStageName, "MmiStage_SetTouchOnOff resp packet: " + Converter.byte2HexStr(payload));

        if (cmdId != this.mExpectedCmdId)
            return;

        RacePacket packet = mPktMap.get(mStageName);

        if (status == 0) {
            // Status 0 echoes the sent byte to listeners and marks the packet Success. Any other
            // status sends -1 instead and marks it NotSend, so listeners can tell a failure apart
            // from both 0 and 1.
            mListenerMgr.notifyTouchOnOff(enable);
            packet.setPacketStatusEnum(PacketStatusEnum.Success);
        } else {
            mListenerMgr.notifyTouchOnOff((byte) -1);
            packet.setPacketStatusEnum(PacketStatusEnum.NotSend);
        }

    }


}
