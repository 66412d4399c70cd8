/*
 * Frames nothing: outgoing data is cut into chunks of at most maxLength bytes, and each incoming
 * array becomes one receive packet as it is.
 */
package com.lorvevel.liblinker.transport;

import java.util.Arrays;

public class BypassTransport extends AbstractTransport {

    @Override
    public final boolean parseTxDataToPacket(byte[] data, int maxLength) {
        int dataLen = data.length;
        // E.g. 10 bytes with maxLength 4 give k=2 and rem=2, which makes packets of bytes 0-3, 4-7
        // and 8-9.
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
        addRxPacket(data);
        return true;
    }
}
