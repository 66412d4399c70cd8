package com.lorvevel.libfota1568.fota.stage;

import com.lorvevel.libfota1568.fota.LorvevelFotaErrorEnum;

import java.util.LinkedList;

/**
 * One step of an update as the managers drive it: start it, offer it each reply, and ask whether
 * it is done, failed, or lets later stages be skipped.
 */
public interface ILorvevelFotaStage {
    /**
     * Which group of later stages a finished stage lets the manager drop. The stage that
     * decides holds, per value, the stages it drops (addStageForPartialSkip).
     */
    enum SKIP_TYPE {
        None,
        All_stages,
        Compare_stages,
        Erase_stages,
        Program_stages,
        CompareErase_stages,
        Client_Erase_stages,
        Sinlge_StateUpdate_stages,
        WritePartnerStateCheckIntegrity_stages
    }

    void start();

    void stop();

    boolean isStopped();

    boolean isExpectedResp(int raceId, int raceType);

    boolean handleResp(int raceId, byte[] packet, int raceType);

    boolean isCompleted();

    boolean isErrorOccurred();

    LorvevelFotaErrorEnum getErrorCode();

    boolean isRespStatusSuccess();

    byte getStatus();

    boolean isRetryUpToLimit();

    boolean isCmdQueueEmpty();

    void pollCmdQueue();

    void prePoolCmdQueue();

    int getWaitingRespCount();

    int getCompletedTaskCount();

    int getTotalTaskCount();

    int getRaceID();

    byte getRespType();

    int getRspTimeoutMs();

    SKIP_TYPE getSkipType();

    LinkedList<FotaStage> getStagesForSkip(SKIP_TYPE skipType);
}
