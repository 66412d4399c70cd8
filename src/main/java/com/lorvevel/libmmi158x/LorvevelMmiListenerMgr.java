/*
 * Fans out device events to every registered LorvevelMmiListener158x, each stored under a
 * caller-chosen string tag. Callers register with addListener and unregister with removeListener
 * or clearListener. Each notify or on method walks the map's values and forwards its arguments
 * unchanged, except that two methods turn a status byte into a boolean and notifyFwInfo passes the
 * enum's id. Registration changes run under a lock on this object, but dispatch does not take it.
 * A listener added or removed during a dispatch may or may not receive that event, since
 * ConcurrentHashMap iterators are weakly consistent.
 */
package com.lorvevel.libmmi158x;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi158x.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class LorvevelMmiListenerMgr {
    private static final String TAG = "LorvevelMmiListenerMgr";
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * A ConcurrentHashMap lets the unlocked notify loops iterate while another thread adds or
     * removes entries, without a ConcurrentModificationException.
     */
    private ConcurrentHashMap<String, LorvevelMmiListener158x> mAddrListenerMap = new ConcurrentHashMap<String, LorvevelMmiListener158x>();

    public LorvevelMmiListenerMgr() {

    }

    /**
     * The same array instance goes to every listener, so a listener that changes its contents
     * changes what the listeners after it see.
     */
    public void notifyA2dpCodecInfo(final byte[] a2dpCodec) {
        for(LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyA2dpCodecInfo(a2dpCodec);
            }
        }
    }

    public final void notifyShareModeState(final byte shareModeState) {
        // The log is written before the loop, so the state is logged even when no listener is
        // registered.
        logger.d(TAG, "notifyShareModeState: state= " + Converter.byte2HexStr(shareModeState));

        for(LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyShareModeState(shareModeState);
            }
        }
    }

    public final void notifyNvkeyInfo(final byte partition, final byte nvKeyIdHigh, final short nvKeyId, final byte[] nvKeyData) {
        for(LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyNvkeyInfo(partition, nvKeyIdHigh, nvKeyId, nvKeyData);
            }
        }
    }

    public final void notifyFieldTrialRelatedNV(final byte deviceId, final FieldTrialRelatedNV ftRelatedNV) {
        for(LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyFieldTrialRelatedNV(deviceId, ftRelatedNV);
            }
        }
    }

    /**
     * getId() is called inside the loop, so a null deviceId throws a NullPointerException only if
     * at least one listener is registered.
     */
    public final void notifyFwInfo(final AgentPartnerEnum deviceId, final String fwVersion, final String ver) {
        for(LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyFwInfo(deviceId.getId(), fwVersion, ver);
            }
        }
    }

    public final void notifyGetKeyMap(final byte keyId, final boolean multiKey, final List<LorvevelGestureInfo> list) {
        for(LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyGetKeyMap(keyId, multiKey, list);
            }
        }
    }

    /**
     * A status of 0 becomes true; any nonzero byte, such as 1 or -1, becomes false.
     */
    public final void notifyReloadNv(final byte deviceId, final byte status) {
        for(LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                if(status == 0) {
                    listener.notifyReloadNv(deviceId, true);
                }
                else {
                    listener.notifyReloadNv(deviceId, false);
                }
            }
        }
    }

    /**
     * The status byte is forwarded raw here and in notifySuspendDsp, unlike the boolean mapping in
     * notifyReloadNv.
     */
    public final void notifyResumeDsp(final byte deviceId, final byte status) {
        for(LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyResumeDsp(deviceId, status);
            }
        }
    }

    public final void notifySuspendDsp(final byte deviceId, final byte status) {
        for(LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifySuspendDsp(deviceId, status);
            }
        }
    }

    public void notifyDynamicLRStatus(final byte type) {
        for (LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyDynamicLRStatus(type);
            }
        }
    }

    public final void notifyAudioFeatureCapability(final byte[] bData) {
        for (LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyAudioFeatureCapability(bData);
            }
        }
    }

    /**
     * This uses the same mapping as notifyReloadNv: 0 gives true and every other value gives
     * false.
     */
    public final void notifySetKeyMap(final byte privateData, final byte status) {
        for(LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                if(status == 0) {
                    listener.notifySetKeyMap(privateData, true);
                }
                else {
                    listener.notifySetKeyMap(privateData, false);
                }
            }
        }
    }

    /**
     * obj is passed untyped, so each listener must interpret it according to dataId.
     */
    public final void notifyUpdateDeviceData(final int dataId, final Object obj) {
        for(LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyUpdateDeviceData(dataId, obj);
            }
        }
    }

    public final void notifyUpdateDeviceStatus(final int deviceId, final int status) {
        for(LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.notifyUpdateDeviceStatus(deviceId, status);
            }
        }
    }

    /**
     * The listener-side name differs: this forwards to OnRespSuccess.
     */
    public final void notifyAppListenersSuccess(String data) {
        for (LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.OnRespSuccess(data);
            }
        }
    }

    public final void onStopped(String data) {
        logger.d(TAG, "onStopped: " + data);
        for (LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onStopped(data);
            }
        }
    }

    public final void onResponseTimeout() {
        for(LorvevelMmiListener158x listener : mAddrListenerMap.values()) {
            if (listener != null) {
                listener.onResponseTimeout();
            }
        }
    }

    /**
     * The first registration for a tag wins. A later call with the same tag is silently ignored
     * and does not replace the stored listener. A null tag or null listener is also ignored.
     */
    public final void addListener(String tag, LorvevelMmiListener158x lorvevelMMI158xListener) {
        synchronized (this) {
            if (tag != null && lorvevelMMI158xListener != null) {
                // The check and the put sit inside one synchronized block, so two threads adding
                // the same tag cannot both pass the check.
                if (!(mAddrListenerMap.containsKey(tag))) {
                    logger.d(TAG, "addListener: tag = " + tag);
                    mAddrListenerMap.put(tag, lorvevelMMI158xListener);
                }
            }
        }
    }

    public final void removeListener(String tag) {
        // This runs before the null check, so a null tag is logged too.
        logger.d(TAG, "removeListener: tag = " + tag);
        synchronized (this) {
            if (tag != null) {
                // Removing a tag that is not registered changes nothing, yet "removed" is still
                // logged.
                mAddrListenerMap.remove(tag);
                logger.d(TAG, "removed");
            }
        }
    }

    public final void clearListener() {
        logger.d(TAG, "clearListener");
        synchronized (this) {
            // After this, notifications reach no one until listeners are added again.
            mAddrListenerMap.clear();
            logger.d(TAG, "cleared");
        }
    }

}
