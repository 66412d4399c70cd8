/*
 * Fans extended FOTA events out to app listeners kept in a concurrent map keyed by an address tag.
 * Adding, removing and clearing lock on the instance, while notify methods walk the map's values
 * without it. Failures reach listeners as stage and error ordinals, and progress carries the agent
 * or partner side as an ordinal.
 */
package com.lorvevel.libfota1562;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaErrorMsg;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Manage listener methods provided by APP.
 *
 */
public class LorvevelFotaExListenerMgr {
    private static final String TAG = "LorvevelFotaExListenerMgr";

    public LorvevelLogger logger = LorvevelLogger.getInstance();

    private ConcurrentHashMap<String, LorvevelFotaExListener1562> mAddrListenerMap = new ConcurrentHashMap<>();

    public final void notifyAgentChannelReceived(boolean isAgent) {
        for (LorvevelFotaExListener1562 listener : mAddrListenerMap.values()) {
            if (null != listener)
                listener.onAgentChannelReceived(isAgent);
        }

    }

    public final void addListener(String addr, LorvevelFotaExListener1562 listener) {
        synchronized (this) {
            // The first listener per tag stays; a repeat tag or a null tag or listener is ignored.
            if (addr != null && listener != null && !mAddrListenerMap.containsKey(addr)) {
                logger.d(TAG, "addListener: tag = " + addr);
                mAddrListenerMap.put(addr, listener);
            }
        }
    }

    public final void notifyDeviceRebooted() {
        logger.d(TAG, "notifyAppListenerRebooted");


        for (LorvevelFotaExListener1562 listener : mAddrListenerMap.values()) {
            if (null != listener)
                listener.onDeviceRebooted();
        }
    }

    public final void notifyCompleted() {
        logger.d(TAG, "notifyCompleted");

        for (LorvevelFotaExListener1562 listener : mAddrListenerMap.values()) {
            if (null != listener) {
                listener.onCompleted();
            }
        }
    }

    public final void clearAllListener() {
        synchronized (this) {
            mAddrListenerMap.clear();
            logger.d(TAG, "clearAllListener");
        }
    }

    /**
     * Both values pass through unchanged, unlike notifyError, which derives them from enums.
     */
    public final void notifyFailed(int stageEnum, int errorEnum) {
        logger.d(TAG, "notifyError(), stageEnum= " + stageEnum + ", errorEnum= " + errorEnum);

        for (LorvevelFotaExListener1562 listener : mAddrListenerMap.values()) {
            if (null != listener) {
                listener.onFailed(stageEnum, errorEnum);
            }
        }

    }

    public final void notifyError(FotaErrorEnum errorEnum) {

        // Map FotaErrorEnum from enum to string.
        String errorMsg = FotaErrorMsg.findErrorMsg(errorEnum);
        logger.d(TAG, "notifyError: " + errorMsg);

        for (LorvevelFotaExListener1562 listener : mAddrListenerMap.values()) {

            if (null != listener) {
                // No stage is known here, so every listener gets the Unknown stage's ordinal.
                listener.onFailed(FotaStageEnum.Unknown.ordinal(), errorEnum.ordinal());
            }
        }

    }

    public final void notifyProgressChanged(AgentPartnerEnum agentPartnerEnum, int progress) {
        for (LorvevelFotaExListener1562 listener : mAddrListenerMap.values()) {
            if (null != listener)
                listener.onProgressChanged(agentPartnerEnum.ordinal(), progress);
        }
    }

    public final void notifyTransferCompleted() {
        logger.d(TAG, "TransferCompleted");


        for (LorvevelFotaExListener1562 listener : mAddrListenerMap.values()) {
            if (null != listener)
                listener.onTransferCompleted();
        }

    }

    public final void removeListener(String addr) {
        synchronized (this) {
            if (addr != null) {
                mAddrListenerMap.remove(addr);
                logger.d(TAG, "removeListener: tag = " + addr);
            }
        }
    }
}
