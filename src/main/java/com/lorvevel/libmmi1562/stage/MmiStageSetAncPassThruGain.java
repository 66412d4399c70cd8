/*
 * Sends a set-ANC-pass-through-gain command (id 0x0E06) carrying the requested gain and a sync
 * flag. It then checks the echoed header and gain in the reply and reports the gain to listeners.
 * The packet that genRacePackets stores under mStageName is the one whose status the parser sets.
 */
package com.lorvevel.libmmi1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;
import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libmmi1562.LorvevelMmiMgr;
import com.lorvevel.libutils.Converter;

/**
 * Stage that sets the ANC pass-through gain.
 */
public class MmiStageSetAncPassThruGain extends MmiStage {

    public short gain;
    private byte syncMode = 0x01;    // 0x01: Sync

    public MmiStageSetAncPassThruGain(LorvevelMmiMgr mgr, short gain) {
        super(mgr);
        this.gain = gain;

        this.mExpectedCmdId = 0x0E06;

        this.mExpectedType = 0x5B;
    }

    @Override
    public final void genRacePackets() {
        // Layout: two fixed header bytes 0x00 0x0F, two gain bytes from Converter.shortToBytes,
        // then syncMode. For example, a gain of 0 gives {0x00, 0x0F, 0x00, 0x00, 0x01}.
        byte[] args = new byte[5];
        args[0] = (byte) 0x00;
        args[1] = (byte) 0x0F;
        System.arraycopy(Converter.shortToBytes(this.gain), 0, args, 2, 2);
        args[4] = this.syncMode;

        RacePacket packet = new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, this.mExpectedCmdId, args);

        this.mCmdPacketQueue.offer(packet);
        this.mPktMap.put(this.mStageName, packet);
    }

    @Override
    public final void parsePayloadAndCheckCompeted(int cmdId, byte[] payload, byte status, int race_type) {
        mLogger.d(this.mStageName, "MmiStageSetAncPassThruGain resp packet: " + Converter.byte2HexStr(payload));
        RacePacket p = this.mPktMap.get(this.mStageName);

        if (cmdId == this.mExpectedCmdId) {
            // The reply is accepted only when bytes 6 and 7 repeat the 0x00 0x0F header sent in
            // args; the gain then comes from bytes 8 and 9.
            if(payload[6] == (byte) 0x00
                    && payload[7] == (byte) 0x0F) {

                short gain = Converter.bytesToShort(payload[9], payload[8]);
                this.mListenerMgr.notifySetAncPassThruGain(gain);
                // Success only updates the packet state. mIsRespSuccess and status are left
                // untouched.
                if (status == 0) {
                    p.setPacketStatusEnum(PacketStatusEnum.Success);
                    return;
                }
                else {
                    p.setPacketStatusEnum(PacketStatusEnum.NotSend);
                    return;
                }
            }
        }

        // Reached when the id differs or the header bytes do not match; unlike the branch above,
        // this path also clears the success fields.
        this.mIsRespSuccess = false;
        this.mStatusCode = -1;
        p.setPacketStatusEnum(PacketStatusEnum.NotSend);
    }


}
