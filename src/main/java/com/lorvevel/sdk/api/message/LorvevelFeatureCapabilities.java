package com.lorvevel.sdk.api.message;

/**
 * The audio features the device reports, one bit each, from bit 0 of the first byte: hearing
 * aid, PSAP, vivid pass-through, ANC sync mode, sidetone with beamforming. A missing byte
 * supports nothing.
 */
public class LorvevelFeatureCapabilities {

    private static final int HA = 0;
    private static final int PSAP = 1;
    private static final int VIVID_PT = 2;
    private static final int ANC_SYNC_MODE = 3;
    private static final int SIDETONE_WITH_BF = 4;

    private final byte[] capability;

    public LorvevelFeatureCapabilities(byte[] capability) {
        this.capability = capability == null ? new byte[0] : capability;
    }

    private boolean bit(int index) {
        int i = index / 8;
        return i < capability.length && (capability[i] & (1 << (index % 8))) != 0;
    }

    public boolean isHaSupport() {
        return bit(HA);
    }

    public boolean isPsapSupport() {
        return bit(PSAP);
    }

    public boolean isVividPtSupport() {
        return bit(VIVID_PT);
    }

    public boolean isAncSyncModeSupport() {
        return bit(ANC_SYNC_MODE);
    }

    public boolean isSidetoneWithBfSupport() {
        return bit(SIDETONE_WITH_BF);
    }
}
