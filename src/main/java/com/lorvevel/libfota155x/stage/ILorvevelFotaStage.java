package com.lorvevel.libfota155x.stage;

/** One step of an update: the packets it sends and how it reads their answers. */
public interface ILorvevelFotaStage {
    /** Which later stages a compare or erase-status stage found needless. */
    enum SKIP_TYPE {
        None,
        All_stages,
        Erase_stages,
        Compare_stages,
        CompareErase_stages,
        Partner_Erase_stages,
        Single_StateUpdate_stages
    }

    void genRacePackets();

    void parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int packetLength);

    boolean isCompleted();

    boolean isRespStatusSuccess();
}
