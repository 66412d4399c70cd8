package com.lorvevel.libpeq.stage;

/**
 * One step of LorvevelPeqMgr's stage queue.
 */
public interface IPeqStage {
    /** Builds the stage's command and hands it to the host's scheduler. */
    void sendCmd();

    boolean isWaitingResp();

    /** Offers a packet from the device; id and type are its race id and race type. */
    void handleRespOrInd(int id, byte[] packet, byte type);

    boolean isCompleted();

    boolean isError();

    /** Sends the command again if retries are left. */
    boolean doRetry();

    String getSimpleName();
}
