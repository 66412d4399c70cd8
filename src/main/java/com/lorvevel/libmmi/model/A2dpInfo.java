/*
 * Decodes a fixed-length 19-byte response into A2DP link parameters read from bytes 6 to 18.
 * Single bytes become unsigned values in a short, and four-byte fields become unsigned
 * little-endian values in a long. A packet of any other length sets status to -1 and leaves every
 * other field at zero. getReport formats the fields and prints "unknown" where a field holds its
 * all-ones value (255 or 0xFFFFFFFF).
 */
package com.lorvevel.libmmi.model;

import com.lorvevel.libmmi.constant.CodecType;

public class A2dpInfo {
    public short status;
    public byte preferredRate;
    public long latency;
    public byte codecType;
    public short minBitPool;
    public short maxBitPool;
    public long bitRate;

    /**
     * Only an exact length of 19 is accepted. A longer packet is also rejected rather than read by
     * prefix.
     */
    public A2dpInfo(byte[] packet){
        if(packet.length != 19){
            this.status = -1;
            return;
        }
        this.status = getShortValue(packet[6]);
        this.preferredRate = packet[7];
        // Bytes 8 to 11 are little-endian, so 0x10,0x00,0x00,0x00 gives latency 16.
        this.latency = getLongValue(packet[8],packet[9],packet[10],packet[11]);
        this.codecType = packet[12];
        this.minBitPool = getShortValue(packet[13]);
        this.maxBitPool = getShortValue(packet[14]);
        this.bitRate = getLongValue(packet[15],packet[16],packet[17],packet[18]);

    }

    public final short getStatus(){
        return this.status;
    }

    public final byte getPreferredRate(){
        return this.preferredRate;
    }

    public final long getLatency(){
        return this.latency;
    }

    public final CodecType getCodecType(){
        // The raw byte is kept in the field and mapped through CodecType on every call.
        return CodecType.getCodecType(this.codecType);
    }

    public final short getMinBitPool(){
        return this.minBitPool;
    }

    public final short getMaxBitPool(){
        return this.maxBitPool;
    }

    public final long getBitRate(){
        return this.bitRate;
    }

    public final String getReport(){
        StringBuilder report = new StringBuilder();
        {
            // A rate of 0 prints "error"; otherwise, for example, 2 prints "Preferred_Rate: 2M".
            report.append(preferredRate == 0 ? "Preferred_Rate: error" : ("Preferred_Rate: " + preferredRate + "M"));
            report.append(", Latency: ").append(latency);
            report.append(", Codec_Type: ").append(CodecType.getCodecType(codecType).getName());
            // The comparison is against 255, which is what getShortValue produces for a 0xFF byte.
            report.append(", Min_Bit_Pool: ").append(minBitPool == getUnknownShortValue() ? "unknown" : minBitPool);
            report.append(", Max_Bit_Pool: ").append(maxBitPool == getUnknownShortValue() ? "unknown" : maxBitPool);
            report.append(", Bit_Rate: ").append(bitRate == getUnknownLongValue() ? "unknown" : bitRate);
        }
        return report.toString();
    }

    private short getShortValue(byte data){
        // The mask stops sign extension, so byte 0xFF (-1 as a Java byte) becomes 255.
        return (short)(((short)data) & 0xFF);
    }
    private long getLongValue(byte data0, byte data1, byte data2, byte data3){
        // The long return type keeps all 32 bits positive, so 0xFF,0xFF,0xFF,0xFF gives 4294967295
        // and not -1.
        return (data0 & 0xFFL) +
               ((data1 & 0xFFL) << 8) +
               ((data2 & 0xFFL) << 16) +
               ((data3 & 0xFFL) << 24);
    }
    private short getUnknownShortValue(){
        return (short)0xFF;
    }
    private long getUnknownLongValue(){
        return 0xFFFFFFFFL;
    }
}
