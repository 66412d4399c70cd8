/*
 * Sends messages to android.util.Log behind one on/off switch, prefixing each with its method name
 * as "[method] msg".
 */
package com.jieli.jl_bt_ota.util;

import android.util.Log;

/**
 * 日志: the engine's log, off until setLog(true).
 */
public class JL_Log {
    /**
     * volatile, so a switch set on one thread is seen by logging calls on any other thread.
     */
    private static volatile boolean isLog = false;

    public static void setLog(boolean log) {
        isLog = log;
    }

    public static void i(String tag, String msg) {
        if (isLog) Log.i(tag, msg);
    }

    public static void i(String tag, String method, String msg) {
        i(tag, format(method, msg));
    }

    public static void d(String tag, String method, String msg) {
        if (isLog) Log.d(tag, format(method, msg));
    }

    public static void w(String tag, String method, String msg) {
        if (isLog) Log.w(tag, format(method, msg));
    }

    private static String format(String method, String msg) {
        return "[" + method + "] " + msg;
    }
}
