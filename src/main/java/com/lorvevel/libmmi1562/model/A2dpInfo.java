/*
 * Decodes a 19-byte A2DP status response: status, preferred rate, latency, codec type, bit pool
 * bounds and bit rate, read from bytes 6 to 18. Four-byte fields are read little-endian and
 * one-byte fields as unsigned. getReport formats the values, and all-0xFF fields print as
 * "unknown".
 */
package com.lorvevel.libmmi1562.model;

import com.lorvevel.libmmi.constant.CodecType;

public class A2dpInfo
{
    // Status (1Byte)           6
    // Preferred Rate (1Byte)   7
    // Latency (4Byte)	 	    8 ~ 11
    // Codec Type (1Byte)       12
    // Min Bit Pool (1Byte)     13
    // Max Bit Pool (1Byte)     14
    // Bit Rate (4Byte)         15 ~ 18

    public short status;
    public byte preferredRate;
    public long latency;
    public byte codecType;//1
    public short minBitPool;
    public short maxBitPool;
    public long bitRate;

    /**
     * Any other length sets status to -1 and leaves every other field at zero, so getReport then
     * prints "Preferred_Rate: error" and a latency of 0.
     */
    public A2dpInfo(byte[] param)// param.length == 19
    {
        if(param.length != 19)
        {
            this.status = -1;
            return;
        }

        this.status = getShortValue(param[6]);
        this.preferredRate  = param[7];
        this.latency = getLongValue(param[8], param[9], param[10], param[11]);  //4
        this.codecType  = param[12];
        this.minBitPool = getShortValue(param[13]); //1
        this.maxBitPool = getShortValue(param[14]);    //1
        this.bitRate  = getLongValue(param[15], param[16], param[17], param[18]);//4
    }

    // little-endian
    private long getLongValue(byte param1, byte param2, byte param3, byte param4)
    {
        long tmp1 = (long)param1 & 0xFF;
        long tmp2 = (long)param2 & 0xFF;
        long tmp3 = (long)param3 & 0xFF;
        long tmp4 = (long)param4 & 0xFF;

        // Masking each byte first stops sign extension: byte 0x80 counts as 128, not -128.
        // Example: bytes 0x10, 0x27, 0x00, 0x00 give 16 + (0x27 << 8) = 10000.
        return (tmp1 << 0) + (tmp2 << 8) + (tmp3 << 16) + (tmp4 << 24);
    }

    private short getShortValue(byte param)
    {
        // Yields 0 to 255, so byte 0xFF becomes 255 and equals getUnknownShortValue.
        return (short)((short)param & 0xFF);
    }

    private short getUnknownShortValue()
    {
        // Sentinel for a one-byte field of 0xFF; getReport prints "unknown" instead of 255.
        return (0xFF);
    }

    private long getUnknownLongValue()
    {
        // Sentinel for a four-byte field whose bytes are all 0xFF.
        return (0xFFFFFFFFL);
    }

    public final short getStatus()
    {
        return status;
    }

    public final byte getPreferredRate()
    {
        return preferredRate;
    }

    public final long getLatency()
    {
        return latency;
    }

    public final CodecType getCodecType()
    {
        return CodecType.getCodecType(codecType);
    }

    public final short getMinBitPool()
    {
        return minBitPool;
    }

    public final short getMaxBitPool()
    {
        return maxBitPool;
    }

    public final long getBitRate()
    {
        return bitRate;
    }


    public final String getReport()
    {
        String result = "";

        //// Preferred Rate
        if(this.preferredRate == 0)
        {
            result += ("Preferred_Rate: error");
        }
        else
        {
            // preferredRate stays a signed byte, so values above 127 print as negative numbers.
            result += ("Preferred_Rate: " + this.preferredRate + "M");
        }

        result += (", Latency: " + this.latency);

        result += (", Codec_Type: " + CodecType.getCodecType(this.codecType).getName());

        ////  Min Bit Pool
        result += (", Min_Bit_Pool: " + ((this.minBitPool == getUnknownShortValue()) ? "unknown" : this.minBitPool));

        //// Max Bit Pool
        result += (", Max_Bit_Pool: " + ((this.maxBitPool == getUnknownShortValue()) ? "unknown" : this.maxBitPool));

        ////  Bit Rate
        result += (", Bit_Rate: " + ((this.bitRate == getUnknownLongValue()) ? "unknown" : this.bitRate));

        return result;
    }
}
