/*
 * Cuts incoming bytes into packets that end with CR LF or with 0xAA 0x44, keeping the terminator
 * in each packet; outgoing data is split into chunks of at most maxLength bytes.
 */
package com.lorvevel.liblinker.transport;

import java.util.Arrays;

public class NmeaTransport extends AbstractTransport {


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

        return false;
    }

    @Override
    public final boolean parseRxDataToPacket(byte[] data) {

        for (byte a : data) {
            rxBuffer.add(a);
        }

        boolean found = false;
        while (rxBuffer.size()>=2){


            int packetLength = 0;

            // Scans for the first terminator pair: for "$GPGGA*47\r\n" the CR is found at i=9,
            // which yields an 11-byte packet.
            for(int i=0;;i++){

                // Reached only when 2002 or more bytes hold no terminator; the whole buffer is
                // then discarded rather than grown further.
                if(i > 2000){
                    logger.d(logTag,"error = pattern not found; length is "+rxBuffer.size()+" > 2000");
                    rxBuffer.clear();
                    return found;
                }

                if(i >= rxBuffer.size()-1){
                    break;
                }

                if((rxBuffer.get(i) == 0x0D && rxBuffer.get(i+1) == 0x0A))
                { //end pattern
                    packetLength = i+2;
                    break;
                }

                // alternate end pattern 0xAA 0x44
                if(rxBuffer.get(i) == (byte)0xaa && rxBuffer.get(i+1) == 0x44){
                    packetLength = i+2;
                    break;
                }
            }

            // No terminator yet, so the bytes stay in rxBuffer for the next call.
            if(packetLength == 0){
                return found;
            }

            byte[] packet = new byte[packetLength];
            for (int i=0; i<packetLength; ++i) {
                packet[i] = rxBuffer.get(0);
                rxBuffer.remove(0);
            }

            addRxPacket(packet);

            // Every complete packet in rxBuffer is taken in this call.
            found = true;

        }

        return found;
    }

}
