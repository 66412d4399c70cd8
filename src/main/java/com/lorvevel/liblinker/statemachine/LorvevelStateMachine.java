/*
 * Drives one Bluetooth link, SPP or GATT, through disconnected, connecting, connected,
 * initializing, check-ready and disconnecting states on top of a message-based StateMachine.
 * Public calls such as connect, init, send and reconnect only post command messages, and callbacks
 * from the physical controller's listener post event messages. Each state's processMessage decides
 * what to call on the AbstractPhysical and which state comes next. A transition stores a follow-up
 * message code in pendingMessage and calls transitionTo, and the leaving state's exit posts that
 * code so the new state starts its work. Results reach the app through LorvevelStateListener.
 */
package com.lorvevel.liblinker.statemachine;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Message;

import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.physical.AbstractPhysical;
import com.lorvevel.liblinker.physical.gatt.GattController;
import com.lorvevel.liblinker.physical.gatt.GattListener;
import com.lorvevel.liblinker.physical.spp.SppController;
import com.lorvevel.liblinker.physical.spp.SppListener;

public class LorvevelStateMachine extends StateMachine {

    /**
     * Commands posted by the public methods are 1 to 5. The follow-up codes a state hands to its
     * successor are 11, 21, 31 and 51. Events from the physical listeners are 12, 22 and 32, and
     * RESET is 0.
     */
    private static final int MSG_DISCONNECTED = 22;
    private static final int MSG_CONNECT = 1;
    private static final int MSG_RESET = 0;
    private static final int MSG_CONNECTED = 12;
    private static final int MSG_INITIALIZED = 32;
    private static final int MSG_SEND_DATA = 4;
    private static final int MSG_CONNECTING = 11;
    private static final int MSG_DISCONNECTING = 21;
    private static final int MSG_CHECK_READY = 5;
    private static final int MSG_CHECKING_READY = 51;
    private static final int MSG_DISCONNECT = 2;
    private static final int MSG_INITIALIZE = 3;
    private static final int MSG_INITIALIZING = 31;
    private AbstractPhysical mPhysical;
    private State mDisconnectedState = new DisconnectedState();
    private State mConnectingState = new ConnectingState();
    private State mConnectedState = new ConnectedState();
    private State mInitializingState = new InitializingState();
    private State mCheckReadyState = new CheckReadyState();
    private State mDisconnectingState = new DisconnectingState();
    /**
     * With 2, ConnectingState makes at most four open attempts and DisconnectingState at most
     * three close attempts before giving up.
     */
    private int mMaxRetryCount = 2;
    /**
     * Also used as the key when registering the listener. For GATT it is renamed before
     * registration, so the key includes the machine name.
     */
    private String TAG = "LorvevelStateMachine";
    /**
     * Set true only when ConnectedState handles MSG_CONNECTED, and false only when
     * DisconnectedState handles MSG_DISCONNECTED. A RESET that leads to DisconnectedState leaves
     * it unchanged.
     */
    private volatile boolean mIsConnected = false;
    private LorvevelStateListener mListener;
    private LinkParam mLinkParam;
    /**
     * Turns SPP controller callbacks into state machine messages, or forwards them straight to the
     * app listener when no state change is involved.
     */
    public SppListener mSppListener = new SppListener() {
        @Override
        public void onSppConnected() {
            sLogger.d(TAG, "function = onSppConnected");
            sendMessage(obtainMessage(MSG_CONNECTED));
        }

        @Override
        public void onSppDataReceived(byte[] data) {
            mListener.onDataReceived(data);
        }

        @Override
        public void onSppDisconnected() {
            sLogger.d(TAG, "function = onSppDisconnected");
            sendMessage(obtainMessage(MSG_DISCONNECTED));
        }

        @Override
        public void onSppError(int value) {
            sLogger.d(TAG, "function = onSppError: " + value);
            // Only while polling for connectability does an error abort the poll, by sending RESET
            // back to DisconnectedState. The failure is reported to the app in every state.
            if (getCurrentState().getName().equals("CheckReadyState")) {
                sendMessage(obtainMessage(MSG_RESET));
            }
            mListener.onFailed(value);
        }

        @Override
        public void onSppInitialized() {
            sLogger.d(TAG, "function = onSppInitialized");
            sendMessage(obtainMessage(MSG_INITIALIZED));
        }

        @Override
        public void onSppReadyToReconnect() {
            sLogger.d(TAG, "function = onSppReadyToReconnect");
            sendMessage(obtainMessage(MSG_CONNECT));
        }

        @Override
        public void onSppWaitingReady() {
            sLogger.d(TAG, "function = onSppWaitingReady");
            mListener.onWaitingConnectable();
        }
    };
    /**
     * GATT counterpart of mSppListener; notification, RSSI and service-discovery callbacks cause
     * no state change.
     */
    public GattListener mGattListener = new GattListener() {

        @Override
        public void onGattCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
            sLogger.d(TAG, "function = onGattCharacteristicChanged");
            mListener.onDataReceived(characteristic.getValue());
        }

        @Override
        public void onGattNotificationStateChanged(BluetoothGatt gatt,
                                                   BluetoothGattCharacteristic characteristic, boolean state, int status) {
        }

        @Override
        public void onGattConnected(BluetoothGatt gatt) {
            sLogger.d(TAG, "function = onGattConnected");
            sendMessage(obtainMessage(MSG_CONNECTED));
        }

        @Override
        public void onGattDisconnected(BluetoothGatt gatt) {
            sLogger.d(TAG, "function = onGattDisconnected");
            sendMessage(obtainMessage(MSG_DISCONNECTED));
        }

        @Override
        public void onGattFailed(BluetoothGatt gatt, String task, int error) {
            sLogger.d(TAG, "function = onGattFailed: " + error);
            if (getCurrentState().getName().equals("CheckReadyState")) {
                sendMessage(obtainMessage(MSG_RESET));
            }
            mListener.onFailed(error);
        }

        @Override
        public void onGattReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }

        @Override
        public void onGattServicesDiscovered(BluetoothGatt gatt, int status) {
            sLogger.d(TAG, "function = onGattServicesDiscovered");
        }

        @Override
        public void onGattMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            sLogger.d(TAG, "function = onGattMtuChanged: " + mtu);
            mListener.onMtuChanged(mtu);
        }

        @Override
        public void onGattTaskTimeout(BluetoothGatt gatt, String task, int error) {
            sLogger.d(TAG, "function = onGattTaskTimeout: " + task);
            // Reports the fixed code 3020 whatever task or error the timeout carried, and does not
            // change state.
            mListener.onFailed(3020);
        }

        @Override
        public void onGattTxRxInitialized(BluetoothGatt gatt) {
            sLogger.d(TAG, "function = onGattTxRxInitialized");
            // Uses the int overload rather than obtainMessage, which posts the same
            // MSG_INITIALIZED that InitializingState waits for.
            LorvevelStateMachine.this.sendMessage(MSG_INITIALIZED);
        }

        @Override
        public void onGattWaitingReady() {
            sLogger.d(TAG, "function = onGattWaitingReady");
            mListener.onWaitingConnectable();
        }

        @Override
        public void onGattReadyToReconnect(String address) {
            sLogger.d(TAG, "function = onGattReadyToReconnect");
            sLogger.d(TAG, "variable = mLinkParam.getLinkAddress(): " + mLinkParam.getLinkAddress());
            sLogger.d(TAG, "variable = bdAddr: " + address);
            // If the device reappears under another address, the old one is kept as the related
            // address before switching. For example, stored "AA:01" and reported "BB:02" give
            // related "AA:01" and link "BB:02". A case-only difference such as "aa:01" counts as
            // the same device and just replaces the stored text.
            if (!mLinkParam.getLinkAddress().equalsIgnoreCase(address)) {
                mLinkParam.setRelatedAddress(mLinkParam.getLinkAddress());
                mLinkParam.updateLinkAddress(address);
            } else {
                mLinkParam.updateLinkAddress(address);
            }

            // CheckReadyState turns this into a stop of the poll and a new connect.
            sendMessage(obtainMessage(MSG_CONNECT));
        }

    };

    public LorvevelStateMachine(String name, AbstractPhysical physical, LorvevelStateListener listener) {
        super(name);
        mPhysical = physical;
        mListener = listener;
        // All states are flat with no parent, so a message a state does not handle is dropped by
        // its default branch rather than passed upward.
        addState(mDisconnectedState, null);
        addState(mConnectingState, null);
        addState(mConnectedState, null);
        addState(mInitializingState, null);
        addState(mDisconnectingState, null);
        addState(mCheckReadyState, null);
        setInitialState(mDisconnectedState);

        // The listener that matches the physical type is registered. A physical that is neither
        // SPP nor GATT gets none, so no connected or disconnected events ever arrive.
        if (SppController.class.isInstance(mPhysical)) {
            ((SppController) mPhysical).addSppStateListener(TAG, mSppListener);
        } else if (GattController.class.isInstance(mPhysical)) {
            TAG = "LorvevelStateMachine_" + name;
            sLogger.d(TAG, "rename TAG");
            ((GattController) mPhysical).addGattStateListener(TAG, mGattListener);
        }

        // Started only after the listener is registered, so early callbacks find a running
        // machine.
        start();
    }

    @Override
    public final void onHalting() {
        sLogger.d(TAG, "function = halting");
        // Wakes any thread waiting on this object's monitor for the machine to halt.
        synchronized (this) {
            this.notifyAll();
        }
    }

    /**
     * The parameter is stored before posting, because ConnectingState reads mLinkParam when it
     * opens. The true result only means the command was queued. MSG_CONNECT is acted on only in
     * DisconnectedState and CheckReadyState.
     */
    public final boolean connect(LinkParam param) {
        sLogger.d(TAG, "function = connect()");
        mLinkParam = param;
        sendMessage(MSG_CONNECT);
        return true;
    }

    public final boolean disconnect() {
        sLogger.d(TAG, "function = disconnect()");
        sendMessage(obtainMessage(MSG_DISCONNECT));
        return true;
    }

    /**
     * Only ConnectedState acts on MSG_INITIALIZE; in other states it falls to the default branch
     * unless it is deferred during a transition.
     */
    public final boolean init() {
        sLogger.d(TAG, "function = init()");
        sendMessage(MSG_INITIALIZE);
        return true;
    }

    /**
     * The payload travels in msg.obj and is written only by ConnectedState. Elsewhere it is
     * dropped unless it is deferred during a transition.
     */
    public final boolean send(byte[] data) {
        Message msg = new Message();
        msg.what = MSG_SEND_DATA;
        msg.obj = data;
        sendMessage(msg);
        return true;
    }

    /**
     * Only releases the physical layer; state and mIsConnected are left as they are.
     */
    public final void destroy() {
        sLogger.d(TAG, "function = destroy()");
        if (mPhysical != null) {
            mPhysical.destroy();
        }
        sLogger.d(TAG, "state = destroy() done");
    }

    public final LinkParam getLinkParam() {
        return mLinkParam;
    }

    public final void setLinkParam(LinkParam param) {
        sLogger.d(TAG, "function = setLinkParam()");
        mLinkParam = param;
    }

    public final boolean isConnected() {
        return mIsConnected;
    }

    /**
     * Starts connectability polling, but only from DisconnectedState.
     */
    public final boolean reconnect() {
        sLogger.d(TAG, "function = reconnect()");
        sendMessage(MSG_CHECK_READY);
        return true;
    }

    /**
     * Common transition mechanics. Each subclass checks pendingMessage first, so a message that
     * arrives after the state has chosen a transition is deferred to the next state instead of
     * being handled here.
     */
    public abstract class BaseState extends State {

        public volatile String ID = "BaseState";
        public volatile int retryCount = 0;
        // message posted on exit, so the next state receives it after the transition
        public volatile int pendingMessage = -1;

        @Override
        public abstract boolean processMessage(Message message);

        @Override
        public final void enter() {
            // Each visit starts with no pending follow-up and a fresh retry budget, so retries are
            // counted per visit.
            pendingMessage = -1;
            retryCount = 0;
        }

        @Override
        public final void exit() {
            // RESET is the only transition that sets no code, so the target state gets no
            // follow-up; pendingMessage stays -1 and nothing is posted.
            if (pendingMessage >= 0) {
                sendMessage(obtainMessage(pendingMessage));
            }
        }

    }

    public class DisconnectedState extends BaseState {
        public DisconnectedState() {
            super();
            ID = "DisconnectedState";
        }

        @Override
        public final boolean processMessage(Message msg) {
            if (pendingMessage > 0) {
                deferMessage(msg);
                return true;
            }

            switch (msg.what) {
                case MSG_CONNECT:
                    // initial connection
                    pendingMessage = MSG_CONNECTING;
                    transitionTo(mConnectingState);
                    break;
                case MSG_CHECK_READY:
                    // reconnect
                    pendingMessage = MSG_CHECKING_READY;
                    transitionTo(mCheckReadyState);
                    break;
                case MSG_DISCONNECTED:
                    // Reached through a pending MSG_DISCONNECTED from another state or a late
                    // event. Polling is stopped here too, so every path into disconnection also
                    // ends any check.
                    mIsConnected = false;
                    mPhysical.stopCheckConnectable();
                    mListener.onDisconnected();
                    break;
                default:
                    // do nth.
                    break;
            }
            return true;
        }
    }

    public class ConnectingState extends BaseState {
        public ConnectingState() {
            super();
            ID = "ConnectingState";
        }

        @Override
        public final boolean processMessage(Message msg) {
            if (pendingMessage > 0) {
                deferMessage(msg);
                return true;
            }
            int ret;
            switch (msg.what) {
                case MSG_CONNECTING:
                    sLogger.d(TAG, "state = mPhysical.open() type: " + mLinkParam.getLinkType().toString());
                    ret = mPhysical.open(mLinkParam);
                    sLogger.d(TAG, "state = ret: " + ret);
                    // A 0 result sends nothing; the state waits for the listener's MSG_CONNECTED.
                    if (ret == 0) {
                        // success
                    } else if (ret == 3003) {
                        // gatt already connected
                        sLogger.d(TAG, "state = GATT_ALREADY_CONNECTED");
                        sendMessage(obtainMessage(MSG_CONNECTED));
                    } else if (ret != 0 && retryCount > mMaxRetryCount) {
                        // failed
                        sLogger.d(TAG, "error = out of retry limit");
                        pendingMessage = MSG_DISCONNECTED;
                        transitionTo(mDisconnectedState);
                    } else {
                        sLogger.d(TAG, "state = retry connect");
                        retryCount++;
                        try {
                            // Sleeping blocks the machine's own thread for half a second, so no
                            // other message is processed during the delay.
                            Thread.sleep(500);
                        } catch (Exception e) {
                            sLogger.e(e);
                        }
                        sendMessage(obtainMessage(MSG_CONNECTING));
                    }
                    break;
                case MSG_CONNECTED:
                    // Forwarding MSG_CONNECTED makes ConnectedState set the flag and notify the
                    // app.
                    pendingMessage = MSG_CONNECTED;
                    transitionTo(mConnectedState);
                    break;
                case MSG_DISCONNECT:
                    pendingMessage = MSG_DISCONNECTING;
                    transitionTo(mDisconnectingState);
                    break;
                default:
                    // do nth.
                    break;
            }
            return true;
        }

    }

    public class ConnectedState extends BaseState {
        public ConnectedState() {
            super();
            ID = "ConnectedState";
        }

        @Override
        public final boolean processMessage(Message msg) {
            if (pendingMessage > 0) {
                deferMessage(msg);
                return true;
            }

            switch (msg.what) {
                case MSG_INITIALIZE:
                    pendingMessage = MSG_INITIALIZING;
                    // Deferred together with the follow-up code; InitializingState then calls
                    // mPhysical.init() when MSG_INITIALIZING arrives.
                    deferMessage(msg);
                    transitionTo(mInitializingState);
                    break;
                case MSG_SEND_DATA:
                    byte[] data = (byte[]) msg.obj;
                    mPhysical.write(data);
                    break;
                case MSG_CONNECTED:
                    mIsConnected = true;
                    mListener.onConnected();
                    break;
                case MSG_DISCONNECT:
                    pendingMessage = MSG_DISCONNECTING;
                    transitionTo(mDisconnectingState);
                    break;
                case MSG_DISCONNECTED:
                    // Forwarded so DisconnectedState clears the flag, stops polling and notifies
                    // the app.
                    pendingMessage = MSG_DISCONNECTED;
                    transitionTo(mDisconnectedState);
                    break;
                case MSG_INITIALIZED:
                    mListener.onInitialized();
                    break;
                default:
                    // do nth.
                    break;
            }
            return true;
        }

    }

    public class InitializingState extends BaseState {
        public InitializingState() {
            super();
            ID = "InitializingState";
        }

        @Override
        public final boolean processMessage(Message msg) {
            if (pendingMessage > 0) {
                deferMessage(msg);
                return true;
            }

            switch (msg.what) {
                case MSG_INITIALIZING:
                    int ret = mPhysical.init();
                    // On 0 the state stays and waits for the listener's MSG_INITIALIZED. A failure
                    // is reported, and the return to ConnectedState carries no follow-up, so
                    // onInitialized is not called.
                    if (ret != 0) {
                        mListener.onFailed(ret);
                        transitionTo(mConnectedState);
                    }
                    break;
                case MSG_INITIALIZED:
                    // ConnectedState receives this code and calls onInitialized.
                    pendingMessage = MSG_INITIALIZED;
                    transitionTo(mConnectedState);
                    break;
                case MSG_DISCONNECT:
                    pendingMessage = MSG_DISCONNECTING;
                    transitionTo(mDisconnectingState);
                    break;
                case MSG_DISCONNECTED:
                    pendingMessage = MSG_DISCONNECTED;
                    transitionTo(mDisconnectedState);
                    break;
                default:
                    // do nth.
                    break;
            }
            return true;
        }

    }

    public class CheckReadyState extends BaseState {
        public CheckReadyState() {
            super();
            ID = "CheckReadyState";
        }

        @Override
        public final boolean processMessage(Message msg) {
            if (pendingMessage > 0) {
                deferMessage(msg);
                return true;
            }

            switch (msg.what) {
                case MSG_CHECKING_READY:
                    // Polling continues until the physical layer reports it can reconnect
                    // (MSG_CONNECT), reports an error (RESET) or the app disconnects.
                    mPhysical.startCheckConnectable();
                    break;
                case MSG_DISCONNECT:
                    mPhysical.stopCheckConnectable();
                    pendingMessage = MSG_DISCONNECTED;
                    transitionTo(mDisconnectedState);
                    break;
                case MSG_CONNECT:
                    mPhysical.stopCheckConnectable();
                    pendingMessage = MSG_CONNECTING;
                    transitionTo(mConnectingState);
                    break;
                case MSG_RESET:
                    mPhysical.stopCheckConnectable();
                    // Unlike DISCONNECT, no MSG_DISCONNECTED follows, so the app is not told
                    // onDisconnected and mIsConnected is not changed.
                    transitionTo(mDisconnectedState);
                    break;
                default:
                    // do nth.
                    break;
            }
            return true;
        }

    }

    public class DisconnectingState extends BaseState {

        public DisconnectingState() {
            super();
            ID = "DisconnectingState";
        }

        @Override
        public final boolean processMessage(Message msg) {
            if (pendingMessage > 0) {
                deferMessage(msg);
                return true;
            }

            switch (msg.what) {
                case MSG_DISCONNECTING:
                    // With max 2, close() is attempted at retryCount 0, 1 and 2. At 3 the state
                    // gives up without another close and reports disconnected anyway.
                    if (retryCount > mMaxRetryCount) {
                        pendingMessage = MSG_DISCONNECTED;
                        transitionTo(mDisconnectedState);
                    } else if (mPhysical.close() != 0) {
                        sLogger.d(TAG, "state = retry disconnect");
                        retryCount++;
                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                            sLogger.e(e);
                        }
                        sendMessage(obtainMessage(MSG_DISCONNECTING));
                    }
                    break;
                case MSG_DISCONNECTED:
                    pendingMessage = MSG_DISCONNECTED;
                    transitionTo(mDisconnectedState);
                    break;
                default:
                    // do nth.
                    break;
            }
            return true;
        }

    }

}
