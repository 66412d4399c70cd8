/*
 * Releases scheduled tx data one item at a time from High, Middle and Low queues, using weights
 * that grow while a queue waits. process picks an item, passes its bytes to
 * listener.onScheduleUpdated and, for High and Middle, keeps it as currentTxData. That item stays
 * current until notifyScheduleComplete or a new High item brings a matching locker key, clear
 * runs, or a 20 s timer fires. Low items are released as soon as they are handed over. The current
 * item, the weights and the timer change under lock, and remaining work is picked up by a
 * short-lived thread.
 */
package com.lorvevel.liblinker.host;

import android.content.Context;

import com.lorvevel.liblinker.constant.TxSchedulePriority;
import com.lorvevel.liblogger.LorvevelLogger;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TxScheduler {

    private final String TAG = "LorvevelTxScheduler";
    /**
     * Time in ms a High or Middle item may stay current before TimeoutTask releases it.
     */
    private final int LOCKER_TIMEOUT_MS = 20000;
    private ConcurrentLinkedQueue<ITxScheduledData> mTxQueueHigh = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<ITxScheduledData> mTxQueueMiddle = new ConcurrentLinkedQueue<>();
    private ConcurrentLinkedQueue<ITxScheduledData> mTxQueueLow = new ConcurrentLinkedQueue<>();
    /**
     * Each weight resets to its default when its queue is polled and grows while its queue holds
     * data and another queue is polled.
     */
    private int mWeightTxHigh;
    private int mWeightTxMiddle;
    private int mWeightTxLow;
    public final int defaultHighWeight = 10;
    public final int defaultMiddleWeight = 5;
    public final int defaultLowWeight = 1;
    public Context context;
    public TxScheduleListener listener;
    public ITxScheduledData currentTxData;
    public Timer lockTimer;
    public LorvevelLogger logger = LorvevelLogger.getInstance();
    public Object lock = new Object();

    public TxScheduler(Context context, TxScheduleListener listener) {
        mWeightTxHigh = defaultHighWeight;
        mWeightTxMiddle = defaultMiddleWeight;
        mWeightTxLow = defaultLowWeight;
        this.context = context;
        this.listener = listener;
    }

    public static void processScheduler(TxScheduler targetScheduler) {
        targetScheduler.process();
    }

    private void process() {
        ITxScheduledData txData;
        byte[] data;

        synchronized (lock) {
            if (currentTxData == null) {

                // Example with all queues full, starting at High 10, Middle 5, Low 1. Each High
                // poll adds 1 to Middle and Low, so after 5 polls Middle is 10 and Low is 6. The
                // 6th poll still picks High on the tie and makes Middle 11 and Low 7. The 7th
                // picks Middle, which makes High 15, resets Middle to 5 and makes Low 8.
                if (!mTxQueueHigh.isEmpty() &&
                        mWeightTxHigh >= mWeightTxMiddle &&
                        mWeightTxHigh >= mWeightTxLow) {

                    currentTxData = mTxQueueHigh.poll();

                    // Update scheduler weight depend on the data queue that was polled
                    mWeightTxHigh = defaultHighWeight;
                    increaseMiddleWeight();
                    increaseLowWeight();

                } else if (!mTxQueueMiddle.isEmpty() &&
                        (mTxQueueLow.isEmpty() ||
                        mWeightTxMiddle >= mWeightTxHigh &&
                        mWeightTxMiddle >= mWeightTxLow)) {

                    currentTxData = mTxQueueMiddle.poll();

                    // Update scheduler weight depend on the data queue that was polled
                    increaseHighWeight();
                    mWeightTxMiddle = defaultMiddleWeight;
                    increaseLowWeight();

                } else if (!mTxQueueLow.isEmpty()) {

                    currentTxData = mTxQueueLow.poll();

                    // Update scheduler weight depend on the data queue that was polled
                    increaseHighWeight();
                    increaseMiddleWeight();
                    mWeightTxLow = defaultLowWeight;

                }

                //Callback OnScheduleUpdated() to outer when there's new TxData updated
                if (currentTxData != null) {
                    txData = currentTxData;
                    data = txData.getData();
                    if (data != null) {
                        // The listener runs while lock is held; an item with null bytes is dropped
                        // without a callback.
                        listener.onScheduleUpdated(data);

                        // Low priority data is sent out directly by "onScheduleUpdated()", no need to lock scheduler
                        if (currentTxData.getPriority() == TxSchedulePriority.Low) {
                            currentTxData = null;
                        } else {
                            startLockTimer(LOCKER_TIMEOUT_MS);
                        }
                    } else {
                        logger.d(TAG, "state = txData is null");
                        currentTxData = null;
                    }
                }

                // When nothing is current but queues still hold data, a new thread runs process
                // again after 1 ms, so each follow-up runs on its own thread.
                if (currentTxData == null &&
                        (!mTxQueueHigh.isEmpty() || !mTxQueueMiddle.isEmpty() || !mTxQueueLow.isEmpty())) {
                    new ExecuteNextProcess().start();
                }

            } else {
                // While an item is current, a call only leaves new data queued.
                logger.d(TAG, "state = mCurrentTxData is not null");
            }
        }
    }

    /**
     * Any previous timer is cancelled, so only the latest locked item can time out.
     */
    private void startLockTimer(int timeout) {
        stopLockTimer();
        lockTimer = new Timer();
        lockTimer.schedule(new TimeoutTask(), timeout);
    }

    private void stopLockTimer() {
        if (lockTimer != null) {
            lockTimer.cancel();
        }
    }

    public class TimeoutTask extends TimerTask {
        /**
         * Set when the task is built in process, so it names the item being locked. If that item
         * was released or replaced before the task runs, run does nothing.
         */
        private final ITxScheduledData target = currentTxData;

        private TimeoutTask() {
        }

        @Override
        public final void run() {
            logger.d(TAG, "state = TimeoutTask()");
            synchronized (lock) {
                if (currentTxData != target) {
                    return;
                }
                // The listener is told of the timeout under lock; the next item is then chosen
                // outside it.
                listener.onScheduleTimeout(currentTxData);
                currentTxData = null;
            }

            TxScheduler.processScheduler(TxScheduler.this);
        }
    }

    /**
     * Drops all queued and current data, cancels the timer and restores default weights.
     */
    public final void clear() {
        logger.d(TAG, "function = clear()");
        synchronized (lock) {
            try {
                stopLockTimer();
                currentTxData = null;
                mTxQueueHigh.clear();
                mTxQueueMiddle.clear();
                mTxQueueLow.clear();
                mWeightTxHigh = defaultHighWeight;
                mWeightTxMiddle = defaultMiddleWeight;
                mWeightTxLow = defaultLowWeight;
            } catch (Exception e) {
                logger.e(e);
            }
        }
    }

    public final void scheduleData(ITxScheduledData data) {
        // Data is queued outside lock, and process runs after every call.
        switch (data.getPriority()) {
            case High:

                mTxQueueHigh.add(data);

                //If new TxData with High Priority is posted,
                //And current data has the same LockerKey, set mCurrentTxData to null
                synchronized (lock) {
                    // A new High item with the current item's locker key releases that item and
                    // cancels its timer. The new item then competes in process like any other.
                    if (currentTxData != null && currentTxData.getLockerKey().equals(data.getLockerKey())) {
                        stopLockTimer();
                        currentTxData = null;
                    }
                }

                break;
            case Middle:
                mTxQueueMiddle.add(data);
                break;
            case Low:
                mTxQueueLow.add(data);
                break;
        }

        process();
    }

    /**
     * To increase MiddleTxSchedulerWeight when the High or Low queue was polled.
     */
    public final void increaseMiddleWeight() {
        // Middle weight grows by 1 only while Middle has data waiting.
        if (!mTxQueueMiddle.isEmpty()) {
            mWeightTxMiddle++;
        }
    }

    /**
     * To increase LowTxSchedulerWeight when the High or Middle queue was polled.
     */
    public final void increaseLowWeight() {
        if (!mTxQueueLow.isEmpty()) {
            mWeightTxLow++;
        }
    }

    /**
     * To increase HighTxSchedulerWeight when the Middle or Low queue was polled.
     */
    public final void increaseHighWeight() {
        // High weight grows by 5 per Middle or Low poll, but only while High has data waiting.
        if (!mTxQueueHigh.isEmpty()) {
            mWeightTxHigh = mWeightTxHigh + 5;
        }
    }

    /**
     * If current data has the same LockerKey, set mCurrentTxData to null and call process().
     */
    public final void notifyScheduleComplete(String lockerKey) {
        synchronized (lock) {
            if (currentTxData != null) {
                // A mismatched key leaves the item current until a later match or the timeout. On
                // a match, process runs at once while lock is still held.
                if (currentTxData.getLockerKey().equals(lockerKey)) {
                    stopLockTimer();
                    currentTxData = null;
                    process();
                }
            } else {
                logger.d(TAG, "state = mCurrentTxData is null");
            }
        }
    }

    public class ExecuteNextProcess extends Thread {
        @Override
        public final void run() {
            try {
                Thread.sleep(1);
            } catch (Exception e) {
                logger.e(e);
            }
            // Runs one scheduling pass after a 1 ms pause.
            TxScheduler.processScheduler(TxScheduler.this);
        }
    }

    public interface TxScheduleListener {
        /**
         * Called with lock held, once per released item with non-null bytes.
         */
        void onScheduleUpdated(byte[] data);
        /**
         * Called with lock held, only for a High or Middle item still current when its 20 s timer
         * fires.
         */
        void onScheduleTimeout(ITxScheduledData txData);
    }

    public interface ITxScheduledData {
        byte[] getData();
        String getLockerKey();
        TxSchedulePriority getPriority();
    }

    public final void setLogger(LorvevelLogger logger) {
        this.logger = logger;
    }

}
