package com.lorvevel.liblinker.model;

import com.lorvevel.liblinker.constant.LinkTypeEnum;
import com.lorvevel.liblinker.constant.UuidTable;

import java.util.UUID;

public class SppLinkParam extends LinkParam {
    /** RACE packets are at most 2000 bytes, so one SPP write carries a whole packet. */
    private static final int SPP_MTU = 2000;
    private final UUID mSppUUID;

    public SppLinkParam(String linkAddress) {
        this(linkAddress, UuidTable.LORVEVEL_SPP_UUID);
    }

    public SppLinkParam(String linkAddress, UUID sppUUID) {
        super(linkAddress, LinkTypeEnum.SPP, SPP_MTU);
        mSppUUID = sppUUID;
    }

    public final UUID getSppUUID() {
        return mSppUUID;
    }
}
