package com.lorvevel.libpeq.stage;

import com.lorvevel.libbase.RaceCommand.packet.RacePacket;
import com.lorvevel.libpeq.LorvevelPeqMgr;
import com.lorvevel.libpeq.model.PeqBandInfo;
import com.lorvevel.libpeq.model.PeqUiDataStru;
import com.lorvevel.libutils.Converter;

import java.util.Arrays;

/**
 * Reads the saved UI data of one PEQ group (the NV key queryId) and reports it through
 * OnLoadPeqUiData, or null when the key is empty or does not hold the PeqUiDataStru layout.
 */
public class PeqStageLoadUiData extends PeqStage {
    private byte[] mQueryId;

    public PeqStageLoadUiData(LorvevelPeqMgr mgr, byte[] queryId) {
        super(mgr);
        mQueryId = queryId;
        commandId = RACE_READ_NVKEY;
        cmdType = 0x5B;
    }

    @Override
    public final RacePacket buildPacket() {
        return buildQueryPacket(mQueryId);
    }

    /**
     * Reply: length of the content (2 bytes) at 6, the content from 8.
     */
    @Override
    public final void onPacketReceived(int id, byte[] packet, byte status, int type) {
        logger.d(tag, "rx packet: " + Converter.byte2HexStr(packet));
        PeqUiDataStru stru = null;
        try {
            int len = Converter.bytesToU16(packet[7], packet[6]);
            byte[] raw = Arrays.copyOfRange(packet, 8, 8 + len);
            int bandCount = Converter.bytesToShort(raw[1], raw[0]);
            if (len == 2 + bandCount * 14 + 5) {
                PeqBandInfo[] bands = new PeqBandInfo[bandCount];
                int i = 2;
                for (int b = 0; b < bandCount; b++, i += 14) {
                    bands[b] = new PeqBandInfo(raw[i], hundredths(raw, i + 2), hundredths(raw, i + 6),
                            hundredths(raw, i + 10), raw[i + 1]);
                }
                stru = new PeqUiDataStru(bands);
                stru.setMasterGain(hundredths(raw, i));
                stru.setAutoRescale(raw[i + 4] == 1);
            }
        } catch (Exception ex) {
            logger.e(ex);
        }
        callback.OnLoadPeqUiData(stru);
        isDone = true;
    }

    private static float hundredths(byte[] raw, int at) {
        return Converter.bytesToInt32(Arrays.copyOfRange(raw, at, at + 4)) / 100f;
    }
}
