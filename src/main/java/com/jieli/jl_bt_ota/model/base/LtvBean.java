/*
 * Holds one length-type-value record and converts it to and from bytes. parse reads a length byte,
 * then a type field of one byte for version 0 or two bytes for any other version, then the
 * payload, whose size is the length minus the type width. toData writes the same three parts back
 * in that order. parseLTVData reads records one after another from a buffer until one fails to
 * parse. The length counts the type bytes plus the payload, but not the length byte itself.
 */
package com.jieli.jl_bt_ota.model.base;

import com.jieli.jl_bt_ota.interfaces.command.IDataOp;
import com.jieli.jl_bt_ota.util.CHexConver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * LTV格式的数据bean
 */
public class LtvBean implements IDataOp {
    /**
     * The version sets the width of the type field: version 0 uses one byte, and any other value
     * uses two bytes.
     */
    public static final int VERSION_0 = 0;
    public static final int VERSION_1 = 1;
    private final int version;
    /**
     * Covers the type field plus the payload, so a version 0 record with 2 payload bytes has len
     * 3.
     */
    private int len;
    private int type;
    private byte[] data;

    public LtvBean() {
        this(VERSION_0, 0, new byte[0]);
    }

    public LtvBean(int version) {
        this(version, 0, 0, new byte[0]);
    }

    public LtvBean(int len, int type, byte[] data) {
        this(VERSION_0, len, type, data);
    }

    /**
     * Counts one type byte plus the payload, so 3 data bytes give len 4. The record is always
     * version 0, which matches the one-byte type.
     */
    public LtvBean(int type, byte[] data) {
        this(null == data ? 1 : 1 + data.length, type, data);
    }

    public LtvBean(int version, int len, int type, byte[] data) {
        this.version = version;
        this.len = len;
        this.type = type;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    public int getLen() {
        return len;
    }

    public int getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    /**
     * 解析LTV格式 的数据
     *
     * @param data 原始数据
     * @return LtvBean
     */
    public static List<LtvBean> parseLTVData(byte[] data) {
        return parseLTVData(VERSION_0, data);
    }

    /**
     * 解析LTV格式 的数据
     *
     * @param version 版本号
     * @param data 原始数据
     * @return LtvBean
     */
    public static List<LtvBean> parseLTVData(int version, byte[] data) {
        // A buffer of zero or one byte cannot hold a length and a type, so it yields an empty
        // list.
        if (data == null || data.length <= 1) return new ArrayList<>();
        List<LtvBean> list = new ArrayList<>();
        int pos = 0;
        while (pos < data.length) {
            LtvBean bean = new LtvBean(version);
            // Each pass parses one record from the start of the unread bytes; parse returns how
            // many bytes that record used.
            int parseSize = bean.parse(Arrays.copyOfRange(data, pos, data.length));
            // Parsing stops at the first malformed or truncated record. Records read before it are
            // kept and any trailing bytes are dropped.
            if (parseSize <= 0) break;
            pos += parseSize;
            list.add(bean);
        }
        return list;
    }

    @Override
    public int parse(byte[] data) {
        if (null == data || data.length < 1) return 0;
        ByteBuffer bb = ByteBuffer.wrap(data);
        int len = CHexConver.byteToInt(bb.get());
        int lenSkipSize = 1;
        if (version != VERSION_0) {
            lenSkipSize = 2;
        }
        // Rejects a length shorter than the type field or longer than the bytes left. For example,
        // version 0 bytes 03 01 AA BB give len 3 with 3 bytes remaining, type 1, payload AA BB,
        // and return 4.
        if (len < lenSkipSize || len > bb.remaining()) return 0;
        setLen(len);
        if (version == VERSION_0) {
            setType(CHexConver.byteToInt(bb.get()));
        } else {
            // ByteBuffer reads big-endian by default, and the short is signed, so type values
            // above 0x7FFF come out negative.
            setType(bb.getShort());
        }
        // Payload size is len minus the type width: 3 - 1 = 2 in the example above.
        byte[] mData = new byte[len - lenSkipSize];
        bb.get(mData);
        setData(mData);
        // The position is 1 + len here, which is the number of bytes this record used.
        return bb.position();
    }

    public LtvBean setData(byte[] data) {
        this.data = data;
        return LtvBean.this;
    }

    public LtvBean setLen(int len) {
        this.len = len;
        return LtvBean.this;
    }

    public LtvBean setType(int type) {
        this.type = type;
        return LtvBean.this;
    }

    @Override
    public byte[] toData() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            // write(int) keeps only the low eight bits, so len must fit in one byte to survive a
            // round trip.
            byteArrayOutputStream.write(len);
            if (version == VERSION_0) {
                byteArrayOutputStream.write(type);
            } else {
                byteArrayOutputStream.write(CHexConver.int2byte2(type));
            }
            // With null data, only the length and type are written.
            if (null != data) {
                byteArrayOutputStream.write(data);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return byteArrayOutputStream.toByteArray();
    }

    @Override
    public String toString() {
        return "LtvBean{" +
                "len=" + len +
                ", type=" + type +
                ", data=" + CHexConver.byte2HexStr(data) +
                '}';
    }

}
