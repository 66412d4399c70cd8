package com.lorvevel.liblinker.host;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named registry of link-state listeners. A name can be registered only once, and every callback
 * goes to all of them.
 */
class HostStateListenerMgr {
    private ConcurrentHashMap<String, HostStateListener> mNameListenerMap = new ConcurrentHashMap<>();
    private LorvevelLogger gLogger = LorvevelLogger.getInstance();
    public HostStateListenerMgr() {
    }

    /**
     * When host is connected.
     */
    public final void onHostConnected() {
        gLogger.d(TAG, "function = onHostConnected()");
        // Dispatch holds this manager's lock, so add, remove and clear wait until every listener
        // returns. Listener order is not fixed. An exception from one listener propagates to the
        // caller and skips the rest.
        synchronized (this) {
            for (Map.Entry<String, HostStateListener> entry : mNameListenerMap.entrySet()) {
                entry.getValue().onHostConnected();
            }
        }
    }

    /**
     * When host is disconnected.
     */
    public final void onHostDisconnected() {
        gLogger.d(TAG, "function = onHostDisconnected()");
        synchronized (this) {
            for (Map.Entry<String, HostStateListener> entry : mNameListenerMap.entrySet()) {
                entry.getValue().onHostDisconnected();
            }
        }
    }

    /**
     * When host is initialized.
     */
    public final void onHostInitialized() {
        gLogger.d(TAG, "function = onHostInitialized()");

        // The count is read before taking the lock, so it can differ from the listeners actually
        // called.
        gLogger.d(TAG, "variable = mNameListenerMap count: " + mNameListenerMap.size());
        synchronized (this) {
            for (Map.Entry<String, HostStateListener> entry : mNameListenerMap.entrySet()) {
                gLogger.d(TAG, "variable = listener name: " + entry.getKey());
                entry.getValue().onHostInitialized();
            }
        }
    }

    /**
     * Error occurred in host(connect fail...).
     */
    public final void onHostError(int statusCode) {
        // The status code is passed unchanged to every listener.
        gLogger.d(TAG, "function = onHostError: " + statusCode);
        synchronized (this) {
            for (Map.Entry<String, HostStateListener> entry: mNameListenerMap.entrySet()) {
                entry.getValue().onHostError(statusCode);
            }
        }
    }

    /**
     * When host is waiting to become connectable.
     */
    public final void onHostWaitingConnectable() {
        gLogger.d(TAG, "function = onHostWaitingConnectable()");
        synchronized (this) {
            for (Map.Entry<String, HostStateListener> entry : mNameListenerMap.entrySet()) {
                entry.getValue().onHostWaitingConnectable();
            }
        }
    }

    /**
     * Remove HostStateListener from mNameListenerMap.
     * @param[in]   target: The key HostStateListener, a String value, that want to be removed from mNameListenerMap
     * @return
     *      true: remove HostStateListener from mNameListenerMap successfully
     *      false: failed to remove HostStateListener from mNameListenerMap
     */
    public final boolean removeListener(String target) {
        synchronized (this) {
            // A null name returns false and changes nothing.
            if (target == null) return false;
            if (mNameListenerMap.containsKey(target)) {
                mNameListenerMap.remove(target);
                gLogger.d(TAG, "state = Listener removed: " + target);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Add HostStateListener into mNameListenerMap.
     * @param[in]   name: The key HostStateListener, a String value
     * @param[in]   listener: The HostStateListener that want to be added into mNameListenerMap
     * @return
     *      true: Add HostStateListener into mNameListenerMap successfully
     *      false: failed to Add HostStateListener into mNameListenerMap
     */
    public final boolean addListener(String name, HostStateListener listener) {
        synchronized (this) {
            if (name == null || listener == null) return false;

            // An existing name keeps its listener and is not replaced, and false is returned.
            if (!mNameListenerMap.containsKey(name)) {
                mNameListenerMap.put(name, listener);
                gLogger.d(TAG, "state = Listener added: " + name);
                gLogger.d(TAG, "state = Listener cnt: " + mNameListenerMap.entrySet().size());
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Clear all HostStateListener from mNameListenerMap.
     * @return
     *      - true: remove all HostStateListener from mNameListenerMap successfully
     */
    public final boolean clearAllListener() {
        gLogger.d(TAG, "function = clearAllListener()");
        synchronized (this) {
            mNameListenerMap.clear();
            return true;
        }
    }

    private final static String TAG = "HostStateListenerMgr";

    public final void setLogger(LorvevelLogger logger) {gLogger = logger;}
}
