/*
 * Keeps a tag-keyed map of LorvevelDumpListener objects and forwards each dump-manager event to
 * every listener in it. Registration and removal are synchronized, but the notify methods are not:
 * they walk the concurrent map without a lock. A listener added or removed while an event is being
 * sent may or may not receive that event. Each callback runs on the thread that called the notify
 * method.
 */
package com.lorvevel.liblogdump;

import com.lorvevel.liblogdump.offlinedump.DumpTypeEnum;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Fans the dump manager's events out to every registered listener, keyed by tag.
 */
public class LorvevelDumpListenerMgr {
    private static final String TAG = "LorvevelDumpListenerMgr";
    /**
     * Used only to log which tag registered.
     */
    public LorvevelLogger logger = LorvevelLogger.getInstance();

    /**
     * A ConcurrentHashMap, so the unsynchronized notify loops cannot throw
     * ConcurrentModificationException when another thread adds or removes a listener. Those loops
     * see a weakly consistent view of the map.
     */
    private ConcurrentHashMap<String, LorvevelDumpListener> mListenerMap = new ConcurrentHashMap<>();

    /**
     * Ignores a null tag, a null listener or a tag already in use, so the first listener under a
     * tag is kept. To replace a listener, call removeListener for its tag first.
     */
    public final synchronized void addListener(String tag, LorvevelDumpListener listener) {
        if (tag != null && listener != null && !mListenerMap.containsKey(tag)) {
            logger.d(TAG, "addListener: tag = " + tag);
            mListenerMap.put(tag, listener);
        }
    }

    /**
     * Does nothing when the tag is null or not registered.
     */
    public final synchronized void removeListener(String tag) {
        if (tag != null) {
            mListenerMap.remove(tag);
        }
    }

    public final synchronized void removeAllListener() {
        mListenerMap.clear();
    }

    /**
     * Same dispatch as notifyRespSuccess: both methods end in onRespSuccess, so listeners cannot
     * tell which one was called.
     */
    public final void notifyAppListenersSuccess(String stageName) {
        for (LorvevelDumpListener listener : mListenerMap.values()) {
            listener.onRespSuccess(stageName);
        }
    }

    public final void notifyRespSuccess(String stageName) {
        for (LorvevelDumpListener listener : mListenerMap.values()) {
            listener.onRespSuccess(stageName);
        }
    }

    public final void notifyRespError(String stageName, String message) {
        for (LorvevelDumpListener listener : mListenerMap.values()) {
            listener.onRespError(stageName, message);
        }
    }

    public final void notifyResponseTimeout(String stageName) {
        for (LorvevelDumpListener listener : mListenerMap.values()) {
            listener.onResponseTimeout(stageName);
        }
    }

    /**
     * Named after the callback it forwards, unlike the notify methods around it.
     */
    public final void onStopped(String stageName) {
        for (LorvevelDumpListener listener : mListenerMap.values()) {
            listener.onStopped(stageName);
        }
    }

    public final void onUpdateStatus(String action, byte status) {
        for (LorvevelDumpListener listener : mListenerMap.values()) {
            listener.onUpdateStatus(action, status);
        }
    }

    public final void notifyBootReason(String reason) {
        for (LorvevelDumpListener listener : mListenerMap.values()) {
            listener.onBootReason(reason);
        }
    }

    public final void notifyCpuFilterInfo(byte cpuId, byte exceptionEnable, byte runtimeEnable) {
        for (LorvevelDumpListener listener : mListenerMap.values()) {
            listener.onCpuFilterInfo(cpuId, exceptionEnable, runtimeEnable);
        }
    }

    public final void notifyExceptionStatus(byte status) {
        for (LorvevelDumpListener listener : mListenerMap.values()) {
            listener.onExceptionStatus(status);
        }
    }

    public final void notifyOfflineLogStatus(byte status) {
        for (LorvevelDumpListener listener : mListenerMap.values()) {
            listener.onOfflineLogStatus(status);
        }
    }

    /**
     * The meaning of the two ints depends on which stage reports them, as described on
     * LorvevelDumpListener.onOfflineLogRegion.
     */
    public final void notifyOfflineLogRegion(int first, int second, DumpTypeEnum type) {
        for (LorvevelDumpListener listener : mListenerMap.values()) {
            listener.onOfflineLogRegion(first, second, type);
        }
    }

    public final void notifyUpdateDumpAddrLength(int length, int address, DumpTypeEnum type, int region) {
        for (LorvevelDumpListener listener : mListenerMap.values()) {
            listener.onUpdateDumpAddrLength(length, address, type, region);
        }
    }

    public final void notifyUpdateModuleInfo(byte[] moduleInfo, boolean isEnd) {
        for (LorvevelDumpListener listener : mListenerMap.values()) {
            listener.onUpdateModuleInfo(moduleInfo, isEnd);
        }
    }

    public final void notifySystemLogPort(byte port) {
        for (LorvevelDumpListener listener : mListenerMap.values()) {
            listener.onSystemLogPort(port);
        }
    }

    public final void notifySystemLogSettingDone() {
        for (LorvevelDumpListener listener : mListenerMap.values()) {
            listener.onSystemLogSettingDone();
        }
    }

    public final void notifyDumpCompatibleStatus(boolean isCompatible) {
        for (LorvevelDumpListener listener : mListenerMap.values()) {
            listener.onDumpCompatibleStatus(isCompatible);
        }
    }

    /**
     * AirorhaLinkDbgLogRaw calls this once per parsed text line from inside its synchronized
     * methods. A slow listener therefore holds up the writing of raw packets.
     */
    public final void notifyUpdateLog(String log) {
        for (LorvevelDumpListener listener : mListenerMap.values()) {
            listener.onUpdateLog(log);
        }
    }

    public final void notifyUpdateLogCount() {
        for (LorvevelDumpListener listener : mListenerMap.values()) {
            listener.onUpdateLogCount();
        }
    }
}
