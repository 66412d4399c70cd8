package com.lorvevel.libfota1568.fota;

import com.lorvevel.libbase.constant.AgentPartnerEnum;

/**
 * Progress and outcome of an update, as the managers report them.
 */
public interface LorvevelFotaListener {
    void onFailed(LorvevelFotaErrorEnum error);

    void onTransferStartNotification();

    void onTransferCompleted();

    void onCompleted();

    void onDeviceRebooted();

    void onRhoCompleted();

    void onRhoNotification();

    void onProgressChanged(int progress, AgentPartnerEnum agentPartner);
}
