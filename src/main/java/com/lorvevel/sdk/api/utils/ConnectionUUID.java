/*
 * Holds the UUIDs for one connection: either a single SPP UUID or a BLE service, TX and RX triple.
 * Each constructor fills only its own group, so the getters for the other group return null.
 */
package com.lorvevel.sdk.api.utils;

import androidx.annotation.NonNull;

import java.util.UUID;

public class ConnectionUUID {

    private UUID SppUUID;
    private UUID BleServiceUUID, BleTxUUID, BleRxUUID;

    public ConnectionUUID(@NonNull UUID uuid) {
        this.SppUUID = uuid;
    }

    public ConnectionUUID(@NonNull UUID serviceUUID,
                          @NonNull UUID txUUID,
                          @NonNull UUID rxUUID) {
        this.BleServiceUUID = serviceUUID;
        this.BleTxUUID = txUUID;
        this.BleRxUUID = rxUUID;
    }

    public final UUID getBleRxUUID() {
        return BleRxUUID;
    }

    public final UUID getBleServiceUUID() {
        return BleServiceUUID;
    }

    public final UUID getBleTxUUID() {
        return BleTxUUID;
    }

    public final UUID getSppUUID() {
        return SppUUID;
    }

}
