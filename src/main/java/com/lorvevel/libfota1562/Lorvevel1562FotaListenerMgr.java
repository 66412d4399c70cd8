/*
 * Fans FOTA events out to app listeners kept in a concurrent map keyed by address. Adding,
 * removing and clearing lock on the instance, while each notify method walks the map's values
 * without that lock. Error notifications pass stage and error enum ordinals with a message. The
 * dual and single action notifications also clear the static FotaStage.gIsDoingCommit flag: the
 * dual one before listeners run, the single one after.
 */
package com.lorvevel.libfota1562;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.libfota1562.constant.FotaDualActionEnum;
import com.lorvevel.libfota1562.constant.FotaDualInfo;
import com.lorvevel.libfota1562.constant.FotaErrorEnum;
import com.lorvevel.libfota1562.constant.FotaErrorMsg;
import com.lorvevel.libfota1562.constant.FotaSingleActionEnum;
import com.lorvevel.libfota1562.constant.FotaSingleInfo;
import com.lorvevel.libfota1562.constant.FotaStageEnum;
import com.lorvevel.libfota1562.stage.FotaStage;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Manage listener methods provided by APP.
 */
public class Lorvevel1562FotaListenerMgr {
    private static final String TAG = "Airoha1562FotaListenerMgr";

    public LorvevelLogger logger = LorvevelLogger.getInstance();
    
    /**
     * Each address maps to one listener, and each notify call reaches every registered listener
     * whatever its address.
     */
    private ConcurrentHashMap<String, Lorvevel1562FotaListener> mAddrListenerMap = new ConcurrentHashMap<>();

    /**
     * notify APP listener: error by mapping enum to string
     */
    public final void notifyAppListenerError(final FotaStageEnum stageEnum, final FotaErrorEnum errorEnum) {
        // Map FotaErrorEnum from enum to string.
        String errorMsg = FotaErrorMsg.findErrorMsg(errorEnum);
        // The enum is turned into a message through FotaErrorMsg, then the message-taking overload
        // does the dispatch.
        notifyAppListenerError(stageEnum, errorEnum, errorMsg);
    }

    public final void notifyAppListenerError(final FotaStageEnum stageEnum, final FotaErrorEnum errorEnum, final String errorMsg) {
        logger.d(TAG, "notifyAppListenerError: " + errorMsg);

        for (Lorvevel1562FotaListener listener : mAddrListenerMap.values()) {
            if (null != listener) {
                // Listeners get ordinals, so their meaning depends on the declaration order of
                // FotaStageEnum and FotaErrorEnum.
                listener.notifyError(stageEnum.ordinal(), errorEnum.ordinal(), errorMsg);
            }
        }
    }

    public final void notifyAppListenerDisconnected() {
        // A disconnect is reported as an error tied to no stage.
        notifyAppListenerError(FotaStageEnum.None, FotaErrorEnum.ABNORMALLY_DISCONNECTED);
    }

    public final void addListener(String addr, Lorvevel1562FotaListener listener) {
        synchronized(this) {
            // The first listener for an address stays; a second add for the same address, or a
            // null address or listener, is ignored. Call removeListener first to replace one.
            if(addr != null && listener != null && !mAddrListenerMap.containsKey(addr)) {
                mAddrListenerMap.put(addr, listener);
            }
        }
    }
    
    public final void notifyAvailableDualAction(FotaDualActionEnum action) {
        // The flag is cleared before the callbacks, so a listener reading it sees false.
        if (FotaStage.gIsDoingCommit)
            FotaStage.gIsDoingCommit = false;
        
        for (Lorvevel1562FotaListener listener : mAddrListenerMap.values()) {
            if(null != listener) {
                listener.onAvailableDualActionUpdated(action);
            }
        }
    }
    
    public final void clear() {
        synchronized(this) {
            mAddrListenerMap.clear();
        }
    }

    public final void notifyAppListenerCompleted(String addr) {
        // The same addr is passed to every listener, not just the one registered under it.
        for (Lorvevel1562FotaListener listener : mAddrListenerMap.values()) {
            if(null != listener) {
                listener.notifyCompleted(addr);
            }
        }
    }

    public final void notifyAppListenerInterrupted(String addr) {
        for (Lorvevel1562FotaListener listener : mAddrListenerMap.values()) {
            if(null != listener) {
                listener.notifyInterrupted(addr);
            }
        }
    }

    public final void notifyAppListnerStatus(String sParam) {
        logger.d(TAG, sParam);

        for (Lorvevel1562FotaListener listener : mAddrListenerMap.values()) {
            if(null != listener) {
                listener.notifyStatus(sParam);
            }
        }
    }

    public final void notifyBatteryStatusReceived(byte partnerBattery, int agentBattery) {
        for (Lorvevel1562FotaListener listener : mAddrListenerMap.values()) {
            if(null != listener) {
                listener.onBatteryStatusReceived(partnerBattery, agentBattery);
            }
        }
    }
    
    public final void notifySingleAction(FotaSingleActionEnum action) {
        logger.d(TAG, "notifySingleAction: " + action);

        for (Lorvevel1562FotaListener listener : mAddrListenerMap.values()) {
            if(null != listener) {
                listener.onAvailableSingleActionUpdated(action);
            }
        }
        
        // Cleared only after the callbacks, so during them the flag still holds its prior value.
        if (FotaStage.gIsDoingCommit)
            FotaStage.gIsDoingCommit = false;
    }
    
    public final void onDualFotaInfoUpdated(FotaDualInfo info) {
        for (Lorvevel1562FotaListener listener : mAddrListenerMap.values()) {
            if(null != listener)
                listener.onDualFotaInfoUpdated(info);
        }
    }
    
    public final void onFileSystemTypeReceived(boolean isExist) {
        for (Lorvevel1562FotaListener listener : mAddrListenerMap.values()) {
            if(null != listener)
                listener.onFileSystemTypeReceived(isExist);
        }
    }

    public final void onFileSystemVersionReceived(AgentPartnerEnum agentPartnerEnum, String fsVersionString) {
        for (Lorvevel1562FotaListener listener : mAddrListenerMap.values()) {
            if(null != listener)
                listener.onFileSystemVersionReceived(agentPartnerEnum, fsVersionString);
        }
    }
    
    public final void onProgressUpdated(String addr, int currentFile, int totalFile, int currentSize, int totalSize) {
        for (Lorvevel1562FotaListener listener : mAddrListenerMap.values()) {
            if(null != listener)
                listener.onProgressUpdated(addr, currentFile, totalFile, currentSize, totalSize);
        }
    }
    
    public final void onSingleFotaInfoUpdated(FotaSingleInfo info) {
        for (Lorvevel1562FotaListener listener : mAddrListenerMap.values()) {
            if(null != listener)
                listener.onSingleFotaInfoUpdated(info);
        }
    }

    public final void removeListener(String addr) {
        synchronized(this) {
            if(addr != null) {
                // Removing an address that is not registered changes nothing.
                mAddrListenerMap.remove(addr);
            }
        }
    }
}
