package com.lorvevel.liblinker.physical;

import com.lorvevel.liblinker.model.LinkParam;
import com.lorvevel.liblogger.LorvevelLogger;

/**
 * A Bluetooth bearer (SPP or GATT) under a host. The int results are 0 on success, else an error
 * code.
 */
public abstract class AbstractPhysical {
    public LorvevelLogger logger = LorvevelLogger.getInstance();

    public abstract int open(LinkParam linkParam);

    public abstract int close();

    public abstract int init();

    public abstract int write(byte[] data);

    public abstract boolean isOpened();

    public abstract void destroy();

    public abstract void startCheckConnectable();

    public abstract void stopCheckConnectable();

    public abstract void setReconnectParam(int periodMs, int maxLoopCount, int delayMs);

    public final void setLogger(LorvevelLogger logger) {
        this.logger = logger;
    }
}
