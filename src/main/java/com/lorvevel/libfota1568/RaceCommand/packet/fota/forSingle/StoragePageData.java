package com.lorvevel.libfota1568.RaceCommand.packet.fota.forSingle;

/**
 * One 256-byte flash page of a program command: CRC8 of the data, flash address[4], data.
 */
public class StoragePageData {
    public byte Crc;
    public byte[] StorageAddress;
    public byte[] Data;

    public StoragePageData(byte crc, byte[] storageAddress, byte[] data) {
        Crc = crc;
        StorageAddress = storageAddress;
        Data = data;
    }
}
