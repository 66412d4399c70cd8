/*
 * An immutable entry that records its level, tag and content, and is stamped with the time it was
 * created. Two constructors make leveled entries with no target printer. The other two make raw
 * entries for a named printer at the fixed level I. Printers read the entry through the getters
 * and use getLogType to choose between getText and getRaw.
 */
package com.lorvevel.liblogger;

import java.util.Date;

/**
 * One queued log entry for the printers. A leveled entry is TEXT, or STRUCTED_LOG in the new
 * format; a raw entry names its target printer and carries TEXT or BINARY content.
 */
public class LogInfo {

    public enum LogType {
        TEXT,
        BINARY,
        STRUCTED_LOG
    }

    /**
     * Set when the entry is built, not when a printer handles it, so a queued entry keeps the time
     * it was logged.
     */
    private final Date mTimeStamp = new Date();
    private final LogType mLogType;
    private final int mLogLevel;
    private final String mTag;
    private final String mText;
    private final byte[] mRaw;
    private final String mTargetPrinterName;

    public LogInfo(int logLevel, String tag, String text) {
        this(logLevel, tag, text, false);
    }

    /**
     * isNewFormat only switches the type from TEXT to STRUCTED_LOG; level, tag and text are stored
     * the same way.
     */
    public LogInfo(int logLevel, String tag, String text, boolean isNewFormat) {
        mLogType = isNewFormat ? LogType.STRUCTED_LOG : LogType.TEXT;
        mLogLevel = logLevel;
        mTag = tag;
        mText = text;
        mRaw = null;
        mTargetPrinterName = null;
    }

    public LogInfo(String targetPrinterName, String tag, String text) {
        mLogType = LogType.TEXT;
        mLogLevel = LorvevelLogger.LOG_LEVEL_I;
        mTargetPrinterName = targetPrinterName;
        mTag = tag;
        mText = text;
        mRaw = null;
    }

    /**
     * Text is set to "" rather than null, so getText never returns null for a BINARY entry.
     */
    public LogInfo(String targetPrinterName, String tag, byte[] raw) {
        mLogType = LogType.BINARY;
        mLogLevel = LorvevelLogger.LOG_LEVEL_I;
        mTargetPrinterName = targetPrinterName;
        mTag = tag;
        mText = "";
        mRaw = raw;
    }

    public final LogType getLogType() {
        return mLogType;
    }

    /** V, D, I, W or E. */
    public final String getLogLevelText() {
        // The default branch covers LOG_LEVEL_I and any level value not listed, so an unknown
        // level prints as "I".
        switch (mLogLevel) {
            case LorvevelLogger.LOG_LEVEL_V:
                return "V";
            case LorvevelLogger.LOG_LEVEL_D:
                return "D";
            case LorvevelLogger.LOG_LEVEL_W:
                return "W";
            case LorvevelLogger.LOG_LEVEL_E:
                return "E";
            default:
                return "I";
        }
    }

    public final String getTag() {
        return mTag;
    }

    public final String getText() {
        return mText;
    }

    public final byte[] getRaw() {
        return mRaw;
    }

    public final String getTargetPrinterName() {
        return mTargetPrinterName;
    }

    public final Date getTimeStamp() {
        return mTimeStamp;
    }
}
