/*
 * Manages Bluetooth links to remote devices by address. connect validates the address, obtains the
 * BluetoothManager and adapter, asks for an LE Audio profile proxy on Android 13 and newer, then
 * creates or reuses a GeneralHost, registers the caller's state listeners and opens the host's
 * bus. Most other public methods look the host up by address and forward to it, returning false,
 * null or UNKNOWN when the address is invalid or has no host. The LE Audio proxy arrives
 * asynchronously through LEAProfileServiceListener into mBluetoothProfileLEA, which
 * getLEADeviceAddress and isLEAConnected read. mBluetoothAdapter and mLeaProfileServiceListener
 * are assigned only inside connect, so isLEAConnected relies on an earlier connect call.
 */
package com.lorvevel.liblinker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothLeAudio;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.lorvevel.liblinker.constant.LinkTypeEnum;
import com.lorvevel.liblinker.host.AbstractHost;
import com.lorvevel.liblinker.host.GeneralHost;
import com.lorvevel.liblinker.host.HostStateListener;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.model.SppLinkParam;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Keeps one host per Bluetooth address in mNameHostMap. connect, disconnect and releaseAllResource
 * hold mConnectionLock, while send holds the map's own monitor instead.
 */
public class LorvevelLinker  {

    /**
     * Passed to every GeneralHost that connect creates.
     */
    public Handler mHandler;
    /**
     * Used for the system service lookup, permission checks and proxy requests, and given to each
     * new host.
     */
    private final Context     mCtx;
    private LorvevelLogger gLogger;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Stays null until onServiceConnected stores a proxy with BLUETOOTH_CONNECT granted. It is
     * cleared again when the service disconnects or in releaseAllResource, and while it is null,
     * connect asks for the proxy again.
     */
    private BluetoothLeAudio mBluetoothProfileLEA = null;
    /**
     * A new instance is created by each connect on API 33+ that finds no proxy stored.
     */
    private LEAProfileServiceListener      mLeaProfileServiceListener;

    /**
     * Receives the LE Audio proxy callbacks. Its constructor is private, so only the enclosing
     * linker creates it.
     */
    public class LEAProfileServiceListener implements BluetoothProfile.ServiceListener {

        private LEAProfileServiceListener() {
        }

        @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
        @Override
        public final void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Callbacks for any other profile id are ignored.
            if (profile == LE_AUDIO) {
                // getConnectedDevices needs BLUETOOTH_CONNECT. Without it the proxy is closed at
                // once and the field stays null, so the next connect requests it again.
                if (ContextCompat.checkSelfPermission(getLinkerContext(LorvevelLinker.this), android.Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    setLeaProfile(LorvevelLinker.this, (BluetoothLeAudio) proxy);
                    List<BluetoothDevice> devices = getLeaProfile(LorvevelLinker.this).getConnectedDevices();
                    for (int i = 0, len = devices.size(); i < len; i++) {
                        // Only logs each connected LE Audio address; nothing is stored per device.
                        getLogger(LorvevelLinker.this).d(TAG, "LEA_ADDR="+devices.get(i).getAddress());
                    }
                } else {
                    mBluetoothAdapter.closeProfileProxy(profile, proxy);
                }
            }
        }

        @Override
        public final void onServiceDisconnected(int profile) {
            if (profile == LE_AUDIO) {
                // Nulling the field lets connect or isLEAConnected request a fresh proxy.
                setLeaProfile(LorvevelLinker.this, null);
            }
        }
    }

    /**
     * Keyed by the address string from linkParam.getLinkAddress(). Entries are added only by
     * connect and removed only by releaseResource and releaseAllResource. The lookup-only methods
     * read it without mConnectionLock.
     */
    private HashMap<String, AbstractHost> mNameHostMap;
    private final Object          mConnectionLock = new Object();

    private static final String TAG = LorvevelLinker.class.getSimpleName();

    /** For callers without a handler of their own: callbacks are posted to the main thread. */
    public LorvevelLinker(Context ctx) {
        this(ctx, new Handler(ctx.getMainLooper()));
    }

    /**
     * Bluetooth objects are not fetched here; the map starts empty and the manager and adapter are
     * obtained on the first connect.
     */
    public LorvevelLinker(Context ctx, Handler handler) {
        mHandler = handler;
        gLogger = LorvevelLogger.getInstance();
        gLogger.d(TAG, "variable = Ver:5.9.0.3");
        mCtx = ctx;
        mNameHostMap = new HashMap<String, AbstractHost>();
    }

    /**
     * Does not validate the address. It returns false and logs when no host exists, otherwise
     * whatever the host's addHostStateListener returns.
     */
    public final boolean addHostListener(String bdaddr, String listenerID, HostStateListener listener) {
        AbstractHost host = mNameHostMap.get(bdaddr);

        if (host != null) {
            return host.addHostStateListener(listenerID, listener);
        }

        gLogger.e(TAG, "error = not a connected device: " + bdaddr);

        return false;
    }

    /**
     * Does nothing when no host exists for the address.
     */
    public final void changeTransport(String bdaddr, AbstractTransport.Type type) {
        AbstractHost host = mNameHostMap.get(bdaddr);

        if (host != null) {
            host.changeTransport(type);
        }
    }

    /**
     * Casts to LinkParam to reach the private connect, so only SPP and GATT parameters reach it
     * from outside.
     */
    public final GeneralHost connect(SppLinkParam sppLinkParam, HashMap<String, HostStateListener> hostListeners) {
        return connect((LinkParam) sppLinkParam, hostListeners);
    }

    public final GeneralHost connect(GattLinkParam gattLinkParam, HashMap<String, HostStateListener> hostListeners) {
        return connect((LinkParam) gattLinkParam, hostListeners);
    }

    /**
     * Returns null for an invalid address or a missing manager, adapter or device. An already
     * opened host is returned untouched. Otherwise listeners are added, the link parameters are
     * updated, the bus is opened and the reopen flag is set, and the host is returned whatever
     * openBus reports.
     */
    private GeneralHost connect(LinkParam linkParam, HashMap<String, HostStateListener> hostListeners) {
        gLogger.d(TAG, "function = connect(), variable = bdAddr: " + linkParam.getLinkAddress() + "; linkType: " + linkParam.getLinkType());
        AbstractHost host = null;

        synchronized (mConnectionLock) {
            String bdAddr = linkParam.getLinkAddress();

            // checkBluetoothAddress accepts only the colon-separated form with uppercase hex, so
            // "aa:bb:cc:dd:ee:ff" fails and connect returns null.
            if (BluetoothAdapter.checkBluetoothAddress(bdAddr)) {
                // The manager is cached after the first successful lookup, but the adapter is
                // fetched again on every connect.
                if (mBluetoothManager == null) {
                    mBluetoothManager = (BluetoothManager) mCtx.getSystemService(Context.BLUETOOTH_SERVICE);

                    if (mBluetoothManager == null) {
                        gLogger.e(TAG, "error = cannot obtain BluetoothManager.");
                        return null;
                    }
                }

                mBluetoothAdapter = mBluetoothManager.getAdapter();

                if (mBluetoothAdapter == null) {
                    gLogger.e(TAG, "error = cannot obtain a BluetoothAdapter.");
                    return null;
                }

                // The proxy request is asynchronous, so mBluetoothProfileLEA can still be null
                // when connect returns.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                    if (mBluetoothProfileLEA == null) {
                        mLeaProfileServiceListener = new LEAProfileServiceListener();
                        mBluetoothAdapter.getProfileProxy(mCtx, mLeaProfileServiceListener, LE_AUDIO);
                    }
                }

                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(bdAddr);

                if (device == null) {
                    gLogger.e(TAG, "error = device not found.");
                    return null;
                }

                // An existing host that is not opened is reused rather than replaced, so its
                // listeners and queues carry over.
                host = mNameHostMap.get(bdAddr);

                if (host == null) {
                    gLogger.d(TAG, "state = create a new host");
                    host = new GeneralHost(mCtx, linkParam, mHandler);
                    mNameHostMap.put(bdAddr, host);
                    gLogger.d(TAG, "mNameHostMap cnt:"+mNameHostMap.entrySet().size());
                } else if (host != null && host.isOpened()) {
                    gLogger.d(TAG, "state = device is already connected: " + bdAddr);
                    return (GeneralHost) host;
                }

                // hostListeners must be non-null; an empty map adds nothing. Each key becomes the
                // listener ID.
                for (Iterator i = hostListeners.entrySet().iterator(); i.hasNext();) {
                    Map.Entry hostListener = (Map.Entry) i.next();
                    host.addHostStateListener((String) hostListener.getKey(), (HostStateListener) hostListener.getValue());
                }

                // Applied before openBus so the host opens with this call's parameters and logger.
                host.updateLinkParam(linkParam);
                host.openBus();
                // The host is in the map at this point, which the private setReopenFlag requires.
                // disconnect sets the flag back to false.
                setReopenFlag(bdAddr, true);
                return (GeneralHost) host;
            } else {
                gLogger.e(TAG, "error = not a valid Bluetooth address: " + bdAddr);
            }

            // Reached only when the address check fails.
            return null;
        }
    }

    /**
     * These static accessors let the inner listener reach the linker's fields through
     * LorvevelLinker.this.
     */
    public static Context getLinkerContext(LorvevelLinker lorvevelLinker){
        return lorvevelLinker.mCtx;
    }

    public static BluetoothLeAudio getLeaProfile(LorvevelLinker lorvevelLinker){
        return lorvevelLinker.mBluetoothProfileLEA;

    }
    /**
     * Returns the value it was given.
     */
    public static BluetoothLeAudio setLeaProfile(LorvevelLinker lorvevelLinker, BluetoothLeAudio bluetoothLeAudio){
        lorvevelLinker.mBluetoothProfileLEA = bluetoothLeAudio;
        return bluetoothLeAudio;
    }

    public static LorvevelLogger getLogger(LorvevelLinker lorvevelLinker){
        return lorvevelLinker.gLogger;
    }

    /**
     * Clears the reopen flag before closeBus and returns closeBus's result. The host stays in the
     * map, so a later connect reuses it.
     */
    public final boolean disconnect(String bdaddr) {
        synchronized (mConnectionLock) {
            if (BluetoothAdapter.checkBluetoothAddress(bdaddr)) {
                if (!mNameHostMap.containsKey(bdaddr)) {
                    gLogger.e(TAG, "error = not a connected device: " + bdaddr);
                    return false;
                }

                setReopenFlag(bdaddr, false);
                return mNameHostMap.get(bdaddr).closeBus();
            } else {
                gLogger.e(TAG, "error = not a valid Bluetooth address: " + bdaddr);
            }

            return false;
        }
    }

    public final Context getContext() {
        return mCtx;
    }

    /**
     * Unvalidated lookup; returns null for an unknown address.
     */
    public final AbstractHost getHost(String bdaddr) {
        return mNameHostMap.get(bdaddr);
    }

    /**
     * Returns null without BLUETOOTH_CONNECT, without a proxy, or when no device is connected, so
     * it never returns an empty array. The size comes from one getConnectedDevices call, and
     * position m is filled from the m-th device of a further call.
     */
    public final String[] getLEADeviceAddress() {
        String[] addressList;

        gLogger.d(TAG, "function = getLEADeviceAddress()");
        if (ContextCompat.checkSelfPermission(mCtx, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        if (mBluetoothProfileLEA != null && mBluetoothProfileLEA.getConnectedDevices().size() != 0) {
            addressList = new String[mBluetoothProfileLEA.getConnectedDevices().size()];

            for (int m = 0; m < addressList.length; m++) {
                addressList[m] = mBluetoothProfileLEA.getConnectedDevices().get(m).getAddress();
            }

            return addressList;
        } else {
            gLogger.d(TAG, "warning = getLEADeviceAdddress() return null");
            return null;
        }
    }

    /**
     * Reports the type of the LinkParam last applied to the host, which is the one from the most
     * recent connect that was not short-circuited.
     */
    public final LinkTypeEnum getLinkType(String bdAddr) {
        AbstractHost host = mNameHostMap.get(bdAddr);

        return host == null ? LinkTypeEnum.UNKNOWN : host.getLinkParam().getLinkType();
    }

    /**
     * Forwards to the host's init only when the address is valid and a host exists for it.
     */
    public final boolean init(String bdAddr) {
        if (BluetoothAdapter.checkBluetoothAddress(bdAddr)) {
            if (!mNameHostMap.containsKey(bdAddr)) {
                gLogger.e(TAG, "error = not a connected device: " + bdAddr);
                return false;
            }

            return mNameHostMap.get(bdAddr).init();
        } else {
            gLogger.e(TAG, "error = not a valid Bluetooth address: " + bdAddr);
            return false;
        }
    }

    /**
     * Returns the host's isOpened(), which is queried twice, once for the log line and once for
     * the result.
     */
    public final boolean isConnected(String bdAddr) {
        if (BluetoothAdapter.checkBluetoothAddress(bdAddr)) {
            if (!mNameHostMap.containsKey(bdAddr)) {
                gLogger.e(TAG, "error = not a connected device: " + bdAddr);
                return false;
            }

            gLogger.d(TAG, bdAddr + " isOpened() = " + mNameHostMap.get(bdAddr).isOpened());
            return mNameHostMap.get(bdAddr).isOpened();
        } else {
            gLogger.e(TAG, "error = not a valid Bluetooth address: " + bdAddr);
            return false;
        }
    }

    /**
     * When no proxy is stored, this asks for one again and returns false, so a later call can
     * succeed after onServiceConnected. It returns true only when the proxy reports
     * STATE_CONNECTED for the device.
     */
    public boolean isLEAConnected(String bdaddr) {
        if (mBluetoothProfileLEA == null) {
            mBluetoothAdapter.getProfileProxy(mCtx, mLeaProfileServiceListener, LE_AUDIO);
            gLogger.d(TAG, "Error = mBluetoothProfileLEA is null");
            return false;
        } else {
            if (!BluetoothAdapter.checkBluetoothAddress(bdaddr)) {
                gLogger.e(TAG, "error = not a valid Bluetooth address: " + bdaddr);
                return false;
            }
            BluetoothDevice btDevice = mBluetoothAdapter.getRemoteDevice(bdaddr);

            if (ContextCompat.checkSelfPermission(mCtx, android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            if (mBluetoothProfileLEA.getConnectionState(btDevice) == BluetoothProfile.STATE_CONNECTED) {
                return true;
            } else {
                gLogger.d(TAG, "Error = LEA is not Connected: " + bdaddr);
                return false;
            }
        }
    }

    /**
     * For each host, both listener sets are cleared, and then, if the host is open, the reopen
     * flag is cleared and the bus closed before releaseResource. An exception from one host is
     * logged and the loop moves on to the rest.
     */
    public final void releaseAllResource() {
        gLogger.d(TAG, "function = releaseAllResource()");
        synchronized (mConnectionLock) {
            Iterator<AbstractHost> i = mNameHostMap.values().iterator();

            while (i.hasNext()) {
                AbstractHost host = i.next();

                try {
                    // The map itself accepts null values, though connect only puts non-null hosts.
                    if (host == null) {
                        gLogger.d(TAG, "state = host is null");
                    } else {
                        host.clearAllHostDataListener();
                        host.clearAllHostStateListener();
                        if (host.isOpened()) {
                            host.setReopenFlag(false);
                            host.closeBus();
                        }

                        host.releaseResource();
                    }
                } catch (Exception e) {
                    gLogger.e(e);
                }
            }

            // The map is cleared after the loop instead of removing entries while iterating its
            // values.
            mNameHostMap.clear();

            // Nulling the field after closing makes the next connect request a new proxy.
            if (mBluetoothProfileLEA != null && mBluetoothAdapter != null) {
                mBluetoothAdapter.closeProfileProxy(LE_AUDIO, mBluetoothProfileLEA);
                mBluetoothProfileLEA = null;
            }
        }
    }

    /**
     * Same per-host teardown as releaseAllResource, but without mConnectionLock or a try block. An
     * exception from the host therefore reaches the caller before the map entry is removed.
     */
    public final void releaseResource(String bdAddr) {
        gLogger.d(TAG, "function = releaseResource(): " + bdAddr);
        AbstractHost host = mNameHostMap.get(bdAddr);

        if (host == null) {
            gLogger.d(TAG, "state = host is null");
        } else {
            host.clearAllHostDataListener();
            host.clearAllHostStateListener();
            if (host.isOpened()) {
                host.setReopenFlag(false);
                host.closeBus();
            }

            host.releaseResource();
            mNameHostMap.remove(bdAddr);
        }
    }

    /**
     * Unvalidated lookup. It returns false and logs when no host exists for the address.
     */
    public final boolean removeHostListener(String bdaddr, String listenerID) {
        AbstractHost host = mNameHostMap.get(bdaddr);

        if (host != null) {
            return host.removeHostStateListener(listenerID);
        }

        gLogger.e(TAG, "error = not a connected device: " + bdaddr);
        return false;
    }

    /**
     * Returns false whenever isConnected does (invalid or unknown address, or host not opened);
     * otherwise the host's send result.
     */
    public final boolean send(String bdaddr, byte[] data) {
        synchronized (mNameHostMap) {
            return isConnected(bdaddr) ? getHost(bdaddr).send(data) : false;
        }
    }

    /**
     * Assumes a host exists for the address; both callers guarantee this before calling.
     */
    private void setReopenFlag(String bdAddr, boolean flag) {
        mNameHostMap.get(bdAddr).setReopenFlag(flag);
    }

    /**
     * Profile id used for getProfileProxy and closeProfileProxy, and matched in the service
     * listener callbacks.
     */
    public static final int LE_AUDIO = 22;
}
