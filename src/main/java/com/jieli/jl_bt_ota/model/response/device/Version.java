/*
 * Holds a device firmware version as a 16-bit code plus a dotted four-part name. parse reads the
 * code from two bytes and derives the name from its four nibbles, while toData writes only the
 * code back out.
 */
package com.jieli.jl_bt_ota.model.response.device;

import com.jieli.jl_bt_ota.interfaces.command.IDataOp;
import com.jieli.jl_bt_ota.util.CHexConver;
import com.jieli.jl_bt_ota.util.CommonUtil;

import java.nio.ByteBuffer;

/**
 * 版本号
 */
public class Version implements IDataOp {
    private String versionName;
    private int versionCode;

    /**
     * 获取版本号
     * @return 版本号
     */
    public int getVersionCode() {
        return versionCode;
    }

    /**
     * 获取版本名称
     * @return 版本名称
     */
    public String getVersionName() {
        return versionName;
    }

    @Override
    public int parse(byte[] data) {
        if (null == data || data.length < 2) return 0;
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // ByteBuffer reads big-endian, so bytes 0x12 0x34 give code 0x1234 and name 1.2.3.4. A
        // first byte of 0x80 or more sign-extends the short into a negative code, but the masked
        // nibbles still come out the same.
        versionCode = buffer.getShort();
        int versionNum1 = (versionCode >> 12) & 0x0F;
        int versionNum2 = (versionCode >> 8) & 0x0F;
        int versionNum3 = (versionCode >> 4) & 0x0F;
        int versionNum4 = versionCode & 0x0F;
        versionName = CommonUtil.formatString("%d.%d.%d.%d", versionNum1, versionNum2, versionNum3, versionNum4);
        // This is 2 here, the number of bytes consumed, against 0 for null or short input.
        return buffer.position();
    }

    /**
     * 设置版本号
     *
     * @param versionCode 版本号
     * @return 版本号
     */
    public Version setVersionCode(int versionCode) {
        // Does not recompute versionName; only parse derives the name from the code.
        this.versionCode = versionCode;
        return this;
    }

    /**
     * 设置版本名称
     * @param versionName 版本名称
     * @return 版本号
     */
    public Version setVersionName(String versionName) {
        this.versionName = versionName;
        return this;
    }

    @Override
    public byte[] toData() {
        return CHexConver.int2byte2(versionCode);
    }

    @Override
    public String toString() {
        return "Version{" +
                "versionName='" + versionName + '\'' +
                ", versionCode=" + versionCode +
                '}';
    }
}
