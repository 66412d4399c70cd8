/*
 * Turns game mode on or off with one 0x1101 command and tells listeners the resulting state based
 * on the reply status. The parser ignores replies with any other id and otherwise sets the stored
 * packet to Success or Error.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;

public class MmiStageSetGameMode extends MmiStage {
    public boolean enabled;

    public MmiStageSetGameMode(LorvevelMmiMgr mgr, boolean enabled) {
        super(mgr);
        this.mStageName = "SetGameMode";
        this.enabled = enabled;

        this.mExpectedCmdId = 0x1101;

        this.mExpectedType = 0x5B;
    }

    @Override
    public final void genRacePackets() {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Enabled sends 0xA4 and disabled sends 0xA5, each followed by 0x00, which gives a
        // two-byte argument such as {0xA4, 0x00}.
        byte par1;
        if (this.enabled ) {
            par1 = (byte) 0xA4;
        }
        else {
            par1 = (byte) 0xA5;
        }

        baos.write(par1);
        baos.write((byte) 0x00);

        byte[] args = baos.toByteArray();

        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, this.mExpectedCmdId, args);

        this.mCmdPacketQueue.offer(packet);
        this.mPktMap.put(this.mStageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int id, byte[] payload, byte status, int type) {
        mLogger.d(this.mStageName, "MmiStageGetGameMode resp packet: " + Converter.byte2HexStr(payload));

        if (id != this.mExpectedCmdId)
        {
            return;
        }

        RacePacket packet = mPktMap.get(this.mStageName);

        // A non-zero status reports the opposite of the requested value to listeners and marks the
        // packet Error rather than NotSend.
        if (status != (byte) 0x00) {
            mListenerMgr.notifyGameModeStatueChanged(!this.enabled);
            packet.setPacketStatusEnum(PacketStatusEnum.Error);
            return;
        }
        // mIsRespSuccess and status are never set by this stage. Only the packet state reflects the
        // result.
        mListenerMgr.notifyGameModeStatueChanged(this.enabled);
        packet.setPacketStatusEnum(PacketStatusEnum.Success);
    }


}
