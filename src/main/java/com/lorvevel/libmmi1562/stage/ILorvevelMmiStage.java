package com.lorvevel.libmmi1562.stage;

/**
 * What the manager asks of the stage it runs: start it, hand it the replies, and judge the outcome.
 */
public interface ILorvevelMmiStage {
    void start();
    void stop();
    boolean isStopped();
    void pollCmdQueue();
    void prePoolCmdQueue();
    boolean isCmdQueueEmpty();
    boolean isWaitingResp();
    boolean isExpectedResp(int raceId, int raceType, byte[] packet);
    void handleResp(int raceId, byte[] packet, int raceType);
    boolean isRespStatusSuccess();
    boolean isCompleted();
    boolean isErrorOccurred();
    boolean isRetryUpToLimit();
    boolean doRetry();
    boolean isStopWhenFail();
    byte getStatus();
    byte getRespType();
    String getSimpleName();
    String getErrorReason();
    int getCompletedTaskCount();
    int getTotalTaskCount();
}
