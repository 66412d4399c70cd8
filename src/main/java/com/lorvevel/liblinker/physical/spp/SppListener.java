/*
 * Callbacks SppListenerMgr delivers to every owner for SPP link events and received data.
 */
package com.lorvevel.liblinker.physical.spp;

public interface SppListener {
    void onSppConnected();

    void onSppDataReceived(byte[] data);

    void onSppDisconnected();

    void onSppError(int errorCode);

    void onSppInitialized();

    void onSppReadyToReconnect();

    void onSppWaitingReady();
}
