package com.lorvevel.liblogger.printer;

import com.lorvevel.liblogger.LogInfo;

import java.util.HashMap;

/**
 * A log output that LorvevelLogger hands each queued entry to.
 */
public interface IPrinter {
    boolean init(String targetID, HashMap<String, String> configs);

    boolean init(HashMap<String, String> configs);

    void destroy();

    String getPrinterName();

    void print(LogInfo logInfo);
}
