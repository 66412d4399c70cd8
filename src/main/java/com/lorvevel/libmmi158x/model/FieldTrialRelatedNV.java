/*
 * Holds one process-wide set of audio settings (AAC and SBC codec values, two on/off flags and ten
 * latency bounds), fills it from raw byte packets and renders it as a text report. Each of the
 * three parse methods reads fixed byte offsets of a packet into public fields, catches any
 * exception, logs it and returns false. Fields written before such a failure keep their new
 * values. getReport reads whatever was last stored, so calling it before any parse shows the Java
 * defaults (false and 0).
 */
package com.lorvevel.libmmi158x.model;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.constant.AACBitRate;
import com.lorvevel.libmmi.constant.AACType;
import com.lorvevel.libutils.Converter;

public class FieldTrialRelatedNV {
    /**
     * Created eagerly when the class loads; the constructor is private, so getInst is the only way
     * to reach this shared instance.
     */
    private static FieldTrialRelatedNV gSingletonInstance = new FieldTrialRelatedNV();

    public static FieldTrialRelatedNV getInst() {
        return gSingletonInstance;
    }

    private FieldTrialRelatedNV() {

    }

    public LorvevelLogger logger = LorvevelLogger.getInstance();

    public boolean aacEnabled;
    public short aacType;
    public long aacBitRate;
    public short sbcMinBitpool;
    public short sbcMaxBitpool;

    public boolean is3MEnabled;

    public int normalLatencyMin;
    public int normalLatencyMax;
    public int gamingLatencyMin;
    public int gamingLatencyMax;
    public int vendorNormalLatencyMin;
    public int vendorNormalLatencyMax;
    public int vendorGamingLatencyMin;
    public int vendorGamingLatencyMax;
    public int speakerLatencyMin;
    public int speakerLatencyMax;

    /**
     * Combines four bytes least significant first, masking each to 0..255 so a sign bit cannot
     * spread; for example 0x00, 0x7D, 0x00, 0x00 gives 0x7D00 = 32000, and any result stays within
     * 0..4294967295.
     */
    private long getLongValue(byte byte1, byte byte2, byte byte3, byte byte4) {
        return ((long) (byte1 & 0xFF))
                + ((long) (byte2 & 0xFF) << 8)
                + ((long) (byte3 & 0xFF) << 16)
                + ((long) (byte4 & 0xFF) << 24);
    }

    /**
     * Reads the byte as unsigned: 0xFF is -1 as a byte, and the mask turns it into 255.
     */
    private short getShortValue(byte byte0) {
        return (short) (((short) byte0) & 0xff);
    }

    public final void setIsAACEnabled(boolean enabled) {
        this.aacEnabled = enabled;
    }

    public final void setIs3MEnabled(boolean enabled) {
        this.is3MEnabled = enabled;
    }

    /**
     * Builds three bracketed sections separated by blank lines; the last latency line has no
     * trailing newline.
     */
    public final String getReport() {
        String my_toString = "[Basic]" + "\n";
        my_toString = my_toString + "-AAC= " + (this.aacEnabled ? "Enabled" : "Disabled") + "\n";
        my_toString = my_toString + "-3M= " + (this.is3MEnabled ? "Enabled" : "Disabled") + "\n";

        my_toString = my_toString + "\n";

        my_toString = my_toString + "[AAC_SBC_Settings]" + "\n";
        my_toString = my_toString + "-AAC Type= " + AACType.getAACType(aacType).getName() + "\n";
        my_toString = my_toString + "-AAC Bit Rate= " + AACBitRate.getAACBitRate(aacBitRate).getName() + "\n";
        my_toString = my_toString + "-SBC Min bitpool= " + String.valueOf(sbcMinBitpool) + "\n";
        my_toString = my_toString + "-SBC Max bitpool= " + String.valueOf(sbcMaxBitpool) + "\n";

        my_toString = my_toString + "\n";

        my_toString = my_toString + "[A2DP_Latency]" + "\n";
        my_toString = my_toString + "-Normal Mode(ms)= " + String.valueOf(this.normalLatencyMin) + " ~ " + String.valueOf(this.normalLatencyMax) + "\n";
        my_toString = my_toString + "-Gaming Mode(ms)= " + String.valueOf(this.gamingLatencyMin) + " ~ " + String.valueOf(this.gamingLatencyMax) + "\n";
        my_toString = my_toString + "-Vendor Normal Mode(ms)= " + String.valueOf(this.vendorNormalLatencyMin) + " ~ " + String.valueOf(this.vendorNormalLatencyMax) + "\n";
        my_toString = my_toString + "-Vendor Gaming Mode(ms)= " + String.valueOf(this.vendorGamingLatencyMin) + " ~ " + String.valueOf(this.vendorGamingLatencyMax) + "\n";
        my_toString = my_toString + "-Speaker Mode(ms)= " + String.valueOf(this.speakerLatencyMin) + " ~ " + String.valueOf(this.speakerLatencyMax);

        return my_toString;
    }


    /**
     * Each latency value comes from a consecutive two-byte pair starting at index 9, with the
     * higher index passed first, so the packet needs at least 29 bytes. With only 20 bytes, the
     * first five fields are written before data[20] throws, and the method returns false.
     */
    public final boolean parseA2dpSinkLatencyPacket(byte[] data) {

        try {
            this.normalLatencyMin = Converter.bytesToU16(data[10], data[9]);
            this.normalLatencyMax = Converter.bytesToU16(data[12], data[11]);
            this.gamingLatencyMin = Converter.bytesToU16(data[14], data[13]);
            this.gamingLatencyMax = Converter.bytesToU16(data[16], data[15]);
            this.vendorNormalLatencyMin = Converter.bytesToU16(data[18], data[17]);
            this.vendorNormalLatencyMax = Converter.bytesToU16(data[20], data[19]);
            this.vendorGamingLatencyMin = Converter.bytesToU16(data[22], data[21]);
            this.vendorGamingLatencyMax = Converter.bytesToU16(data[24], data[23]);
            this.speakerLatencyMin = Converter.bytesToU16(data[26], data[25]);
            this.speakerLatencyMax = Converter.bytesToU16(data[28], data[27]);
            return true;
        } catch (Exception ex) {
            logger.e(ex);
            return false;
        }
    }

    /**
     * The AAC type is the unsigned byte at index 8 and the bit rate is four little-endian bytes at
     * 9..12, so at least 13 bytes are needed.
     */
    public final boolean parseAACSettingPacket(byte[] data) {
        try {
            this.aacType = getShortValue(data[8]);
            this.aacBitRate = getLongValue(data[9], data[10], data[11], data[12]);
            return true;
        } catch (Exception ex) {
            logger.e(ex);
            return false;
        }
    }


    /**
     * Min and max bitpool are the unsigned bytes at index 8 and 9; nothing checks that min is at
     * most max.
     */
    public final boolean parseSBCSettingPacket(byte[] data) {
        try {
            this.sbcMinBitpool = getShortValue(data[8]);
            this.sbcMaxBitpool = getShortValue(data[9]);
            return true;
        } catch (Exception ex) {
            logger.e(ex);
            return false;
        }
    }
}
