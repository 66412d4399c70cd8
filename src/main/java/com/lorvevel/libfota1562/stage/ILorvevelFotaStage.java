package com.lorvevel.libfota1562.stage;

import com.lorvevel.libbase.RaceCommand.packet.PacketStatusEnum;

/** One step of an update: the packets it sends and how it reads their answers. */
public interface ILorvevelFotaStage {
    void start();

    void genRacePackets();

    PacketStatusEnum parsePayloadAndCheckCompeted(int raceId, byte[] packet, byte status, int raceType);

    boolean isCompleted();

    boolean isErrorOccurred();
}
