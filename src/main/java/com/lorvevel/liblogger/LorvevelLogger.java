/*
 * A process-wide logger that writes each message to Android Log and, while printers are
 * registered, also queues it for a background PrintThread that hands every entry to every
 * registered IPrinter. Level methods filter against mLogLevel, byte-array variants hex-encode and
 * delegate, and raw entries go to the queue alone. addPrinter starts the thread with the first
 * printer. removePrinter and destroy wait briefly for the queue to drain before destroying
 * printers, and they stop the thread once none remain.
 */
package com.lorvevel.liblogger;

import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;

import com.lorvevel.liblogger.printer.IPrinter;
import com.lorvevel.libutils.Converter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

public class LorvevelLogger {

    public static final int LOG_LEVEL_V = 1;
    public static final int LOG_LEVEL_D = 2;
    public static final int LOG_LEVEL_I = 3;
    public static final int LOG_LEVEL_W = 4;
    public static final int LOG_LEVEL_E = 5;
    public static final int LOG_OFF = 6;

    static final String TAG = "LorvevelLogger";
    private static LorvevelLogger gSingletonInstance = new LorvevelLogger();
    private PrintThread mPrintThread;
    private volatile boolean mIsRunning = false;
    /**
     * A message is logged only when its level is at least mLogLevel. With the default LOG_LEVEL_E
     * only e calls pass; after setLogLevel(LOG_LEVEL_I), d (2) is dropped and w (4) passes;
     * LOG_OFF (6) drops all five.
     */
    private int mLogLevel = LOG_LEVEL_E;
    private ArrayList<IPrinter> mPrinterList = new ArrayList<>();
    /**
     * Filled by callers on any thread and drained by PrintThread; entries are added only while at
     * least one printer is registered.
     */
    private ConcurrentLinkedQueue<LogInfo> mLogQueue = new ConcurrentLinkedQueue<>();
    private boolean mIsNewFormat = true;

    /**
     * Serializes addPrinter, removePrinter and destroy, which take it before mPrinterList, while
     * PrintThread takes only mPrinterList.
     */
    private Object mFlowLock = new Object();

    public static LorvevelLogger getInstance() {
        return gSingletonInstance;
    }

    private final String TID() {
        return "thread_id = " + android.os.Process.myTid() + ", ";
    }

    /**
     * d( tag, msg ) - call when print debug message
     * e( tag, msg ) - call when print error message
     * i( tag, msg ) - call when print info message
     * v( tag, msg ) - call when print verbose message
     * w( tag, msg ) - call when print warning message
     */
    public final void d(@NonNull String tag, @NonNull String msg) {
        if (LOG_LEVEL_D >= mLogLevel) {
            // Only d prefixes the calling thread id; both TID calls run on the same thread and so
            // give the same text.
            Log.d(tag, TID() + msg);
            addLogToQueue(LOG_LEVEL_D, tag, TID() + msg);
        }
    }

    public final void e(@NonNull String tag, @NonNull String msg) {
        if (LOG_LEVEL_E >= mLogLevel) {
            Log.e(tag, msg);
            addLogToQueue(LOG_LEVEL_E, tag, msg);
        }
    }

    /**
     * Renders the full stack trace into one string and routes it through e(String, String) under
     * the tag Lorvevel-Exception, so it also reaches the printers.
     */
    public final void e(@NonNull Exception e) {
        if (LOG_LEVEL_E >= mLogLevel) {
            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            e("Lorvevel-Exception", stringWriter.toString());
        }
    }

    public final void i(@NonNull String tag, @NonNull String msg) {
        if (LOG_LEVEL_I >= mLogLevel) {
            Log.i(tag, msg);
            addLogToQueue(LOG_LEVEL_I, tag, msg);
        }
    }

    public final void v(@NonNull String tag, @NonNull String msg) {
        if (LOG_LEVEL_V >= mLogLevel) {
            Log.v(tag, msg);
            addLogToQueue(LOG_LEVEL_V, tag, msg);
        }
    }

    public final void w(@NonNull String tag, @NonNull String msg) {
        if (LOG_LEVEL_W >= mLogLevel) {
            Log.w(tag, msg);
            addLogToQueue(LOG_LEVEL_W, tag, msg);
        }
    }

    /**
     * d( tag, msgArray ) - call when print debug message
     * e( tag, msgArray ) - call when print error message
     * i( tag, msgArray ) - call when print info message
     * v( tag, msgArray ) - call when print verbose message
     * w( tag, msgArray ) - call when print warning message
     */
    public final void d(@NonNull String tag, @NonNull byte[] msgArray) {
        // The outer level check skips the hex conversion when the message would be dropped anyway;
        // the delegated call checks the level again.
        if (LOG_LEVEL_D >= mLogLevel) {
            d(tag, Converter.byte2HexStr(msgArray));
        }
    }

    public final void e(@NonNull String tag, @NonNull byte[] msgArray) {
        if (LOG_LEVEL_E >= mLogLevel) {
            e(tag, Converter.byte2HexStr(msgArray));
        }
    }

    public final void i(@NonNull String tag, @NonNull byte[] msgArray) {
        if (LOG_LEVEL_I >= mLogLevel) {
            i(tag, Converter.byte2HexStr(msgArray));
        }
    }

    public final void v(@NonNull String tag, @NonNull byte[] msgArray) {
        if (LOG_LEVEL_V >= mLogLevel) {
            v(tag, Converter.byte2HexStr(msgArray));
        }
    }

    public final void w(@NonNull String tag, @NonNull byte[] msgArray) {
        if (LOG_LEVEL_W >= mLogLevel) {
            w(tag, Converter.byte2HexStr(msgArray));
        }
    }

    /**
     * Raw entries skip the level check and Android Log and go only to the printer queue, and only
     * while a printer is registered.
     */
    public final void raw(String Upper, String mid, String lower) {
        addLogToQueue(Upper, mid, lower);
    }

    public final void raw(String Upper, String mid, byte[] lower) {
        addLogToQueue(Upper, mid, lower);
    }

    /**
     * mIsNewFormat picks the LogInfo constructor: the four-argument form with true when set, the
     * three-argument form otherwise.
     */
    public final void addLogToQueue(int LogLevel, String tag, String msg) {
        if (mPrinterList.isEmpty())
            return;

        if (mIsNewFormat) {
            mLogQueue.add(new LogInfo(LogLevel, tag, msg, true));
        } else {
            mLogQueue.add(new LogInfo(LogLevel, tag, msg));
        }
    }

    public final void addLogToQueue(String Upper, String mid, String lower) {
        if (mPrinterList.isEmpty())
            return;

        mLogQueue.add(new LogInfo(Upper, mid, lower));
    }

    public final void addLogToQueue(String Upper, String mid, byte[] lower) {
        if (mPrinterList.isEmpty())
            return;

        mLogQueue.add(new LogInfo(Upper, mid, lower));
    }

    /**
     * Printers are keyed by name, so a second printer with an existing name is ignored. The first
     * printer starts PrintThread, which discards anything still queued before it runs.
     */
    public final void addPrinter(IPrinter printer) {

        String printerName = printer.getPrinterName();

        synchronized (mFlowLock) {
            for (IPrinter _printer : mPrinterList) {
                if (Objects.equals(_printer.getPrinterName(), printerName)) {
                    Log.d(TAG, "addPrinter: " + printerName + " is existed");
                    return;
                }
            }

            synchronized (mPrinterList) {
                if (mPrinterList.isEmpty())
                    startThread();

                mPrinterList.add(printer);
            }
        }
    }

    public final void switchTextLogFormat(boolean isNewFormat){
        mIsNewFormat = isNewFormat;
    }

    /**
     * Polls every 10 ms for at most 11 sleeps (about 110 ms) for the queue to drain. It then
     * destroys and removes the named printer, and removing the last one stops the thread.
     */
    public final void removePrinter(String printerName) {
        int times = 0;
        synchronized (mFlowLock) {
            for (IPrinter printer : mPrinterList) {
                if (printer.getPrinterName().equals(printerName)) {
                    while (!mLogQueue.isEmpty()) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                            e(e);
                        }
                        times++;
                        if (times > 10) {
                            break;
                        }
                    }
                    synchronized (mPrinterList) {
                        printer.destroy();
                        mPrinterList.remove(printer);
                        Log.d(TAG, "removePrinter: " + printerName);
                        if (mPrinterList.isEmpty()) {
                            stopThread();
                        }
                    }

                    // Returning right after the removal stops the for-each from continuing over
                    // the list it just changed.
                    return;
                }
            }
        }
    }

    /**
     * Gives the queue the same bounded drain before destroying each printer, then empties the
     * queue and clears the running flag.
     */
    public final void destroy() {
        synchronized (mFlowLock) {
            // iterate over a copy, since printers are removed from the list inside the loop
            for (IPrinter printer : new ArrayList<>(mPrinterList)) {
                int times = 0;
                while (!mLogQueue.isEmpty()) {
                    SystemClock.sleep(10);
                    times++;
                    if (times > 10) {
                        break;
                    }
                }
                synchronized (mPrinterList) {
                    printer.destroy();
                    mPrinterList.remove(printer);
                }
            }

        }
        clearLog();
        stopThread();
    }

    /**
     * An earlier thread is told to stop and joined for up to one second before the queue is
     * cleared and a fresh thread is started. Any exception is written straight to Android Log.
     */
    public final void startThread() {
        try {
            if (mPrintThread != null) {
                mIsRunning = false;
                mPrintThread.join(1000);
            }

            clearLog();
            mIsRunning = true;
            mPrintThread = new PrintThread();
            mPrintThread.start();
        } catch (Exception e) {
            StringWriter stringWriter = new StringWriter();
            e.printStackTrace(new PrintWriter(stringWriter));
            Log.e("Lorvevel-Exception", stringWriter.toString());
        }
    }

    /**
     * Only clears the flag; the thread leaves its loops at its next check and is not joined here.
     */
    public final void stopThread() {
        mIsRunning = false;
    }

    public final void clearLog() {
        mLogQueue.clear();
    }

    public final void setLogLevel(int level) {
        mLogLevel = level;
    }

    /**
     * Sleeps 1 ms while the queue is empty and otherwise drains it, delivering each entry under
     * the mPrinterList lock so printers cannot be added or removed mid-delivery. Both loops check
     * mIsRunning, so stopThread ends delivery even with entries left.
     */
    public class PrintThread extends Thread {

        @Override
        public final void run() {
            while (mIsRunning) {
                if (mLogQueue.isEmpty()) {
                    try {
                        Thread.sleep(1);
                    } catch (Exception e) {
                        e(e);
                    }
                    continue;
                }
                while (mIsRunning) {
                    if (mLogQueue.isEmpty())
                        break;
                    LogInfo info = mLogQueue.poll();
                    if (info == null)
                        continue;

                    synchronized (mPrinterList) {
                        for (IPrinter printer : mPrinterList)
                            printer.print(info);
                    }

                }
            }
        }
    }

}
