/*
 * Holds the settings a subclass fixes at construction; the link type and MTU are final, while the
 * link address and related address can be changed later through updateLinkAddress and
 * setRelatedAddress.
 */
package com.lorvevel.liblinker.model;

import com.lorvevel.liblinker.constant.LinkTypeEnum;

/**
 * Where and how a host links: the device address, the link type and the largest Tx chunk.
 */
public abstract class LinkParam {
    private String mLinkAddress;
    /**
     * Null until setRelatedAddress is called.
     */
    private String mRelatedAddress;
    private final LinkTypeEnum mLinkType;
    private final int mMtu;

    protected LinkParam(String linkAddress, LinkTypeEnum linkType, int mtu) {
        mLinkAddress = linkAddress;
        mLinkType = linkType;
        mMtu = mtu;
    }

    public final String getLinkAddress() {
        return mLinkAddress;
    }

    public final void updateLinkAddress(String linkAddress) {
        mLinkAddress = linkAddress;
    }

    public final String getRelatedAddress() {
        return mRelatedAddress;
    }

    public final void setRelatedAddress(String relatedAddress) {
        mRelatedAddress = relatedAddress;
    }

    public final LinkTypeEnum getLinkType() {
        return mLinkType;
    }

    /**
     * The value the subclass fixed: 2000 from SppLinkParam, 512 from GattLinkParam.
     */
    public final int getMtu() {
        return mMtu;
    }
}
