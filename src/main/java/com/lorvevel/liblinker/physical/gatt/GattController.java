/*
 * Manages one GATT link to the device address in a GattLinkParam, plus the scanning that shows
 * when that device can be reconnected. Each GATT operation becomes a GattTask that addTask queues
 * and runNextTask runs one at a time. The platform callback for the running task posts runNextTask
 * to advance; a failed status retries through runTaskRetry and then closes the link through
 * closeGatt, and a per-task Timer running GattTimeoutTask skips a task that never answers. Callers
 * use open, which queues CONNECT, then init once connected. Queue, running task, timers and scan
 * state are shared across timer, binder and handler threads and changed under the ReentrantLock.
 */
package com.lorvevel.liblinker.physical.gatt;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothLeAudio;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.lorvevel.liblinker.constant.UuidTable;
import com.lorvevel.liblinker.model.GattLinkParam;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.physical.AbstractPhysical;
import com.lorvevel.libutils.Converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements the AbstractPhysical lifecycle (open, init, write, close, isOpened, destroy) on top
 * of the task queue. The reconnect hooks startCheckConnectable and stopCheckConnectable drive the
 * LE scan and LE Audio polling.
 */
public class GattController extends AbstractPhysical {
    /**
     * Not final because open replaces it with a tag that carries the link address, so log lines
     * from several controllers can be told apart.
     */
    private String TAG = "LinkGATT";
    public Context context;
    private Handler mHandler;
    /**
     * Used by the second constructor to read the current GATT connection state and by
     * CheckProfileTask to count GATT-connected devices.
     */
    public BluetoothManager bluetoothManager;  // check LE/LEA device connection state
    /**
     * Set when the object is built and fetched again in open. The scanner, profile proxy requests
     * and proxy closing all go through this adapter.
     */
    public BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // for scanner
    public BluetoothLeScanner leScanner; // for scanner

    // ---- LE Audio Start ----
    public LEAProfileServiceListener leaProfileListener;
    /**
     * Holds only the latest LE Audio proxy. onServiceConnected closes the one it replaces,
     * onServiceDisconnected clears it, and destroy closes it.
     */
    public BluetoothLeAudio leaProfile = null;

    // ---- LE Audio End ----

    public GattLinkParam linkParam; // for LE/LEA device
    /**
     * The only source for isOpened, so every public task method checks it. It is written from the
     * GATT callback thread and from closeGatt, and volatile lets other threads see the change
     * without the lock.
     */
    public volatile boolean connected = false;   // check LE/LEA device connection state
    /**
     * Set true before the delayed scan start runs, so a second startCheckConnectable in that
     * window does not start a second scan. Cleared by scanLE(false) and by
     * mScanCallback.onScanFailed.
     */
    public volatile boolean scanning = false;   // check scanning state
    /**
     * Replaced by doConnect and set to null by closeGatt, so it can be null between a failure and
     * the next open.
     */
    public BluetoothGatt bluetoothGatt;

    // timeout in ms for acquiring the lock
    private final int TIMEOUT_FLOW_LOCKER = 5000;
    /**
     * Every queue, timer and scan change first tries tryLock() and then waits up to
     * TIMEOUT_FLOW_LOCKER (5000 ms). If both fail, the guarded block is skipped. The lock is
     * reentrant, so addTask can call runNextTask, and runTaskRetry can call execTask and
     * closeGatt, while already holding it.
     */
    public ReentrantLock lock = new ReentrantLock();

    /**
     * for GATT Callback
     */
    private GattListenerMgr mGattListenerMgr = new GattListenerMgr();

    /**
     * for GATT Task Queue
     */
    private ConcurrentLinkedQueue<GattTask> mTaskQueue = new ConcurrentLinkedQueue<>();
    /**
     * The task whose callback is awaited. Null means the queue is idle, so addTask runs a new task
     * at once instead of leaving it queued.
     */
    private GattTask mRunningTask = null;
    /**
     * One timer per running task. execTask creates it when the task is issued, and runNextTask,
     * runTaskRetry and closeGatt cancel it. Its GattTimeoutTask therefore fires only if the task
     * is still unanswered after getTimeoutMs.
     */
    private Timer mTaskTimer = null;
    private TimerTask mTaskTimerTask = null;

    /**
     * Timers for stopping the LE scan and polling the LE Audio profile.
     */
    private Timer mScanTimer = null;
    /**
     * mScanTimer ends the whole scan after TIMEOUT_MS_OF_BLE_SCAN. mScanLeaTimer repeats LE Audio
     * profile polling. scanLE(false) cancels both timers and their tasks.
     */
    private Timer mScanLeaTimer = null;
    private TimerTask mScanTimerTask = null;
    private TimerTask mScanLeaTimerTask = null;

    /**
     * for Scan LE/LEA
     */
    private int TIMEOUT_MS_OF_BLE_SCAN = 240000; // ms
    /**
     * With the defaults, the first LE Audio poll runs 10 s after the scan starts and then every 3
     * s.
     */
    private int DELAY_MS_OF_LEA_SCAN = 10000; // 10000 ms
    private int PERIOD_MS_OF_LEA_SCAN = 3000; // 3000 ms
    /**
     * Number of LE Audio polls made in the current scan. The limit is TIMEOUT_MS_OF_BLE_SCAN /
     * PERIOD_MS_OF_LEA_SCAN, which is 240000 / 3000 = 80 polls by default. Stopping the scan sets
     * the count to that limit.
     */
    private int mCountLeaScan = 0;
    /**
     * Delay between finding the device and telling listeners it can be reconnected.
     * setReconnectParam can change it, as it can the scan timeout.
     */
    private int DELAY_MS_TO_NOTIFY_CONNECTABLE = 2000; // ms
    private int PERIOD_MS_TO_CHECK_PROFILE = 6000; // ms
    /**
     * Timer for CheckProfileTask. mGattDeviceCnt starts at -1, which means the first check has not
     * yet recorded a count.
     */
    private Timer mTimerForCheckProfile;
    private TimerTask mTimerTaskForCheckProfile;

    /**
     * Device Connection Count
     */
    private int mGattDeviceCnt = -1;
    /**
     * Counts LE Audio matches. Its parity picks the direction in which onServiceConnected walks
     * the connected-device list.
     */
    private int mLeaReconnectCnt = 0;

    // ---- GATT Vars Start ----
    public BluetoothGattCharacteristic txCharacteristic = null;
    /**
     * Both are filled by GattInitThread during INITIALIZE_TXRX. write() sends to txCharacteristic,
     * and notifications are enabled on rxCharacteristic, so both stay null until that step
     * succeeds.
     */
    public BluetoothGattCharacteristic rxCharacteristic = null;

    // ---- GATT Vars End ----

    // ---- Thread Start ----
    public class GattInitThread extends Thread {
        /**
         * The service list read from the current BluetoothGatt when the thread was created, so
         * discovery has to finish before INITIALIZE_TXRX runs.
         */
        public final List serviceList;

        public GattInitThread(List<BluetoothGattService> serviceList) {
            this.serviceList = serviceList;
        }

        /**
         * Runs off the handler thread. It calls doSetNotification directly instead of queueing it,
         * so INITIALIZE_TXRX stays the running task and finishes in onDescriptorWrite. On any
         * failure it reports 3010 itself and posts runNextTask, because no descriptor callback
         * will end the task.
         */
        @Override
        public final void run() {
            logger.d(TAG, "state = GattInitThread is running");
            boolean isFound = isTxRxCharcFound(serviceList);

            if (!isFound) { // can not find TX/RX Characteristic
                logger.e(TAG, "error = failed in isTxRxCharcFound");
                // Missing TX or RX closes the link, which also clears the queue. A notification
                // failure below reports 3010 but leaves the link open.
                mGattListenerMgr.onGattFailed(bluetoothGatt, null, 3010);
                closeGatt();
            } else { // TX/RX Characteristic are found.
                // Only PROPERTY_NOTIFY is accepted; a characteristic that supports only
                // indications fails here.
                if ((rxCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                    logger.e(TAG, "error = Cannot find PROPERTY_NOTIFY");
                    isFound = false;
                } else {
                    // Enable notification on the RX characteristic
                    isFound = doSetNotification(new NotificationParam(bluetoothGatt, rxCharacteristic, true));
                }

                if(!isFound){
                    logger.e(TAG, "error = failed in setNotification");
                    mGattListenerMgr.onGattFailed(bluetoothGatt, null, 3010);
                }
            }

            // When closeGatt has already run, the queue is empty and runNextTask only records that
            // it is idle. After a notification failure the link stays up and the next queued task
            // runs.
            if(!isFound){
                // the init task ends here, so move on to the next task ourselves
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        runNextTask();
                    }
                });
            }
        }

        /**
         * Only services whose UUID equals linkParam.getServiceUUID() are searched. A later match
         * overwrites an earlier one, and both roles must be found. For example, a matching service
         * with TX but no RX returns false, yet txCharacteristic is still set.
         */
        private boolean isTxRxCharcFound(List<BluetoothGattService> gattServices) {
            boolean txFound = false;
            boolean rxFound = false;
            for (BluetoothGattService gattService : gattServices) {
                if (!gattService.getUuid().equals(linkParam.getServiceUUID())) {
                    continue;
                }
                List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                    UUID uuid = gattCharacteristic.getUuid();
                    if (uuid.equals(linkParam.getTxUUID())) {
                        logger.d(TAG, "state = Tx Characteristic found");
                        txCharacteristic = gattCharacteristic;
                        txFound = true;
                    } else if (uuid.equals(linkParam.getRxUUID())) {
                        logger.d(TAG, "state = Rx Characteristic found");
                        rxCharacteristic = gattCharacteristic;
                        rxFound = true;
                    }
                }
            }
            return (txFound && rxFound);
        }
    }
    // ---- Thread End ----

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // The last newState this callback object accepted. The same callback is passed to every
        // connectGatt, so the value carries over from one connection to the next.
        private int stateConnected = BluetoothProfile.STATE_DISCONNECTED;

        // Delivers notifications to listeners for the linked address only. Notifications are not
        // tied to a task, so the queue is not advanced here.
        @Override
        public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            String btDeviceAddress = gatt.getDevice().getAddress();
            // Callbacks for any other device address are ignored, because all state here belongs
            // to linkParam's address.
            if (!btDeviceAddress.equalsIgnoreCase(linkParam.getLinkAddress())) {
                return;
            }
            String remoteName = gatt.getDevice().getName();
            logger.d(TAG, "function = " + remoteName + "(" + btDeviceAddress + "): onCharacteristicChanged: characteristic UUID: " + characteristic.getUuid().toString());
            logger.d(TAG, "recv = " + Converter.byte2HexStr(characteristic.getValue()));
            mGattListenerMgr.onGattCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public synchronized void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            String btDeviceAddress = gatt.getDevice().getAddress();
            if (!btDeviceAddress.equalsIgnoreCase(linkParam.getLinkAddress())) {
                return;
            }
            String remoteName = gatt.getDevice().getName();
            logger.d(TAG, "function = " + remoteName + "(" + btDeviceAddress + "): onCharacteristicRead: status: " + status + "; characteristic UUID: " + characteristic.getUuid().toString());
            // A successful read ends only a READ_CHARACTERISTIC task. The value reaches listeners
            // through the same onGattCharacteristicChanged path as notifications.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (mRunningTask != null && mRunningTask.getType() == GattTask.TaskType.READ_CHARACTERISTIC) {
                    mGattListenerMgr.onGattCharacteristicChanged(gatt, characteristic);
                    mHandler.post(new Runnable() { // run on MainThread
                        @Override
                        public void run() {
                            runNextTask();
                        }
                    });
                }
            }else{
                // A failed status first re-issues the running task. Only when no retries are left
                // is the link closed.
                if (!runTaskRetry()) { // if running Task retry == false
                    closeGatt(); // close GATT

                    if (mRunningTask != null) {
                        mGattListenerMgr.onGattFailed(gatt, mRunningTask.getType().toString(), status); // callback GATT Failed
                    }
                }
            }
        }

        @Override
        public synchronized void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            String btDeviceAddress = gatt.getDevice().getAddress();
            if (!btDeviceAddress.equalsIgnoreCase(linkParam.getLinkAddress())) {
                return;
            }
            String remoteName = gatt.getDevice().getName();
            logger.d(TAG, "function = " + remoteName + "(" + btDeviceAddress + "): onCharacteristicWrite: status: " + status + "; characteristic UUID: " + characteristic.getUuid().toString());
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (mRunningTask != null) {
                    logger.d(TAG, "onCharacteristicWrite, mRunningTask != null");
                    logger.d(TAG, "onCharacteristicWrite, mRunningTask is " + mRunningTask.getType().name());
                    if (mRunningTask.getType() == GattTask.TaskType.WRITE_CHARACTERISTIC) {
                        logger.d(TAG, "onCharacteristicWrite, mRunningTask TargetData: " + Converter.byte2HexStr(mRunningTask.getWriteCharacteristicParam().getTargetData()));
                    }
                } else {
                    logger.d(TAG, "onCharacteristicWrite, mRunningTask == null");
                }
                if (mRunningTask != null && mRunningTask.getType() == GattTask.TaskType.WRITE_CHARACTERISTIC) {
                    // run the next task on the handler's thread
                    logger.d(TAG, "onCharacteristicWrite, mMainHandler.post");
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            logger.d(TAG, "onCharacteristicWrite, run() - runNextTask()");
                            runNextTask();
                        }
                    });
                }
            } else {
                logger.d(TAG, "onCharacteristicWrite, status != BluetoothGatt.GATT_SUCCESS");
                if (!runTaskRetry()) { // if running Task retry == false
                    logger.d(TAG, "onCharacteristicWrite, runTaskRetry() == false");
                    closeGatt(); // close GATT

                    if (mRunningTask != null) {
                        mGattListenerMgr.onGattFailed(gatt, mRunningTask.getType().toString(), status); // callback GATT Failed
                    }
                }
            }
        }

        @Override
        public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            String btDeviceAddress = gatt.getDevice().getAddress();
            if (!btDeviceAddress.equalsIgnoreCase(linkParam.getLinkAddress())) {
                logger.d(TAG, "state = skip! target BDA: " + linkParam.getLinkAddress());
                return;
            }

            String remoteName = gatt.getDevice().getName();
            logger.d(TAG, "function = " + remoteName + "(" + btDeviceAddress + "): onConnectionStateChange: status: " + status + "; newState: " + newState);

            // In the failure branch, a running CONNECT task that still has retries calls doConnect
            // again. doConnect closes the old client and issues a fresh connectGatt.
            if (status != BluetoothGatt.GATT_SUCCESS && status != 21) {
                logger.d(TAG, "state = status is not GATT_SUCCESS");
                // The state is recorded even on failure, so a later successful DISCONNECTED event is
                // dropped as a repeat by the check below.
                stateConnected = newState;
                connected = false;
                if (!runTaskRetry()) { // if running Task retry == false
                    logger.d(TAG, "state = failed to retry");

                    // Failure is reported before closeGatt, because closeGatt sets mRunningTask to
                    // null.
                    if (mRunningTask != null) {
                        mGattListenerMgr.onGattFailed(gatt, mRunningTask.getType().toString(), status);
                    }
                    closeGatt();

                    // When the link is reported disconnected and no retry is left, listeners get
                    // onGattDisconnected after onGattFailed.
                    if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                        mGattListenerMgr.onGattDisconnected(gatt);
                    }
                } else {
                    logger.d(TAG, "state = retry");
                }
            } else {
                // A repeated state is dropped, except CONNECTED while connected is false. For
                // example, after closeGatt cleared connected without a DISCONNECTED event,
                // stateConnected can still be CONNECTED, and the next CONNECTED must still be
                // reported.
                if (stateConnected == newState && (connected || newState != BluetoothGatt.STATE_CONNECTED)) { // drop a repeated state
                    logger.d(TAG, "state = currentState is newState");
                    return;
                }

                stateConnected = newState;
                if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    logger.d(TAG, "state = new State is STATE_DISCONNECTED");
                    connected = false;
                    closeGatt(); // close GATT and drop pending tasks
                    mGattListenerMgr.onGattDisconnected(gatt); // GATT Disconnected
                }
                else if (newState == BluetoothGatt.STATE_CONNECTED) {
                    logger.d(TAG, "state = new State is STATE_CONNECTED");
                    // connected is set before listeners hear onGattConnected, so a listener that
                    // calls init from that callback passes the isOpened check.
                    connected = true;
                    mGattListenerMgr.onGattConnected(gatt); // GATT Connected

                    // continue with the pending tasks once connected
                    if (mRunningTask != null) {
                        mHandler.post(new Runnable() { // run on MainThread
                            @Override
                            public void run() {
                                runNextTask();
                            }
                        });
                    }
                }
            }
        }

        @Override
        public synchronized void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            String btDeviceAddress = gatt.getDevice().getAddress();
            if (!btDeviceAddress.equalsIgnoreCase(linkParam.getLinkAddress())) {
                return;
            }
            String remoteName = gatt.getDevice().getName();
            logger.d(TAG, "function = " + remoteName + "(" + btDeviceAddress + "): onDescriptorWrite: status: " + status + "; descriptor UUID: " + descriptor.getUuid().toString());
            // GATT_INVALID_ATTRIBUTE_LENGTH is treated as success here, the same as GATT_SUCCESS.
            // Any other status goes to retry and then close.
            if (status == BluetoothGatt.GATT_SUCCESS || status == BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH) {
                if (mRunningTask != null) {
                    // INITIALIZE_TXRX completes here because GattInitThread writes the RX
                    // notification descriptor directly instead of through the queue. This callback
                    // is its only success path. A WRITE_DESCRIPTOR task completes here too, with no
                    // notification state to report.
                    if (mRunningTask.getType() == GattTask.TaskType.INITIALIZE_TXRX) {
                        mGattListenerMgr.onGattTxRxInitialized(gatt);
                    } else if (mRunningTask.getType() != GattTask.TaskType.WRITE_DESCRIPTOR) {
                        mGattListenerMgr.onGattNotificationStateChanged(gatt, mRunningTask.getNotificationParam().getTargetCharacteristic(), mRunningTask.getNotificationParam().getTargetState(), status);
                    }
                    mHandler.post(new Runnable() { // run on MainThread
                        @Override
                        public void run() {
                            runNextTask();
                        }
                    });
                }
            } else {
                if (!runTaskRetry()) {
                    closeGatt(); // close GATT

                    if (mRunningTask != null) {
                        mGattListenerMgr.onGattFailed(gatt, mRunningTask.getType().toString(), status); // callback GATT Failed
                    }
                }
            }
        }

        @Override
        public synchronized void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            String btDeviceAddress = gatt.getDevice().getAddress();
            if (!btDeviceAddress.equalsIgnoreCase(linkParam.getLinkAddress())) {
                return;
            }
            String remoteName = gatt.getDevice().getName();
            logger.d(TAG, "function = " + remoteName + "(" + btDeviceAddress + "): onMtuChanged: status: " + status + "; mtu: " + mtu);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mGattListenerMgr.onGattMtuChanged(gatt, mtu, status);
                if (mRunningTask != null && mRunningTask.getType() == GattTask.TaskType.SET_MTU) {
                    mHandler.post(new Runnable() { // run on MainThread
                        @Override
                        public void run() {
                            runNextTask();
                        }
                    });
                }
            } else {
                if (!runTaskRetry()) {
                    closeGatt(); // close GATT

                    if (mRunningTask != null) {
                        mGattListenerMgr.onGattFailed(gatt, mRunningTask.getType().toString(), status); // callback GATT Failed
                    }
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            String btDeviceAddress = gatt.getDevice().getAddress();
            if (!btDeviceAddress.equalsIgnoreCase(linkParam.getLinkAddress())) {
                logger.d(TAG, "state = skip! target BDA: " + linkParam.getLinkAddress());
                return;
            }
            String remoteName = gatt.getDevice().getName();
            logger.d(TAG, "function = " + remoteName + "(" + btDeviceAddress + "): onReadRemoteRssi: status: " + status + "; rssi: " + rssi);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mGattListenerMgr.onGattReadRemoteRssi(gatt, rssi, status);
                if (mRunningTask != null && mRunningTask.getType() == GattTask.TaskType.READ_REMOTE_RSSI) {
                    mHandler.post(new Runnable() { // run on MainThread
                        @Override
                        public void run() {
                            runNextTask();
                        }
                    });
                }
            } else {
                // With no retries left, failure is reported and the queue moves on to the next
                // task, so an RSSI failure does not end the connection.
                if (!runTaskRetry()) { // if running Task retry == false
                    // GATT is not closed here
                    if (mRunningTask != null) {
                        mGattListenerMgr.onGattFailed(gatt, mRunningTask.getType().toString(), status); // callback GATT Failed
                    }
                    mHandler.post(new Runnable() { // run on MainThread
                        @Override
                        public void run() {
                            runNextTask();
                        }
                    });
                }
            }
        }

        @Override
        public synchronized void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            String btDeviceAddress = gatt.getDevice().getAddress();
            if (!btDeviceAddress.equalsIgnoreCase(linkParam.getLinkAddress())) {
                return;
            }
            String remoteName = gatt.getDevice().getName();
            logger.d(TAG, "function = " + remoteName + "(" + btDeviceAddress + "): onServicesDiscovered: status: " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mGattListenerMgr.onGattServicesDiscovered(gatt, status);
                if (mRunningTask != null && mRunningTask.getType() == GattTask.TaskType.DISCOVER_SERVICES) {
                    mHandler.post(new Runnable() { // run on MainThread
                        @Override
                        public void run() {
                            runNextTask();
                        }
                    });
                }
            } else {
                if (!runTaskRetry()) {
                    closeGatt(); // close GATT

                    if (mRunningTask != null) {
                        mGattListenerMgr.onGattFailed(gatt, mRunningTask.getType().toString(), status); // callback GATT Failed
                    }
                }
            }
        }
    };

    /**
     * Starts without a BluetoothGatt; connected stays false until onConnectionStateChange reports
     * CONNECTED after open.
     */
    public GattController(Context context, Handler handler) {
        super();
        this.mHandler = handler;
        this.context = context;

        // BluetoothManager - A high level manager used to obtain an instance of an BluetoothAdapter and to conduct
        // overall Bluetooth Management.
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Adopts a BluetoothGatt created elsewhere. It is marked connected only when BluetoothManager
     * reports STATE_CONNECTED for that device on the GATT profile, because isOpened gates every
     * task method.
     */
    public GattController(Context context, BluetoothGatt targetGatt, Handler handler) {
        super();
        this.mHandler = handler;
        this.context = context;

        // BluetoothManager - A high level manager used to obtain an instance of an BluetoothAdapter and to conduct
        // overall Bluetooth Management.
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);

        this.bluetoothGatt = targetGatt;
        if (bluetoothManager.getConnectionState(bluetoothGatt.getDevice(), BluetoothGatt.GATT) == BluetoothGatt.STATE_CONNECTED) {
            connected = true;
        }
    }

    // ==== Nested Class Start - Timer ====

    public class CheckProfileTask extends TimerTask {
        /**
         * Polls the number of GATT-connected devices on the Timer thread. The first run only
         * records the count. Each later run that sees a different count reports 3031 and records
         * the new count. For example, counts of 2, then 1, then 1 give one report, on the second
         * run.
         */
        @Override
        public final void run() {
            if (bluetoothManager != null) {
                logger.d(TAG, "variable = PERIOD_MS_TO_CHECK_PROFILE: " + PERIOD_MS_TO_CHECK_PROFILE);
                List<BluetoothDevice> connectedDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
                int connectedDeviceCnt = connectedDevices.size();
                if (mGattDeviceCnt == -1) { // first check: remember the count
                    logger.d(TAG, "variable = INITIAL_GATT_CONNECTED_DEVICE_CNT: " + connectedDeviceCnt);
                    mGattDeviceCnt = connectedDeviceCnt;
                    for (int i = 0; i < connectedDeviceCnt; i++) {
                        logger.d(TAG, "GATT_device = " + connectedDevices.get(i).getName() + ", GATT_address=" + connectedDevices.get(i).getAddress());
                    }
                } else {
                    if (mGattDeviceCnt != connectedDeviceCnt) { // a change with the same count is not detected
                        logger.d(TAG, "variable = GATT_CONNECTED_DEVICE_CNT_CHANGED: " + connectedDeviceCnt);
                        mGattDeviceCnt = connectedDeviceCnt;
                        for (int i = 0; i < connectedDeviceCnt; i++){
                            logger.d(TAG, "GATT_device = " +connectedDevices.get(i).getName() + ", GATT_address=" + connectedDevices.get(i).getAddress());
                        }
                        mGattListenerMgr.onGattFailed(bluetoothGatt, null, 3031);
                    }
                }
            }
        }
    }
    // ==== Nested Class End - Timer ====

    // ==== Nested Class Start - Profile Listener =====
    public class LEAProfileServiceListener implements BluetoothProfile.ServiceListener {

        /**
         * Private, so only this controller creates listeners; LEAScanTimeoutTask makes a new one
         * for each profile-proxy request.
         */
        private LEAProfileServiceListener() {
        }

        // Called when the LE Audio profile proxy is connected.
        @Override
        @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
        public final void onServiceConnected(int profile, BluetoothProfile bluetoothProfile) {
            // Each poll requests a new LE Audio proxy. Keeping only the newest one and closing the
            // one it replaces stops proxies from piling up while polling continues.
            if (profile == BluetoothProfile.LE_AUDIO) {
                // The newest proxy is kept in leaProfile; the one it replaces is closed.
                if (leaProfile != null && leaProfile != bluetoothProfile) {
                    bluetoothAdapter.closeProfileProxy(BluetoothProfile.LE_AUDIO, leaProfile);
                }
                leaProfile = (BluetoothLeAudio) bluetoothProfile;
                // the connected devices can only be read with BLUETOOTH_CONNECT granted
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                    List<BluetoothDevice> leaBondedDevices = leaProfile.getConnectedDevices();
                    int leaDeviceCnt = leaBondedDevices.size();
                    logger.d(TAG, "variable = mBluetoothProfileLEA.getConnectedDevices(): " + leaDeviceCnt);

                    logger.d(TAG, "variable = mLeaReconnectCnt: " + mLeaReconnectCnt);
                    // mLeaReconnectCnt is used to alternate "for loop"
                    if((mLeaReconnectCnt % 2) == 0) {
                        for (int i = 0; i < leaDeviceCnt; i++) {
                            logger.d(TAG, "LEA_device = " + leaBondedDevices.get(i).getName() + ", LEA_address=" +leaBondedDevices.get(i).getAddress());
                            // The link address must match exactly, including letter case; the
                            // related address is compared ignoring case and only when it is set.
                            if (leaBondedDevices.get(i).getAddress().equals(linkParam.getLinkAddress())) {
                                // notifyConnectableDevice stops the scan, which cancels the poll
                                // timer and sets the poll count to its limit, so no further polls
                                // run.
                                GattController.this.notifyConnectableDevice(leaBondedDevices.get(i));
                                mLeaReconnectCnt++;
                                return;
                            }
                            else if((linkParam.getRelatedAddress() != null) && leaBondedDevices.get(i).getAddress().equalsIgnoreCase(linkParam.getRelatedAddress())){
                                GattController.this.notifyConnectableDevice(leaBondedDevices.get(i));
                                mLeaReconnectCnt++;
                                return;
                            }
                        }
                    }
                    else{
                        for(int i=(leaDeviceCnt-1); i>=0; i--){
                            logger.d(TAG, "LEA_device = " +leaBondedDevices.get(i).getName() + ", LEA_address=" +leaBondedDevices.get(i).getAddress());
                            if (leaBondedDevices.get(i).getAddress().equals(linkParam.getLinkAddress())) {
                                GattController.this.notifyConnectableDevice(leaBondedDevices.get(i));
                                mLeaReconnectCnt++;
                                return;
                            }
                            else if((linkParam.getRelatedAddress() != null) && leaBondedDevices.get(i).getAddress().equalsIgnoreCase(linkParam.getRelatedAddress())){
                                GattController.this.notifyConnectableDevice(leaBondedDevices.get(i));
                                mLeaReconnectCnt++;
                                return;
                            }
                        }
                    }
                }
            }

        }

        // Called when the LE Audio profile proxy is disconnected.
        @Override
        public final void onServiceDisconnected(int profile) {
            // Clearing the field means destroy will not close a proxy the platform has already
            // dropped.
            if (profile == BluetoothProfile.LE_AUDIO) {
                leaProfile = null;
            }
        }
    }
    // ==== Nested Class End - Profile Listener =====

    // ==== Nested Class Start - Timer ====

    public class ScanTimeoutTask extends TimerTask {
        /**
         * Runs when TIMEOUT_MS_OF_BLE_SCAN ends without a match: it stops the scan and polling,
         * then reports 3001 with the tag "SCAN" and no BluetoothGatt.
         */
        @Override
        public final void run() {
            stopCheckConnectable();
            mGattListenerMgr.onGattFailed(null, "SCAN", 3001);
        }
    }

    public class LEAScanTimeoutTask extends TimerTask {
        @Override
        public final void run() {
            // The limit is recomputed on each tick from the current timeout. For example,
            // setReconnectParam(1000, 5, …) gives 5000 / 3000 = 1 poll. Once the count reaches the
            // limit, the tick stops the whole connectable check instead of polling.
            if (mCountLeaScan < (TIMEOUT_MS_OF_BLE_SCAN/PERIOD_MS_OF_LEA_SCAN)){
                mCountLeaScan++;
                leaProfileListener = new LEAProfileServiceListener();
                bluetoothAdapter.getProfileProxy(context, leaProfileListener, BluetoothProfile.LE_AUDIO);
            }
            else{
                stopCheckConnectable();
            }
        }
    }

    // ==== Nested Class End - Timer ====

    // ==== Nested Class Start - GATT Timeout Task ====
    public class GattTimeoutTask extends TimerTask {
        /**
         * Runs on the Timer thread when the running task got no callback within its timeout. A
         * timed-out CONNECT reports 3001 and closes the link, which also drops the queue. Any
         * other task is reported with its timeout in ms and skipped, and the next queued task
         * starts.
         */
        @Override
        public final void run() {
            logger.d(TAG, "GattTimeoutTask()");
            try {
                // The unlock in finally also runs after the CONNECT branch returns.
                if (lock.tryLock() || lock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                    if (mRunningTask != null) {
                        // GATT Timeout Failed
                        if (mRunningTask.getType() == GattTask.TaskType.CONNECT) {
                            mGattListenerMgr.onGattFailed(mRunningTask.getGatt(), mRunningTask.getType().toString(), 3001);
                            closeGatt(); // close GATT
                            return;
                        } else {
                            mGattListenerMgr.onGattTaskTimeout(mRunningTask.getGatt(), mRunningTask.getType().toString(), mRunningTask.getTimeoutMs());
                        }
                    }
                    runNextTask();
                }

            } catch (Exception e) {
                logger.e(e);
            } finally {
                if (lock.isHeldByCurrentThread()) {
                    lock.unlock();
                }
            }
        }
    }
    // ==== Nested Class End - GATT Timeout Task ====

    // ==== Scan Callback Start ====
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                logger.d(TAG, "onBatchScanResults checkSelfPermission fail");
                return;
            }
            for (ScanResult result : results) {
                logger.d(TAG, "Batch device found: " + result.getDevice().getName() + " - " + result.getDevice().getAddress());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            logger.e(TAG, "Scan failed with error: " + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // Android 12 (S) and later require BLUETOOTH_CONNECT before device names are read;
            // older versions check BLUETOOTH instead. Without the permission the result is
            // dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    logger.d(TAG, "onScanResult checkSelfPermission BLUETOOTH_CONNECT fail");
                    return;
                }
            } else {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                    logger.d(TAG, "onScanResult checkSelfPermission BLUETOOTH fail");
                    return;
                }
            }
            logger.d(TAG, "Device found: " + result.getDevice().getName() + " - " + result.getDevice().getAddress());
            if(result.getDevice().getName() == null){
                logger.d(TAG, "state = Scanned LE Device: Unknown device: " + result.getDevice().getAddress());
            }
            else{
                logger.d(TAG, "state = Scanned LE Device: " + result.getDevice().getName() + "; " + result.getDevice().getAddress());
            }
            // Matching repeats the exact-case address comparison, and a hit starts the delayed
            // reconnect notice.
            if (result.getDevice().getAddress().equals(linkParam.getLinkAddress())) {
                logger.d(TAG, "onScanResult get");
                notifyConnectableDevice(result.getDevice());
            }
        }
    };
    // ==== Scan Callback End ====

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            if(device.getName() == null){
                logger.d(TAG, "state = Scanned LE Device: Unknown device: " + device.getAddress());
            }
            else{
                logger.d(TAG, "state = Scanned LE Device: " + device.getName() + "; " + device.getAddress());
            }
            // A device counts as found if its address matches, or if its whole advertising record
            // equals the scan record stored in linkParam byte for byte.
            if (device.getAddress().equals(linkParam.getLinkAddress()) || Arrays.equals(scanRecord, linkParam.getScanRecord())) {
                notifyConnectableDevice(device);
            }
        }
    };

    /**
     * Ignores CALLBACK_TYPE_MATCH_LOST reports. On failure it clears scanning, so a later
     * startCheckConnectable can start again.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            logger.e(TAG, "function = onScanFailed(): errorCode: " + errorCode);
            scanning = false;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            logger.d(TAG, "function = onScanResult(): callbackType: " + callbackType);
            if (callbackType != ScanSettings.CALLBACK_TYPE_MATCH_LOST) {
                BluetoothDevice device = result.getDevice();
                if (device.getAddress().equals(linkParam.getLinkAddress())) {
                    notifyConnectableDevice(device);
                }
            }
        }
    };

    /**
     * Starts or stops the connectable check, and acts only when enable differs from scanning.
     * Start sets scanning at once, then 100 ms later on the handler it schedules LE Audio polling
     * on Android 13 and later, starts the filtered low-latency scan, arms the overall timeout and
     * calls onGattWaitingReady. An exception during start runs stopCheckConnectable, which clears
     * scanning.
     */
    private void scanLE(final boolean enable) {
        if (enable && !scanning) { // start scan
            scanning = true;
            logger.d(TAG, "variable = TIMEOUT_MS_OF_BLE_SCAN: " + TIMEOUT_MS_OF_BLE_SCAN);
            // This delayed block runs without the lock; scanning is already true, which keeps a
            // second start from being scheduled.
            mHandler.postDelayed(new Runnable() {// start scanning after a short delay
                @Override
                public final void run() {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { //13
                            logger.d(TAG, "state = getLEAProfile amd startLeScan");

                            // check LE Audio
                            mCountLeaScan = 0; //initialize
                            mScanLeaTimer = new Timer();
                            mScanLeaTimerTask = new LEAScanTimeoutTask();
                            // The LE Audio poll count is reset before the timer is armed, so each
                            // scan gets its full number of polls.
                            mScanLeaTimer.schedule(mScanLeaTimerTask, DELAY_MS_OF_LEA_SCAN, PERIOD_MS_OF_LEA_SCAN);
                        }

                        logger.d(TAG, "state = startLeScan");
                        leScanner = bluetoothAdapter.getBluetoothLeScanner();
                        ScanFilter scanFilter = new ScanFilter.Builder()
                                .setDeviceAddress(linkParam.getLinkAddress())
                                .build();

                        logger.d(TAG, "getLinkAddress = "+ linkParam.getLinkAddress());

                        List<ScanFilter> filters = new ArrayList<ScanFilter>();
                        filters.add(scanFilter);

                        // set scan settings
                        ScanSettings.Builder scanSettings = new ScanSettings.Builder()
                                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

                        leScanner.startScan(filters, scanSettings.build(), scanCallback);

                        mScanTimer = new Timer();
                        mScanTimerTask = new ScanTimeoutTask();
                        mScanTimer.schedule(mScanTimerTask, TIMEOUT_MS_OF_BLE_SCAN);
                        mGattListenerMgr.onGattWaitingReady();
                    }catch (Exception e) {
                        logger.e(e);
                        stopCheckConnectable();
                    }
                }
            }, 100);
        }
        else if (!enable && scanning) { // stop scan
                scanning = false;
                // clean the timer and timer task if they are not null
                if (mScanTimer != null) {
                    mScanTimer.cancel();
                    mScanTimer = null;
                }
                if (mScanTimerTask != null) {
                    mScanTimerTask.cancel();
                    mScanTimerTask = null;
                }
                if (mScanLeaTimer != null) {
                    mScanLeaTimer.cancel();
                    mScanLeaTimer = null;
                }
                if (mScanLeaTimerTask != null) {
                    mScanLeaTimerTask.cancel();
                    mScanLeaTimerTask = null;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { //13
                    logger.d(TAG, "state = stopLEAScan");
                    // Setting the count to its limit makes any poll tick that still runs take the
                    // stop branch instead of requesting another proxy.
                    mCountLeaScan= (TIMEOUT_MS_OF_BLE_SCAN / PERIOD_MS_OF_LEA_SCAN);
                }
                logger.d(TAG, "state = stopLeScan");
                leScanner.stopScan(scanCallback);
        }
    }
    // ==== Private Methods Start ====
    private void closeGatt() {
        logger.d(TAG, "function = closeGatt()");
        try {
            if (lock.tryLock() || lock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                // clean the timer and timer task if they are not null
                if (mTaskTimer != null) {
                    mTaskTimer.cancel();
                    mTaskTimer = null;
                }
                if (mTaskTimerTask != null) {
                    mTaskTimerTask.cancel();
                    mTaskTimerTask = null;
                }
                if (bluetoothGatt != null) {
                    bluetoothGatt.disconnect();
                    bluetoothGatt.close();
                    bluetoothGatt = null;
                }

                mRunningTask = null;
                mTaskQueue.clear(); // must clean the task
                connected = false;
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * Queues a task and, when no task is running, starts it at once on the caller's thread. For
     * example, after connect the queue is idle, so init's discoverServices runs immediately while
     * priority, MTU and TX/RX setup wait behind it. If the lock cannot be taken, the task is
     * logged and dropped.
     */
    private void addTask(GattTask task) {
        logger.d(TAG, "addTask");
        try {
            // queue the task if the lock is obtained, else drop it
            if (lock.tryLock() || lock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                mTaskQueue.offer(task);
                // no task running: start the next one now
                if (mRunningTask == null) {
                    runNextTask();
                } else {
                    logger.d(TAG, "mRunningTask is " + mRunningTask.getType().name());
                }
            } else {
                logger.d(TAG, "tryLock fail, lose: " + task.getType().name());
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * Restarts the timeout timer before issuing the operation, so the timeout counts from the
     * moment the task is issued. Tasks whose do-method returns an int succeed on 0. Because the
     * timer is already armed, a false return leaves it running, and GattTimeoutTask later skips
     * the task. An exception reports 3021 and closes the link.
     */
    private boolean execTask(GattTask task) {
        try {
            logger.d(TAG, "state = execTask: " + task.getType().name());
            // clean the timer and timer task if they are not null
            if (mTaskTimer != null) {
                mTaskTimer.cancel();
                mTaskTimer = null;
            }
            if (mTaskTimerTask != null) {
                mTaskTimerTask.cancel();
                mTaskTimerTask = null;
            }
            // guard the task with a timeout
            mTaskTimer = new Timer();
            mTaskTimerTask = new GattTimeoutTask();
            mTaskTimer.schedule(mTaskTimerTask, task.getTimeoutMs());

            switch (task.getType()) {
                case CONNECT:
                    return doConnect(task.getConnectParam()) == 0;
                case INITIALIZE_TXRX:
                    return doInitializeTxRx(task.getGatt(), task.getGattLinkParam()) == 0;
                case DISCONNECT:
                    return doDisconnect(task.getGatt()) == 0;
                case DISCOVER_SERVICES:
                    return doDiscoverServices() == 0;
                case SET_MTU:
                    return doSetMTU(task.getMtuParam());
                case SET_CONNECTION_PRIORITY:
                    return doSetConnectionPriority(task.getConnectionPriorityParam());
                case SET_NOTIFICATION:
                    return doSetNotification(task.getNotificationParam());
                case WRITE_CHARACTERISTIC:
                    return doWriteCharacteristic(task.getWriteCharacteristicParam());
                case READ_CHARACTERISTIC:
                    return doReadCharacteristic(task.getReadCharacteristicParam());
                case WRITE_DESCRIPTOR:
                    return doWriteDescriptor(task.getWriteDescriptorParam());
                case READ_REMOTE_RSSI:
                    return doReadRemoteRssi();
                default:
                    return false;
            }
        } catch (Exception e) {
            logger.e(e);
            mGattListenerMgr.onGattFailed(bluetoothGatt, task.getType().name(), 3021);
            closeGatt();
            return false;
        }
    }

    /**
     * Cancels the finished task's timer, then takes the next task; an empty queue leaves
     * mRunningTask null, which marks the queue idle. It is reached from handler posts, addTask and
     * GattTimeoutTask.
     */
    private void runNextTask() {
        logger.d(TAG, "function = runNextTask()");
        try {
            if (lock.tryLock() || lock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                // clean the timer and timer task if they are not null
                if (mTaskTimer != null) {
                    mTaskTimer.cancel();
                    mTaskTimer = null;
                }
                if (mTaskTimerTask != null) {
                    mTaskTimerTask.cancel();
                    mTaskTimerTask = null;
                }

                mRunningTask = mTaskQueue.poll();
                if (mRunningTask == null) {
                    logger.d(TAG, "state = TaskQueue is empty!");
                } else {
                    // A task that fails to start is reported as a timeout of -1 but stays running.
                    // Its timer still fires later, and that is what moves the queue on.
                    if (!execTask(mRunningTask)) {
                        logger.e(TAG, "error = Failed in execTask: " + mRunningTask.getType().name());
                        mGattListenerMgr.onGattTaskTimeout(bluetoothGatt, mRunningTask.getType().toString(), -1);
                    }
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * Re-issues the running task while retryCount differs from getMaxRetryCount. For example, with
     * a maximum of 2, two failures re-issue the task with counts 1 and 2, and the third returns
     * false. With no retries left it cancels the task timer and returns false, and the calling
     * callback then closes the link. It also returns false when no task is running or the lock is
     * not taken.
     */
    private boolean runTaskRetry() {
        boolean result = false;
        try {
            if (lock.tryLock() || lock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                if ((mRunningTask != null) && (mRunningTask.getRetryCount() != mRunningTask.getMaxRetryCount())) {
                    mRunningTask.setRetryCount(mRunningTask.getRetryCount() + 1);
                    logger.d(TAG, "state = " + mRunningTask.getType().name() + " retry count= " + mRunningTask.getRetryCount());
                    result = execTask(mRunningTask);
                } else {
                    // clean the timer and timer task if they are not null
                    if (mTaskTimer != null) {
                        mTaskTimer.cancel();
                        mTaskTimer = null;
                    }
                    if (mTaskTimerTask != null) {
                        mTaskTimerTask.cancel();
                        mTaskTimerTask = null;
                    }
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
        return result;
    }

    /**
     * Stops the connectable check first, because the device has been found. Any previous client is
     * closed without a disconnect before connectGatt with autoConnect false. The outcome arrives
     * in onConnectionStateChange; a null client returns 3001.
     */
    private int doConnect(ConnectParam param) {
        logger.d(TAG, "function = doConnect: " + param.getTargetBtDevice().getAddress());
        logger.d(TAG, "Transport: " + param.getTargetTransport());

        stopCheckConnectable();

        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        // transport: 0 = TRANSPORT_AUTO, 1 = TRANSPORT_BREDR, 2 = TRANSPORT_LE
        if ((bluetoothGatt = param.getTargetBtDevice().connectGatt(context, false, mGattCallback, param.getTargetTransport())) == null) {
            logger.e(TAG, "error = connectGatt return null");
            return 3001;
        }
        return 0;
    }

    /**
     * Only requests the disconnect. The DISCONNECT task stays running until the DISCONNECTED event
     * runs closeGatt. With a null gatt it still returns 0, and the task timer ends it.
     */
    private int doDisconnect(BluetoothGatt gatt) {
        BluetoothGatt currentGatt = gatt;
        if (currentGatt != null) {
            logger.d(TAG, "state = Trying to disconnect gatt: " + currentGatt.getDevice().getAddress());
            // closing is done in onConnectionStateChange()
            currentGatt.disconnect();
        }
        return 0;
    }

    /**
     * Returns 3002 when there is no client or no connection, and 3011 when the platform refuses to
     * start discovery. The result arrives in onServicesDiscovered.
     */
    private int doDiscoverServices() {
        logger.d(TAG, "function = doDiscoverServices()");
        if (bluetoothGatt == null) {
            logger.e(TAG, "error = gatt is null");
            return 3002;
        }
        if (!isOpened()) {// defensive programming
            logger.e(TAG, "error = gatt is not connected");
            return 3002;
        }

        logger.d(TAG, "state = discoverServices: " + bluetoothGatt.getDevice().getAddress());
        boolean isOperationSucceed = bluetoothGatt.discoverServices();
        if (!isOperationSucceed) {
            return 3011;
        }
        return 0;
    }

    /**
     * Returns 0 as soon as GattInitThread is started. The task finishes later, in
     * onDescriptorWrite or through the thread's failure path. The thread reads services from the
     * current bluetoothGatt.
     */
    private int doInitializeTxRx(BluetoothGatt gatt, GattLinkParam param) {
        logger.d(TAG, "function = doInitializeTxRx()");
        if (gatt != null) {
            logger.d(TAG, "variable = BDA: " + gatt.getDevice().getAddress());
            GattInitThread mThread = new GattInitThread(bluetoothGatt.getServices());
            mThread.start();
        }
        return 0;
    }

    /**
     * The platform's refusal is passed back as false. A successful read completes in
     * onCharacteristicRead.
     */
    private boolean doReadCharacteristic(ReadCharacteristicParam param) {
        logger.d(TAG, "function = doReadCharacteristic()");
        if (!isOpened()) {
            logger.e(TAG, "error = GATT is not connected");
            return false;
        }
        BluetoothGattCharacteristic characteristic = param.getTargetCharacteristic();
        boolean isOperationSucceed = bluetoothGatt.readCharacteristic(characteristic);
        return isOperationSucceed;
    }

    /**
     * Enables or disables notification locally, then writes the client configuration descriptor
     * with the matching ENABLE or DISABLE value. The result arrives in onDescriptorWrite. It is
     * called both from the queue and directly from GattInitThread.
     */
    private boolean doSetNotification(NotificationParam param) {
        logger.d(TAG, "function = doSetNotification()");
        if (!isOpened()) {
            logger.e(TAG, "error = GATT is not connected");
            return false;
        }

        boolean isOperationSucceed = bluetoothGatt.setCharacteristicNotification(param.getTargetCharacteristic(), param.getTargetState());
        if (!isOperationSucceed) {
            logger.e(TAG, "error = setCharacteristicNotification return false");
            return false;
        }

        BluetoothGattDescriptor uuidOfNotification = param.getTargetCharacteristic().getDescriptor(UuidTable.SPEC_GATT_DESCRIPTOR_UUID);
        if (uuidOfNotification == null) {
            logger.e(TAG, "error = getDescriptor return null");
            return false;
        }

        uuidOfNotification.setValue(param.getTargetState() ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        // write the descriptor with WRITE_TYPE_DEFAULT, then restore the original write type
        BluetoothGattCharacteristic target = uuidOfNotification.getCharacteristic();
        int originWriteType = target.getWriteType();
        target.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        isOperationSucceed = bluetoothGatt.writeDescriptor(uuidOfNotification);
        if (!isOperationSucceed) {
            logger.e(TAG, "error = writeDescriptor return false");
            return false;
        }

        target.setWriteType(originWriteType);
        return true;
    }

    /**
     * Loads the bytes into the characteristic and writes it using the characteristic's current
     * write type. Completion arrives in onCharacteristicWrite.
     */
    private boolean doWriteCharacteristic(WriteCharacteristicParam param) {
        logger.d(TAG, "function = doWriteCharacteristic()");
        if (!isOpened()) {
            logger.e(TAG, "error = GATT is not connected");
            return false;
        }

        BluetoothGattCharacteristic characteristic = param.getTargetCharacteristic();

        boolean isOperationSucceed = characteristic.setValue(param.getTargetData());
        if (!isOperationSucceed) {
            logger.e(TAG, "error = characteristic.setValue return false");
            return false;
        }

        logger.d(TAG, "write = " + Converter.byte2HexStr(param.getTargetData()));

        isOperationSucceed = bluetoothGatt.writeCharacteristic(characteristic);
        return isOperationSucceed;
    }

    /**
     * Issues the descriptor write. The task completes through onDescriptorWrite.
     */
    private boolean doWriteDescriptor(WriteDescriptorParam param) {
        logger.d(TAG, "function = doWriteDescriptor()");
        if (!isOpened()) {
            logger.e(TAG, "error = GATT is not connected");
            return false;
        }

        // The descriptor is looked up by the UUID in the param on the target characteristic; if it
        // is missing, the write is not attempted.
        BluetoothGattDescriptor descriptor = param.getTargetCharacteristic().getDescriptor(param.getTargetUuid());
        if (descriptor == null) {
            logger.e(TAG, "error = getDescriptor return null");
            return false;
        }

        descriptor.setValue(param.getTargetValue());

        // write the descriptor with WRITE_TYPE_DEFAULT, then restore the original write type
        BluetoothGattCharacteristic target = descriptor.getCharacteristic();
        int originWriteType = target.getWriteType();
        target.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        boolean isOperationSucceed = bluetoothGatt.writeDescriptor(descriptor);
        if (!isOperationSucceed) {
            logger.e(TAG, "error = writeDescriptor return false");
            return false;
        }

        target.setWriteType(originWriteType);
        return true;
    }

    /**
     * The platform's return value is not checked, so this reports success whenever connected. The
     * reading arrives in onReadRemoteRssi.
     */
    private boolean doReadRemoteRssi() {
        logger.d(TAG, "function = doReadRemoteRssi()");
        if (!isOpened()) {
            logger.e(TAG, "error = GATT is not connected");
            return false;
        }
        bluetoothGatt.readRemoteRssi();
        return true;
    }

    /**
     * The return value of requestConnectionPriority is not checked. The post runs only after
     * runNextTask, which called this method, releases the lock, and then the next task starts.
     */
    private boolean doSetConnectionPriority(ConnectionPriorityParam param) {
        logger.d(TAG, "function = doSetConnectionPriority()");
        if (!isOpened()) {
            logger.e(TAG, "error = GATT is not connected");
            return false;
        }

        int priority = param.getTargetConnectionPriority();
        bluetoothGatt.requestConnectionPriority(priority);

        // no callback follows this request, so move on to the next task directly
        mHandler.post(new Runnable() { // run on MainThread
            @Override
            public void run() {
                 runNextTask();
            }
        });

        return true;
    }

    private boolean doSetMTU(MtuParam param) {
        logger.d(TAG, "function = doSetMTU()");
        if (!isOpened()) {
            logger.e(TAG, "error = GATT is not connected");
            return false;
        }

        // the result arrives in onMtuChanged(BluetoothGatt gatt, int mtu, int status)
        bluetoothGatt.requestMtu(param.getTargetMTU());
        return true;
    }
    // ==== Private Methods End ====

    // ==== Public Methods Start ====
    public final void notifyConnectableDevice(final BluetoothDevice targetDevice) {
        stopCheckConnectable();
        logger.d(TAG, "varibale = target bdAddr: " + targetDevice.getAddress());
        logger.d(TAG, "varibale = DELAY_MS_TO_NOTIFY_CONNECTABLE: " + DELAY_MS_TO_NOTIFY_CONNECTABLE);
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mGattListenerMgr.onGattReadyToReconnect(targetDevice.getAddress());
            }
        }, DELAY_MS_TO_NOTIFY_CONNECTABLE);
    }

    @Override
    public final void destroy() {
        logger.d(TAG, "function = destroy()");
        mGattListenerMgr.clearListener();
        stopCheckConnectable();
        if (leaProfile != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.LE_AUDIO, leaProfile);
            leaProfile = null;
        }
        close();
    }

    // Connects to the GATT server at the address given in linkParam.
    // onConnectionStateChange(): STATE_CONNECTED
    @Override
    public final int open(LinkParam linkParam) {
        logger.d(TAG, "function = open()");
        if (linkParam == null) {
            logger.e(TAG, "error = linkParam is invalid");
            return 3001;
        }
        // The param must be a GattLinkParam; any other LinkParam subtype makes the cast throw
        // ClassCastException.
        this.linkParam = (GattLinkParam) linkParam;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        String btAddress = this.linkParam.getLinkAddress();
        this.TAG = "LinkGATT_" + btAddress;
        logger.d(TAG, "rename TAG");

        if (bluetoothAdapter == null || btAddress == null) {
            logger.e(TAG, "error = BluetoothAdapter not initialized or invalid parameter.");
            return 3001;
        }

        if (bluetoothGatt != null) {
            if (isOpened()) {
                logger.d(TAG, "state = " + btAddress + " is already connected!");
                return 3003;
            }
            closeGatt();
        }

        final BluetoothDevice targetBtDevice = bluetoothAdapter.getRemoteDevice(btAddress);
        if (targetBtDevice == null) {
            logger.e(TAG, "error = Device not found.");
            return 3001;
        }
        GattTask task = GattTask.createConnectTask(targetBtDevice, this.linkParam.getTargetTransport().getValue());
        // CONNECT gets a fixed 10000 ms timeout; GattTimeoutTask closes the link if no connection
        // state arrives by then.
        task.setTimeoutMs(10000);
        addTask(task);
        return 0;
    }

    @Override
    public final int init() {
        logger.d(TAG, "function = init()");
        if (!isOpened()) {
            logger.d(TAG, "error = " + linkParam.getLinkAddress() + " is not connected!");
            return 3002;
        }
        discoverServices();
        if (linkParam.getConnPriority() > 0) {
            setConnectionPriority(linkParam.getConnPriority());
        }
        if (linkParam.getTargetTransport() == GattLinkParam.TransportEnum.LE) {
            setMtu(linkParam.getMtu());
        }
        GattTask task = GattTask.createInitTxRxTask(bluetoothGatt, linkParam);
        addTask(task);
        return 0;
    }

    // ---- With Task Functions Start ----
    // These functions must be executed after the connection is built; otherwise they fail.

    // Callback onGattServicesDiscovered(BluetoothGatt gatt, int status) is called on success.
    public final synchronized boolean discoverServices() {
        logger.d(TAG, "function = discoverServices()");
        if (!isOpened()) {
            logger.e(TAG, "error = " + linkParam.getLinkAddress() + " is not connected!");
            return false;
        }
        // add task
        GattTask task = GattTask.createDiscoverServiceTask(bluetoothGatt);
        addTask(task);
        return true;
    }

    /**
     * Searches the services already cached on the client, without using the queue. The string
     * comparison ignores case, and the last matching service wins. UUID.fromString throws
     * IllegalArgumentException for a malformed charUUID. Returns null if not connected or if no
     * service matches.
     */
    public final synchronized BluetoothGattCharacteristic getCharacteristic(String serviceUUID, String charUUID) {
        logger.d(TAG, "function = getCharacteristic: serviceUUID: " + serviceUUID + "; charUUID: " + charUUID);
        if (!isOpened()) {
            logger.e(TAG, "error = " + linkParam.getLinkAddress() + " is not connected!");
            return null;
        }
        List<BluetoothGattService> supportedServices = bluetoothGatt.getServices();

        BluetoothGattService targetService = null;
        for (BluetoothGattService service : supportedServices) {
            if (service != null && service.getUuid() != null && serviceUUID.equalsIgnoreCase(service.getUuid().toString())) {
                targetService = service;
            }
        }
        if (targetService == null) {
            logger.e(TAG, "error = targetService is null");
            return null;
        }

        BluetoothGattCharacteristic targetCharacteristic = targetService.getCharacteristic(UUID.fromString(charUUID));
        return targetCharacteristic;
    }

    /**
     * Can be null after closeGatt and before the next connect.
     */
    public final BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    /**
     * Returns the platform's cached service list; before discovery completes it may hold no
     * services.
     */
    public final synchronized List<BluetoothGattService> getSupportedGattServices() {
        logger.d(TAG, "function = getSupportedGattServices()");
        if (!isOpened()) {
            logger.e(TAG, "error = " + linkParam.getLinkAddress() + " is not connected!");
            return null;
        }

        return bluetoothGatt.getServices();
    }

    // read the remote RSSI value.
    // onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
    public final synchronized boolean readRemoteRssi() {
        logger.d(TAG, "function = readRemoteRssi()");
        if (!isOpened()) {
            logger.e(TAG, "error = " + linkParam.getLinkAddress() + " is not connected!");
            return false;
        }

        GattTask task = GattTask.createReadRemoteRssiTask(bluetoothGatt);
        addTask(task);
        return true;
    }

    /**
     * Both getters return null until TX/RX setup in init has found the characteristics.
     */
    public final BluetoothGattCharacteristic getRxCharacteristic() {
        return rxCharacteristic;
    }

    public final BluetoothGattCharacteristic getTxCharacteristic() {
        return txCharacteristic;
    }

    /**
     * The value read arrives through onGattCharacteristicChanged, not through a separate read
     * callback.
     */
    public final synchronized boolean readCharacteristic(BluetoothGattCharacteristic targetCharacteristic) {
        logger.d(TAG, "function = readCharacteristic()");
        if (!isOpened()) {
            logger.e(TAG, "error = " + linkParam.getLinkAddress() + " is not connected!");
            return false;
        }

        GattTask task = GattTask.createReadCharacteristicTask(bluetoothGatt, targetCharacteristic);
        addTask(task);
        return true;
    }

    /**
     * The value goes to requestConnectionPriority unchanged; no callback follows, and the task
     * completes on its own post.
     */
    public final synchronized boolean setConnectionPriority(int priority) {
        logger.d(TAG, "function = setConnectionPriority(): priority: " + priority);
        if (!isOpened()) {
            logger.e(TAG, "error = " + linkParam.getLinkAddress() + " is not connected!");
            return false;
        }
        GattTask task = GattTask.createSetConnectionPriorityTask(bluetoothGatt, priority);
        addTask(task);
        return true;
    }

    /**
     * Callbacks filter by this param's address, so replacing it while connected makes events from
     * the previous device be ignored.
     */
    public final void setGattLinkParam(GattLinkParam linkParam) {
        this.linkParam = linkParam;
    }

    /**
     * Queued behind any pending tasks; the granted MTU is reported through onGattMtuChanged.
     */
    public final synchronized boolean setMtu(int mtu) {
        logger.d(TAG, "function = setMtu(): mtu: " + mtu);
        if (!isOpened()) {
            logger.e(TAG, "error = " + linkParam.getLinkAddress() + " is not connected!");
            return false;
        }

        GattTask task = GattTask.createSetMtuTask(bluetoothGatt, mtu);
        addTask(task);
        return true;
    }

    /**
     * Rejects a characteristic without PROPERTY_NOTIFY before queueing, which includes
     * characteristics that only indicate. The outcome reaches listeners through
     * onGattNotificationStateChanged.
     */
    public final synchronized boolean setNotification(BluetoothGattCharacteristic targetCharacteristic, boolean enable) {
        logger.d(TAG, "function = setNotification(): charUUID: " + targetCharacteristic.getUuid().toString() + "; isEnabled: " + enable);
        if (!isOpened()) {
            logger.e(TAG, "error = " + linkParam.getLinkAddress()  + " is not connected!");
            return false;
        }

        int charaProp = targetCharacteristic.getProperties();
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
            logger.e(TAG, "error = Cannot find PROPERTY_NOTIFY");
            return false;
        }

        GattTask task = GattTask.createSetNotificationTask(bluetoothGatt, targetCharacteristic, enable);
        addTask(task);
        return true;
    }

    @Override
    public final int close(){
        logger.d(TAG, "function = close()");
        if (!isOpened()) {
            logger.d(TAG, "error = " +  linkParam.getLinkAddress() + " is not connected!");
            return 3002;
        }
        GattTask task = GattTask.createDisconnectTask(bluetoothGatt);
        addTask(task);
        return 0;
    }

    /**
     * Listeners are stored under a key; adding under an existing key and removal both go through
     * GattListenerMgr.
     */
    public final void addGattStateListener(String key, GattListener listener) {
        mGattListenerMgr.addListener(key, listener);
    }

    public final void removeGattStateListener(String key) {
        mGattListenerMgr.removeListener(key);
    }

    /*
        This function writes the given characteristic with the given bytes.
        Callback onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status)
        is called on completion.
    */
    public final synchronized int writeCharacteristic(BluetoothGattCharacteristic targetCharacteristic, byte[] targetData) {
        logger.d(TAG, "function = writeCharacteristic()");
        if (!isOpened()) {
            logger.e(TAG, "error = " + linkParam.getLinkAddress() + " is not connected!");
            return 3002;
        }

        GattTask task = GattTask.createWriteCharacteristicTask(bluetoothGatt, targetCharacteristic, targetData);
        addTask(task);
        return 0;
    }

    @Override
    public final int write(byte[] targetData) {
        return writeCharacteristic(txCharacteristic, targetData);
    }

    @Override
    public final boolean isOpened() {
        return connected;
    }

    @Override
    public final void setReconnectParam(int periodMs, int maxLoopCount, int delayMs)
    {
        logger.d(TAG, "function = setReconnectParam: periodMS: " + periodMs + "; maxLoopCount: " + maxLoopCount + "; reconnectDelayMS: " + delayMs);
        TIMEOUT_MS_OF_BLE_SCAN = periodMs * maxLoopCount;
        DELAY_MS_TO_NOTIFY_CONNECTABLE = delayMs;
    }

    @Override
    public final void startCheckConnectable() {
        logger.d(TAG, "function = startCheckConnectable");
        try {
            if (lock.tryLock() || lock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                // cancel a running profile check
                if (mTimerForCheckProfile != null) {
                    mTimerForCheckProfile.cancel();
                    mTimerForCheckProfile = null;
                }
                if (mTimerTaskForCheckProfile != null) {
                    mTimerTaskForCheckProfile.cancel();
                    mTimerTaskForCheckProfile = null;
                }
                if (!scanning)
                    scanLE(true);
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * Restarts the device-count monitor, which first runs after 6000 ms and then every 6000 ms.
     * mGattDeviceCnt is not reset here, so a restarted monitor compares against the count from its
     * previous run.
     */
    public final void startCheckLeaConnectedDevices() {
        logger.d(TAG, "function = startCheckLeaConnectedDevices");
        try {
            if (lock.tryLock() || lock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                // cancel a running profile check before starting a new one
                if (mTimerForCheckProfile != null) {
                    mTimerForCheckProfile.cancel();
                    mTimerForCheckProfile = null;
                }
                if (mTimerTaskForCheckProfile != null) {
                    mTimerTaskForCheckProfile.cancel();
                    mTimerTaskForCheckProfile = null;
                }
                mTimerTaskForCheckProfile = new CheckProfileTask();
                mTimerForCheckProfile = new Timer();
                mTimerForCheckProfile.schedule(mTimerTaskForCheckProfile, PERIOD_MS_TO_CHECK_PROFILE, PERIOD_MS_TO_CHECK_PROFILE);
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    @Override
    public final void stopCheckConnectable() {
        try {
            if (lock.tryLock() || lock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                if (scanning)
                    scanLE(false);
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }

    /**
     * Cancels only the device-count monitor; the scan and LE Audio polling are left running.
     */
    public final void stopCheckLeaConnectedDevices() {
        try {
            if (lock.tryLock() || lock.tryLock(TIMEOUT_FLOW_LOCKER, TimeUnit.MILLISECONDS)) {
                if (mTimerForCheckProfile != null) {
                    mTimerForCheckProfile.cancel();
                    mTimerForCheckProfile = null;
                }
                if (mTimerTaskForCheckProfile != null) {
                    mTimerTaskForCheckProfile.cancel();
                    mTimerTaskForCheckProfile = null;
                }
            }
        } catch (Exception e) {
            logger.e(e);
        } finally {
            if (lock.isHeldByCurrentThread()) {
                lock.unlock();
            }
        }
    }
    // ==== Public Methods End ====
}
