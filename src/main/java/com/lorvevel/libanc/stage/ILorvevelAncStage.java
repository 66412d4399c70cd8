/*
 * Defines what a stage exposes: start and stop it, match and handle a response, report its status
 * and failure rules, drain its command queue, and count tasks done.
 */
package com.lorvevel.libanc.stage;

/**
 * One step of LorvevelAncMgr's stage queue: it sends its command and judges the response.
 */
public interface ILorvevelAncStage {
    void start();

    void stop();

    boolean isStopped();

    boolean isWaitingResp();

    /**
     * Takes raceType before packet, while handleResp takes it last.
     */
    boolean isExpectedResp(int raceId, int raceType, byte[] packet);

    void handleResp(int raceId, byte[] packet, int raceType);

    boolean isRespStatusSuccess();

    boolean doRetry();

    boolean isStopWhenFail();

    boolean isCustomizedStage();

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
