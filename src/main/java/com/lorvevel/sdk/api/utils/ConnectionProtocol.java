package com.lorvevel.sdk.api.utils;

/**
 * The transport a device is reached by. The values are bits: LorvevelConnector keeps the
 * supported protocols as their OR.
 */
public enum ConnectionProtocol {
    PROTOCOL_SPP(1),
    PROTOCOL_BLE(2),
    PROTOCOL_LEA(4);

    private final int value;

    ConnectionProtocol(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return name();
    }
}
