package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

/**
 * Reads the audio path NV key. Its content starts with the NV key (2 bytes, low first) of the
 * PEQ subset in use, which becomes the audio path target key the subset is read from and written
 * to; an empty path points at the first group key. The content is kept for write-back.
 */
public class PeqStageReadAudiPath extends PeqStage {
    public PeqStageReadAudiPath(LorvevelPeqMgr mgr) {
        super(mgr);
        commandId = RACE_READ_NVKEY;
        cmdType = 0x5B;
    }

    @Override
    public final RacePacket buildPacket() {
        return buildQueryPacket(Converter.shortToBytes((short) LorvevelPeqMgr.NVKEY_AUDIO_PATH));
    }

    @Override
    public final void onPacketReceived(int id, byte[] packet, byte status, int type) {
        logger.d(tag, "rx packet: " + Converter.byte2HexStr(packet));
        int len = Converter.bytesToU16(packet[7], packet[6]);
        byte[] content = Arrays.copyOfRange(packet, 8, 8 + len);
        mgr.setAudioPathWriteBackContent(content);
        if (content.length >= 2) {
            mgr.setAudioPathTargetNvKey(new byte[]{content[0], content[1]});
        } else {
            mgr.setAudioPathTargetNvKey(Converter.shortToBytes((short) LorvevelPeqMgr.NVKEY_AUDIO_GROUP_BASE));
        }
        isDone = true;
    }
}
