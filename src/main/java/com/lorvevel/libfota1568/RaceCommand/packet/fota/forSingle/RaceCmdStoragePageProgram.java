package com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle;

import com.lorvevel.libfota1568.RaceCommand.packet.RacePacket;

/**
 * Programs flash pages: storage type, page count, then each page as CRC8, address[4] and 256 data
 * bytes. The reply (0x5B) holds status, storage type, the page count and the pages' addresses.
 */
public class RaceCmdStoragePageProgram extends RacePacket {
    public RaceCmdStoragePageProgram(byte storageType, byte pageCount, StoragePageData[] pages) {
        super(RacePacket.TYPE_CMD_NEED_RESP, 0x0402);
        final int pageLength = 1 + 4 + 256;
        byte[] payload = new byte[2 + pages.length * pageLength];
        payload[0] = storageType;
        payload[1] = pageCount;
        int offset = 2;
        for (StoragePageData page : pages) {
            payload[offset] = page.Crc;
            System.arraycopy(page.StorageAddress, 0, payload, offset + 1, 4);
            System.arraycopy(page.Data, 0, payload, offset + 5, page.Data.length);
            offset += pageLength;
        }
        setPayload(payload);
        setAddr(pages[0].StorageAddress);
    }
}
