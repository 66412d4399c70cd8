/*
 * Drives one Bluetooth link, keyed by its address. The constructor picks an SPP or GATT controller
 * by link type, wraps it in a state machine and registers a receiver whose broadcasts can close
 * the bus. In send, the transport splits outgoing bytes into packets and feeds them to the state
 * machine one by one. Incoming bytes reach the rx income queue through mLorvevelStateListener, and
 * RxParsingThread parses them into packets for the data listeners. The state machine's
 * onInitialized starts that thread, and onDisconnected or releaseResource stops it, so init and
 * openBus must run before send can succeed.
 */
package com.lorvevel.liblinker.host;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.physical.gatt.GattController;
import com.lorvevel.liblinker.physical.spp.SppController;
import com.lorvevel.liblinker.statemachine.LorvevelStateListener;
import com.lorvevel.liblinker.statemachine.LorvevelStateMachine;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblogger.LorvevelLoggerMgr;

public class GeneralHost extends AbstractHost {

    /**
     * Replaced in the constructor by a name ending in the link address, so only the first debug
     * line there uses this plain value.
     */
    public String tag = "GeneralHost";
    /**
     * The running parser, or null when none runs; startRxThread2 replaces it and stopRxThread sets
     * it to null.
     */
    public RxParsingThread rxThread;
    public LorvevelStateMachine stateMachine2;
    public Handler mHandler;
    /**
     * True from reopen until the next init or closeBus; while set, an LE audio disconnect
     * broadcast for this device does not close the bus.
     */
    public boolean reopening;

    public GeneralHost(Context context, LinkParam linkParam, Handler ltHandler) {
        super(context);
        this.mHandler = ltHandler;
        this.linkParam = linkParam;
        // Seeded from the link's MTU and passed to parseTxDataToPacket as its limit; onMtuChanged
        // can only lower it afterwards.
        retryCount = linkParam.getMtu();

        // One logger per link address, shared below with both listener managers, the scheduler,
        // the transport and the state machine.
        logger = LorvevelLoggerMgr.getInstance().getLogger(this.linkParam.getLinkAddress());
        stateListenerMgr.setLogger(logger);
        dataListenerMgr.setLogger(logger);
        txScheduler.setLogger(logger);
        logger.d(tag, "variable = bdAddr: " + this.linkParam.getLinkAddress() + "; " +
                "linkType: " + linkParam.getLinkType());

        tag = "GeneralHost_" + this.linkParam.getLinkAddress();
        logger.d(tag, "rename TAG");

        // For any other link type no controller is created here, and isOpened reports false while
        // physical is null.
        switch (linkParam.getLinkType()) {
            case SPP:
                physical = new SppController(this.context, mHandler);
                break;
            case GATT_LE:
                physical = new GattController(this.context, mHandler);
                break;
        }
        // The H4 transport is selected before the next line gives it the logger and before send or
        // the rx thread use it.
        changeTransport(AbstractTransport.Type.H4);
        transport.setLogger(logger);

        // mLorvevelStateListener is a field initializer, so it already exists when this
        // constructor body runs; its callbacks start and stop the rx thread and forward events to
        // the state listeners.
        stateMachine2 = new LorvevelStateMachine(this.linkParam.getLinkAddress(), physical, mLorvevelStateListener);
        stateMachine2.setLogger(logger);

        // Unregistered only in releaseResource; the LE audio action is matched by its literal
        // string both here and in onReceive.
        IntentFilter phoneStateFilter = new IntentFilter();
        phoneStateFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        phoneStateFilter.addAction("android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED");
        phoneStateFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.context.registerReceiver(mPhoneStateListener, phoneStateFilter);
    }

    @Override
    public final boolean send(byte[] bArr) {
        // Nothing is queued when the state machine is not connected, so data sent before the link
        // is up is dropped and false is returned.
        if (!isOpened()) {
            logger.e(tag, "error = bus is not opened");
            return false;
        }

        // Parsing Tx data into the Tx packet queue
        boolean pktRet = transport.parseTxDataToPacket(bArr, retryCount);
        // A failed split sends no packets at all.
        if (!pktRet) {
            logger.e(tag, "error = failed in parseTxDataToPacket");
            return false;
        }

        // Each packet is read from the front, handed to the state machine, then popped. If the
        // split yields 3 packets, stateMachine2.send runs 3 times in order. Its return value is
        // not checked, so true only means every packet was handed off.
        while (transport.getTxPacketQueueSize() > 0) {
            byte[] txPktFront = transport.getTxPacketFront();
            stateMachine2.send(txPktFront);
            transport.popTxPacketFront();
        }
        return true;
    }

    @Override
    public final boolean init() {
        logger.d(tag, "function = init()");

        reopening = false;
        return stateMachine2.init();
    }

    @Override
    public final boolean openBus() {
        logger.d(tag, "function = openBus()");

        return connectLink();
    }

    @Override
    public final boolean closeBus() {
        logger.d(tag, "function = closeBus()");

        reopening = false;

        return stateMachine2.disconnect();
    }

    @Override
    public final boolean reopen() {
        logger.d(tag, "function = reopen()");
        reopening = true;

        // reopening is set first, so a disconnect broadcast that the reconnect causes is already
        // ignored.
        return stateMachine2.reconnect();
    }

    @Override
    public final boolean isOpened() {
        boolean ret = false;
        // A null state machine or controller counts as not opened; a state other than connected is
        // only logged.
        LorvevelStateMachine currMachine = stateMachine2;
        if (currMachine == null || physical == null) {
            logger.d(tag, "state = mStateMachine or mPhysical is null");
            return ret;
        }

        if (currMachine.isConnected()) {
            ret = true;
        } else {
            String linkName;
            linkName = stateMachine2.getCurrentState().getName();
            logger.d(tag, "variable = currentState getLinkType: " + stateMachine2.getLinkParam().getLinkType());
            logger.d(tag, "variable = currentState is " + linkName);
        }
        return ret;
    }

    @Override
    public final void releaseResource() {
        // Steps run in this order, and an exception ends the rest silently. If destroy throws, for
        // example, the receiver stays registered.
        try {
            stopRxThread();
            txScheduler.clear();
            stateMachine2.destroy();
            context.unregisterReceiver(mPhoneStateListener);
        } catch (Exception e) {
        }
    }

    @Override
    public final void sendToScheduler(TxScheduler.ITxScheduledData txData) {
        txScheduler.scheduleData(txData);
    }

    @Override
    public final void unlockScheduler(String unlocker) {
        // Frees the scheduler's current item only when its locker key equals unlocker; see
        // notifyScheduleComplete.
        txScheduler.notifyScheduleComplete(unlocker);
    }

    public final void setLinkParam(LinkParam linkParam) {
        logger.d(tag, "function = setLinkParam()");
        this.linkParam = linkParam;
        // The broadcast receiver reads linkParam, so later address checks use the new address.
        stateMachine2.setLinkParam(linkParam);
    }

    public class RxParsingThread extends Thread {

        private volatile boolean isRunning = true;

        @Override
        public final void interrupt() {
            logger.d(tag, "state = RxParsingThread: interrupt");
            // Only clears the flag; the thread is not woken, so it stops after its current 1 ms
            // sleep or current chunk.
            isRunning = false;
        }

        @Override
        public final void run() {
            byte[] rxData;

            logger.d(tag, "state = RxParsingThread is running");

            while (isRunning) {
                // With no queued input the thread polls every 1 ms.
                if (getRxIncomeQueueSize() == 0) {
                    try {
                        Thread.sleep(1);
                    } catch (Exception e) {
                        logger.e(e);
                    }
                } else {
                    // Drains queued chunks until the queue is empty or a parse returns false.
                    // Either case falls back to the outer loop, which re-enters here at once if
                    // data remains. Exceptions are swallowed, and the loop moves on to the next
                    // chunk.
                    while (isRunning) {
                        try {
                            if (getRxIncomeQueueSize() == 0) break;
                            rxData = getRxIncomeFront();
                            // The chunk is popped before parsing, so a chunk whose parse throws is
                            // not retried.
                            popRxIncomeFront();
                            boolean pktRet = transport.parseRxDataToPacket(rxData);
                            // On true, every packet now in the transport's rx packet queue is
                            // delivered and popped in order.
                            if (pktRet) {
                                while (transport.getRxPacketQueueSize() > 0) {
                                    byte[] rxPktFront = transport.getRxPacketFront();
                                    dataListenerMgr.onHostPacketReceived(rxPktFront);

                                    // Clear the rx packet front that has been processed.
                                    transport.popRxPacketFront();
                                }
                            } else {
                                break;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
            logger.d(tag, "state = RxParsingThread is stopped");
        }
    }

    // get data from RX queue, parse it and deliver the packets to the data listeners
    public final void startRxThread2() {
        // The old thread is stopped first so that two threads never drain the same queues. Income
        // queues and transport buffers are then emptied, so bytes left from an earlier session are
        // not parsed.
        stopRxThread();

        // clear tx/rx income and transport data
        clearTxIncome();
        clearRxIncome();
        transport.clearRxBuffer();
        transport.clearRxPacketQueue();

        logger.d(tag, "state = startRxThread()");
        rxThread = new RxParsingThread();
        rxThread.start();
    }

    public final void stopRxThread() {
        try {
            if (rxThread != null) {
                // join waits at most 1000 ms, and rxThread is set to null afterwards even if the
                // thread is still running.
                synchronized (rxThread) {
                    if (rxThread != null) {
                        logger.d(tag, "state = stopRxThread");
                        rxThread.interrupt();
                        rxThread.join(1000);
                    }
                }
            }
        } catch (Exception e) {
            logger.e(e);
        }
        rxThread = null;
    }

    public final boolean connectLink() {
        logger.d(tag, "function = connect()");
        try {
            // An exception from connect is reported to state listeners as error 2002, and false is
            // returned.
            stateMachine2.connect(linkParam);
            return true;
        } catch (Exception e) {
            logger.e(e);
            stateListenerMgr.onHostError(2002);
        }
        return false;
    }

    public BroadcastReceiver mPhoneStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                // A missing extra reads as 0, which is BluetoothProfile.STATE_DISCONNECTED, so it
                // also closes the bus.
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                logger.d(tag, "variable = mA2dpListener: ACTION_CONNECTION_STATE_CHANGED");
                logger.d(tag, "variable = state: " + state);
                BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (bluetoothDevice != null && linkParam != null) {
                    logger.d(tag, "variable = BDA: " + bluetoothDevice.getAddress());
                    // Addresses are compared case-insensitively, and broadcasts for other devices
                    // are ignored.
                    if (bluetoothDevice.getAddress().equalsIgnoreCase(linkParam.getLinkAddress())) {
                        switch (state) {
                            case 0:
                                logger.d(tag, "state = BluetoothA2dp STATE_DISCONNECTED");
                                closeBus();
                        }
                    }
                }
            } else if (action.equals("android.bluetooth.action.LE_AUDIO_CONNECTION_STATE_CHANGED")) {
                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0);
                logger.d(tag, "variable = mLeaListener: ACTION_LE_AUDIO_CONNECTION_STATE_CHANGED");
                logger.d(tag, "variable = state: " + state);
                BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (bluetoothDevice != null && linkParam != null) {
                    logger.d(tag, "variable = BDA: " + bluetoothDevice.getAddress());
                    if (bluetoothDevice.getAddress().equalsIgnoreCase(linkParam.getLinkAddress())) {
                        switch (state) {
                            case 0:
                                // Unlike the A2DP branch, this branch skips closeBus while a
                                // reopen is in progress.
                                if (!reopening) {
                                    logger.d(tag, "state = BluetoothLeAudio STATE_DISCONNECTED");
                                    closeBus();
                                }
                        }
                    }
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // A missing extra reads as STATE_OFF and closes the bus; both STATE_OFF and
                // STATE_TURNING_OFF call closeBus.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        logger.d(tag, "state = BluetoothAdapter STATE_OFF");
                        closeBus();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        logger.d(tag, "state = BluetoothAdapter STATE_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        logger.d(tag, "state = BluetoothAdapter STATE_TURNING_ON");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        logger.d(tag, "state = BluetoothAdapter STATE_TURNING_OFF");
                        closeBus();
                        break;
                }
            }
        }
    };

    private LorvevelStateListener mLorvevelStateListener = new LorvevelStateListener() {

        @Override
        public final void onConnected() {
            stateListenerMgr.onHostConnected();
        }

        @Override
        public final void onDisconnected() {
            // Pending tx is dropped before listeners hear of the disconnect. stopRxThread then
            // runs on the caller's thread and can block it for up to 1000 ms.
            txScheduler.clear();
            stateListenerMgr.onHostDisconnected();
            stopRxThread();
        }

        @Override
        public final void onFailed(int errorCode) {
            stateListenerMgr.onHostError(errorCode);
        }

        @Override
        public final void onDataReceived(byte[] bArr) {
            addRxIncome(bArr);
        }

        @Override
        public final void onInitialized() {
            // The parser is running before any state listener reacts to initialization.
            startRxThread2();
            stateListenerMgr.onHostInitialized();
        }

        @Override
        public final void onMtuChanged(int mtu) {
            // byte (MTU) - byte(Header) OPcode, AttHandle
            int newRetryPktSize = mtu - 3;
            if (newRetryPktSize < retryCount) {
                retryCount = newRetryPktSize;
            }
        }

        @Override
        public final void onWaitingConnectable() {
            stateListenerMgr.onHostWaitingConnectable();
        }
    };
}
