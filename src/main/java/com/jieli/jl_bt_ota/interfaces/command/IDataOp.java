package com.jieli.jl_bt_ota.interfaces.command;

/**
 * 数据解析与组装
 */
public interface IDataOp {
    /**
     * @return the number of bytes used, 0 when the data does not fit
     */
    int parse(byte[] data);

    byte[] toData();
}
