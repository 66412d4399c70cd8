package com.lorvevel.liblinker.statemachine;

/**
 * What LorvevelStateMachine reports to its host about the link.
 */
public interface LorvevelStateListener {
    void onConnected();

    void onDisconnected();

    void onFailed(int errorCode);

    void onDataReceived(byte[] data);

    void onInitialized();

    void onMtuChanged(int mtu);

    void onWaitingConnectable();
}
