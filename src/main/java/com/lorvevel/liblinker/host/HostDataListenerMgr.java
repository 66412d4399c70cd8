package com.lorvevel.liblinker.host;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named registry of packet listeners. A name can be registered only once.
 */
class HostDataListenerMgr {
    private ConcurrentHashMap<String, HostDataListener> mNameListenerMap = new ConcurrentHashMap<>();
    private LorvevelLogger gLogger = LorvevelLogger.getInstance();
    public HostDataListenerMgr() {
    }

    /**
     *  Data received from data receiver in Link layer
     */
    public final void onHostPacketReceived(byte[] bArr) {
        // Every listener except "LorvevelMmiMgr" is offered the packet in map iteration order, which
        // is not fixed. The first to return true consumes it. "LorvevelMmiMgr" only sees packets
        // nobody claimed. An exception is logged and ends delivery of that packet.
        try {
            for(Map.Entry<String, HostDataListener> entry: mNameListenerMap.entrySet()) {
                if (entry.getKey().equalsIgnoreCase("LorvevelMmiMgr")) {
                    continue;
                }
                boolean result = entry.getValue().onHostPacketReceived(bArr);
                if (result)  return;  //return if true
            }
            if (mNameListenerMap.containsKey("LorvevelMmiMgr")) {
                mNameListenerMap.get("LorvevelMmiMgr").onHostPacketReceived(bArr);
            }
        } catch (Exception e) {
            gLogger.e(e);
        }
    }

    /* Schedule timeout in scheduler */
    public final void onHostScheduleTimeout(TxScheduler.ITxScheduledData txData) {
        gLogger.d(TAG, "function = onHostScheduleTimeout()");
        // Every listener is told, in no fixed order.
        synchronized (this) {
            for (Map.Entry<String, HostDataListener> entry : mNameListenerMap.entrySet()) {
                entry.getValue().onHostScheduleTimeout(txData);
            }
        }
    }

    /**
     * Remove HostDataListener from mNameListenerMap.
     * @param[in]   target: The key HostDataListener, a String value, that want to be removed from mNameListenerMap
     * @return
     *      - true: remove HostDataListener from mNameListenerMap successfully
     *      - false: failed to remove HostDataListener from mNameListenerMap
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
     * Add HostDataListener into mNameListenerMap.
     * @param[in]   name: The key HostDataListener, a String value
     * @param[in]   listener: The HostDataListener that want to be added into mNameListenerMap
     * @return
     *      - true: Add HostDataListener into mNameListenerMap successfully
     *      - false: failed to Add HostDataListener into mNameListenerMap
     */
    public final boolean addListener(String name, HostDataListener listener) {
        synchronized (this) {
            if (name == null || listener == null) return false;

            // An existing name keeps its listener and is not replaced, and false is returned.
            if (!mNameListenerMap.containsKey(name)) {
                mNameListenerMap.put(name, listener);
                gLogger.d(TAG, "state = Listener added: " + name);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Clear all HostDataListener from mNameListenerMap.
     * @return
     *      - true: remove all HostDataListener from mNameListenerMap successfully
     */
    public final boolean clearAllListener() {
        gLogger.d(TAG, "function = clearAllListener()");
        synchronized (this) {
            mNameListenerMap.clear();
            return true;
        }
    }

    private final static String TAG = "HostDataListenerMgr";

    public final void setLogger(LorvevelLogger logger) {gLogger = logger;}
}
