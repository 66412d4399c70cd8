/*
 * Holds the shared Bluetooth plumbing for the OTA library: the system adapter, a main-looper
 * handler, a manager for assistant callbacks and the current OTA configuration. The constructor
 * resolves the adapter and registers a receiver for adapter state changes, which it turns into
 * onAdapterStatus callbacks. Subclasses override handleMessage to act on messages queued through
 * sendDelayedMessage. release unregisters the receiver, drops pending messages and releases the
 * callback manager, and should be called when the instance is discarded.
 */
package com.jieli.jl_bt_ota.impl.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jieli.jl_bt_ota.interfaces.bt.OnBtAssistantCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.tool.callback.BtAssistantCallbackManager;
import com.jieli.jl_bt_ota.util.BluetoothUtil;
import com.jieli.jl_bt_ota.util.CommonUtil;
import com.jieli.jl_bt_ota.util.JL_Log;

/**
 * 蓝牙基本
 * 包含蓝牙适配器
 */
class BluetoothBase {
    public String tag;
    public final BluetoothAdapter bluetoothAdapter;
    public final boolean bleSupported;
    public final Context context;
    public final BtAssistantCallbackManager callbackManager;
    private BluetoothAdapterReceiver adapterReceiver;
    private BluetoothOTAConfigure bluetoothOption;
    /**
     * Bound to the main looper, so delayed messages and posted runnables all run on the main
     * thread.
     */
    public final Handler handler;

    public BluetoothBase(Context context) {
        this.tag = getClass().getSimpleName();
        // handleMessage is bound as a method reference, so a subclass override receives every
        // message sent through this handler.
        this.handler = new Handler(Looper.getMainLooper(), this::handleMessage);
        this.context = CommonUtil.checkNotNull(context, "Context can not be null.");
        CommonUtil.setMainContext(context);
        this.bleSupported = BluetoothUtil.hasBle(context);
        this.callbackManager = new BtAssistantCallbackManager();
        this.bluetoothOption = BluetoothOTAConfigure.createDefault();
        BluetoothAdapter bluetoothAdapter = null;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService("bluetooth");
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        }
        // If the system service is missing or returns no adapter, the default adapter is used; the
        // field can still end up null.
        this.bluetoothAdapter = bluetoothAdapter == null ? BluetoothAdapter.getDefaultAdapter() : bluetoothAdapter;
        registerAdapterReceiver();
        JL_Log.i(this.tag, "init", "clazz : " + this);
    }

    /**
     * 注册蓝牙适配器接收器
     */
    private void registerAdapterReceiver() {
        // Guards against double registration; a repeated call keeps the existing receiver.
        if (this.adapterReceiver != null || this.context == null) {
            return;
        }
        this.adapterReceiver = new BluetoothAdapterReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        this.context.registerReceiver(this.adapterReceiver, intentFilter);
    }

    /**
     * 注销蓝牙适配器接收器
     */
    private void unregisterAdapterReceiver() {
        BluetoothAdapterReceiver bluetoothAdapterReceiver = this.adapterReceiver;
        if (bluetoothAdapterReceiver == null || this.context == null) {
            return;
        }
        this.context.unregisterReceiver(bluetoothAdapterReceiver);
        // Clearing the field lets a repeated release return early instead of unregistering a
        // second time.
        this.adapterReceiver = null;
    }

    public void addOnBtAssistantCallback(OnBtAssistantCallback onBtAssistantCallback) {
        this.callbackManager.addCallback(onBtAssistantCallback);
    }

    // Returns true when the operation cannot proceed (no permission, no device or Bluetooth off)
    public boolean checkBluetoothAvailable(String str, BluetoothDevice bluetoothDevice) {
        // Checks run in order: permission, then device, then adapter state; only the first failure
        // is logged, tagged with the caller name str.
        if (!CommonUtil.checkHasConnectPermission(this.context)) {
            JL_Log.w(this.tag, str, "Missing connect permissions.");
            return true;
        } else if (bluetoothDevice == null) {
            JL_Log.w(this.tag, str, "Device is null.");
            return true;
        } else if (!BluetoothUtil.isBluetoothEnable()) {
            JL_Log.w(this.tag, str, "Bluetooth is off.");
            return true;
        } else {
            return false;
        }
    }

    public void configure(BluetoothOTAConfigure bluetoothOTAConfigure) {
        // A null configuration is ignored, keeping the previous one, which starts as the default
        // created in the constructor.
        if (bluetoothOTAConfigure == null) {
            return;
        }
        this.bluetoothOption = bluetoothOTAConfigure;
    }

    public String formatDeviceInfo(BluetoothDevice bluetoothDevice, boolean z) {
        return BluetoothUtil.printBtDeviceInfo(this.context, bluetoothDevice, z);
    }

    public BluetoothOTAConfigure getBluetoothOption() {
        return this.bluetoothOption;
    }

    public String getDeviceInfo(BluetoothDevice bluetoothDevice) {
        return formatDeviceInfo(bluetoothDevice, true);
    }

    public boolean handleMessage(Message message) {
        // By default every message is consumed with no action; subclasses override this to handle
        // the what codes they queue.
        return true;
    }

    public boolean hasMessage(int i) {
        return this.handler.hasMessages(i);
    }

    public boolean isBluetoothEnable() {
        // A null adapter reports disabled rather than throwing.
        return this.bluetoothAdapter != null && this.bluetoothAdapter.isEnabled();
    }

    public void notifyAdapterStatus(boolean z) {
        this.callbackManager.onAdapterStatus(z, this.bleSupported);
    }

    public void release() {
        unregisterAdapterReceiver();
        // A null token makes the handler drop every pending callback and message, so no queued
        // work runs after release.
        this.handler.removeCallbacksAndMessages(null);
        this.callbackManager.release();
        JL_Log.i(this.tag, "release", "clazz : " + this);
    }

    public void removeMessages(int i) {
        this.handler.removeMessages(i);
    }

    public void removeOnBtAssistantCallback(OnBtAssistantCallback onBtAssistantCallback) {
        this.callbackManager.removeCallback(onBtAssistantCallback);
    }

    public void runOnMainThread(Runnable runnable) {
        if (runnable == null) {
            return;
        }
        // Compares thread ids so the runnable runs inline when already on the main thread; from
        // any other thread it is posted to the handler.
        if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
            runnable.run();
        } else {
            this.handler.post(runnable);
        }
    }

    public void sendDelayedMessage(int i, BluetoothDevice bluetoothDevice, long j) {
        // Removing first keeps at most one pending message per what code: sending code 1 with 500
        // ms and then again with 100 ms leaves only the 100 ms message. Negative delays are
        // clamped to 0.
        removeMessages(i);
        if (j < 0) {
            j = 0;
        }
        if (bluetoothDevice == null) {
            this.handler.sendEmptyMessageDelayed(i, j);
        } else {
            // The device is attached as the message object so handleMessage can tell which device
            // the timeout belongs to.
            this.handler.sendMessageDelayed(this.handler.obtainMessage(i, bluetoothDevice), j);
        }
    }

    /**
     * 蓝牙适配器接收机
     */
    public class BluetoothAdapterReceiver extends BroadcastReceiver {
        /**
         * Private, so only the outer class creates it, in registerAdapterReceiver.
         */
        private BluetoothAdapterReceiver() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            int intExtra;
            // Ignores null intents, other actions and intents without a state extra, which read as
            // the default -1.
            if (intent == null || !BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()) || (intExtra = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1)) == -1) {
                return;
            }
            int intExtra2 = intent.getIntExtra("android.bluetooth.adapter.extra.PREVIOUS_STATE", -1);
            JL_Log.i(BluetoothBase.this.tag, "ACTION_STATE_CHANGED", "state : " + intExtra + ", prevState : " + intExtra2);
            // Broadcasts whose state equals the previous state are skipped. Only states 10 and 12
            // notify, with false and true respectively; any other state is logged only.
            if (intExtra2 != intExtra) {
                if (10 == intExtra) {
                    BluetoothBase.this.notifyAdapterStatus(false);
                } else if (12 == intExtra) {
                    BluetoothBase.this.notifyAdapterStatus(true);
                }
            }
        }
    }
}
