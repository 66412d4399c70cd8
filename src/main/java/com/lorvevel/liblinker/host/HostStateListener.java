package com.lorvevel.liblinker.host;

/**
 * Link-state events of a host, registered by name through addHostStateListener.
 */
public interface HostStateListener {
    void onHostConnected();

    void onHostDisconnected();

    void onHostInitialized();

    void onHostError(int errorCode);

    void onHostWaitingConnectable();
}
