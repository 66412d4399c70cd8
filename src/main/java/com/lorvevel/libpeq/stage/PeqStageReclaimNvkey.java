package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libutils.Converter;

/**
 * Asks the device to reclaim NV space for the content the next write stage of the option will
 * save: payload its length (2 bytes, low first); the subset may grow by one 2-byte key.
 */
public class PeqStageReclaimNvkey extends PeqStage {
    public static final int RACE_RECLAIM_NVKEY = 0x0A03;

    public enum Option {SaveCoef, SavePeqPath, SaveAudioPath, SaveUiData, SaveUiExtData}

    private Option mOption;

    public PeqStageReclaimNvkey(LorvevelPeqMgr mgr, Option option) {
        super(mgr);
        mOption = option;
        commandId = RACE_RECLAIM_NVKEY;
        cmdType = 0x5B;
    }

    private int contentLength() {
        switch (mOption) {
            case SaveCoef:
                return mgr.getSaveCoefPaload().length;
            case SavePeqPath:
                return mgr.getWriteBackPeqSubsetContent().length + 2;
            case SaveAudioPath:
                return mgr.getAudioPathWriteBackContent().length;
            case SaveUiData:
                return mgr.getSavePeqUiDataPayload().length;
            default:
                return mgr.getSavePeqUiExtDataPayload().length;
        }
    }

    @Override
    public final RacePacket buildPacket() {
        return new RacePacket(RacePacket.TYPE_CMD_NEED_RESP, commandId, Converter.shortToBytes((short) contentLength()));
    }
}
