/*
 * Base for log parsers that keeps two unbounded FIFO queues: one of raw log byte arrays and one of
 * text strings. Producers fill them with the add methods and consumers drain them with the front
 * getters. Subclasses supply the parsing, file creation, naming and stop behaviour. Each helper
 * locks on its own queue and logs failures instead of throwing.
 */
package com.lorvevel.liblogdump;

import android.content.Context;

import com.lorvevel.liblogger.LorvevelLogger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class AbstractLogParser {
    public enum Type {
        Mimidump,
        Offlinedump,
        Onlinedump,
        AncDump,
    }
    public LorvevelLogger logger = LorvevelLogger.getInstance();

    private BlockingQueue<byte[]> mLogQueue;
    private BlockingQueue<String> mTextureQueue;

    public AbstractLogParser(){
        mLogQueue = new LinkedBlockingQueue<>();
        mTextureQueue = new LinkedBlockingQueue<>();
    }

    public abstract boolean parseRxDataToQueue(byte[] data);

    public abstract void logToFile(byte[] data);

    public abstract void createLogFile(Context context, String directory, String name);

    public abstract void renameLogfile(String oldName,String newName);

    public abstract  String getNewLogFileName();

    public abstract void stop();


    public final boolean addLogData(byte[] data) {
        synchronized (mLogQueue) {
            try {
                // LinkedBlockingQueue.add throws NullPointerException for null, which is logged
                // and turned into false; with no capacity set, it never rejects for size.
                mLogQueue.add(data);
            } catch (Exception e) {
                logger.e("AbstractLogParser",e.getMessage());
                return false;
            }
            return true;
        }
    }

    public final boolean addTextureData(String data) {
        synchronized (mTextureQueue) {
            try {
                mTextureQueue.add(data);
            } catch (Exception e) {
                logger.e("AbstractLogParser",e.getMessage());
                return false;
            }
            return true;
        }
    }

    /**
     * Removes the head as it returns it; an empty queue gives null.
     */
    public final byte[] getLogQueueFront(){
        synchronized (mLogQueue) {
            try {
                if(mLogQueue.size() > 0){
                    return mLogQueue.poll();
                }
            } catch (Exception e){
                logger.e("AbstractLogParser",e.getMessage());
            }
            return null;
        }
    }

    /**
     * Works like getLogQueueFront, but an empty queue gives an empty string, so callers cannot
     * tell it apart from a queued empty string.
     */
    public final String getTextureQueueFront() {
        synchronized (mTextureQueue) {
            try {
                if(mTextureQueue.size() > 0){
                    return mTextureQueue.poll();
                }
            } catch (Exception e){
                logger.e("AbstractLogParser",e.getMessage());
            }
            return "";
        }
    }
    public final int getTextureQueueSize(){
        synchronized (mTextureQueue){
            return mTextureQueue.size();
        }
    }

}
