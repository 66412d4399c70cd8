/*
 * Broadcasts device events to every listener registered under an address key in a concurrent map.
 * Adding and removing listeners by key, or clearing them all, happens under the instance lock.
 * Each notify method walks the map's values without locking, so a listener added or removed during
 * a broadcast may or may not receive it. Most notify methods pass their arguments straight
 * through. A few turn a status byte into a boolean, split a language payload into strings, or
 * reduce an enum to its id first. If a listener throws, the loop ends and the remaining listeners
 * miss that event.
 */
package com.lorvevel.libmmi;

import com.lorvevel.libbase.constant.AgentPartnerEnum;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.libmmi.model.A2dpInfo;
import com.lorvevel.libmmi.model.AntennaInfo;
import com.lorvevel.libmmi.model.FieldTrialRelatedNV;
import com.lorvevel.libutils.Common.LorvevelGestureInfo;
import com.lorvevel.libutils.Converter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class LorvevelMmiListenerMgr {

    private static final String TAG= "LorvevelMmiListenerMgr";
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    /**
     * ConcurrentHashMap rejects null keys and values, which addListener guards against. Its value
     * iterators are weakly consistent, so a broadcast running while another thread adds or removes
     * listeners does not throw ConcurrentModificationException.
     */
    private ConcurrentHashMap<String, LorvevelMmiListener> mAddrListenerMap = new ConcurrentHashMap<>();

    public final void notifyAncStatus(final byte channel, final short ancStatus) {
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.notifyAncStatus(channel, ancStatus);
            }
        }
    }


    /**
     * This overload also carries the agent byte and calls the listener's three-argument
     * notifyAncStatus. The overload a caller picks decides which listener method runs.
     */
    public final void notifyAncStatus( final byte channel, final short ancStatus, final byte agent) {
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.notifyAncStatus(channel, ancStatus, agent);
            }
        }
    }





    public final void addListener(String addr, final LorvevelMmiListener listener){
        synchronized (this)
        {
            // The first listener stored for an address stays. A second add with the same address
            // is ignored, so replacing a listener means calling removeListener first. Holding the
            // lock across containsKey and put stops two concurrent adds for one address from both
            // getting through.
            if ( addr==null || listener==null || mAddrListenerMap.containsKey(addr)) {
                return;
            }
            logger.d("LorvevelMmiListenerMgr","addListener: tag = "+addr);
            mAddrListenerMap.put(addr, listener);
        }
    }

    public final void clearListener(){
        logger.d("LorvevelMmiListenerMgr","clearListener");
        synchronized (this)
        {
            // The lock only orders clear against add and remove. A broadcast already iterating may
            // still reach listeners that were present when it began.
            mAddrListenerMap.clear();
            logger.d("LorvevelMmiListenerMgr","cleared");
        }
    }

    public final void notifyA2dpInfo(final A2dpInfo a2dpInfo) {
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.notifyA2dpInfo(a2dpInfo);
            }
        }
    }

    public final void notifyAgentIsRight( final boolean isRight){
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.notifyAgentIsRight(isRight);
            }
        }
    }

    /**
     * This reaches the listener's OnAncTurnOff, whose name differs from this method's.
     */
    public final void notifyAncTurnOff( final byte channel) {
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.OnAncTurnOff(channel);
            }
        }
    }

    public final void notifyAncTurnOn(final byte channel) {
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.OnAncTurnOn(channel);
            }
        }
    }

    /**
     * The channel arrives as a String here, unlike the byte channel in the ANC methods, and is
     * passed through unchanged to OnRespSuccess.
     */
    public final void notifyAppListenersSuccess(String channel){
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.OnRespSuccess(channel);
            }
        }
    }

    public final void notifyAudioPath(final byte audioPath)
    {
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.onAudioPathChanged(audioPath);
            }
        }
    }

    /**
     * Both battery bytes are passed through unchanged, with no range check or conversion.
     */
    public final void notifyBattery(final byte left, final byte right) {
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.OnBattery(left, right);
            }
        }
    }

    public final void notifyCustomResp( final byte[] data){
        // The whole payload is logged as hex before the broadcast. Every listener gets the same
        // array, so a listener that changes it affects the listeners after it.
        logger.d(TAG, "notifyCustomResp: " + Converter.byte2HexStr(data));
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.notifyCustomResp(data);
            }
        }
    }

    public final void notifyDeviceAddr( final byte pageId, final boolean isRight, String address){
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.notifyDeviceAddr(pageId, isRight, address);
            }
        }
    }

    public final void notifyDeviceName(final byte pageId, final boolean getSuccess, final boolean isRight, String deviceName){
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.notifyDeviceName(pageId, getSuccess, isRight, deviceName);
            }
        }
    }

    public final void notifyFieldTrialRelatedNV( final byte channel,  FieldTrialRelatedNV FTNv){
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.notifyFieldTrialRelatedNV(channel, FTNv);
            }
        }
    }

    public final void notifyFindMeState(final byte findMeState){
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.OnFindMeState(findMeState);
            }
        }
    }

    public final void notifyFwVersion(final AgentPartnerEnum agentPartnerEnum, final String fwVersion) {
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                // getId runs inside the loop, once per listener, so a null enum throws only when
                // at least one listener is registered.
                listener.notifyFwVersion(agentPartnerEnum.getId(), fwVersion);
            }
        }
    }

    public final void notifyFwInfo(AgentPartnerEnum agentPartnerEnum, final String fwLeft, final String fwRight) {
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                // The enum is reduced to its id in the same per-listener way as notifyFwVersion,
                // and both firmware strings are passed through.
                listener.notifyFwInfo(agentPartnerEnum.getId(), fwLeft, fwRight);
            }
        }
    }

    public final void notifyGameModeState(final byte gameModeState){
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.notifyGameModeState(gameModeState);
            }
        }
    }

    /**
     * This calls the listener's onGameModeStateChanged; the spelling of this method's name is kept
     * as it stands.
     */
    public final void notifyGameModeStatueChanged(boolean isGameModeEnabled) {
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.onGameModeStateChanged(isGameModeEnabled);
            }
        }
    }

    public final void notifyGetAntennaInfo( final byte channel,  AntennaInfo antennaInfo){
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.notifyGetAntennaInfo(channel, antennaInfo);
            }
        }
    }

    public final void notifyGetKeyMap( final byte channel,  boolean successfully, List<LorvevelGestureInfo> keyList){
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.notifyGetKeyMap(channel, successfully, keyList);
            }
        }
    }

    public final void notifyGetPassThruGain(short gain) {
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.notifyGetPassThruGain(gain);
            }
        }
    }

    public final void notifyGetVaIndex(byte channel, boolean success, byte vaIndex) {
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.notifyGetVaIndex(channel,success, vaIndex);
            }
        }
    }

    public final void notifyIrOnOff(final byte state) {
        logger.d(TAG, "notifyIrOnOff: " + Converter.byte2HexStr(state));
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.notifyIrOnOff(state);
            }
        }
    }

    /**
     * The payload array and the partner enum are passed through as they are. Unlike the firmware
     * methods, the enum is not reduced to an id.
     */
    public final void notifyLeakageDetectionStatus(byte pageId, byte channel, byte[] payload, AgentPartnerEnum partnerEnum) {
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.notifyLeakageDetectionStatus(pageId, channel, payload, partnerEnum);
            }
        }
    }

    public final void notifyPartnerExisting(final boolean partnerIsExisting) {
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.notifyPartnerIsExisting(partnerIsExisting);
            }
        }
    }

    public final void notifyPassThrough(final byte state){
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.OnPassThrough(state);
            }
        }
    }

    /**
     * Delivered to the listener's notifyGetVpIndex.
     */
    public final void notifyQueryVpIndex(byte vpIndex){
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.notifyGetVpIndex(vpIndex);
            }
        }
    }

    /**
     * The payload must have an even length, because each step reads index and index+1, and an odd
     * length throws on the last pair. An empty payload gives an empty list.
     */
    public final void notifyQueryVpLanguage( final byte[] payload){
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                List<String > languageList = new ArrayList<>();
                for (int index =0; index < payload.length;index+=2){
                    // Each byte pair is swapped before conversion, so a 4-byte payload gives two
                    // entries, built from {p1, p0} and {p3, p2}. The list is rebuilt for every
                    // listener.
                    byte[] languageByte = new byte[]{payload[index+1], payload[index]};
                    languageList.add(Converter.bytes2HexStrWithoutSeparator(languageByte));
                }
                listener.notifyQueryVpLanguage(languageList);
            }
        }
    }

    public final void notifyReadAncNv(byte[] ancIndex) {
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.notifyReadAncNv(ancIndex);
            }
        }
    }

    public final void notifyReloadNv( final byte channel, final byte success) {
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                // A status byte of 0x00 means success. Any other value, such as 0x01 or (byte)
                // 0xFF, is reported as failure.
                if ( success == 0x00) {
                    listener.notifyReloadNv(channel, true);
                } else {
                    listener.notifyReloadNv(channel, false);
                }
            }
        }
    }


    /**
     * The RHO result is logged before the broadcast.
     */
    public final void notifyRhoDone(final boolean partnerIsExisting, final int agentChannel) {
        logger.d(TAG, "notifyRhoDone: status= "+ partnerIsExisting+
                ", agentChannel= "+ agentChannel);
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.notifyRhoDone(partnerIsExisting, agentChannel);
            }
        }
    }

    public final void notifySdkVersion(final String sdkVersion) {
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.notifySdkVersion(sdkVersion);
            }
        }
    }

    public final void notifySetAncPassThruGain(short gain) {
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.notifySetAncPassThruGain(gain);
            }
        }
    }

    public final void notifySetAncPassThruPureGainOnly(short gain) {
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.notifySetAncPassThruPureGainOnly(gain);
            }
        }
    }

    public final void notifySetAudioPath(  final byte audioSourcePath) {
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.notifySetAudioPath(audioSourcePath);
            }
        }
    }

    /**
     * Status bytes map to booleans the same way as in notifyReloadNv.
     */
    public final void notifySetDeviceName( final byte channel, final byte success) {
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                if ( success == 0x00) {
                    listener.notifySetDeviceName(channel, true);
                } else {
                    listener.notifySetDeviceName(channel, false);
                }
            }
        }
    }

    /**
     * 0x00 is reported as success and every other status byte as failure, as in notifyReloadNv.
     */
    public final void notifySetKeyMap( final byte channel,  final byte success) {
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                if ( success == 0x00) {
                    listener.notifySetKeyMap(channel, true);
                } else {
                    listener.notifySetKeyMap(channel, false);
                }
            }
        }
    }

    public final void notifySetVaIndex(byte channel, byte success) {
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                if ( success == 0x00) {

                    listener.notifySetVaIndex(channel, true);
                } else {
                    listener.notifySetVaIndex(channel, false);

                }
            }
        }
    }

    /**
     * The same 0x00-means-success mapping applies, but with no channel argument.
     */
    public final void notifySetVpIndex(final byte success){
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                if ( success == 0x00) {
                    listener.notifySetVpIndex(true);
                } else {
                    listener.notifySetVpIndex(false);
                }
            }
        }
    }

    public final void notifyTouchOnOff( final byte payload) {
        // The raw touch state byte is logged as hex, then passed through unchanged.
        logger.d(TAG, "notifyTouchOnOff: " + Converter.byte2HexStr(payload));
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.notifyTouchOnOff(payload);
            }
        }
    }

    /**
     * type and data are passed through untouched, and each listener decides how to read data for a
     * given type.
     */
    public final void notifyUpdateDeviceData(int type, Object data){
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.notifyUpdateDeviceData(type, data);
            }
        }
    }

    public final void notifyUpdateDeviceStatus(int type, int status){
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.notifyUpdateDeviceStatus(type, status);
            }
        }
    }

    /**
     * Every listener is told of the timeout, and no argument says which request timed out.
     */
    public final void onResponseTimeout(){
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.onResponseTimeout();
            }
        }
    }

    /**
     * The mac is only logged and passed on. It does not pick a listener, so every registered
     * listener is told, not just the one stored under that address.
     */
    public final void onStopped(String mac) {
        logger.d("LorvevelMmiListenerMgr", "onStopped: "+mac);
        for (LorvevelMmiListener listener: mAddrListenerMap.values()) {
            if (listener!=null) {
                listener.onStopped(mac);
            }
        }
    }

    public final void removeListener(String addr){
        logger.d("LorvevelMmiListenerMgr", "removeListener: tag = "+addr);
        synchronized (this)
        {
            // Removing an address that is not registered does nothing, but "removed" is still
            // logged.
            if ( addr!=null) {
                mAddrListenerMap.remove(addr);
                logger.d("LorvevelMmiListenerMgr","removed");
            }
        }
    }
}
