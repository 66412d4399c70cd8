package com.lorvevel.sdk;

import android.content.Context;

import androidx.annotation.NonNull;

import com.lorvevel.liblinker.LorvevelLinker;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.device.LorvevelDevice;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;
import com.lorvevel.sdk.api.utils.ChipType;
import com.lorvevel.sdk.api.utils.ConnectionProtocol;
import com.lorvevel.sdk.api.utils.ConnectionUUID;
import com.lorvevel.sdk.api.utils.DeviceType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * We make it like a broadcast receiver. It provides multiple listeners to
 * monitor device connection.
 */
public class LorvevelConnector {

    /**
     * The base value of connection status, do not post this value.
     */
    public static final int CONNECTION_STATUS_BASE = 1000;

    /**
     * Notify SDK is waiting for device connectable.
     */
    public static final int WAITING_CONNECTABLE = 1001;

    /**
     * Notify SDK is connecting.
     */
    public static final int CONNECTING = 1011;

    /**
     * SDK is connected.
     */
    public static final int CONNECTED = 1012;

    /**
     * Notify SDK is disconnecting.
     */
    public static final int DISCONNECTING = 1021;

    /**
     * SDK is disconnected.
     */
    public static final int DISCONNECTED = 1022;

    /**
     * SDK connection error.
     */
    public static final int CONNECTION_ERROR = 1031;

    /**
     * Initialization failed.
     */
    public static final int INITIALIZATION_FAILED = 1032;
    /**
     * Connected device has the wrong role.
     */
    public static final int CONNECTED_WRONG_ROLE = 1033;

    public LorvevelLinker mLorvevelLinker;
    /**
     * Every synchronized block in this class locks this queue, so it is both the listener store
     * and the connection lock. Java monitors are reentrant, which lets the listener-taking connect
     * overloads call the plain ones while already holding it.
     */
    public ConcurrentLinkedQueue mConnectionListeners;
    /**
     * Single per-connect slot: each connect call that takes a listener replaces the previous one.
     * It is notified after the registered listeners.
     */
    public LorvevelConnectionListener mConnectionListener;
    public LorvevelDevice mLorvevelDevice;
    /**
     * Values group by tens: 1001 waiting, 1011/1012 connecting and connected, 1021/1022
     * disconnecting and disconnected, 1031 to 1033 failures. CONNECTION_STATUS_BASE is never
     * posted.
     */
    public int mConnectionStatus = LorvevelConnector.DISCONNECTED;
    public int mSupportedProtocols;
    public LorvevelLogger mLogger = LorvevelLogger.getInstance();
    public LorvevelSDK mSDK;
    public String mLogTag = "LorvevelConnector";
    public boolean mReopenFlag = false;


    public LorvevelConnector(LorvevelSDK sdk, @NonNull Context context){

        mSDK = sdk;

        // The linker receives the SDK's handler, so host callbacks are delivered on whatever
        // thread that handler runs.
        mLorvevelLinker = new LorvevelLinker(context, mSDK.handler);

        mSupportedProtocols = ConnectionProtocol.PROTOCOL_BLE.getValue() | ConnectionProtocol.PROTOCOL_SPP.getValue() | ConnectionProtocol.PROTOCOL_LEA.getValue();

        mConnectionListeners = new ConcurrentLinkedQueue<>();
    }

    /**
     * Drives the initialization chain: host connected, host initialized, chip name, optional NVDM
     * version, device type, optional device role. CONNECTED is posted only at the end of that
     * chain.
     */
    private HostStateListener mHostStateListener = new HostStateListener() {
        @Override
        public void onHostConnected() {
            // Managers and the flow queue are created before the linker is initialized for the
            // target address. This makes them exist before onHostInitialized starts issuing reads.
            mSDK.initManagers();
            mSDK.initFlowQueue();
            mLorvevelLinker.init(mLorvevelDevice.getTargetAddr());
        }

        @Override
        public void onHostInitialized() {
            mLogger.d(mLogTag, "function = onHostInitialized");
            mSDK.getCommonControl().getChipSettings(chipNameListener);
        }

        @Override
        public void onHostWaitingConnectable() {
            postConnectionStatus(LorvevelConnector.this, WAITING_CONNECTABLE);
        }

        @Override
        public void onHostDisconnected() {
            // DISCONNECTED is posted before any reopen, so listeners see it even when the link is
            // about to be reopened.
            postConnectionStatus(LorvevelConnector.this, DISCONNECTED);

                if (mReopenFlag) {
                    mLorvevelLinker.getHost(mLorvevelDevice.getTargetAddr()).reopen();
                } else {
                    // Without reopen, managers are torn down and this connector's host listener is
                    // detached. It is removed under mLogTag, the same key connect registers it
                    // with.
                    mSDK.destroyManagers();
                    if (mLorvevelLinker.getHost(mLorvevelDevice.getTargetAddr()) != null) {
                        mLorvevelLinker.getHost(mLorvevelDevice.getTargetAddr()).removeHostStateListener(mLogTag);
                    }
                }
        }

        @Override
        public void onHostError(int error) {
            mLogger.e(mLogTag, "function = onHostError: " + error);
            // For LEA earbuds, error 3031 does not post CONNECTION_ERROR; the device role is read
            // again instead. While the status is WAITING_CONNECTABLE, even that read is skipped.
            if (mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA && mSDK.mDeviceType == DeviceType.EARBUDS && error == 3031) {
                if (mConnectionStatus != WAITING_CONNECTABLE) {
                    mLogger.d(mLogTag, "state = check device role");
                    mSDK.getCommonControl().getDeviceRole(roleCheckListener);
                } else {
                    mLogger.d(mLogTag, "variable = mCurrentStatus is WAITING_CONNECTABLE");
                }
            } else {
                postConnectionStatus(LorvevelConnector.this, CONNECTION_ERROR);
            }
        }
    };

    // Get chip name
    public LorvevelDeviceListener chipNameListener = new LorvevelDeviceListener() {

        @Override
        public void onChanged(LorvevelStatusCode code, LorvevelBaseMsg msg) {
            // Do nothing
        }

        @Override
        public void onRead(LorvevelStatusCode code, LorvevelBaseMsg msg) {

            if (code == LorvevelStatusCode.STATUS_SUCCESS) {
                // The name is upper-cased, so every match below is case-insensitive. The
                // upper-cased name is kept in extraInfo, which deviceTypeListener checks for
                // "SPEAKER" and "DONGLE".
                String chipName = ((String) msg.getMsgContent()).toUpperCase();
                mSDK.extraInfo = chipName;
                mLogger.d(mLogTag, String.format("variable = ChipName = %s", chipName));
                // Order matters: contains() on a shorter name also matches any longer name that
                // includes it. Each specific test must stay above the broader one, and the
                // startsWith("MT") branch must stay below the narrower MT tests.
                if (chipName.contains("AB1562E")) {
                    mSDK.mChipType = ChipType.AB1562E;
                } else if (chipName.contains("AB1562")) {
                    mSDK.mChipType = ChipType.AB1562;
                } else if ((chipName.startsWith("AB158")) || (chipName.startsWith("MT283"))) {
                    if (chipName.contains("DUAL_CHIP")) {
                        mSDK.mChipType = ChipType.AB158x_DUAL;
                    } else {
                        mSDK.mChipType = ChipType.AB158x;
                    }
                } else if (chipName.startsWith("MT2851")) {
                    mSDK.mChipType = ChipType.AB159x;
                } else if (chipName.contains("AB1565") || chipName.contains("AB1568") || chipName.startsWith("MT")) {
                    if (chipName.contains("AB1565") && chipName.contains("DUAL_CHIP")) {
                        mSDK.mChipType = ChipType.AB1565_DUAL;
                    } else if (chipName.contains("AB1568") && chipName.contains("DUAL_CHIP")) {
                        mSDK.mChipType = ChipType.AB1568_DUAL;
                    } else {
                        mSDK.mChipType = ChipType.AB1568;
                    }
                    // Get NVDM version
                    mSDK.getCommonControl().getNvdmVersion(nvdmVersionListener);
                    return;
                } else if (chipName.startsWith("AB157")) {
                    if (chipName.contains("DUAL_CHIP")) {
                        mSDK.mChipType = ChipType.AB157x_DUAL;
                    } else {
                        mSDK.mChipType = ChipType.AB157x;
                    }
                } else if (chipName.startsWith("AB159")) {
                    mSDK.mChipType = ChipType.AB159x;
                } else {
                    // Any name that matches none of the tests above becomes AB155x.
                    mSDK.mChipType = ChipType.AB155x;
                }

                // Get device type
                mSDK.getCommonControl().getDeviceType(deviceTypeListener);
            } else {
                // Any read failure posts INITIALIZATION_FAILED, then disconnect() posts
                // DISCONNECTING.
                postConnectionStatus(LorvevelConnector.this, INITIALIZATION_FAILED);
                disconnect();
            }
        }
    };

    // Get partner existing status
    public LorvevelDeviceListener partnerExistingListener = new LorvevelDeviceListener() {

        @Override
        public void onChanged(LorvevelStatusCode code, LorvevelBaseMsg msg) {
            // Do nothing
        }

        @Override
        public void onRead(LorvevelStatusCode code, LorvevelBaseMsg msg) {

            if (code == LorvevelStatusCode.STATUS_SUCCESS) {
                // A failed read leaves the partner status untouched and posts nothing.
                mSDK.setIsPartnerExisting((Boolean) msg.getMsgContent());
            }
        }
    };

    // Get device type
    public LorvevelDeviceListener deviceTypeListener = new LorvevelDeviceListener() {

        @Override
        public void onChanged(LorvevelStatusCode code, LorvevelBaseMsg msg) {
            // Do nothing
        }

        @Override
        public void onRead(LorvevelStatusCode code, LorvevelBaseMsg msg) {

            if (code == LorvevelStatusCode.STATUS_SUCCESS) {
                // The chip name overrides the reported device type
                if (mSDK.extraInfo.toUpperCase().contains("SPEAKER")) {
                    mSDK.mDeviceType = DeviceType.SPEAKER;
                } else if (mSDK.extraInfo.toUpperCase().contains("DONGLE")) {
                    mSDK.mDeviceType = DeviceType.DONGLE;
                } else {
                    mSDK.mDeviceType = (DeviceType) msg.getMsgContent();
                }
                mLogger.d(mLogTag, String.format("variable = ChipType = %s; DeviceType = %s", mSDK.getChipType().getName(), mSDK.getDeviceType().getName()));

                // Earbuds over BLE or LEA must pass the role check before CONNECTED is posted. The
                // chain continues in deviceRoleListener.
                if (mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA || mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE) {

                    if (mSDK.mDeviceType == DeviceType.EARBUDS) {
                        // Get device role
                        mSDK.getCommonControl().getDeviceRole(deviceRoleListener);
                        return;
                    }
                }


                // The flag is set before CONNECTED is posted, so listeners reacting to CONNECTED
                // already see the chip as initialized.
                mSDK.chipInitialized = true;
                postConnectionStatus(LorvevelConnector.this, CONNECTED);

                // Get audio path capability
                if (mSDK.getLorvevelDeviceControl() != null) {
                    // Only these chip types are asked for audio feature capability. The _V3 types
                    // exist only after the NVDM version step.
                    switch (mSDK.mChipType) {
                        case AB1568_V3:
                        case AB1565_DUAL_V3:
                        case AB1568_DUAL_V3:
                        case AB158x:
                        case AB158x_DUAL:
                        case AB157x:
                        case AB157x_DUAL:
                        case AB159x:
                            mSDK.getLorvevelDeviceControl().getAudioFeatureCapability(null);
                            break;
                        default:
                            break;
                    }

                    // Get partner existing status
                    mSDK.getLorvevelDeviceControl().getTwsConnectStatus(partnerExistingListener);
                }
            } else {
                postConnectionStatus(LorvevelConnector.this, INITIALIZATION_FAILED);
                disconnect();
            }
        }
    };

    // Get device role
    public LorvevelDeviceListener deviceRoleListener = new LorvevelDeviceListener() {

        @Override
        public void onChanged(LorvevelStatusCode code, LorvevelBaseMsg msg) {
            // Do nothing
        }

        @Override
        public void onRead(LorvevelStatusCode code, LorvevelBaseMsg msg) {

            if (code == LorvevelStatusCode.STATUS_SUCCESS) {
                byte role = (byte) msg.getMsgContent();
                mLogger.d(mLogTag, String.format("variable = Role (%d)", role));

                // Set the role index
                mSDK.setDeviceRoleIndex(role);

                // Check if the role is 0x40 (hard code)
                if (role == (byte) 64) {
                    mSDK.chipInitialized = true;
                    postConnectionStatus(LorvevelConnector.this, CONNECTED);

                    // Get audio path capability
                    if (mSDK.getLorvevelDeviceControl() != null) {
                        switch (mSDK.mChipType) {
                            case AB1568_V3:
                            case AB1565_DUAL_V3:
                            case AB1568_DUAL_V3:
                            case AB158x:
                            case AB158x_DUAL:
                            case AB157x:
                            case AB157x_DUAL:
                            case AB159x:
                                mSDK.getLorvevelDeviceControl().getAudioFeatureCapability(null);
                                break;
                            default:
                                break;
                        }

                        // Get partner existing status
                        mSDK.getLorvevelDeviceControl().getTwsConnectStatus(partnerExistingListener);
                    }
                } else {

                    postConnectionStatus(LorvevelConnector.this, CONNECTED_WRONG_ROLE);
                    disconnect();
                }
            } else {

                postConnectionStatus(LorvevelConnector.this, CONNECTED_WRONG_ROLE);
                disconnect();
            }
        }
    };

    // Check device role
    public LorvevelDeviceListener roleCheckListener = new LorvevelDeviceListener() {

        @Override
        public void onChanged(LorvevelStatusCode code, LorvevelBaseMsg msg) {
            // Do nothing
        }

        @Override
        public void onRead(LorvevelStatusCode code, LorvevelBaseMsg msg) {

            if (code == LorvevelStatusCode.STATUS_SUCCESS) {
                byte role = (byte) msg.getMsgContent();
                mLogger.d(mLogTag, String.format("variable = Role (%d)", role));

                // Set the role index
                mSDK.setDeviceRoleIndex(role);

                // Check if the role is 0x40 (hard code)
                if (role != (byte) 64) {
                    postConnectionStatus(LorvevelConnector.this, CONNECTED_WRONG_ROLE);
                    disconnect();
                }
            } else {
                postConnectionStatus(LorvevelConnector.this, CONNECTED_WRONG_ROLE);
                disconnect();
            }
        }
    };

    // Get NVDM version
    public LorvevelDeviceListener nvdmVersionListener = new LorvevelDeviceListener() {

        @Override
        public void onChanged(LorvevelStatusCode code, LorvevelBaseMsg msg) {
            // Do nothing
        }

        @Override
        public void onRead(LorvevelStatusCode code, LorvevelBaseMsg msg) {

            if (code == LorvevelStatusCode.STATUS_SUCCESS) {
                // The byte is signed, so a raw value of 0x80 or above compares as negative here
                // and leaves the chip type unchanged.
                byte version = (byte) msg.getMsgContent();
                mLogger.d(mLogTag, String.format("variable = NvdmVersion: %s", version));

                // Only the three types set by the early-return branch of chipNameListener are
                // raised. For example, version 2 turns AB1568 into AB1568_V3, while version 1
                // keeps AB1568.
                if (version > 1) {
                    if (mSDK.mChipType == ChipType.AB1568) {
                        mSDK.mChipType = ChipType.AB1568_V3;
                    } else if (mSDK.mChipType == ChipType.AB1565_DUAL) {
                        mSDK.mChipType = ChipType.AB1565_DUAL_V3;
                    } else if (mSDK.mChipType == ChipType.AB1568_DUAL) {
                        mSDK.mChipType = ChipType.AB1568_DUAL_V3;
                    }
                }

                // Get device type
                mSDK.getCommonControl().getDeviceType(deviceTypeListener);
            } else {
                postConnectionStatus(LorvevelConnector.this, INITIALIZATION_FAILED);
                disconnect();
            }
        }
    };

    /**
     * Initiate a connection to the specified device.
     *
     * @param device
     * the {@link LorvevelDevice} to be connected
     */
    public final void connect(@NonNull LorvevelDevice device) {

        mLogger.d(mLogTag, "function = connect(): " + device.getTargetAddr());

        synchronized (mConnectionListeners) {

            // CONNECTING is posted before mLorvevelDevice is replaced, so a listener calling
            // getDevice() during this event still gets the previous device.
            notifyConnectionStatus(CONNECTING);

            // Set current device to global variable
            mLorvevelDevice = device;



            // The key mLogTag is what onHostDisconnected later uses to remove this listener from
            // the host.
            HashMap<String, HostStateListener> map = new HashMap<>();
            map.put(mLogTag, mHostStateListener);

            AbstractHost host = null;

            if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE ||
                    device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
                mLogger.d(mLogTag, "state = " + device.getPreferredProtocol().getName());
                GattLinkParam param = new GattLinkParam(mLorvevelDevice.getTargetAddr());
                param.setRelatedAddress(mLorvevelDevice.getRelatedDeviceMAC());
                host = mLorvevelLinker.connect(param, map);

            } else {
                mLogger.d(mLogTag, "state = PROTOCOL_SPP");
                SppLinkParam param = new SppLinkParam(mLorvevelDevice.getTargetAddr());
                host = mLorvevelLinker.connect(param, map);
            }

            if (host != null) {
                // Each new connect clears the host's reopen flag. Reopening after a disconnect is
                // governed by mReopenFlag in onHostDisconnected.
                host.setReopenFlag(false);
            }
        }
    }

    /**
     * Initiate a connection to the specified device with customized UUID.
     *
     * @param device
     * the {@link LorvevelDevice} to be connected.
     *
     * @param uuid
     * the {@link ConnectionUUID} object for specifying the UUID.
     */
    public final void connect(@NonNull LorvevelDevice device, @NonNull ConnectionUUID uuid) {

        mLogger.d(mLogTag, "function = connect(): " + device.getTargetAddr());

        synchronized (mConnectionListeners) {

            notifyConnectionStatus(CONNECTING);

            // Set current device to global variable
            mLorvevelDevice = device;



            HashMap<String, HostStateListener> map = new HashMap<>();
            map.put(mLogTag, mHostStateListener);

            AbstractHost host = null;

            if (device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE ||
                    device.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA) {
                mLogger.d(mLogTag, "state = " + device.getPreferredProtocol().getName());
                // A missing UUID ends the call with only a log entry. By then CONNECTING has been
                // posted and mLorvevelDevice replaced, and no further status is posted.
                if (uuid.getBleServiceUUID() == null) {
                    mLogger.d(mLogTag, "error = BLE Service UUID is null");
                    return;
                }

                if (uuid.getBleTxUUID() == null) {
                    mLogger.d(mLogTag, "error = BLE Tx UUID is null");
                    return;
                }

                if (uuid.getBleRxUUID() == null) {
                    mLogger.d(mLogTag, "error = BLE Rx UUID is null");
                    return;
                }

                GattLinkParam param = new GattLinkParam(mLorvevelDevice.getTargetAddr(), uuid.getBleServiceUUID(), uuid.getBleTxUUID(), uuid.getBleRxUUID());
                param.setRelatedAddress(mLorvevelDevice.getRelatedDeviceMAC());
                host = mLorvevelLinker.connect(param, map);

            } else {
                mLogger.d(mLogTag, "state = PROTOCOL_SPP");
                if (uuid.getSppUUID() == null) {
                    mLogger.d(mLogTag, "error = SPP UUID is null");
                    return;
                }

                SppLinkParam param = new SppLinkParam(mLorvevelDevice.getTargetAddr(), uuid.getSppUUID());
                host = mLorvevelLinker.connect(param, map);
            }

            if (host != null) {
                host.setReopenFlag(false);
            }
        }
    }

    /**
     * Initiate a connection to the specified device and specifies an implementation of
     * {@link LorvevelConnectionListener}.
     * <p>
     * This is a convenience method for synchronizing registering of listener and issuing of connect,
     * which is useful especially when you are connecting remote device automatically in your activity.
     * </p>
     *
     * @param device
     * the {@link LorvevelDevice} to be connected.
     *
     * @param connectionListener
     * the implementation to receive {@link LorvevelConnectionListener#onStatusChanged(int)} event
     * after this method returns.
     */
    public final void connect(@NonNull LorvevelDevice device, @NonNull LorvevelConnectionListener connectionListener) {

        mLogger.d(mLogTag, "function = connect(): " + device.getTargetAddr());

        synchronized (mConnectionListeners) {
            // The listener is set under the lock before connecting, so it receives the CONNECTING
            // event posted by connect(device).
            mConnectionListener = connectionListener;
            connect(device);
        }
    }

    /**
     * Initiate a connection to the specified device with customized UUID, and also specifies an
     * implementation of {@link LorvevelConnectionListener}.
     * <p>
     * This is a convenience method for synchronizing registering of listener and issuing of connect,
     * which is useful especially when you are connecting remote device automatically in your activity.
     * </p>
     *
     * @param device
     * the {@link LorvevelDevice} to be connected.
     *
     * @param uuid
     * the {@link ConnectionUUID} object for specifying the UUID.
     *
     * @param connectionListener
     * the implementation to receive {@link LorvevelConnectionListener#onStatusChanged(int)} event
     * after this method returns.
     */
    public final void connect(@NonNull LorvevelDevice device, @NonNull ConnectionUUID uuid, @NonNull LorvevelConnectionListener connectionListener) {

        mLogger.d(mLogTag, "function = connect(): " + device.getTargetAddr());

        synchronized (mConnectionListeners) {
            mConnectionListener = connectionListener;
            connect(device, uuid);
        }
    }

    /**
     * Notify connection status.
     *
     * @param status the current status.
     */
    private void notifyConnectionStatus(int status) {

        mLogger.d(mLogTag, "function = notifyConnectionStatus: " + status);

        // The status is stored before the lock is taken, so it is updated even while another
        // thread holds the lock.
        mConnectionStatus = status;

        synchronized (mConnectionListeners) {

            // The queue's iterator is weakly consistent, so a listener that registers or
            // unregisters during this loop does not throw.
            for (Iterator iterator = mConnectionListeners.iterator(); iterator.hasNext(); ) {

                LorvevelConnectionListener list = (LorvevelConnectionListener) iterator.next();
                list.onStatusChanged(status);
            }

            // A local copy is used because destroy() nulls the field without taking the lock.
            LorvevelConnectionListener connectionListener = mConnectionListener;
            if (connectionListener != null) {

                connectionListener.onStatusChanged(status);
            }
        }
    }

    /**
     * Interface definition for a callback to be invoked when there has been an connection changes.
     * The connection and disconnection process runs asynchronously.
     */
    public interface LorvevelConnectionListener {

        /**
         * Called when there is a connection event.
         *
         * @param status the current status.
         */
        void onStatusChanged(int status);

        void onDataReceived(LorvevelBaseMsg msg);
    }

    /**
     * Check server status and role.
     */
    public void checkDeviceRole() {

        mLogger.e(mLogTag, "function = checkDeviceRole");

        // Does nothing unless the device is BLE or LEA earbuds. It requires a prior connect, since
        // mLorvevelDevice is dereferenced.
        if ((mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_LEA || mLorvevelDevice.getPreferredProtocol() == ConnectionProtocol.PROTOCOL_BLE) &&
                mSDK.mDeviceType == DeviceType.EARBUDS) {
            // Get device role
            mLogger.d(mLogTag, "state = check device role");
            mSDK.getCommonControl().getDeviceRole(roleCheckListener);
        }
    }

    /**
     * Release all resources.
     */
    public final void destroy() {

        mLogger.d(mLogTag, "function = destroy()");

        // No status is posted here; listeners are dropped without seeing a final event.
        mConnectionListener = null;

        synchronized (mConnectionListeners) {
            mConnectionListeners.clear();
        }

        mLorvevelLinker.releaseAllResource();
    }

    /**
     * Disconnect from the connected device.
     */
    public final void disconnect() {

        mLogger.d(mLogTag, "function = disconnect()");

        synchronized (mConnectionListeners) {

            // mLorvevelDevice is never cleared, so after one connect this always targets the most
            // recent address.
            if (mLorvevelDevice != null) {

                notifyConnectionStatus(DISCONNECTING);

                mLorvevelLinker.disconnect(mLorvevelDevice.getTargetAddr());

            } else {

                mLogger.d(mLogTag, "state = mLorvevelDevice is null");
            }
        }
    }

    public final LorvevelLinker getLorvevelLinker() {
        return mLorvevelLinker;
    }

    /**
     * Return the {@link LorvevelDevice} object we are connecting to.
     *
     * @return the connected {@link LorvevelDevice} object, or NULL if we are not connected.
     */
    public final LorvevelDevice getDevice() {

        return mLorvevelDevice;
    }

    /**
     * Return the connection protocols supported
     *
     * @return the connection protocol
     */
    public final int getSupportedProtocols() {

        return mSupportedProtocols;
    }

    /**
     * Checks whether the given connection protocol is supported
     *
     * @return true if the given connection protocol is supported
     */
    public final boolean isProtocolSupported(@NonNull ConnectionProtocol protocol) {

        // Protocols are bit flags. The constructor enables BLE, SPP and LEA, so any protocol whose
        // bit overlaps that mask returns true.
        return (protocol.getValue() & mSupportedProtocols) != 0;
    }

    /**
     * Register the given {@link LorvevelConnectionListener} so we will receive all the device connection
     * events.
     * <p>
     * Call this method if you want to receive global connection events all the times.
     * </p>
     *
     * @param listener the {@link LorvevelConnectionListener} implementation to receive all the connection events.
     *
     * @see #unregisterConnectionListener(LorvevelConnectionListener)
     * @see #connect(LorvevelDevice, LorvevelConnectionListener)
     */
    public final void registerConnectionListener(@NonNull LorvevelConnectionListener listener) {

        mLogger.d(mLogTag, "function = registerConnectionListener()");

        synchronized (mConnectionListeners) {

            // Duplicate registrations are ignored, so each listener is notified at most once per
            // status.
            if (!mConnectionListeners.contains(listener)) {

                mConnectionListeners.add(listener);
            }
        }
    }

    /**
     * Un-register the given {@link LorvevelConnectionListener} so we will not receive the device connection
     * events anymore.
     * <p>
     * When an activity is paused or destroyed, please must call this method!!
     * </p>
     *
     * @param listener the {@link LorvevelConnectionListener} implementation.
     *
     * @see #registerConnectionListener(LorvevelConnectionListener)
     */
    public final void unregisterConnectionListener(@NonNull LorvevelConnectionListener listener) {

        mLogger.d(mLogTag, "function = unregisterConnectionListener()");

        synchronized (mConnectionListeners) {

            if (mConnectionListeners.contains(listener)) {

                mConnectionListeners.remove(listener);
            }
        }
    }

    public final void setReopenFlag(boolean reopenFlag) {
        mReopenFlag = reopenFlag;
    }

    /**
     * Static entry point the anonymous listeners use to post status on the given connector.
     */
    public static void postConnectionStatus(LorvevelConnector connector, int status) {
        connector.notifyConnectionStatus(status);
    }
}
