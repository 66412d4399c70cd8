package com.lorvevel.sdk.api.ota;

/**
 * The firmware versions a device reports: its own, its partner's (null for a single device), and
 * where known the flash size and whether the file system is ready to be updated.
 */
public class FotaInfo {

    public enum FlashSizeEnum {
        FLASH_2M,
        FLASH_4M
    }

    private final String fwVersion;
    private final String partnerFwVersion;
    private FlashSizeEnum flashSize;
    private boolean readyToUpdateFileSystem;

    public FotaInfo(String fwVersion, String partnerFwVersion) {
        this.fwVersion = fwVersion;
        this.partnerFwVersion = partnerFwVersion;
    }

    public FotaInfo(String fwVersion, String partnerFwVersion, FlashSizeEnum flashSize, boolean readyToUpdateFileSystem) {
        this(fwVersion, partnerFwVersion);
        this.flashSize = flashSize;
        this.readyToUpdateFileSystem = readyToUpdateFileSystem;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public String getPartnerFwVersion() {
        return partnerFwVersion;
    }

    public FlashSizeEnum getFlashSize() {
        return flashSize;
    }

    public boolean isReadyToUpdateFileSystem() {
        return readyToUpdateFileSystem;
    }
}
