package com.lorvevel.libpeq.model;

import com.lorvevel.libutils.Converter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The PEQ settings as the UI holds them and as they are saved on the device. getRaw layout: band
 * count (2 bytes), then per band type (1), enable (1), frequency, bandwidth and gain (4 bytes
 * each, in hundredths), then the master gain (4 bytes, hundredths of a dB) and the auto rescale
 * flag (1). Multi-byte values use Converter's shortToBytes and intToByteArray.
 */
public class PeqUiDataStru {
    private List<PeqBandInfo> mBands;
    private double mMasterGain = 0;
    private boolean mAutoRescale = false;

    public PeqUiDataStru(PeqBandInfo[] bands) {
        mBands = new ArrayList<>(Arrays.asList(bands));
    }

    public final List<PeqBandInfo> getPeqBandInfoList() {
        return mBands;
    }

    public final double getMasterGain() {
        return mMasterGain;
    }

    public final void setMasterGain(double masterGain) {
        mMasterGain = masterGain;
    }

    public final boolean getAutoRescale() {
        return mAutoRescale;
    }

    public final void setAutoRescale(boolean autoRescale) {
        mAutoRescale = autoRescale;
    }

    public final byte[] getRaw() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(Converter.shortToBytes((short) mBands.size()), 0, 2);
        for (PeqBandInfo band : mBands) {
            out.write(band.getBandType());
            out.write(band.isEnable() ? 1 : 0);
            out.write(Converter.intToByteArray(Math.round(band.getFreq() * 100)), 0, 4);
            out.write(Converter.intToByteArray(Math.round(band.getBw() * 100)), 0, 4);
            out.write(Converter.intToByteArray(Math.round(band.getGain() * 100)), 0, 4);
        }
        out.write(Converter.intToByteArray((int) Math.round(mMasterGain * 100)), 0, 4);
        out.write(mAutoRescale ? 1 : 0);
        return out.toByteArray();
    }
}
