package com.lorvevel.liblinker.model;

import com.lorvevel.liblinker.constant.LinkTypeEnum;
import com.lorvevel.liblinker.constant.UuidTable;

import java.util.UUID;

public class GattLinkParam extends LinkParam {
    /** The MTU requested after connecting; writes shrink to the granted MTU less 3. */
    private static final int GATT_MTU = 512;

    /** Values of BluetoothDevice.TRANSPORT_AUTO, TRANSPORT_BREDR and TRANSPORT_LE. */
    public enum TransportEnum {
        AUTO(0),
        BREDR(1),
        LE(2);

        private final int mValue;

        TransportEnum(int value) {
            mValue = value;
        }

        public final int getValue() {
            return mValue;
        }
    }

    private final UUID mServiceUUID;
    private final UUID mTxUUID;
    private final UUID mRxUUID;
    private TransportEnum mTargetTransport = TransportEnum.LE;
    private int mConnPriority = 0;
    private byte[] mScanRecord;

    public GattLinkParam(String linkAddress) {
        this(linkAddress, UuidTable.LORVEVEL_GATT_SERVICE_UUID, UuidTable.LORVEVEL_GATT_TX_UUID,
                UuidTable.LORVEVEL_GATT_RX_UUID);
    }

    public GattLinkParam(String linkAddress, UUID serviceUUID, UUID txUUID, UUID rxUUID) {
        super(linkAddress, LinkTypeEnum.GATT_LE, GATT_MTU);
        mServiceUUID = serviceUUID;
        mTxUUID = txUUID;
        mRxUUID = rxUUID;
    }

    public final UUID getServiceUUID() {
        return mServiceUUID;
    }

    public final UUID getTxUUID() {
        return mTxUUID;
    }

    public final UUID getRxUUID() {
        return mRxUUID;
    }

    public final TransportEnum getTargetTransport() {
        return mTargetTransport;
    }

    /** A priority above 0 is requested when the link initialises. */
    public final int getConnPriority() {
        return mConnPriority;
    }

    /** The advertisement a scan may match instead of the address; null matches none. */
    public final byte[] getScanRecord() {
        return mScanRecord;
    }
}
