/*
 * Immutable pair of an index and an encrypted byte array; the array is kept by reference, so
 * outside changes to it show through getEncryptedData.
 */
package com.lorvevel.sdk.api.message;

/**
 * A group chat context, encrypted, at its index.
 */
public class LorvevelGroupChatContextInfoEncryptedData {
    private int index;
    private byte[] encryptedData;

    public LorvevelGroupChatContextInfoEncryptedData(int index, byte[] encryptedData) {
        this.index = index;
        this.encryptedData = encryptedData;
    }

    public int getIndex() {
        return index;
    }

    public byte[] getEncryptedData() {
        return encryptedData;
    }
}
