/*
 * Broadcasts firmware-update events (channel notices, reboot, completion, failure, progress, rho
 * notices and transfer completion) to listeners registered under string tags. Changes to
 * registration through addListener, removeListener and clearListener are serialized on the
 * instance monitor. Each notify method walks the map values without locking and relies on
 * ConcurrentHashMap's weakly consistent iteration, so a listener added or removed during a
 * broadcast may or may not receive that event. Enum arguments become ordinals before they reach
 * listeners, so listener code only sees plain ints.
 */
package com.lorvevel.libfota155x;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaErrorMsg;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentHashMap;

public class LorvevelFotaExListenerMgr {
    private static final String TAG = LorvevelFotaExListenerMgr.class.getSimpleName();
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Holds at most one listener per tag. ConcurrentHashMap rejects null keys and values, which is
     * why addListener filters out nulls before inserting.
     */
    private ConcurrentHashMap<String, LorvevelFotaExListener> mAddrListenerMap = new ConcurrentHashMap<>();


    public final void notifyAgentChannelReceived(boolean received) {
        for (LorvevelFotaExListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onAgentChannelReceived(received);
            }
        }
    }

    /**
     * The containsKey check and the put run together under the lock, so the first listener for a
     * tag wins. A later call with the same tag is ignored rather than replacing it, so
     * removeListener must run first to swap listeners.
     */
    public final void addListener(String tag, LorvevelFotaExListener listener) {
        synchronized (this) {
            if (tag == null || listener == null) {
                return;
            }
            if (!mAddrListenerMap.containsKey(tag)) {
                logger.d(TAG, "addListener: " + ("tag = " + tag));
                mAddrListenerMap.put(tag, listener);
            }
        }
    }

    public final void notifyDeviceRebooted() {
        for (LorvevelFotaExListener mListener : mAddrListenerMap.values()) {
            if (mListener != null) {
                mListener.onDeviceRebooted();
            }
        }
    }

    public final void notifyCompleted() {
        for (LorvevelFotaExListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onCompleted();
            }
        }
    }

    public final void clearListener() {
        synchronized (this) {
            mAddrListenerMap.clear();
            logger.d(TAG, "ListenerMap: cleared");
        }
    }

    public final void notifyFailed(int stageEnum, int errorEnum) {
        logger.d(TAG, "notifyError(), stageEnum= " + stageEnum + ", errorEnum= " + errorEnum );
        for (LorvevelFotaExListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onFailed(stageEnum, errorEnum);
            }
        }
    }

    /**
     * Every listener gets FotaStageEnum.Unknown as the stage and the error as its ordinal, so
     * reordering the FotaErrorEnum constants changes the number listeners receive. The log line
     * uses the readable message from FotaErrorMsg instead.
     */
    public final void notifyError2(FotaErrorEnum errorEnum) {
        logger.d(TAG, "notifyError: " + FotaErrorMsg.findErrorMsg(errorEnum));
        for (LorvevelFotaExListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onFailed(FotaStageEnum.Unknown.ordinal(), errorEnum.ordinal());
            }
        }
    }

    /**
     * target.ordinal() is evaluated once per listener, so a null target only throws when at least
     * one listener is registered.
     */
    public final void notifyProgressChanged(AgentPartnerEnum target, int progress) {
        for (LorvevelFotaExListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onProgressChanged(target.ordinal(), progress);
            }
        }
    }

    public final void notifyRhoNotification(int rho) {
        for (LorvevelFotaExListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onRhoNotification(rho);
            }
        }
    }

    public final void notifyTransferCompleted() {
        logger.d(TAG, "TransferCompleted");
        for (LorvevelFotaExListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onTransferCompleted();
            }
        }
    }

    public final void removeListener(String tag) {
        synchronized (this) {
            if(tag != null){
                mAddrListenerMap.remove(tag);
                logger.d(TAG, "removeListener: " + ("tag = " + tag));
            }
        }
    }
}
