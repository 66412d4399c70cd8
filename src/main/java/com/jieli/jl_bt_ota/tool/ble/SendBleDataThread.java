/*
 * Worker thread that splits BLE payloads into MTU-sized chunks, queues them, and writes them one
 * at a time. After each write it waits on the queue monitor for a result delivered through
 * wakeupSendThread, or for 6 seconds. run peeks the head and handleTask writes it, and the head is
 * only polled once the write succeeded or its retries are exhausted. Shared volatile flags
 * (locked, queueEmpty, waitingForResult) decide when to wake the worker. When a notify finds
 * nobody waiting, a main-looper message retries after 50 ms. start must precede addSendTask.
 */
package com.jieli.jl_bt_ota.tool.ble;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;

import com.jieli.jl_bt_ota.constant.BluetoothConstant;
import com.jieli.jl_bt_ota.interfaces.bt.OnBleSendDataCallback;
import com.jieli.jl_bt_ota.model.base.ThreadState;
import com.jieli.jl_bt_ota.model.ble.BleSendParam;
import com.jieli.jl_bt_ota.model.ble.BleSendTask;
import com.jieli.jl_bt_ota.util.CHexConver;
import com.jieli.jl_bt_ota.util.CommonUtil;
import com.jieli.jl_bt_ota.util.JL_Log;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 发送ble数据线程
 */
public class SendBleDataThread extends Thread {
    private static final String TAG = "SendBleDataThread";

    /**
     * getBleMtu sets the chunk size in addSendTask; writeBleData starts one write and returns
     * whether a result should be awaited.
     */
    public interface IBleOperation {
        int getBleMtu(BluetoothDevice device);

        boolean writeBleData(BleSendParam param);
    }

    private static final int MSG_CHECK_QUEUE = 0x6741;
    private static final long RETRY_DELAY_MS = 50;

    private final Consumer<ThreadState> stateListener;

    private final IBleOperation bleOperation;
    private final Handler handler;

    /**
     * Also the monitor used by lock, unlock and enqueueTask, so every wait and notify pairs on
     * this one object.
     */
    private final LinkedBlockingQueue<BleSendTask> taskQueue = new LinkedBlockingQueue<>();

    private volatile boolean running = false;
    /**
     * True only while run is inside a wait on taskQueue; unlock does nothing when it is false.
     */
    private volatile boolean locked = false;

    /**
     * Snapshot taken by run on each pass; enqueueTask wakes the worker only when this is true and
     * no result is pending.
     */
    private volatile boolean queueEmpty = true;
    private volatile boolean waitingForResult = false;

    /**
     * Task being written. wakeupSendThread swaps in the task carrying the write result, so
     * handleTask reads that task's status.
     */
    private volatile BleSendTask currentTask;

    public SendBleDataThread(@NonNull IBleOperation bleOperation, @NonNull Consumer<ThreadState> stateListener) {
        super(TAG);
        // The main-looper handler runs the queue-check retries and, when configured, the result
        // callbacks.
        this.handler = new Handler(Looper.getMainLooper(), this::handleMessage);
        this.bleOperation = bleOperation;
        this.stateListener = stateListener;
    }

    @Override
    public synchronized void start() {
        // Set before the thread starts, so addSendTask accepts tasks at once and the run loop does
        // not exit immediately.
        running = true;
        super.start();
    }

    /**
     * 停止线程
     */
    public synchronized void stopThread() {
        JL_Log.d(TAG, "stopThread", "");
        // Clearing the flag and waking the worker ends the loop after the current pass, cutting
        // short any result wait.
        running = false;
        tryToUnlock();
    }

    /**
     * 添加发送数据任务
     *
     * @param task 任务
     * @return 是否添加成功
     */
    public boolean addSendTask(@NonNull BleSendTask task) {
        if (!running) return false;
        int bytesRead;
        byte[] data = task.getData();
        int dataLength = data.length;
        int offset = 0;

        if (0 == dataLength) {
            return false;
        }
        BluetoothDevice device = task.getDevice();
        int mtu = bleOperation.getBleMtu(device);
        if (mtu <= 0) return false;
        // For example, 50 bytes with mtu 20 become chunks of 20, 20 and 10. Each chunk shares the
        // original callback, which is then called once per chunk with that chunk's data. Chunks
        // queued before a failed enqueue stay queued.
        while (offset < dataLength) {
            bytesRead = Math.min(dataLength - offset, mtu);
            byte[] partialData = new byte[bytesRead];
            System.arraycopy(data, offset, partialData, 0, bytesRead);
            if (!enqueueTask(new BleSendTask(device, task.getServiceUUID(), task.getCharacteristicUUID(),
                    task.getWriteType(), partialData, task.getCallback()))) {
                JL_Log.i(TAG, "addSendTask", CommonUtil.formatString("loss data, data = [ %s ]", CHexConver.byte2HexStr(partialData)));
                return false;
            }
            offset += bytesRead;
        }
        return true;
    }

    /**
     * 发送线程是否运行
     * @return  是否运行
     */
    public boolean isRunning() {
        return running;
    }

    @Override
    public void run() {
        JL_Log.d(TAG, "run", "start");
        if (null != stateListener) {
            stateListener.accept(new ThreadState(getId(), getName()).setState(1));
        }
        while (running) {
            currentTask = null;
            waitingForResult = false;
            queueEmpty = taskQueue.isEmpty();
            if (queueEmpty) {
                JL_Log.d(TAG, "run", "queue is empty, so waiting for data");
                lock(0L);
            } else {
                try {
                    BleSendTask task = taskQueue.peek();
                    // false means a failed write still under the retry limit; continue skips poll,
                    // so the same head is written again.
                    if (!handleTask(task)) continue;
                } catch (InterruptedException e) {
                    JL_Log.w(TAG, "run", "exception : " + e.getMessage());
                }
                // An InterruptedException from the retry sleep also lands here, dropping the task
                // without any callback.
                taskQueue.poll();
            }
        }
        // Tasks still queued are cleared without callbacks, and pending retry messages are
        // removed, before state 0 is reported.
        running = false;
        locked = false;
        waitingForResult = false;
        taskQueue.clear();
        queueEmpty = true;
        handler.removeMessages(MSG_CHECK_QUEUE);
        if (null != stateListener) {
            stateListener.accept(new ThreadState(getId(), getName()).setState(0));
        }
        JL_Log.d(TAG, "run", "exit");
    }

    /**
     * 唤醒发送线程
     *
     * @param task 任务
     */
    public void wakeupSendThread(BleSendTask task) {
        if (!running) return;
        if (null == task) return;
        // Only a result for the task being written counts, as judged by BleSendTask.equals. The
        // stored callback moves onto the incoming task before that task replaces currentTask.
        BleSendTask current = currentTask;
        if (null != current && current.equals(task)) {
            task.setCallback(current.getCallback());
            currentTask = task;
            logDebug("wakeupSendThread", "status = " + task.getStatus());
            tryToUnlock();
        }
    }

    private boolean handleMessage(Message msg) {
        if (MSG_CHECK_QUEUE == msg.what) {
            // Runs on the main thread. It unlocks only when the worker is waiting and work is
            // queued; otherwise the retry chain stops here.
            if (locked && !taskQueue.isEmpty()) {
                JL_Log.d(TAG, "MSG_CHECK_QUEUE", "size ---> " + taskQueue.size());
                tryToUnlock();
            }
        }
        return true;
    }

    private boolean unlock() {
        synchronized (taskQueue) {
            logDebug("unlock", "isLocked : " + locked);
            // Returning false when nobody waits makes tryToUnlock schedule a retry, so a notify
            // sent before the worker reaches wait is not lost.
            if (!locked) return false;
            try {
                logDebug("unlock", "try to unlock");
                taskQueue.notifyAll();
                handler.removeMessages(MSG_CHECK_QUEUE);
                return true;
            } catch (Exception e) {
                JL_Log.w(TAG, "unlock", "occurred exception : " + e.getMessage());
                return false;
            }
        }
    }

    private boolean handleTask(BleSendTask task) throws InterruptedException {
        if (null == task) return true;
        currentTask = task;
        logDebug("handleTask", "" + currentTask);

        // 257: 发送中
        currentTask.setStatus(257);
        // true means the write was started and its outcome will arrive through wakeupSendThread.
        waitingForResult = bleOperation.writeBleData(currentTask.getSendParam());
        logDebug("handleTask", "writeDataByBleSync : " + waitingForResult);
        if (waitingForResult) {
            // The wait runs only if the status is still 257, so a result that arrived during
            // writeBleData skips it.
            if (currentTask.getStatus() == 257)
                lock(6000);
        }
        int status = currentTask.getStatus();
        logDebug("handleTask", "send data status : " + status + ", " + (status == 0 ? "success" : "fail"));
        // Any non-zero status counts as failure, including 257 left by a timeout or by a write
        // that was not started.
        if (status != 0) {
            // Below the limit, the thread sleeps 10 ms and returns false so run retries the same
            // task. At the limit, the failure is reported and the task dropped.
            if (!currentTask.isSendFailedOverLimit()) {
                Thread.sleep(10);
                return false;
            }
            notifyTaskResult(currentTask, false);
        } else {
            notifyTaskResult(currentTask, true);
        }
        return true;
    }

    private boolean enqueueTask(@NonNull BleSendTask task) {
        if (!running) return false;
        boolean res;
        synchronized (taskQueue) {
            try {
                taskQueue.put(task);
                res = true;
            } catch (InterruptedException e) {
                e.printStackTrace();
                res = false;
            }
            int qSize = taskQueue.size();
            logDebug("addTask", "result : " + res + ", " + task + "\n size : " + qSize + ", isQueueEmpty : " + queueEmpty + ", isWaitingForResult : " + waitingForResult);
            // The worker is woken only if it was idle, so adding chunks while a result is awaited
            // does not interrupt that wait.
            if (res && queueEmpty && !waitingForResult) {
                queueEmpty = false;
                tryToUnlock();
            }
        }
        return res;
    }

    private void lock(long millis) {
        synchronized (taskQueue) {
            if (locked) return;
            try {
                logDebug("lock", "try to lock, timeout = " + millis);
                if (millis > 0) {
                    locked = true;
                    taskQueue.wait(millis);
                } else {
                    // Rechecks emptiness under the monitor, so a task enqueued between run's
                    // isEmpty check and this point is not missed.
                    if (!taskQueue.isEmpty()) {
                        JL_Log.d(TAG, "lock", "Continue working because the task queue is not empty");
                        return;
                    }
                    locked = true;
                    taskQueue.wait();
                }
            } catch (InterruptedException e) {
                JL_Log.w(TAG, "lock", "occurred exception : " + e.getMessage());
            }
            // Cleared whether the worker was woken, timed out or interrupted, so unlock sees it as
            // busy again.
            locked = false;
            logDebug("lock", "release lock.");
        }
    }

    private void notifyTaskResult(final BleSendTask task, final boolean result) {
        if (null == task || null == task.getCallback()) return;
        final OnBleSendDataCallback callback = task.getCallback();
        if (null == callback) return;
        Runnable runnable = () -> callback.onResult(task.getDevice(), task.getServiceUUID(), task.getCharacteristicUUID(), result, task.getData());
        // Otherwise the callback runs on this send thread, and the next write waits until it
        // returns.
        if (BluetoothConstant.IS_CALLBACK_IN_MAIN) {
            handler.post(runnable);
        } else {
            runnable.run();
        }
    }

    private void tryToUnlock() {
        boolean res = unlock();
        logDebug("tryToUnlock", "unlock : " + res);
        if (!res) {
            handler.removeMessages(MSG_CHECK_QUEUE);
            // Replacing any pending message keeps at most one retry queued, 50 ms out.
            handler.sendEmptyMessageDelayed(MSG_CHECK_QUEUE, RETRY_DELAY_MS);
        }
    }

    private void logDebug(String funcName, String msg) {
        if (!BluetoothConstant.IS_LOG_BLE_SEND) {
            return;
        }
        JL_Log.d(TAG, funcName, msg);
    }

}
