package com.lorvevel.libfota1562;

/** The update's course as the SDK follows it. */
public interface LorvevelFotaExListener1562 {
    void onAgentChannelReceived(boolean isRightSide);

    void onCompleted();

    void onDeviceRebooted();

    void onFailed(int stageEnum, int errorEnum);

    void onProgressChanged(int role, int progress);

    void onTransferCompleted();
}
