package com.lorvevel.sdk.api.ota;

/**
 * The file-system (ROFS) versions of a device and its partner (null for a single device).
 */
public class RofsInfo {

    private final String rofsVersion;
    private final String partnerRofsVersion;

    public RofsInfo(String rofsVersion, String partnerRofsVersion) {
        this.rofsVersion = rofsVersion;
        this.partnerRofsVersion = partnerRofsVersion;
    }

    public String getRofsVersion() {
        return rofsVersion;
    }

    public String getPartnerRofsVersion() {
        return partnerRofsVersion;
    }
}
