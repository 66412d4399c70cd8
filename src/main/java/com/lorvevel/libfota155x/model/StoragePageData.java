/*
 * Holds one page program entry and flattens it with toRaw into a CRC byte, then the address bytes,
 * then the data bytes.
 */
package com.lorvevel.libfota155x.model;

/** One flash page of a page program command: CRC, 4-byte address, 256 data bytes. */
public class StoragePageData {
    public byte Crc;
    public byte[] StorageAddress;
    public byte[] StorageData;

    public StoragePageData(byte crc, byte[] storageAddress, byte[] storageData) {
        Crc = crc;
        StorageAddress = storageAddress;
        StorageData = storageData;
    }

    public final byte[] toRaw() {
        // The size comes from the actual arrays, so a 4-byte address and 256 data bytes give 261.
        byte[] raw = new byte[1 + StorageAddress.length + StorageData.length];
        raw[0] = Crc;
        System.arraycopy(StorageAddress, 0, raw, 1, StorageAddress.length);
        System.arraycopy(StorageData, 0, raw, 1 + StorageAddress.length, StorageData.length);
        return raw;
    }
}
