/*
 * Keeps a registry of PEQ listeners keyed by a string tag and passes each PEQ event to every
 * registered listener. Each notify method, and each add, remove and clear call, holds this
 * object's monitor. As a result, a broadcast never overlaps a registry change made through this
 * class, and callbacks run on the caller's thread while that lock is held. Listeners are visited
 * in the map's iteration order, which is not guaranteed to be the order in which they were added.
 */
package com.lorvevel.libpeq;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libpeq.model.PeqUiDataStru;
import com.lorvevel.libpeq.model.PeqUiExtDataStru;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LorvevelPeqListenerMgr {
    private static final String TAG = "LorvevelPeqListenerMgr";
    public  LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Holds one listener per tag; the first listener added for a tag is kept.
     */
    private ConcurrentHashMap<String, LorvevelPeqListener> mAddrListenerMap = new ConcurrentHashMap<>();

    /**
     * If a listener throws, the exception leaves the loop, so listeners later in the iteration
     * miss the event; the same holds for every notify method here.
     */
    public final void OnActionCompleted(LorvevelPeqMgr.Action action) {
        synchronized (this) {
            for (Map.Entry<String, LorvevelPeqListener> entry : mAddrListenerMap.entrySet()) {
                LorvevelPeqListener listener = entry.getValue();
                listener.OnActionCompleted(action);
            }
        }
    }

    public final void OnActionError(LorvevelPeqMgr.Action action) {
        synchronized (this) {
            for (Map.Entry<String, LorvevelPeqListener> entry : mAddrListenerMap.entrySet()) {
                LorvevelPeqListener listener = entry.getValue();
                listener.OnActionError(action);
            }
        }
    }

    public final void OnLoadBackupPeqSubContent() {
        synchronized (this) {
            for (Map.Entry<String, LorvevelPeqListener> entry : mAddrListenerMap.entrySet()) {
                LorvevelPeqListener listener = entry.getValue();
                listener.OnLoadBackupPeqSubContent();
            }
        }
    }

    public final void OnLoadPeqUiData(PeqUiDataStru stru) {
        synchronized (this) {
            for (Map.Entry<String, LorvevelPeqListener> entry : mAddrListenerMap.entrySet()) {
                LorvevelPeqListener listener = entry.getValue();
                listener.OnLoadPeqUiData(stru);
            }
        }
    }

    public final void OnLoadPeqUiExtData(PeqUiExtDataStru stru) {
        synchronized (this) {
            for (Map.Entry<String, LorvevelPeqListener> entry : mAddrListenerMap.entrySet()) {
                LorvevelPeqListener listener = entry.getValue();
                listener.OnLoadPeqUiExtData(stru);
            }
        }
    }

    public final void OnResponseTimeout(String raceTag) {
        synchronized (this) {
            for (Map.Entry<String, LorvevelPeqListener> entry: mAddrListenerMap.entrySet()) {
                if (entry != null) {
                    entry.getValue().OnResponseTimeout(raceTag);
                }
            }
        }
    }

    /**
     * A null tag or listener is ignored. A tag that is already present keeps its old listener
     * rather than being replaced, so the tag must be removed before a different listener can be
     * set for it.
     */
    public final void addListener(String str, LorvevelPeqListener lorvevelPeqListener) {
        synchronized (this) {
            if (str != null && lorvevelPeqListener != null) {
                if (!mAddrListenerMap.containsKey(str)) {
                    logger.d("LorvevelPeqListenerMgr", "addListener: tag = " + str);
                    mAddrListenerMap.put(str, lorvevelPeqListener);
                }
            }
        }
    }

    /**
     * Drops every listener; events sent afterwards reach no one until a listener is added again.
     */
    public final void clearListener() {
        logger.d("LorvevelPeqListenerMgr", "clearListener");
        synchronized (this) {
            mAddrListenerMap.clear();
            logger.d("LorvevelPeqListenerMgr", "cleared");
        }
    }

    /**
     * A null tag is ignored. Removing an unknown tag changes nothing but still logs "removed".
     */
    public final void removeListener(String str) {
        logger.d("LorvevelPeqListenerMgr", "removeListener: tag = " + str);
        synchronized (this) {
            if (str != null) {
                mAddrListenerMap.remove(str);
                logger.d("LorvevelPeqListenerMgr", "removed");
            }
        }
    }
}
