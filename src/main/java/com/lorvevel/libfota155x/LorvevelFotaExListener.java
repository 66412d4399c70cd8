package com.lorvevel.libfota155x;

/** The update's course as the SDK follows it. */
public interface LorvevelFotaExListener {
    void onAgentChannelReceived(boolean isRightSide);

    void onCompleted();

    void onDeviceRebooted();

    void onFailed(int stageEnum, int errorEnum);

    void onProgressChanged(int role, int progress);

    void onRhoNotification(int state);

    void onTransferCompleted();
}
