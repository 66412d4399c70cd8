/*
 * Keeps app listeners in a concurrent map keyed by a string tag and fans each device event out to
 * every registered listener. Registration, removal and clearing lock on this instance, while the
 * notify methods iterate the map's values without the lock. Each notify call forwards its
 * arguments unchanged to every non-null listener, in the map's own order rather than registration
 * order.
 */
package com.lorvevel.libha;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentHashMap;

public class LorvevelHaListenerMgr {

    public LorvevelLogger logger = LorvevelLogger.getInstance();
    private static final String TAG = "LorvevelHaListenerMgr";

    private ConcurrentHashMap<String, LorvevelHaListener> mAddrListenerMap = new ConcurrentHashMap<>();

    /**
     * The first listener stored under a tag stays; a later add with the same tag is ignored, so
     * replacing one needs removeListener first. A null tag or listener is dropped silently.
     */
    public final void addListener(String tag, LorvevelHaListener listener) {
        synchronized (this) {
            if (tag == null || listener == null) {
                return;
            }
            if (!mAddrListenerMap.containsKey(tag)) {
                logger.d(TAG, "addListener: tag = " + tag);
                mAddrListenerMap.put(tag, listener);
            }
        }
    }

    public final void removeListener(String tag) {
        logger.d(TAG, "removeListener: tag = " + tag);
        synchronized (this) {
            // The null guard matters because ConcurrentHashMap rejects a null key; "removed" is
            // logged even when the tag was never registered.
            if (tag != null) {
                mAddrListenerMap.remove(tag);
                logger.d(TAG, "removed");
            }
        }
    }

    public final void clearListener() {
        logger.d(TAG, "clearListener");
        synchronized (this) {
            mAddrListenerMap.clear();
            logger.d(TAG, "cleared");
        }
    }

    public final void notifyAppListenersSuccess(String tag) {
        // ConcurrentHashMap iteration is weakly consistent, so a concurrent add or remove does not
        // throw here, but a listener added mid-loop may miss this event.
        for (LorvevelHaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.OnRespSuccess(tag);
            }
        }
    }

    public final void notifyUpdateDeviceStatus(int which, int onOff) {
        for (LorvevelHaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyUpdateDeviceStatus(which, onOff);
            }
        }
    }

    public final void onStopped(String reason) {
        logger.d(TAG, "onStopped: " + reason);
        for (LorvevelHaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onStopped(reason);
            }
        }
    }

    public final void onResponseTimeout() {
        for (LorvevelHaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onResponseTimeout();
            }
        }
    }

    public final void notifyUpdateDeviceData(int gain, Object value) {
        for (LorvevelHaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyUpdateDeviceData(gain, value);
            }
        }
    }
}
