/*
 * Base for a per-device host that holds two byte-array queues, a TxScheduler, a transport, and
 * separate managers for state and data listeners. The physical layer and the state machine are not
 * assigned in this class. Each queue method locks on its own queue and turns any exception into a
 * log entry plus a false or null result. The scheduler calls back through txScheduleListener,
 * sending timeouts to the data listeners and updated data to the subclass's send. Opening,
 * closing, init, send and reopen are left to subclasses.
 */
package com.lorvevel.liblinker.host;

import android.content.Context;

import com.lorvevel.liblinker.common.CircularArrayList;
import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblinker.physical.AbstractPhysical;
import com.lorvevel.liblinker.statemachine.LorvevelStateMachine;
import com.lorvevel.liblinker.transport.AbstractTransport;
import com.lorvevel.liblinker.transport.BypassTransport;
import com.lorvevel.liblinker.transport.H4Transport;
import com.lorvevel.liblinker.transport.NmeaTransport;
import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.liblogger.LorvevelLoggerMgr;

public abstract class AbstractHost {
    /**
     * txScheduleListener is a field initializer, which runs before this body, so it is already
     * non-null when passed to TxScheduler. The transport starts as BypassTransport.
     */
    public AbstractHost(Context context) {
        this.context = context;
        logger = LorvevelLogger.getInstance();
        mTxIncome = new CircularArrayList<>(5000);
        mRxIncome = new CircularArrayList<>(5000);
        txScheduler = new TxScheduler(this.context, txScheduleListener);
        transport = new BypassTransport();
        stateListenerMgr = new HostStateListenerMgr();
        dataListenerMgr = new HostDataListenerMgr();
    }

    /**
     * Returns false instead of throwing when the add fails.
     */
    public final boolean addRxIncome(byte[] data) {
        synchronized (mRxIncome) {
            try {
                mRxIncome.add(data);
                return true;
            } catch (Exception e) {
                logger.e(e);
                return false;
            }
        }
    }

    // Data typed host listener
    public final boolean addHostDataListener(String listenerID, HostDataListener listener) {
        return dataListenerMgr.addListener(listenerID, listener);
    }

    // State typed host listener
    public final boolean addHostStateListener(String listenerID, HostStateListener listener) {
        return stateListenerMgr.addListener(listenerID, listener);
    }

    /**
     * Returns false only if clear throws; the exception is logged.
     */
    public final boolean clearRxIncome() {
        synchronized (mRxIncome) {
            try {
                mRxIncome.clear();
                return true;
            } catch (Exception e) {
                logger.e(e);
                return false;
            }
        }
    }

    public final boolean clearTxIncome() {
        synchronized (mTxIncome) {
            try {
                mTxIncome.clear();
                return true;

            } catch (Exception e) {
                logger.e(e);
                return false;
            }
        }
    }

    public abstract boolean closeBus();

    /**
     * Ascii and H5 leave transport null. Any type without a case keeps the current transport.
     */
    public final void changeTransport(AbstractTransport.Type type) {
        switch (type) {
            case Bypass:
                transport = new BypassTransport();
                break;
            case Nmea:
                transport = new NmeaTransport();
                break;
            case Ascii:
            case H5:
                logger.e(TAG, "error = not implement yet!!!!!!!!!");
                transport = null;
                break;
            case H4:
                transport = new H4Transport();
                break;
            default:
                break;
        }
    }

    public final void clearAllHostDataListener() {
        dataListenerMgr.clearAllListener();
    }

    public final void clearAllHostStateListener() {
        stateListenerMgr.clearAllListener();
    }

    /**
     * Null until updateLinkParam runs.
     */
    public final LinkParam getLinkParam() {
        return linkParam;
    }

    public final AbstractPhysical getPhysical() {
        return physical;
    }

    public final boolean getReopenFlag() {
        return mIsReOpen;
    }

    /**
     * Peeks at the head without removing it; popRxIncomeFront removes it. Any exception from
     * get(0) is logged and yields null.
     */
    public final byte[] getRxIncomeFront() {
        synchronized (mRxIncome) {
            try {
                return mRxIncome.get(0);
            } catch (Exception e) {
                logger.e(e);
                return null;
            }
        }
    }

    public final int getRxIncomeQueueSize() {
        synchronized (mRxIncome) {
            return mRxIncome.size();
        }
    }

    /**
     * Peeks at the head of the send queue; popTxIncomeFront removes it. Any exception is logged
     * and yields null.
     */
    public final byte[] getTxIncomeFront() {
        synchronized (mTxIncome) {
            try {
                return mTxIncome.get(0);
            } catch (Exception e) {
                logger.e(e);
                return null;
            }
        }
    }

    public final int getTxIncomeQueueSize() {
        synchronized (mTxIncome) {
            return mTxIncome.size();
        }
    }

    public abstract boolean init();

    public abstract boolean isOpened();

    public abstract boolean openBus();

    /**
     * Exceptions from remove(0) are logged and swallowed, so the caller cannot tell whether
     * anything was removed.
     */
    public final void popRxIncomeFront() {
        synchronized (mRxIncome) {
            try {
                mRxIncome.remove(0);
            } catch (Exception e) {
                logger.e(e);
            }
        }
    }

    public final void popTxIncomeFront() {
        synchronized (mTxIncome) {
            try {
                mTxIncome.remove(0);
            } catch (Exception e) {
                logger.e(e);
            }
        }
    }

    public abstract void releaseResource();

    public final boolean removeHostDataListener(String listenerID) {
        return dataListenerMgr.removeListener(listenerID);
    }

    public final boolean removeHostStateListener(String listenerID) {
        return stateListenerMgr.removeListener(listenerID);
    }

    public abstract boolean reopen();

    public abstract boolean send(byte[] data);

    public abstract void sendToScheduler(TxScheduler.ITxScheduledData data);

    /**
     * Does nothing while physical is null.
     */
    public final void setReconnectParam(int reconnectCount, int interval, int retryInterval) {
        if (this.physical != null) {
            this.physical.setReconnectParam(reconnectCount, interval, retryInterval);
        }
    }

    public final void setReopenFlag(boolean flag) {
        mIsReOpen = flag;
    }

    public abstract void unlockScheduler(String dataTag);

    /**
     * Switches to the per-address logger from LorvevelLoggerMgr and passes it to the members in
     * order. The first exception ends the sequence quietly, so members after a null one keep their
     * old logger.
     */
    public final void updateLinkParam(LinkParam param) {
        linkParam = param;
        // The logger is looked up by link address. A null param throws here, outside the try
        // block.
        logger = LorvevelLoggerMgr.getInstance().getLogger(linkParam.getLinkAddress());
        try {
            txScheduler.setLogger(logger);
            stateListenerMgr.setLogger(logger);
            dataListenerMgr.setLogger(logger);
            stateMachine.setLogger(logger);
            physical.setLogger(logger);
        } catch (Exception ignored) {
        }
    }

    /**
     * Starts true, so a new host counts as reopenable until setReopenFlag(false) is called.
     */
    private boolean mIsReOpen = true;

    /**
     * Both queues are created with 5000. Each queue is guarded by its own monitor, so the tx and
     * rx queues never block each other.
     */
    private CircularArrayList<byte[]> mTxIncome;
    private CircularArrayList<byte[]> mRxIncome;

    public TxScheduler txScheduler;

    public AbstractTransport transport;
    public AbstractPhysical physical;

    public LorvevelStateMachine stateMachine;

    public HostStateListenerMgr stateListenerMgr;
    public HostDataListenerMgr dataListenerMgr;

    public Context context;
    public LinkParam linkParam;
    public LorvevelLogger logger;
    public int retryCount;

    /**
     * onScheduleUpdated hands the data to the subclass's send. onScheduleTimeout forwards the
     * scheduled item to the data listeners.
     */
    public TxScheduler.TxScheduleListener txScheduleListener = new TxScheduler.TxScheduleListener() {
        @Override
        public void onScheduleTimeout(TxScheduler.ITxScheduledData data) {
            // Uses the current logger field, which is the per-address logger once updateLinkParam
            // has run.
            logger.d(TAG, "function = onScheduleTimeout");
            dataListenerMgr.onHostScheduleTimeout(data);
        }

        @Override
        public void onScheduleUpdated(byte[] data) {
            send(data);
        }
    };

    public static final String TAG = "AbstractHost";
}
