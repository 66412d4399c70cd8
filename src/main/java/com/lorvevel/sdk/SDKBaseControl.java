package com.lorvevel.sdk;

import com.lorvevel.liblogger.LorvevelLogger;
import com.lorvevel.sdk.api.control.LorvevelBaseControl;
import com.lorvevel.sdk.api.control.LorvevelDeviceListener;
import com.lorvevel.sdk.api.message.LorvevelBaseMsg;
import com.lorvevel.sdk.api.utils.LorvevelStatusCode;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * The base class for all control classes in SDK.
 */
public abstract class SDKBaseControl implements LorvevelBaseControl {

    public String LOG_TAG = "SDKBaseControl";

    /**
     * A plain LinkedList, so every access is synchronized on the list itself.
     */
    public LinkedList gDeviceListenerList;

    public LorvevelLogger mLogger;

    /**
     * Constructor to initialize data members.
     */
    protected SDKBaseControl() {

        mLogger = LorvevelLogger.getInstance();

        gDeviceListenerList = new LinkedList();
    }

    /**
     * Register the given {@link LorvevelDeviceListener} to listen for global device change/read
     * events.
     * <p>
     * Call this method if you want to receive device events all the times.
     * </p>
     *
     * @param listener the {@link LorvevelDeviceListener} implementation to receive device event callbacks.
     *
     * @see #unregisterGlobalListener(LorvevelDeviceListener)
     */
    @Override
    public final void registerGlobalListener(LorvevelDeviceListener listener) {

        mLogger.d(LOG_TAG, "function = registerGlobalListener");

        // Registration blocks while a dispatch is running on another thread. Duplicates, as judged
        // by contains(), are ignored.
        synchronized (gDeviceListenerList) {

            if (!gDeviceListenerList.contains(listener)) {

                mLogger.d(LOG_TAG, "state = gDeviceListenerList.add()");
                gDeviceListenerList.add(listener);
                mLogger.d(LOG_TAG, "variable = gDeviceListenerList size: " + gDeviceListenerList.size());
            }
        }
    }

    /**
     * Un-register the given {@link LorvevelDeviceListener} so we will not receive the device events
     * anymore.
     * <p>
     * When an activity is paused or destroyed, please must call this method, if you have
     * called {@link #registerGlobalListener(LorvevelDeviceListener)} before.
     * </p>
     *
     * @param listener the {@link LorvevelDeviceListener} implementation.
     *
     * @see #registerGlobalListener(LorvevelDeviceListener)
     */
    @Override
    public final void unregisterGlobalListener(LorvevelDeviceListener listener) {

        mLogger.d(LOG_TAG, "function = unregisterGlobalListener");

        synchronized (gDeviceListenerList) {

            if (gDeviceListenerList.contains(listener)) {

                mLogger.d(LOG_TAG, "state = gDeviceListenerList.remove()");
                gDeviceListenerList.remove(listener);
                mLogger.d(LOG_TAG, "variable = gDeviceListenerList size: " + gDeviceListenerList.size());
            }
        }
    }

    /**
     * Process the flow.
     *
     * @param fObj the {@link FlowObj} to be processed.
     *
     * @return TRUE if the flow has been consumed, FALSE otherwise.
     */
    public abstract boolean processFlow(FlowObj fObj);

    /**
     * Dispatches change/notification events to the global listeners.
     *
     * @param code the status code.
     *
     * @param msg the device content message.
     */
    public final void onGlobalChanged(LorvevelStatusCode code, LorvevelBaseMsg msg) {

        mLogger.d(LOG_TAG, "function = onGlobalChanged");

        // Listeners are called while the lock is held. A callback must not register or unregister
        // on the same thread, because modifying a LinkedList during its iteration throws
        // ConcurrentModificationException.
        synchronized (gDeviceListenerList) {

            // code must not be null, since its description is logged. msg may be null and is then
            // only skipped in logging.
            mLogger.d(LOG_TAG, "variable = code: " + code.getDescription());

            if (msg != null) {

                mLogger.d(LOG_TAG, "variable = msg: " + msg.getMsgID().getCmdName());
                mLogger.d(LOG_TAG, "variable = isPush: " + msg.isPush());
            }

            for (Iterator iterator = gDeviceListenerList.iterator(); iterator.hasNext(); ) {

                LorvevelDeviceListener listener = (LorvevelDeviceListener) iterator.next();
                listener.onChanged(code, msg);
            }
        }
    }

    /**
     * Dispatches read request events to the global listeners.
     *
     * @param code the status code.
     *
     * @param msg the device content message.
     */
    public final void onGlobalRead(LorvevelStatusCode code, LorvevelBaseMsg msg) {

        mLogger.d(LOG_TAG, "function = onGlobalRead");

        synchronized (gDeviceListenerList) {

            mLogger.d(LOG_TAG, "variable = code: " + code.getDescription());

            if (msg != null) {

                mLogger.d(LOG_TAG, "variable = msg: " + msg.getMsgID().getCmdName());
            }

            // Same locking rule as onGlobalChanged: callbacks run under the list lock and must not
            // change the list.
            for (Iterator iterator = gDeviceListenerList.iterator(); iterator.hasNext(); ) {

                LorvevelDeviceListener listener = (LorvevelDeviceListener) iterator.next();
                listener.onRead(code, msg);
            }
        }
    }
}
