/*
 * Decodes a device's DFU stack, SDK and capability fields from a HexSerializer into public fields.
 * readFromData reads the fixed fields in a set order of widths, then reads an optional trailing
 * header. isGr5515 and supportsCompressedCopy depend on values set by readFromData, so it must run
 * first.
 */
package tech.ralmetro.dfu.lib.dfu.v2.pojo;

import tech.ralmetro.dfu.lib.com.HexSerializer;

/**
 * DFU chip info.
 */
public class DfuChipInfo {
    public int stackMajor;
    public int stackMinor;
    public int stackBuild;
    public int stackSVN;
    public int sdkMajor;
    public int sdkMinor;
    public int sdkBuild;
    public int sdkSVN;
    public int dfuVersion;
    public boolean deflateBlocks;
    public int responseCreditChunkSize;

    /**
     * True only for the two stackSVN values listed; no other field is checked.
     */
    public boolean isGr5515() {
        return this.stackSVN == 7848 || this.stackSVN == 2952;
    }

    public DfuChipInfo readFromData(HexSerializer data) {
        this.stackMajor = data.get(1);
        this.stackMinor = data.get(1);
        this.stackBuild = data.get(2);
        this.stackSVN = data.get(4);
        this.sdkMajor = data.get(1);
        this.sdkMinor = data.get(1);
        this.sdkBuild = data.get(2);
        this.sdkSVN = data.get(4);
        this.dfuVersion = data.get(1);

        // Both flags are reset before parsing, so a reused instance keeps no value from an earlier
        // read.
        this.deflateBlocks = false;
        this.responseCreditChunkSize = 0;
        // The optional header takes 9 bytes: 2 skipped, 4 for the type, 1 for the length and 2 for
        // the value.
        if (data.getRemainSize() >= 9) {
            // skip two bytes
            data.get(2);
            int dfuHeadType = data.get(4);
            int dfuHeadLen = data.get(1);
            int dfuHeadValue = data.get(2);
            if (dfuHeadType == 0x31444342 && dfuHeadLen == 1 && dfuHeadValue == 0x400) {
                this.deflateBlocks = true;
            }
            // The chunk size is kept only within 1 to 244; a value of 0 or above 244 leaves it at
            // 0.
            if (dfuHeadType == 0x52574342 && dfuHeadLen == 1 && dfuHeadValue > 0 && dfuHeadValue <= 244) {
                this.responseCreditChunkSize = dfuHeadValue;
            }
        }

        return this;
    }

    /**
     * Compressed copy needs all four positive conditions, and is ruled out if robustFlagOn or
     * lowEnergyPhy is true.
     */
    public boolean supportsCompressedCopy(boolean runningV2Dfu, boolean isBonded, boolean robustFlagOn, boolean lowEnergyPhy) {
        return runningV2Dfu && isGr5515() && this.deflateBlocks && isBonded && !robustFlagOn && !lowEnergyPhy;
    }
}
