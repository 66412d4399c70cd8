/*
 * Keeps a registry of MMI listeners keyed by an address string and forwards each device event to
 * every registered listener. Callers register with addListener, and each notify or event method
 * loops over the map's values and calls the callback of the same name on each one. removeListener
 * and clearListener drop entries. Registration and removal take the instance lock, but broadcasts
 * loop without it. ConcurrentHashMap iteration is weakly consistent, so a listener added or
 * removed during a broadcast may or may not receive that event.
 */
package com.lorvevel.libmmi1568;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libutils.Converter;

import java.util.concurrent.ConcurrentHashMap;

public class LorvevelMmiListenerMgr {
    /**
     * For the Log
     */
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    private static final String TAG = "LorvevelMmiListenerMgr";

    /**
     * Holds at most one listener per address. ConcurrentHashMap rejects null keys and values,
     * which is why addListener filters nulls before put.
     */
    private ConcurrentHashMap<String, LorvevelMmiListener1568> mAddrListenerMap = new ConcurrentHashMap<>();


    public final void addListener(String address, LorvevelMmiListener1568 listener) {
        synchronized (this) {
            // The first registration for an address wins: a later add with the same address is
            // silently ignored instead of replacing it, so callers must remove before re-adding.
            // Holding the lock makes the containsKey check and the put atomic against other adds.
            if (address == null || listener == null || mAddrListenerMap.containsKey(address)) {
                return;
            }
            logger.d(TAG, "addListener: tag = " + address);
            mAddrListenerMap.put(address, listener);
        }
    }

    public final void removeListener(String address) {
        logger.d(TAG, "removeListener: tag = " + address);
        synchronized (this) {
            // ConcurrentHashMap.remove(null) would throw NullPointerException, so a null address
            // returns early. An unknown address removes nothing, yet "removed" is still logged.
            if (address == null) {
                return;
            }
            mAddrListenerMap.remove(address);
            logger.d(TAG, "removed");
        }
    }

    public final void clearListener() {
        logger.d(TAG, "clearListener");
        synchronized (this) {
            mAddrListenerMap.clear();
            logger.d(TAG, "cleared");
        }
    }

    public final void onResponseTimeout() {
        // Delivery order across listeners follows the map's unspecified iteration order. A
        // listener that throws stops the loop, so listeners not yet reached miss the event.
        for (LorvevelMmiListener1568 listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onResponseTimeout();
            }
        }
    }

    public final void onStopped(String reason) {
        logger.d(TAG, "onStopped: " + reason);
        for (LorvevelMmiListener1568 listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onStopped(reason);
            }
        }
    }

    public final void notifyTouchOnOff(byte state) {
        // byte2HexStr formats the state only for the log line; every listener receives the raw
        // byte unchanged.
        logger.d(TAG, "notifyTouchOnOff: " + Converter.byte2HexStr(state));
        for (LorvevelMmiListener1568 listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyTouchOnOff(state);
            }
        }
    }

    public final void notifyIrOnOff(byte state) {
        logger.d(TAG, "notifyIrOnOff: " + Converter.byte2HexStr(state));
        for (LorvevelMmiListener1568 listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyIrOnOff(state);
            }
        }
    }

    public final void notifyLeAudioState(byte state) {
        for (LorvevelMmiListener1568 listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyLeAudioState(state);
            }
        }
    }

    public final void notifyShareModeState(byte state) {
        logger.d(TAG, "notifyShareModeState: state= " + Converter.byte2HexStr(state));
        for (LorvevelMmiListener1568 listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyShareModeState(state);
            }
        }
    }

    public final void notifySetShareModeStatus(byte state) {
        logger.d(TAG, "notifySetShareModeStatus: status= " + Converter.byte2HexStr(state));
        for (LorvevelMmiListener1568 listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifySetShareModeStatus(state);
            }
        }
    }

    public final void notifySetAutoPowerOffStatus(byte state) {
        logger.d(TAG, "notifySetAutoPowerOffStatus: " + Converter.byte2HexStr(state));
        for (LorvevelMmiListener1568 listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifySetAutoPowerOffStatus(state);
            }
        }
    }

    /**
     * The state byte and timerValue are passed through untouched, for example state 0x01 with
     * timerValue 30 reaches each listener as (0x01, 30).
     */
    public final void notifyAutoPowerOffStatus(byte state, int timerValue) {
        logger.d(TAG, "notifyAutoPowerOffStatus: status" + Converter.byte2HexStr(state) + ", time = " + timerValue);
        for (LorvevelMmiListener1568 listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyAutoPowerOffStatus(state, timerValue);
            }
        }
    }

    public final void notifySidetoneState(byte state) {
        for (LorvevelMmiListener1568 listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifySidetoneState(state);
            }
        }
    }

    /**
     * Unlike its neighbours, this event carries a short level rather than a byte state.
     */
    public final void notifySidetoneLevel(short level) {
        for (LorvevelMmiListener1568 listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifySidetoneLevel(level);
            }
        }
    }

    public final void notifyAdvancedPassthroughOnOff(byte state) {
        logger.d(TAG, "notifyAdvancedPassthroughOnOff: " + Converter.byte2HexStr(state));
        for (LorvevelMmiListener1568 listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyAdvancedPassthroughOnOff(state);
            }
        }
    }

    /**
     * The same array reference goes to every listener, so a change one listener makes to resp is
     * visible to the listeners called after it.
     */
    public final void notifyReadAncNv(byte[] resp) {
        for (LorvevelMmiListener1568 listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyReadAncNv(resp);
            }
        }
    }

    /**
     * data is handed on as a plain Object without any check against type. Listeners must interpret
     * it according to type themselves.
     */
    public final void notifyUpdateDeviceData(int type, Object data){
        for (LorvevelMmiListener1568 listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyUpdateDeviceData(type, data);
            }
        }
    }

    public final void notifyUpdateDeviceStatus(int type, int status){
        for (LorvevelMmiListener1568 listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyUpdateDeviceStatus(type, status);
            }
        }
    }

    /**
     * The tag argument is unrelated to the address keys; every registered listener gets
     * OnRespSuccess(tag) whatever address it was registered under.
     */
    public final void notifyAppListenersSuccess(String tag) {
        for (LorvevelMmiListener1568 listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.OnRespSuccess(tag);
            }
        }
    }

    /**
     * This method and notifyGameMicVolume are not final, so a subclass may override them, unlike
     * the other broadcast methods.
     */
    public void notifyGameChatMixRatio(byte state){
        for (LorvevelMmiListener1568 listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyGameChatMixRatio(state);
            }
        }
    }

    public void notifyGameMicVolume(byte state){
        for(LorvevelMmiListener1568 listener: mAddrListenerMap.values()) {
            if(listener != null) {
                listener.notifyGameMicVolume(state);
            }
        }
    }

}
