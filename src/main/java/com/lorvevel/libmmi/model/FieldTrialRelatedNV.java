/*
 * Holds a process-wide set of device settings, each filled in by a different response packet. The
 * SBC packet supplies the bitpool bounds, the AAC packet supplies the AAC type and bit rate, and
 * the A2DP sink latency packet supplies min/max ranges for five modes. The AAC and 3M flags are
 * set by callers. Each parse method reads fixed offsets into the single shared instance and
 * returns true. If the packet is too short, it logs the exception and returns false. getReport
 * renders whatever values are currently held, so a field whose packet never arrived shows as zero.
 */
package com.lorvevel.libmmi.model;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.constant.AACBitRate;
import com.lorvevel.libmmi.constant.AACType;
import com.lorvevel.libutils.Converter;

public class FieldTrialRelatedNV {
    /**
     * The instance is created eagerly, so getInst never returns null. Nothing in this class resets
     * the fields, so values persist until a later parse or setter overwrites them.
     */
    private static FieldTrialRelatedNV gSingletonInstance = new FieldTrialRelatedNV();

    public LorvevelLogger logger;

    public short aacType;
    public long aacBitRate;
    public short sbcMinBitpool;
    public short sbcMaxBitpool;
    public boolean aacEnabled;
    public boolean threeMEnabled;
    public int normalModeMin;
    public int normalModeMax;
    public int gamingModeMin;
    public int gamingModeMax;
    public int vendorNormalModeMin;
    public int vendorNormalModeMax;
    public int vendorGamingModeMin;
    public int vendorGamingModeMax;
    public int speakerModeMin;
    public int speakerModeMax;

    private FieldTrialRelatedNV() {
        logger = LorvevelLogger.getInstance();
    }

    public static FieldTrialRelatedNV getInst() {
        return gSingletonInstance;
    }

    public final void setIsAACEnabled(boolean enable){
        // These flags are never read from a packet here; only their setters change them, and
        // getReport shows them.
        this.aacEnabled = enable;
    }

    public final void setIs3MEnabled(boolean enable){
        this.threeMEnabled = enable;
    }


    public final String getReport(){
        StringBuilder formattedText = new StringBuilder();

        formattedText.append("[Basic]").append("\n");
        formattedText.append("-AAC= ").append(this.aacEnabled? "Enabled":"Disabled").append("\n");
        formattedText.append("-3M= ").append(this.threeMEnabled? "Enabled":"Disabled").append("\n");
        formattedText.append("\n");
        formattedText.append("[AAC_SBC_Settings]").append("\n");
        // The stored raw numbers are turned into display names through the AACType and AACBitRate
        // lookups.
        formattedText.append("-AAC Type= ").append(AACType.getAACType(this.aacType).getName()).append("\n");
        formattedText.append("-AAC Bit Rate= ").append(AACBitRate.getAACBitRate(this.aacBitRate).getName()).append("\n");
        formattedText.append("-SBC Min bitpool= ").append(this.sbcMinBitpool).append("\n");
        formattedText.append("-SBC Max bitpool= ").append(this.sbcMaxBitpool).append("\n");
        formattedText.append("\n");
        formattedText.append("[A2DP_Latency]").append("\n");

        formattedText.append("-Normal Mode(ms)= ");
        formattedText.append(normalModeMin).append(" ~ ").append(normalModeMax);
        formattedText.append("\n");

        formattedText.append("-Gaming Mode(ms)= ");
        formattedText.append(gamingModeMin).append(" ~ ").append(gamingModeMax);
        formattedText.append("\n");

        formattedText.append("-Vendor Normal Mode(ms)= ");
        formattedText.append(vendorNormalModeMin).append(" ~ ").append(vendorNormalModeMax);
        formattedText.append("\n");

        formattedText.append("-Vendor Gaming Mode(ms)= ");
        formattedText.append(vendorGamingModeMin).append(" ~ ").append(vendorGamingModeMax);
        formattedText.append("\n");

        formattedText.append("-Speaker Mode(ms)= ");
        // The final line gets no trailing newline, unlike every line before it.
        formattedText.append(speakerModeMin).append(" ~ ").append(speakerModeMax);

        return formattedText.toString();
    }

    public final boolean parseSBCSettingPacket(byte[] packet){
        // The payload starts at index 8, with the min bitpool at index 8 and the max at index 9.
        final int sbcSettingDataIndex = 8;

        try{
            this.sbcMinBitpool = getShortValue(packet[sbcSettingDataIndex]);
            this.sbcMaxBitpool = getShortValue(packet[sbcSettingDataIndex+1]);

            return true;
        }catch(Exception ex){
            logger.e(ex);
        }

        return false;
    }

    public final boolean parseAACSettingPacket(byte[] packet){
        final int aacSettingDataIndex = 8;

        try{
            this.aacType = getShortValue(packet[aacSettingDataIndex]);
            // The bit rate is four little-endian bytes at indexes 9 to 12, for example
            // 0x00,0xF4,0x01,0x00 gives 0xF400 + 0x10000 = 128000.
            this.aacBitRate = getLongValue(packet[aacSettingDataIndex+1],
                                           packet[aacSettingDataIndex+2],
                                           packet[aacSettingDataIndex+3],
                                           packet[aacSettingDataIndex+4]);

            return true;
        }catch(Exception ex){
            logger.e(ex);
        }

        return false;
    }

    public final boolean parseA2dpSinkLatencyPacket(byte[] packet){
        // There are ten 16-bit values in pairs from index 9 up to 28, so the packet needs at least
        // 29 bytes. Each pair is passed to bytesToU16 with its later byte first.
        final int latencyDataIndex = 9;

        try{
            this.normalModeMin = Converter.bytesToU16(packet[latencyDataIndex+1],packet[latencyDataIndex]);
            this.normalModeMax = Converter.bytesToU16(packet[latencyDataIndex+3],packet[latencyDataIndex+2]);

            this.gamingModeMin = Converter.bytesToU16(packet[latencyDataIndex+5],packet[latencyDataIndex+4]);
            this.gamingModeMax = Converter.bytesToU16(packet[latencyDataIndex+7],packet[latencyDataIndex+6]);

            this.vendorNormalModeMin = Converter.bytesToU16(packet[latencyDataIndex+9],packet[latencyDataIndex+8]);
            this.vendorNormalModeMax = Converter.bytesToU16(packet[latencyDataIndex+11],packet[latencyDataIndex+10]);

            this.vendorGamingModeMin = Converter.bytesToU16(packet[latencyDataIndex+13],packet[latencyDataIndex+12]);
            this.vendorGamingModeMax = Converter.bytesToU16(packet[latencyDataIndex+15],packet[latencyDataIndex+14]);

            this.speakerModeMin = Converter.bytesToU16(packet[latencyDataIndex+17],packet[latencyDataIndex+16]);
            this.speakerModeMax = Converter.bytesToU16(packet[latencyDataIndex+19],packet[latencyDataIndex+18]);

            return true;
        }catch(Exception ex){
            logger.e(ex);
        }

        return false;
    }

    private short getShortValue(byte data){
        // The mask stops sign extension, so byte 0xFF becomes 255.
        return (short)(((short)data) & 0xFF);
    }

    private long getLongValue(byte data0, byte data1, byte data2, byte data3){
        // The long return type keeps bit 31 from turning the value negative.
        return (data0 & 0xFFL) +
               ((data1 & 0xFFL) << 8) +
               ((data2 & 0xFFL) << 16) +
               ((data3 & 0xFFL) << 24);
    }
}
