/*
 * Decodes the device-info reply into typed fields. parse splits the bytes into LTV records through
 * LtvBean, sets the field that matches each record's type, and returns this. Fields keep their
 * values between calls, so a second parse overwrites only what its own records contain.
 */
package com.jieli.jl_bt_ota.model.response;

import com.jieli.jl_bt_ota.model.base.LtvBean;
import com.jieli.jl_bt_ota.model.response.device.Version;
import com.jieli.jl_bt_ota.util.CHexConver;

import java.util.List;

/**
 * 设备信息: the reply to the target info command, a list of LTV records.
 */
public class TargetInfoResponse {
    public static final int TYPE_VERSION = 1;
    public static final int TYPE_PROJECT_CODE = 2;
    public static final int TYPE_UID = 3;
    public static final int TYPE_PID = 4;
    public static final int TYPE_MANDATORY_UPGRADE = 5;

    private int projectCode;
    private int versionCode;
    private String versionName;
    private int uid;
    private int pid;
    private boolean mandatoryUpgrade;

    /**
     * Reads the records it knows and passes over the others.
     */
    public TargetInfoResponse parse(byte[] data) {
        List<LtvBean> list = LtvBean.parseLTVData(data);
        // Records are applied in order, so when a type repeats, the last record's value wins.
        for (LtvBean bean : list) {
            byte[] value = bean.getData();
            switch (bean.getType()) {
                case TYPE_VERSION: {
                    Version version = new Version();
                    // The version fields change only when Version.parse reports a positive count;
                    // otherwise the earlier values stay.
                    if (version.parse(value) > 0) {
                        versionCode = version.getVersionCode();
                        versionName = version.getVersionName();
                    }
                    break;
                }
                case TYPE_PROJECT_CODE:
                    projectCode = readShort(value);
                    break;
                case TYPE_UID:
                    uid = readShort(value);
                    break;
                case TYPE_PID:
                    pid = readShort(value);
                    break;
                case TYPE_MANDATORY_UPGRADE:
                    // An empty value reads as false; any nonzero first byte reads as true.
                    mandatoryUpgrade = value.length > 0 && value[0] != 0;
                    break;
            }
        }
        return this;
    }

    private static int readShort(byte[] value) {
        // Values shorter than two bytes give 0; bytes after the second are ignored.
        if (value.length < 2) return 0;
        // Reads big-endian and unsigned: bytes 0x12, 0xF4 give (0x12 << 8) | 0xF4 = 4852.
        return (CHexConver.byteToInt(value[0]) << 8) | CHexConver.byteToInt(value[1]);
    }

    public int getProjectCode() {
        return projectCode;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public int getUid() {
        return uid;
    }

    public int getPid() {
        return pid;
    }

    public boolean isMandatoryUpgrade() {
        return mandatoryUpgrade;
    }

    @Override
    public String toString() {
        return "TargetInfoResponse{projectCode=" + projectCode + ", versionCode=" + versionCode
                + ", versionName='" + versionName + "', uid=" + uid + ", pid=" + pid
                + ", mandatoryUpgrade=" + mandatoryUpgrade + '}';
    }
}
