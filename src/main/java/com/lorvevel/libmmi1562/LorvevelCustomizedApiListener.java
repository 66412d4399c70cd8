package com.lorvevel.libmmi1562;

/**
 * Told when a run started by LorvevelMmiMgr.startCustomizedMmiStages stops on a failure or waits in
 * vain for a reply.
 */
public interface LorvevelCustomizedApiListener {
    void onStopped(String stageName);
    void onRspTimeout(String stageName);
}
