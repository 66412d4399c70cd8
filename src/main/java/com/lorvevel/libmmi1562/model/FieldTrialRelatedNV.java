/*
 * Holds parsed values from three separate device response packets in one eagerly created shared
 * instance: LMP feature bits, A2DP codec parameters and A2DP latency ranges. Each parse method
 * reads fixed offsets, logs any exception and returns false. Fields assigned before the exception
 * keep their new values. getReport formats whatever each group last held, and groups never parsed
 * show false or 0.
 */
package com.lorvevel.libmmi1562.model;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;

public class FieldTrialRelatedNV
{
    /**
     * Created at class load; the private constructor leaves getInst as the only way to reach it.
     */
    private static FieldTrialRelatedNV gSingletonInstance = new FieldTrialRelatedNV();

    //// LMP Features - Page 0
    public boolean support2M;
    public boolean support3M;

    //// A2DP Profile Feature
    public boolean aacSupported;
    public boolean sbcSupported;
    public long aacBitRate;
    public short sbcMinBitPool;
    public short sbcMaxBitPool;

    //// A2DP Latency
    public boolean customizedLatency;
    public int normalLatencyMin;
    public int normalLatencyMax;
    public int gamingLatencyMin;
    public int gamingLatencyMax;

    public LorvevelLogger logger = LorvevelLogger.getInstance();

    private FieldTrialRelatedNV(){}

    public static FieldTrialRelatedNV getInst()
    {
        return gSingletonInstance;
    }


    //// LMP Features - Page 0
    public final boolean parseLmpFeaturePage0(byte[] resp)
    {
        try
        {
            //// Support 2M
            support2M = (resp[13] & 0x20) != 0;

            //// Support 3M
            support3M = (resp[13] & 0x40) != 0;

            return true;
        }
        catch (Exception ex)
        {
            this.logger.e(ex);
            return false;
        }
    }

    //// A2DP Profile Feature
    public final boolean parseA2dpParamPacket(byte[] resp)
    {
        try
        {
            //// is AAC Enable
            this.aacSupported = (resp[10] & 0x01) != 0;

            //// is SBC enabled
            this.sbcSupported = (resp[10] & 0x02) != 0;

            //// SBC Min bit pool
            this.sbcMinBitPool = this.getShortValue(resp[27]);

            //// SBC Max bit pool
            this.sbcMaxBitPool = this.getShortValue(resp[28]);

            //// AAC Bit Rate
            this.aacBitRate = this.getLongValue(resp[44], resp[43], (byte) (resp[42] & 0x7F), (byte) 0);

            return true;
        }
        catch (Exception ex)
        {
            this.logger.e(ex);
            return false;
        }
    }

    //// A2DP Latency
    public final boolean parseA2dpSinkLatencyPacket(byte[] resp)
    {
        try
        {
            //// Customized Latency
            this.customizedLatency = (resp[8] == 0x01);

            //// Normal Latency Min
            this.normalLatencyMin = Converter.bytesToU16(resp[10], resp[9]);

            //// Normal Latency Max
            this.normalLatencyMax = Converter.bytesToU16(resp[12], resp[11]);

            //// Gaming Latency Min
            this.gamingLatencyMin = Converter.bytesToU16(resp[14], resp[13]);

            //// Gaming Latency Max
            this.gamingLatencyMax = Converter.bytesToU16(resp[16], resp[15]);

            return true;
        }
        catch (Exception ex)
        {
            this.logger.e(ex);
            return false;
        }
    }

    public final String getReport()
    {
        String r = "";

        //// LMP Features - Page 0
        r += "[LMP_FEATURES_PAGE0]\n";

        r += "-2M Support= " + (this.support2M ? "Enabled" : "Disabled") + "\n";
        r += "-3M Support= " + (this.support3M ? "Enabled" : "Disabled") + "\n\n";

        //// A2DP Profile Feature
        r += "[A2DP_Profile_Feature]\n";

        r += "-AAC Support= " + (this.aacSupported ? "Enabled" : "Disabled") + "\n";
        r += "-SBC Support= " + (this.sbcSupported ? "Enabled" : "Disabled") + "\n";
        // Integer division by 1024 truncates, so 130000 shows as 126 kbps.
        r += "-AAC Bit Rate= " + this.aacBitRate/1024 + " kbps" + "\n";

        r += "-SBC Min bitpool= " + this.sbcMinBitPool + "\n";
        r += "-SBC Max bitpool= " + this.sbcMaxBitPool + "\n\n";

        //// A2DP Latency
        r += "[A2DP_Latency]\n";

        r += "-Customized Latency= " + (this.customizedLatency ? "Enabled" : "Disabled") + "\n";
        r += "-Normal Mode(ms)= " + this.normalLatencyMin + " ~ " + this.normalLatencyMax + "\n";
        r += "-Gaming Mode(ms)= " + this.gamingLatencyMin + " ~ " + this.gamingLatencyMax + "\n";

        return r;
    }


    //// AAC Enable
    public final void setIsAACEnabled(boolean enabled)
    {
        // Changes only the stored flag; nothing is sent, and a later parseA2dpParamPacket
        // overwrites it.
        this.aacSupported = enabled;
    }


    //// Private Functions

    private short getShortValue(byte param)
    {
        // Yields 0 to 255 so bit pool values above 127 are not negative.
        return (short) ((short)param & 0xFF);
    }

    // little-endian
    private long getLongValue(byte param1, byte param2, byte param3, byte param4)
    {
        long tmp1 = (long)param1 & 0xFF;
        long tmp2 = (long)param2 & 0xFF;
        long tmp3 = (long)param3 & 0xFF;
        long tmp4 = (long)param4 & 0xFF;

        // Same unsigned little-endian assembly as in A2dpInfo: each byte is masked to 0 to 255 and
        // shifted 0, 8, 16 or 24 bits.
        return (tmp1 << 0) + (tmp2 << 8) + (tmp3 << 16) + (tmp4 << 24);
    }
}
