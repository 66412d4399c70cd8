package com.lorvevel.liblogger;

import java.util.HashMap;

/**
 * One logger per link address, so each device's link logs apart from the others.
 */
public class LorvevelLoggerMgr {
    private static final LorvevelLoggerMgr gInstance = new LorvevelLoggerMgr();
    private final HashMap<String, LorvevelLogger> mLoggers = new HashMap<>();

    public static LorvevelLoggerMgr getInstance() {
        return gInstance;
    }

    public final synchronized LorvevelLogger getLogger(String address) {
        LorvevelLogger logger = mLoggers.get(address);
        if (logger == null) {
            logger = new LorvevelLogger();
            mLoggers.put(address, logger);
        }
        return logger;
    }
}
