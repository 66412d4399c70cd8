package com.lorvevel.liblogdump;

import android.content.Context;

import com.lorvevel.liblogdump.ancdump.AncDumpParser;
import com.lorvevel.liblogdump.minidump.LogDumpParser;
import com.lorvevel.liblogdump.onlinedump.OnlineLogParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Writes the raw dump or log packets of one session to a file through the session's parser: each
 * packet is parsed, its data goes to the file and its text lines to the listeners (notifyUpdateLog).
 * The file is Documents/Lorvevel/Dump/{dirName}/{prefix}_{time}.bin (the parser decides the
 * exact place).
 */
public class AirorhaLinkDbgLogRaw {
    private final LorvevelDumpMgr mMgr;
    private final String mPrefix;
    private final String mDirName;
    private Context mCtx;
    private AbstractLogParser mParser;
    private String mFileName;
    private boolean mIsClosed = false;

    public AirorhaLinkDbgLogRaw(LorvevelDumpMgr mgr, String prefix, String dirName) {
        mMgr = mgr;
        mPrefix = prefix;
        mDirName = dirName;
    }

    public final synchronized void changeParser(Context ctx, AbstractLogParser.Type type) {
        mCtx = ctx;
        switch (type) {
            case Onlinedump:
                mParser = new OnlineLogParser();
                break;
            case AncDump:
                mParser = new AncDumpParser();
                break;
            default:
                mParser = new LogDumpParser();
        }
    }

    public final synchronized void startLogger() {
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Calendar.getInstance().getTime());
        mFileName = mPrefix + "_" + time + ".bin";
        mParser.createLogFile(mCtx, mDirName, mFileName);
        mIsClosed = false;
    }

    public final synchronized void addRawBytesToQueue(byte[] raw) {
        if (mParser == null || mIsClosed) {
            return;
        }
        mParser.parseRxDataToQueue(raw);
        for (byte[] data = mParser.getLogQueueFront(); data != null; data = mParser.getLogQueueFront()) {
            mParser.logToFile(data);
        }
        while (mParser.getTextureQueueSize() > 0) {
            mMgr.gLorvevelDumpListenerMgr.notifyUpdateLog(mParser.getTextureQueueFront());
        }
    }

    /**
     * Flushes and closes the file; later packets are dropped.
     */
    public final synchronized void stop() {
        if (mParser != null && !mIsClosed) {
            mParser.stop();
        }
        mIsClosed = true;
    }

    /**
     * Drops whatever the parser still holds.
     */
    public final synchronized void cancel() {
        if (mParser != null) {
            while (mParser.getLogQueueFront() != null) {
                mParser.getTextureQueueFront();
            }
            if (!mIsClosed) {
                mParser.stop();
            }
        }
        mIsClosed = true;
    }

    public final synchronized String getNewLogFileName() {
        String name = mParser == null ? null : mParser.getNewLogFileName();
        return name != null ? name : mFileName;
    }

    /**
     * The parser renames the file after the title and time in its header, into dirName;
     * newFileName gives the name's prefix and extension.
     */
    public final synchronized void renameLogFileByLogHeader(String dirName, String newFileName) {
        mParser.renameLogfile(newFileName, dirName);
    }
}
