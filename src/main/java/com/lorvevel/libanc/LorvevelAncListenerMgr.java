/*
 * Keeps listeners in a concurrent map from tag to listener. Each notify method walks the map's
 * values and calls the matching listener method on the caller's thread. Arguments, including
 * arrays and objects, go to every listener unchanged.
 */
package com.lorvevel.libanc;

import com.lorvevel.libanc.model.AncUserTriggerSettings;
import com.lorvevel.libanc.model.EnvironmentDetectionInfo;
import com.lorvevel.libanc.model.FullAdaptiveAncInfo;
import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Fans the ANC manager's events out to every registered listener, keyed by tag. Registering and
 * removing lock this object; notifying does not.
 */
public class LorvevelAncListenerMgr {
    private static final String TAG = "LorvevelAncListenerMgr";
    /**
     * The shared logger from getInstance; only add, remove and clear write to it.
     */
    public LorvevelLogger logger = LorvevelLogger.getInstance();

    /**
     * ConcurrentHashMap lets the notify loops run while listeners are added or removed without
     * ConcurrentModificationException. A listener added during a loop may or may not get that
     * event, and the order in which listeners are called is not fixed.
     */
    private ConcurrentHashMap<String, LorvevelAncListener> mAddrListenerMap = new ConcurrentHashMap<>();

    public final void addListener(String tag, LorvevelAncListener listener) {
        synchronized (this) {
            // ConcurrentHashMap rejects null keys and values, so nulls are dropped here instead of
            // throwing.
            if (tag == null || listener == null) {
                return;
            }
            // The first listener for a tag is kept: addListener("a", L1) then addListener("a", L2)
            // leaves L1, so remove the tag first to replace it. Doing the check and the put under
            // the lock stops two callers from both passing the check.
            if (!mAddrListenerMap.containsKey(tag)) {
                logger.d(TAG, "addListener: tag = " + tag);
                mAddrListenerMap.put(tag, listener);
            }
        }
    }

    public final void removeListener(String tag) {
        // Logged before the lock, so a null tag is still logged although nothing is removed.
        logger.d(TAG, "removeListener: tag = " + tag);
        synchronized (this) {
            // remove(null) would throw on a ConcurrentHashMap; a tag that is not present changes
            // nothing.
            if (tag != null) {
                mAddrListenerMap.remove(tag);
            }
        }
    }

    public final void clearListener() {
        // After clearing, notifications reach no one until a listener is added again.
        logger.d(TAG, "clearListener");
        synchronized (this) {
            mAddrListenerMap.clear();
        }
    }

    public final void notifyAppListenersSuccess(String stageName) {
        // If a listener throws, the loop stops there: later listeners miss the event and the
        // exception reaches the caller.
        for (LorvevelAncListener listener : mAddrListenerMap.values()) {
            // Forwards to OnRespSuccess, the listener's name for a stage that succeeded.
            listener.OnRespSuccess(stageName);
        }
    }

    public final void notifyAncTurnOn(byte state) {
        for (LorvevelAncListener listener : mAddrListenerMap.values()) {
            listener.OnAncTurnOn(state);
        }
    }

    public final void notifyAncStatus(byte filter, short gain) {
        for (LorvevelAncListener listener : mAddrListenerMap.values()) {
            listener.notifyAncStatus(filter, gain);
        }
    }

    public final void notifyAdaptiveEqDetectionRuntimeStatus(byte status, byte result) {
        for (LorvevelAncListener listener : mAddrListenerMap.values()) {
            listener.notifyAdaptiveEqDetectionRuntimeStatus(status, result);
        }
    }

    public final void notifyAdaptiveEqDetectionStatus(byte state, byte result) {
        for (LorvevelAncListener listener : mAddrListenerMap.values()) {
            listener.notifyAdaptiveEqDetectionStatus(state, result);
        }
    }

    public final void notifyAdaptiveEqIndex(AgentPartnerEnum role, byte index) {
        for (LorvevelAncListener listener : mAddrListenerMap.values()) {
            listener.notifyAdaptiveEqIndex(role, index);
        }
    }

    public final void notifyAdaptiveEqOutOfEarDetectionStatus(AgentPartnerEnum role, byte status) {
        for (LorvevelAncListener listener : mAddrListenerMap.values()) {
            listener.notifyAdaptiveEqOutOfEarDetectionStatus(role, status);
        }
    }

    public final void notifyAdaptiveEqStatus(byte enabled, byte mode) {
        for (LorvevelAncListener listener : mAddrListenerMap.values()) {
            listener.notifyAdaptiveEqStatus(enabled, mode);
        }
    }

    public final void notifyAdaptiveEqSuspendUpdateStatus(byte state, byte result) {
        for (LorvevelAncListener listener : mAddrListenerMap.values()) {
            listener.notifyAdaptiveEqSuspendUpdateStatus(state, result);
        }
    }

    public final void notifyAncUserTriggerResult(AncUserTriggerSettings result) {
        for (LorvevelAncListener listener : mAddrListenerMap.values()) {
            listener.notifyAncUserTriggerResult(result);
        }
    }

    public final void notifyAncUserTriggerState(String state) {
        for (LorvevelAncListener listener : mAddrListenerMap.values()) {
            listener.notifyAncUserTriggerState(state);
        }
    }

    public final void notifyEarCanalCompensationStatus(byte enable, byte status, byte errorCode) {
        for (LorvevelAncListener listener : mAddrListenerMap.values()) {
            listener.notifyEarCanalCompensationStatus(enable, status, errorCode);
        }
    }

    public final void notifyEnvironmentDetectionInfo(EnvironmentDetectionInfo info) {
        for (LorvevelAncListener listener : mAddrListenerMap.values()) {
            listener.notifyEnvironmentDetectionInfo(info);
        }
    }

    public final void notifyEnvironmentDetectionStatus(byte state, byte result) {
        for (LorvevelAncListener listener : mAddrListenerMap.values()) {
            listener.notifyEnvironmentDetectionStatus(state, result);
        }
    }

    public final void notifyFullAdaptiveAncPerformanceData(AgentPartnerEnum role, byte tag, byte[] data) {
        for (LorvevelAncListener listener : mAddrListenerMap.values()) {
            // The same data array reaches every listener, so one that modifies it changes what
            // later listeners see.
            listener.notifyFullAdaptiveAncPerformanceData(role, tag, data);
        }
    }

    public final void notifyFullAdaptiveAncReport(byte status, byte[] data) {
        for (LorvevelAncListener listener : mAddrListenerMap.values()) {
            listener.notifyFullAdaptiveAncReport(status, data);
        }
    }

    public final void notifyFullAdaptiveAncStatus(byte status, FullAdaptiveAncInfo info) {
        for (LorvevelAncListener listener : mAddrListenerMap.values()) {
            listener.notifyFullAdaptiveAncStatus(status, info);
        }
    }

    public final void notifyUpdateDeviceData(int id, Object value) {
        // value is typed only as Object; the manager passes it on without checking it against id.
        for (LorvevelAncListener listener : mAddrListenerMap.values()) {
            listener.notifyUpdateDeviceData(id, value);
        }
    }

    public final void notifyUpdateDeviceStatus(int id, int value) {
        for (LorvevelAncListener listener : mAddrListenerMap.values()) {
            listener.notifyUpdateDeviceStatus(id, value);
        }
    }

    public final void notifyWindDetectionStatus(byte state, byte result) {
        for (LorvevelAncListener listener : mAddrListenerMap.values()) {
            listener.notifyWindDetectionStatus(state, result);
        }
    }

    public final void notifyWindInfo(byte role, byte[] windLevelBuf) {
        for (LorvevelAncListener listener : mAddrListenerMap.values()) {
            listener.notifyWindInfo(role, windLevelBuf);
        }
    }

    public final void onResponseTimeout() {
        // A listener removed by another thread during this loop may still receive the call.
        for (LorvevelAncListener listener : mAddrListenerMap.values()) {
            listener.onResponseTimeout();
        }
    }

    public final void onStopped(String stageName) {
        for (LorvevelAncListener listener : mAddrListenerMap.values()) {
            // The stage name reaches each listener's onStopped as its message.
            listener.onStopped(stageName);
        }
    }
}
