package com.lorvevel.liblinker.host;

/**
 * Receives each packet the host parsed; returning true claims the packet so no later listener
 * sees it.
 */
public interface HostDataListener {
    boolean onHostPacketReceived(byte[] packet);

    void onHostScheduleTimeout(TxScheduler.ITxScheduledData txData);
}
