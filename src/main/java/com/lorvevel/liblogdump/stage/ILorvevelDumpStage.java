/*
 * The contract LorvevelDumpMgr uses to run, retry and judge each queued dump step.
 */
package com.lorvevel.liblogdump.stage;

/**
 * One step of LorvevelDumpMgr's stage queue: it sends its command and judges the response.
 */
public interface ILorvevelDumpStage {
    void start();

    void stop();

    boolean isStopped();

    /**
     * Takes raceType before packet, while handleResp takes packet before raceType.
     */
    boolean isExpectedResp(int raceId, int raceType, byte[] packet);

    void handleResp(int raceId, byte[] packet, int raceType);

    boolean isRespStatusSuccess();

    boolean doRetry();

    boolean isStopWhenFail();

    boolean isCompleted();

    boolean isErrorOccurred();

    boolean isRetryUpToLimit();

    boolean isCmdQueueEmpty();

    void prePoolCmdQueue();

    void pollCmdQueue();

    int getCompletedTaskCount();

    int getTotalTaskCount();

    byte getStatus();

    byte getRespType();

    String getErrorReason();

    String getSimpleName();
}
