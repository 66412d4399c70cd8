/*
 * Holds a single FotaStatus. After the no-argument constructor, getFotaStatus returns null until
 * setFotaStatus is called.
 */
package com.lorvevel.sdk.api.message;

import com.lorvevel.sdk.api.utils.FotaStatus;

/**
 * The FOTA status of the running update.
 */
public class LorvevelOTAInfo {
    private FotaStatus fotaStatus;

    public LorvevelOTAInfo() {
    }

    public FotaStatus getFotaStatus() {
        return fotaStatus;
    }

    public void setFotaStatus(FotaStatus fotaStatus) {
        this.fotaStatus = fotaStatus;
    }
}
