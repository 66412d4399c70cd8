/*
 * Decodes a link-quality response into RSSI, error and packet counters, AAGC values and, when
 * present, a 16-bit bit rate and A2DP CRC error rate. The constructor chooses a layout by packet
 * length. At 35 bytes or more it reads through index 32. From 31 to 34 bytes it reads through
 * index 28 and sets the last two values to 0. A shorter packet sets only status to -1. The getters
 * return the fields unchanged.
 */
package com.lorvevel.libmmi.model;

import com.lorvevel.libutils.Converter;

public class AntennaInfo {
    public short status;
    public byte rssi;
    public byte phoneRssi;
    public long ifpErrCnt;
    public long aclErrCnt;
    public long audioPktNum;
    public long dspLostCnt;
    public byte aagcRssi;
    public byte phoneAagcRssi;
    public short aagcGain;
    public short phoneAagcGain;
    public int bitRate;
    public int a2dpCrcErrorRate;
    public AntennaInfo(byte[] packet){
        // The longer layout must be tested first, because a 35-byte packet also passes the 31-byte
        // test.
        if(packet.length >= 35){
            this.status = getShortValue(packet[6]);
            // The RSSI bytes stay signed, so 0xC4 reads as -60; status and gain go through
            // getShortValue and read as 0 to 255.
            this.rssi = packet[7];
            this.phoneRssi = packet[8];
            // Each counter is four little-endian bytes, for example 0x01,0x01,0x00,0x00 gives 257.
            this.ifpErrCnt = getLongValue(packet[9],packet[10],packet[11],packet[12]);
            this.aclErrCnt = getLongValue(packet[13],packet[14],packet[15],packet[16]);
            this.audioPktNum = getLongValue(packet[17],packet[18],packet[19],packet[20]);
            this.dspLostCnt = getLongValue(packet[21],packet[22],packet[23],packet[24]);
            this.aagcRssi = packet[25];
            this.phoneAagcRssi = packet[26];
            this.aagcGain = getShortValue(packet[27]);
            this.phoneAagcGain = getShortValue(packet[28]);
            // The bit rate comes from bytes 29 and 30, passed with the later byte first. The CRC
            // error rate below uses the same ordering on bytes 31 and 32.
            this.bitRate = Converter.bytesToU16(packet[30],packet[29]);
            this.a2dpCrcErrorRate = Converter.bytesToU16(packet[32],packet[31]);
        }else if(packet.length >= 31)
        {
            this.status = getShortValue(packet[6]);
            this.rssi = packet[7];
            this.phoneRssi = packet[8];
            this.ifpErrCnt = getLongValue(packet[9],packet[10],packet[11],packet[12]);
            this.aclErrCnt = getLongValue(packet[13],packet[14],packet[15],packet[16]);
            this.audioPktNum = getLongValue(packet[17],packet[18],packet[19],packet[20]);
            this.dspLostCnt = getLongValue(packet[21],packet[22],packet[23],packet[24]);
            this.aagcRssi = packet[25];
            this.phoneAagcRssi = packet[26];
            this.aagcGain = getShortValue(packet[27]);
            this.phoneAagcGain = getShortValue(packet[28]);
            // This shorter layout carries no bit rate or CRC field, so 0 stands in for both.
            this.bitRate = 0;
            this.a2dpCrcErrorRate = 0;
        }else{
            // Only status is set here; every counter and RSSI field keeps its default of zero.
            this.status = -1;
        }
    }

    public final short getStatus(){
        return this.status;
    }
    public final byte getRssi(){
        return this.rssi;
    }
    public final byte getPhoneRssi(){
        return this.phoneRssi;
    }
    public final byte getAagcRssi(){
        return this.aagcRssi;
    }
    public final byte getPhoneAagcRssi(){
        return this.phoneAagcRssi;
    }

    public final long getIfpErrCnt(){
        return this.ifpErrCnt;
    }
    public final long getAclErrCnt(){
        return this.aclErrCnt;
    }
    public final long getAudioPktNum(){
        return this.audioPktNum;
    }
    public final long getDspLostCnt(){
        return this.dspLostCnt;
    }
    public final short getAagcGain(){
        return this.aagcGain;
    }

    public final short getPhoneAagcGain(){
        return this.phoneAagcGain;
    }

    public final int getBitRate(){
        return this.bitRate;
    }

    public final int getA2dpCrcErrorRate(){
        return this.a2dpCrcErrorRate;
    }

    private short getShortValue(byte data){
        // The mask maps byte values -128..-1 to 128..255, so the result always lies between 0 and
        // 255.
        return (short)(((short)data) & 0xFF);
    }

    private long getLongValue(byte data0, byte data1, byte data2, byte data3){
        return (data0 & 0xFFL) +
                ((data1 & 0xFFL) << 8) +
                ((data2 & 0xFFL) << 16) +
                ((data3 & 0xFFL) << 24);
    }

    private int getIntValue(byte data0, byte data1){
        // Combines two bytes low-first into a 0 to 65535 value, for example 0x34,0x12 gives
        // 0x1234.
        return (data0 & 0xFF) +
                ((data1 & 0xFF) << 8)
                ;
    }
}
