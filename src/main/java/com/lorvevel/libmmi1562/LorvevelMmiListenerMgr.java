/*
 * Keeps listeners in a concurrent map keyed by caller-chosen strings and passes each event on to
 * all of them. Registration and removal are synchronized, but notification is not. Each loop walks
 * the map's weakly consistent view, so a listener added or removed during a call may or may not be
 * reached. Most methods pass their arguments through unchanged. The set-result methods turn a
 * status byte into status == 0, and the firmware methods turn an AgentPartnerEnum into its id
 * byte. An exception from any listener ends that loop and reaches the caller.
 */
package com.lorvevel.libmmi1562;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi1562.model.A2dpInfo;
import com.lorvevel.libmmi1562.model.AntennaInfo;
import com.lorvevel.libmmi1562.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands each event of the 1562 MMI stages and manager to every registered listener. A set result
 * carries the device's status byte, which listeners get as success (0) or failure.
 */
public class LorvevelMmiListenerMgr {
    private static final String TAG = "LorvevelMmiListenerMgr";
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * A ConcurrentHashMap lets the notify loops run while add or remove change the map without a
     * ConcurrentModificationException. The order in which listeners are called is unspecified.
     */
    private ConcurrentHashMap<String, LorvevelMmiListener> mAddrListenerMap = new ConcurrentHashMap<>();

    /**
     * Null keys or listeners, and a key already held, are ignored.
     */
    public final synchronized void addListener(String key, LorvevelMmiListener listener) {
        // The first listener under a key stays. To replace it, a caller must call removeListener
        // before adding the new one under that key.
        if (key == null || listener == null || mAddrListenerMap.containsKey(key)) {
            return;
        }
        logger.d(TAG, "addListener: " + key);
        mAddrListenerMap.put(key, listener);
    }

    public final synchronized void removeListener(String key) {
        // A null key is a no-op, and removing an absent key changes nothing.
        if (key != null) {
            mAddrListenerMap.remove(key);
        }
    }

    public final void notifyAppListenersSuccess(String stageName) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.OnRespSuccess(stageName);
        }
    }

    public final void onResponseTimeout() {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.onResponseTimeout();
        }
    }

    public final void onStopped(String stageName) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.onStopped(stageName);
        }
    }

    /**
     * The ANC results pass the device's status byte through raw, unlike the name, VA index and
     * reload results further down.
     */
    public final void notifyAncTurnOn(byte status) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.OnAncTurnOn(status);
        }
    }

    public final void notifyAncTurnOff(byte status) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.OnAncTurnOff(status);
        }
    }

    public final void notifyPassThrough(byte status) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.OnPassThrough(status);
        }
    }

    public final void notifyAncStatus(byte filter, short gain) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifyAncStatus(filter, gain);
        }
    }

    public final void notifyGetPassThruGain(short gain) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifyGetPassThruGain(gain);
        }
    }

    public final void notifySetAncPassThruGain(short gain) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifySetAncPassThruGain(gain);
        }
    }

    public final void notifyReadAncNv(byte[] nv) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifyReadAncNv(nv);
        }
    }

    public final void notifyLeakageDetectionStatus(byte leakageType, byte isDetecting, byte[] para, AgentPartnerEnum agentPartnerEnum) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifyLeakageDetectionStatus(leakageType, isDetecting, para, agentPartnerEnum);
        }
    }

    public final void notifyBattery(byte role, byte level) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.OnBattery(role, level);
        }
    }

    /**
     * Gets MmiStageSetGameMode's success == enable. For example, enable false with status 0 gives
     * false (mode off), and enable true with status 1 also gives false.
     */
    public final void notifyGameModeStatueChanged(boolean enabled) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.OnGameModeStateChanged(enabled);
        }
    }

    /**
     * The raw byte 7 of the 0x1102 reply. It is not range-checked here.
     */
    public final void notifyGameModeState(byte state) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifyGameModeState(state);
        }
    }

    public final void notifyAgentIsRight(boolean isRight) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifyAgentIsRight(isRight);
        }
    }

    /**
     * The name changes on the way: this forwards to the interface's notifyPartnerIsExisting.
     */
    public final void notifyPartnerExisting(boolean isExisting) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifyPartnerIsExisting(isExisting);
        }
    }

    public final void notifyDeviceType(boolean isTws) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifyDeviceType(isTws);
        }
    }

    /**
     * role.getId() gives the byte the interface takes. A null role throws at the first listener,
     * and does not throw when no listener is registered.
     */
    public final void notifyFwVersion(AgentPartnerEnum role, String ver) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifyFwVersion(role.getId(), ver);
        }
    }

    public final void notifyFwInfo(AgentPartnerEnum role, String fwInfo, String fwVersion) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifyFwInfo(role.getId(), fwInfo, fwVersion);
        }
    }

    public final void notifyDeviceName(byte role, boolean status, boolean isDefault, String deviceName) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifyDeviceName(role, status, isDefault, deviceName);
        }
    }

    /**
     * Status 0 means success: 0 gives true, and any other byte, such as 0x01 or -1, gives false.
     */
    public final void notifySetDeviceName(byte role, byte status) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifySetDeviceName(role, status == 0);
        }
    }

    public final void notifyGetKeyMap(byte role, boolean status, List<LorvevelGestureInfo> gestureList) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifyGetKeyMap(role, status, gestureList);
        }
    }

    public final void notifyGetVaIndex(byte role, boolean isExist, byte index) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifyGetVaIndex(role, isExist, index);
        }
    }

    /**
     * Same mapping as notifySetDeviceName: only status 0 reaches listeners as true.
     */
    public final void notifySetVaIndex(byte role, byte status) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifySetVaIndex(role, status == 0);
        }
    }

    /**
     * Same mapping again: any nonzero status byte reports the reload as failed.
     */
    public final void notifyReloadNv(byte role, byte status) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifyReloadNv(role, status == 0);
        }
    }

    public final void notifyIrOnOff(byte state) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifyIrOnOff(state);
        }
    }

    public final void notifyTouchOnOff(byte state) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifyTouchOnOff(state);
        }
    }

    public final void notifyShareModeState(byte state) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifyShareModeState(state);
        }
    }

    /**
     * The share-mode result byte is passed raw, so each listener must decide itself what counts as
     * success.
     */
    public final void notifySetShareModeStatus(byte result) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifySetShareModeStatus(result);
        }
    }

    public final void notifyPairingModeState(byte state) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifyPairingModeState(state);
        }
    }

    /**
     * The count and the list travel separately. Nothing here checks that they agree, and every
     * listener gets the same list object.
     */
    public final void notifyLinkHistory(int count, List<byte[]> linkHistoryList) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifyLinkHistory(count, linkHistoryList);
        }
    }

    /**
     * The address and extra arrays are shared by reference, so a listener that changes them
     * changes what later listeners see.
     */
    public final void notifyLinkDeviceStatus(byte index, byte role, byte[] address, byte[] extra) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifyLinkDeviceStatus(index, role, address, extra);
        }
    }

    public final void notifyA2dpInfo(A2dpInfo a2dpInfo) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifyA2dpInfo(a2dpInfo);
        }
    }

    public final void notifyGetAntennaInfo(byte role, AntennaInfo antennaInfo) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifyGetAntennaInfo(role, antennaInfo);
        }
    }

    public final void notifyFieldTrialRelatedNV(byte role, FieldTrialRelatedNV fieldTrialRelatedNV) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifyFieldTrialRelatedNV(role, fieldTrialRelatedNV);
        }
    }

    /**
     * The response array is the same object for every listener, so changing it affects the
     * listeners called after.
     */
    public final void notifyCustomResp(byte[] response) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifyCustomResp(response);
        }
    }

    public final void notifyUpdateDeviceData(int type, Object data) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifyUpdateDeviceData(type, data);
        }
    }

    /**
     * Both ints pass through untouched; their meaning is left to the listeners.
     */
    public final void notifyUpdateDeviceStatus(int type, int status) {
        for (LorvevelMmiListener listener : mAddrListenerMap.values()) {
            listener.notifyUpdateDeviceStatus(type, status);
        }
    }
}
