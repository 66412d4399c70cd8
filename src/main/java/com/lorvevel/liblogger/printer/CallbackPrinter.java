/*
 * Forwards text log entries to a callback supplied at construction, formatted as tag, colon, text
 * and newline, and drops binary and structured entries. Both init overloads accept any
 * configuration and return true, and destroy releases nothing, so the printer works straight after
 * construction.
 */
package com.lorvevel.liblogger.printer;

import androidx.annotation.NonNull;

import com.lorvevel.liblogger.LogInfo;

import java.util.HashMap;

public class CallbackPrinter implements IPrinter {
    static final String TAG = "CallbackPrinter";

    private ILogCallback mLogCallback;

    @Override
    public final boolean init(String targetID, @NonNull HashMap<String, String> configs) {
        return true;
    }

    @Override
    public final boolean init(@NonNull HashMap<String, String> configs) {
        return true;
    }

    public interface ILogCallback {
        void outputLog(String log);
    }

    @Override
    public void destroy() {
    }

    public CallbackPrinter(@NonNull ILogCallback callback) {
        mLogCallback = callback;
    }

    @Override
    public final String getPrinterName() {
        return TAG;
    }

    @Override
    public final void print(@NonNull LogInfo logger) {
        switch (logger.getLogType()) {
            case TEXT: {
                // Tag "BT" and text "on" reach the callback as "BT:on\n", and the callback runs on
                // whatever thread calls print.
                String logText = logger.getTag() + ":" + logger.getText() + "\n";
                mLogCallback.outputLog(logText);
            }
            break;
            case BINARY:
                break;
            case STRUCTED_LOG:
                break;
        }
    }
}
