package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

/**
 * Reads the PEQ subset (group count, then each group's entries, see getPeqDefaultGroupNum) from
 * the audio path target key into the write-back content; an empty key reads as no group.
 */
public class PeqStageReadPeqSubset extends PeqStage {
    public PeqStageReadPeqSubset(LorvevelPeqMgr mgr) {
        super(mgr);
        commandId = RACE_READ_NVKEY;
        cmdType = 0x5B;
    }

    @Override
    public final RacePacket buildPacket() {
        return buildQueryPacket(mgr.getAudioPathTargetNvKey());
    }

    @Override
    public final void onPacketReceived(int id, byte[] packet, byte status, int type) {
        logger.d(tag, "rx packet: " + Converter.byte2HexStr(packet));
        int len = Converter.bytesToU16(packet[7], packet[6]);
        mgr.setWriteBackPeqSubsetContent(len >= 2 ? Arrays.copyOfRange(packet, 8, 8 + len) : new byte[2]);
        isDone = true;
    }
}
