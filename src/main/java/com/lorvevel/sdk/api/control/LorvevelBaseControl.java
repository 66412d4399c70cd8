package com.lorvevel.sdk.api.control;

/**
 * What every control offers: listeners that receive all its change and read events.
 */
public interface LorvevelBaseControl {

    void registerGlobalListener(LorvevelDeviceListener listener);

    void unregisterGlobalListener(LorvevelDeviceListener listener);
}
