/*
 * Reassembles incoming bytes into packets by their leading type byte: 0x04 starts an event packet,
 * 0x02 an ACL packet, and 0x05, 0x15 or 0x07 a packet in the RACE layout. parseRxDataToPacket
 * appends new bytes to rxBuffer and hands the front to the matching parser. That parser moves one
 * complete packet to the receive queue, drops a single byte it judges to be noise, or waits for
 * more data. Outgoing data is only split into chunks of at most maxLength bytes.
 */
package com.lorvevel.liblinker.transport;

import com.lorvevel.libutils.Converter;

import java.util.Arrays;

public class H4Transport extends AbstractTransport {

    public H4Transport(){
        logTag = "H4Transport";
    }

    public final boolean parseHciEventPacket() {
        // Byte 1 is the event code; anything other than 0xff, 0x0e or 0x0f drops the first byte,
        // so later data can be resynced on.
        if (rxBuffer.size()>1) {
            byte eventCode = rxBuffer.get(1);
            if (eventCode != (byte) 0xff && eventCode != 0x0e && eventCode != 0x0f) {
                logger.e(logTag, "error = <<Noise?>> parsing_hci_event" );
                rxBuffer.remove(0);
                return false;
            }
        }

        if (rxBuffer.size()<3) {
            return false;
        }

        // Byte 2 counts the bytes after the 3-byte header, e.g. 04 0e 04 followed by four bytes
        // makes a 7-byte packet.
        int packetLen = (rxBuffer.get(2)&0xff)+3;

        if (rxBuffer.size()<packetLen) {
            return false;
        }

        byte[] eventBuffer = new byte[packetLen];
        for (int i=0; i<packetLen; ++i) {
            eventBuffer[i] = rxBuffer.get(0);
            rxBuffer.remove(0);
        }
        addRxPacket(eventBuffer);
        return true;
    }

    public final boolean parseAclPacket() {
        // Once bytes 1 and 2 are present they must be 0x00 and 0x0f; otherwise one byte is dropped
        // as noise.
        if (rxBuffer.size()>2 && (rxBuffer.get(1)!=0 || rxBuffer.get(2)!=0x0f) ) {
            logger.e(logTag, "error = <<Noise?>> parsing_acl" );
            rxBuffer.remove(0);
            return false;
        }

        if (rxBuffer.size() < 5) {
            return false;
        }

        // The body length comes from header bytes 3 and 4; a length of 10 makes a 15-byte packet,
        // while totals over 2000 or an empty body count as noise.
        int bodyLen = Converter.bytesToU16(rxBuffer.get(4), rxBuffer.get(3));
        int packetLen = bodyLen+5;

        if (packetLen>2000) {
            logger.e(logTag, "error = <<Noise?>> ACL lenght > 2000");
            rxBuffer.remove(0);
            return false;
        }
        if (bodyLen==0) {
            logger.e(logTag, "error = <<Noise?>> ACL body_len == 0" );
            rxBuffer.remove(0);
            return false;
        }

        if (rxBuffer.size()<packetLen) {
            return false;
        }

        byte[] aclBuffer = new byte[packetLen];
        for (int i=0; i<packetLen; ++i) {
            aclBuffer[i] = rxBuffer.get(0);
            rxBuffer.remove(0);
        }
        addRxPacket(aclBuffer);
        return true;
    }

    public final boolean parseRacePacket() {
        if (rxBuffer.size() < 4) {
            return false;
        }

        // The header is 4 bytes with the length in bytes 2 and 3, so a packet needs at least 2
        // body bytes to reach the 6-byte minimum.
        int bodyLen = Converter.bytesToU16(rxBuffer.get(3), rxBuffer.get(2));
        int packetLen = bodyLen+4;

        if (packetLen > 2000) {
            logger.e(logTag, "error = <<Noise?>> ACL lenght > 2000");
            rxBuffer.remove(0);
            return false;
        }
        if (packetLen < 6) {
            logger.e(logTag, "error = <<Noise?>> RACE lenght < 6, wrong format");
            rxBuffer.remove(0);
            return false;
        }
        if (bodyLen==0) {
            logger.e(logTag, "error = <<Noise?>> RACE body_len == 0" );
            rxBuffer.remove(0);
            return false;
        }

        if (rxBuffer.size() < packetLen) {
            return false;
        }

        byte[] raceBuffer = new byte[packetLen];
        for (int i=0; i<packetLen; ++i) {
            raceBuffer[i] = rxBuffer.get(0);
            rxBuffer.remove(0);
        }
        addRxPacket(raceBuffer);
        return true;
    }

    @Override
    public final boolean parseTxDataToPacket(byte[] data, int maxLength) {
        int dataLen = data.length;
        int k = dataLen/maxLength;
        int rem = dataLen%maxLength;
        int offset = 0;
        for(int i=0; i<k; ++i) {
            byte[] packet = Arrays.copyOfRange(data, offset, offset+maxLength);
            offset += maxLength;
            addTxPacket(packet);
        }
        if(rem!=0) {
            byte[] packet = Arrays.copyOfRange(data, offset, offset+rem);
            addTxPacket(packet);
        }

        return true;
    }
    @Override
    public final boolean parseRxDataToPacket(byte[] data) {
        for (byte a : data) {
            rxBuffer.add(a);
        }
        // true once at least one packet was parsed
        boolean parsed = false;
        // Stops at the first parser that returns false, even when it only dropped a noise byte, so
        // the remaining bytes wait for the next call; a lone leftover byte also waits.
        while (rxBuffer.size()>=2) {

            if (rxBuffer.get(0)==0x04) {
                if (!parseHciEventPacket()) {
                    return parsed;
                }
            }
            else if (rxBuffer.get(0)==0x02) {
                if (!parseAclPacket()) {
                    return parsed;
                }
            }
            else if (rxBuffer.get(0)==0x05 || rxBuffer.get(0)==0x15) {
                if (!parseRacePacket()) {
                    return parsed;
                }
            }
            else if (rxBuffer.get(0)==0x07) {
                if (!parseRacePacket()) {
                    return parsed;
                }
            }
            else {
                // Unknown type bytes are skipped one at a time until a known one leads.
                rxBuffer.remove(0);
                continue;
            }
            parsed = true;
        }
        return parsed;
    }
}
