/*
 * Opens a file in appending mode under the public Documents directory and writes the text of each
 * LogEvent into it. startLogger must run first; until then, and after stop, events are dropped.
 * All three methods share one synchronized stream.
 */
package com.lorvevel.liblogdump.twomicdump;

import android.os.Environment;

import com.lorvevel.liblogdump.LogEvent;
import com.lorvevel.liblogger.LorvevelLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Writes the text lines of a 2-mic dump to Documents/Lorvevel/Dump/{folder}/{fileName}.
 */
public class AirDumpLogger {
    private static final String TAG = "AirDumpLogger";
    private LorvevelLogger mLogger = LorvevelLogger.getInstance();
    private FileOutputStream mFos;

    public final synchronized void startLogger(String folder, String fileName) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "Lorvevel" + File.separator + "Dump" + File.separator + folder);
        try {
            // mkdirs is tried only when the folder is missing. If it fails, the IOException is
            // logged and mFos keeps its earlier value.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("can't create " + dir);
            }
            // The true flag appends, so reusing a file name adds to the old contents.
            mFos = new FileOutputStream(new File(dir, fileName), true);
        } catch (IOException e) {
            mLogger.e(e);
        }
    }

    public final synchronized void addEventToQueue(LogEvent event) {
        if (mFos == null) {
            return;
        }
        try {
            // Writes the text as UTF-8 bytes, exactly as given, with no line separator added. A
            // null logStr throws NullPointerException, which this code does not catch.
            mFos.write(event.logStr.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            mLogger.e(e);
        }
    }

    public final synchronized void stop() {
        if (mFos == null) {
            return;
        }
        try {
            mFos.close();
        } catch (IOException e) {
            mLogger.e(e);
        }
        // Cleared even when close throws, so later events are dropped either way.
        mFos = null;
    }
}
