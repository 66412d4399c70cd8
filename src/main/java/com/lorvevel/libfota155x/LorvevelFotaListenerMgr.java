/*
 * Broadcasts firmware-update events to app-facing LorvevelFotaListener instances registered under
 * string tags: errors, interruption, status text, completion, battery readings, available single
 * and dual actions, model name, versions, stage changes and progress. Adding and removing
 * listeners are serialized on the instance monitor. The notify methods iterate the
 * ConcurrentHashMap values without locking, so a concurrent registration change may or may not be
 * seen by a broadcast in progress, and it never raises ConcurrentModificationException. Error
 * paths converge on the three-argument notifyAppListenerError, which logs once and hands listeners
 * the stage and error as enum ordinals plus a message.
 */
package com.lorvevel.libfota155x;

import com.lorvevel.libfota155x.constant.FotaDualActionEnum;
import com.lorvevel.libfota155x.constant.FotaErrorEnum;
import com.lorvevel.libfota155x.constant.FotaErrorMsg;
import com.lorvevel.libfota155x.constant.FotaSingleActionEnum;
import com.lorvevel.libfota155x.constant.FotaStageEnum;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentHashMap;

public class LorvevelFotaListenerMgr {
    private static final String TAG = LorvevelFotaListenerMgr.class.getSimpleName();
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * Holds one listener per tag. ConcurrentHashMap does not accept null keys or values, which
     * addListener screens out before insertion.
     */
    private ConcurrentHashMap<String, LorvevelFotaListener> mAddrListenerMap = new ConcurrentHashMap<>();


    /**
     * Logs once per call, not once per listener. stateEnum and errorEnum are dereferenced inside
     * the loop, so nulls only fail when listeners exist. The message is passed through unchanged
     * and may differ from the enum's stock text.
     */
    public final void notifyAppListenerError(FotaStageEnum stateEnum, FotaErrorEnum errorEnum, String errorMsg) {
        logger.d(TAG, "notifyAppListenerError: " + errorMsg);
        for (LorvevelFotaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyError(stateEnum.ordinal(), errorEnum.ordinal(), errorMsg);
            }
        }
    }

    /**
     * Fills in the message from FotaErrorMsg for the given error, so callers without their own
     * text get the lookup table's wording.
     */
    public final void notifyAppListenerError(FotaStageEnum stateEnum, FotaErrorEnum errorEnum) {
        String errorMsg = FotaErrorMsg.findErrorMsg(errorEnum);
        notifyAppListenerError(stateEnum, errorEnum, errorMsg);
    }

    public final void notifyAgentChannelReceived(boolean isAgent) {
        for (LorvevelFotaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onAgentChannelReceived(isAgent);
            }
        }
    }

    /**
     * The check and the insert happen together under the lock, so the first listener for a tag
     * stays. A second call with the same tag is silently dropped instead of replacing it, as a
     * bare put would.
     */
    public final void addListener(String tag, LorvevelFotaListener listener) {
        synchronized (this) {
            if (tag == null || listener == null) {
                return;
            }
            if (!mAddrListenerMap.containsKey(tag)) {
                mAddrListenerMap.put(tag, listener);
            }
        }
    }

    public final void notifyInterrupted(String errorMsg) {
        for (LorvevelFotaListener mListener : mAddrListenerMap.values()) {
            if (mListener != null) {
                mListener.notifyInterrupted(errorMsg);
            }
        }
    }

    /**
     * Reported with stage None and the stock message for ABNORMALLY_DISCONNECTED, through the
     * message-lookup overload.
     */
    public final void notifyAbnormallyDisconnected() {
        notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.ABNORMALLY_DISCONNECTED);
    }

    public final void notifyRhoNotification(byte rho) {
        for (LorvevelFotaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onRhoNotification(rho);
            }
        }
    }

    public final void notifyAppListenerCompleted(String msg) {
        for (LorvevelFotaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyCompleted(msg);
            }
        }
    }

    /**
     * The status text is logged before delivery, so it appears in the debug log even when no
     * listeners are registered.
     */
    public final void notifyAppListenerStatus(String status) {
        logger.d(TAG, status);
        for (LorvevelFotaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyStatus(status);
            }
        }
    }

    public final void notifyBatteryLevelLow() {
        for (LorvevelFotaListener mListener : mAddrListenerMap.values()) {
            if (mListener != null) {
                mListener.notifyBatterLevelLow();
            }
        }
    }

    public final void notifyBatteryStatus(byte rightStatus, int batteryValue) {
        for (LorvevelFotaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onBatteryStatusReceived(rightStatus, batteryValue);
            }
        }
    }

    public final void notifyDualAction(FotaDualActionEnum dualActionEnum) {
        for (LorvevelFotaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onAvailableDualActionUpdated(dualActionEnum);
            }
        }
    }

    public final void notifyModelName(String modelName) {
        for (LorvevelFotaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onModelNameReceived(modelName);
            }
        }
    }

    public final void notifyPartnerTransferComplete() {
        for (LorvevelFotaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyPartnerTransferComplete();
            }
        }
    }

    public final void notifySingleAction(FotaSingleActionEnum singleActionEnum) {
        for (LorvevelFotaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onAvailableSingleActionUpdated(singleActionEnum);
            }
        }
    }

    public final void notifyStageEnum(byte stage_enum, String stage_name, int enum_des) {
        for (LorvevelFotaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyStateEnum(stage_enum, stage_name, enum_des);
            }
        }
    }

    public final void notifyVersion(byte type, String version) {
        for (LorvevelFotaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onVersionReceived(type, version);
            }
        }
    }

    /**
     * Pure pass-through: all six values reach each listener unchanged and in the same order, with
     * no range checks on the progress values.
     */
    public final void onProgressUpdated(String address, int type, int partner, int targetDevice, int progress1, int progress2) {
        for (LorvevelFotaListener listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onProgressUpdated(address, type, partner, targetDevice, progress1, progress2);
            }
        }
    }

    /**
     * Removing an unknown tag does nothing. A null tag is skipped because ConcurrentHashMap.remove
     * would throw on it.
     */
    public final void removeListener(String tag) {
        synchronized (this) {
            if(tag != null){
                mAddrListenerMap.remove(tag);
            }
        }
    }
}
