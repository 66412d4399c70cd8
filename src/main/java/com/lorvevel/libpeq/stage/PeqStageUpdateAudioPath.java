package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libutils.Converter;

/**
 * Writes the kept audio path content back to the audio path NV key.
 */
public class PeqStageUpdateAudioPath extends PeqStage {
    public PeqStageUpdateAudioPath(LorvevelPeqMgr mgr) {
        super(mgr);
        commandId = RACE_WRITE_NVKEY;
        cmdType = 0x5B;
    }

    @Override
    public final RacePacket buildPacket() {
        return buildNvkeyPacket(Converter.shortToBytes((short) LorvevelPeqMgr.NVKEY_AUDIO_PATH),
                mgr.getAudioPathWriteBackContent());
    }
}
