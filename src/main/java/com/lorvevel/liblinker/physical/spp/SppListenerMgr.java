/*
 * Keeps one SppListener per owner ID in a ConcurrentHashMap and passes each SPP event to every
 * listener; registering under an existing owner ID replaces its listener, and delivery follows the
 * map's iteration order, not registration order.
 */
package com.lorvevel.liblinker.physical.spp;

import java.util.concurrent.ConcurrentHashMap;

/**
 * SppController's listeners by owner; each event goes to all of them.
 */
class SppListenerMgr {
    private final ConcurrentHashMap<String, SppListener> mListeners = new ConcurrentHashMap<>();

    public final void addListener(String ownerID, SppListener listener) {
        // A null owner ID or listener throws NullPointerException from the map.
        mListeners.put(ownerID, listener);
    }

    public final void removeListener(String ownerID) {
        mListeners.remove(ownerID);
    }

    public final void clearListener() {
        mListeners.clear();
    }

    public final void onSppConnected() {
        for (SppListener l : mListeners.values()) l.onSppConnected();
    }

    public final void onSppDataReceived(byte[] data) {
        // Every listener gets the same array, so a listener that changes it changes what the
        // listeners after it see.
        for (SppListener l : mListeners.values()) l.onSppDataReceived(data);
    }

    public final void onSppDisconnected() {
        for (SppListener l : mListeners.values()) l.onSppDisconnected();
    }

    public final void onSppError(int errorCode) {
        for (SppListener l : mListeners.values()) l.onSppError(errorCode);
    }

    public final void onSppInitialized() {
        for (SppListener l : mListeners.values()) l.onSppInitialized();
    }

    public final void onSppReadyToReconnect() {
        for (SppListener l : mListeners.values()) l.onSppReadyToReconnect();
    }

    public final void onSppWaitingReady() {
        for (SppListener l : mListeners.values()) l.onSppWaitingReady();
    }
}
