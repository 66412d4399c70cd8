package com.lorvevel.libutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Byte orders: little-endian on the wire, pairs of bytes given high byte first, hex as numbers. */
public class ConverterTest {

    @Test
    public void multiByteValuesAreLittleEndian() {
        assertArrayEquals(new byte[]{0x34, 0x12}, Converter.shortToBytes((short) 0x1234));
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, Converter.intToBytes(0x12345678));
        assertArrayEquals(Converter.intToBytes(-2), Converter.intToByteArray(-2));
        assertEquals(0x12345678, Converter.bytesToInt32(new byte[]{0x78, 0x56, 0x34, 0x12}));
        assertArrayEquals(new byte[]{0x78, 0x56, 0x34, 0x12}, BitConverter.GetBytes(0x12345678));
        assertArrayEquals(new byte[]{0x34, 0x12, 0x78, 0x56}, Converter.shortArrToBytes(new short[]{0x1234, 0x5678}));
    }

    @Test
    public void byteParametersTakeTheHighByteFirst() {
        assertEquals(0xF2E6, Converter.bytesToU16((byte) 0xF2, (byte) 0xE6));
        assertEquals((short) 0xF2E6, Converter.bytesToShort((byte) 0xF2, (byte) 0xE6));
        assertEquals(0x12345678, Converter.bytesToInt32BE((byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x78));
    }

    @Test
    public void hexStringsHaveNoSeparatorsUnlessOneIsGiven() {
        byte[] bytes = {0x0A, (byte) 0xBC, 0x01};
        assertEquals("0ABC01", Converter.byte2HexStr(bytes));
        assertEquals("0A:BC:01", Converter.byte2HexStr(bytes, ":"));
        assertEquals("01BC0A", Converter.byte2HerStrReverse(bytes));
        assertEquals("0ABC01", BitConverter.ToString(bytes));
        assertArrayEquals(bytes, Converter.hexStrToBytes("0ABC01"));
        assertEquals(0x0A01, Integer.parseInt(Converter.shortToHexStr((short) 0x0A01), 16));
        assertEquals("AB", Converter.hexStrToAsciiStr("4142"));
    }

    @Test
    public void crc8UsesPolynomial07() {
        CRC8 crc = new CRC8((byte) 0);
        crc.update("123456789".getBytes());
        assertEquals(0xF4, crc.getValue());
    }
}
