/*
 * Builds the 10-byte body of the flash-range queries; roleFirst swaps the first two bytes.
 */
package com.lorvevel.libbase.RaceCommand.packet.fota;

/** The 10-byte payload of the flash-range queries. */
final class StoragePayload {
    static byte[] build(byte role, byte storageType, byte[] address, byte[] length, boolean roleFirst) {
        byte[] payload = new byte[10];
        payload[0] = roleFirst ? role : storageType;
        payload[1] = roleFirst ? storageType : role;
        // Copies exactly 4 address and 4 length bytes, so each array needs at least 4.
        System.arraycopy(address, 0, payload, 2, 4);
        System.arraycopy(length, 0, payload, 6, 4);
        return payload;
    }
}
