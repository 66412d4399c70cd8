/*
 * Keeps a list of listeners of type T and delivers each event to every registered listener on the
 * Android main thread. Subclasses wrap an event in an ICallbackHandler and pass it to dispatch,
 * which runs a CallbackRunnable at once when already on the main thread and posts it to the main
 * looper otherwise. The runnable reads the shared list only when it runs.
 */
package com.jieli.jl_bt_ota.tool.callback;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * 可注册多个监听, 也可回调所有注册监听
 */
public abstract class BaseCallbackHelper<T> {
    /**
     * Bound to the main looper, so every posted dispatch runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ArrayList<T> callbacks = new ArrayList<>();

    public void dispatch(ICallbackHandler<T> handler) {
        if (handler == null) return;
        Runnable runnable = new CallbackRunnable<>(callbacks, handler);
        if (Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Returns true for a duplicate without adding it again, so each listener is held at most once.
     */
    public boolean addCallback(T callback) {
        if (callback == null) return false;
        boolean isExist = callbacks.contains(callback);
        if (!isExist) {
            return callbacks.add(callback);
        }
        return isExist;
    }

    public boolean removeCallback(T callback) {
        if (callback == null || callbacks.isEmpty()) return false;
        return callbacks.remove(callback);
    }

    /**
     * Pending posted dispatches are dropped too; any that were already running see an empty list
     * and do nothing.
     */
    public void release() {
        callbacks.clear();
        mainHandler.removeCallbacksAndMessages(null);
    }

    public static class CallbackRunnable<T> implements Runnable {
        private final ArrayList<T> callbacks;
        private final ICallbackHandler<T> handler;

        public CallbackRunnable(ArrayList<T> callbacks, ICallbackHandler<T> handler) {
            this.callbacks = callbacks;
            this.handler = handler;
        }

        @Override
        public void run() {
            if (callbacks == null || callbacks.isEmpty() || handler == null) {
                return;
            }
            // Iterating a copy lets a listener add or remove listeners from inside onHandle
            // without a ConcurrentModificationException. Those changes take effect from the next
            // dispatch.
            ArrayList<T> list = new ArrayList<>(callbacks);
            for (T t : list) {
                handler.onHandle(t);
            }
        }
    }

    public interface ICallbackHandler<T> { void onHandle(T callback); }
}
