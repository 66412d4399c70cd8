/*
 * Writes log entries to a text file under a Documents folder. The file is opened in init and
 * closed in destroy. On API 29 and above, init inserts a media store entry with a relative path
 * and writes through the resolver's output stream; below that, it creates the folder and file on
 * external storage and appends with a FileOutputStream. init must run before print or logToFile,
 * because both write through the stream that init opened. print filters entries by target name
 * unless the file is a default log, then formats them by type, and write failures are logged
 * rather than thrown.
 */
package com.lorvevel.liblogger.printer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;

import com.lorvevel.liblogger.LogInfo;
import com.yl.lib.privacy_proxy.PrivacyProxyResolver;
import com.yl.lib.privacy_replace.PrivacyFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public class FilePrinter implements IPrinter {
    static final String TAG = "FilePrinter";

    @Override
    public final boolean init(String targetID, @NonNull HashMap<String, String> configs) {
        // The target ID becomes the folder path before init(configs) runs, so the default
        // Lorvevel/Log folder is used only when no ID was given.
        mFolderPath = targetID;
        return init(configs);
    }

    /**
     * init opens only one of mFos (below API 29) and outputStream (API 29 and above), and the
     * write methods choose between them with the same SDK check.
     */
    FileOutputStream mFos;
    File mFile;
    Context mCtx;
    String mFolderPath; //like /document/Lorvevel/test/ (separator included)
    String mFileName;
    /**
     * True when the file name came from the device name or the LorvevelLog prefix. Such a file
     * takes entries for every target, while a file named by "file_name" takes only entries whose
     * target printer name equals that name.
     */
    boolean mIsDefaultLog;
    private OutputStream outputStream;

    /**
     * Every exception from the write is caught and its stack trace logged under
     * "Lorvevel-Exception", so a caller never sees a failed write.
     */
    public final void logToFile(byte[] log) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                outputStream.write(log);
            } else {
                mFos.write(log);
            }

        } catch (Exception e) {
            StringWriter stack = new StringWriter();
            e.printStackTrace(new PrintWriter(stack));
            Log.e("Lorvevel-Exception", stack.toString());
        }
    }

    /**
     * File name precedence is "file_name" as given, then "device_name" plus timestamp, then
     * "LorvevelLog" plus timestamp. A device name "X" becomes "X_yyyyMMdd_HHmmss.txt".
     */
    @Override
    public final boolean init(@NonNull HashMap<String, String> configs) {
        /**
         * Setting log file name.
         */
        String dateString = new SimpleDateFormat("_yyyyMMdd_HHmmss", Locale.US).format(Calendar.getInstance().getTime());
        String logFileName;

        // The default is applied only when init(targetID, configs) left the folder unset. API 29
        // and above needs a path relative to the media store root, such as
        // Documents/Lorvevel/Log/, while older releases need the absolute external-storage path.
        if (mFolderPath == null) {
            if (Build.VERSION.SDK_INT >= 29) {             //if API >= 29
                mFolderPath = Environment.DIRECTORY_DOCUMENTS + File.separator
                        + "Lorvevel" + File.separator + "Log" + File.separator;
                // Documents/Lorvevel/Log/ (separator included)
            } else {  //29 down
                mFolderPath = Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOCUMENTS)
                        + File.separator + "Lorvevel"
                        + File.separator + "Log"
                        + File.separator;    //   <external>/Documents/Lorvevel/Log/
                // (separator included)
            }
        }

        // folder_name is appended as given to a path that already ends in a separator, so "zzz/"
        // yields Documents/Lorvevel/Log/zzz/.
        if (configs.get("folder_name") != null) {
            String folderName = configs.get("folder_name");
            mFolderPath += folderName; // ex. /document/Lorvevel/Log/zzz/
        }


        if (configs.get("file_name") != null) { //custom fileName
            logFileName = configs.get("file_name");
            mIsDefaultLog = false;

        } else if (configs.get("device_name") != null) {
            String deviceName = configs.get("device_name");
            logFileName = deviceName + dateString + ".txt";
            mIsDefaultLog = true; // show all on it!

        } else {
            logFileName = "LorvevelLog" + dateString + ".txt";
            mIsDefaultLog = true; // show all on it!
        }
        /**
         * Open the output stream of the log file.
         */
        try {
            // Each init inserts a new media store entry with the chosen display name and relative
            // path, then opens the returned Uri for writing.
            if (Build.VERSION.SDK_INT >= 29) { //outputStream
                ContentResolver resolver = mCtx.getContentResolver();
                ContentValues contentValues = new ContentValues();
                contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, logFileName);
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, mFolderPath);

                Uri uri;
                uri = PrivacyProxyResolver.Proxy.insert(
                        resolver, MediaStore.Files.getContentUri("external"), contentValues);


                outputStream = resolver.openOutputStream(uri);
            } else { //FileOutputStream

                // Create path first.
                File folder = new PrivacyFile(mFolderPath);
                // The mkdirs result is not checked. If the folder is still missing, creating the
                // file or opening the stream throws into the catch below, and init returns false.
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                // Then create the log file.
                File logFile = new PrivacyFile(mFolderPath, logFileName);
                mFile = logFile;
                if (!logFile.exists()) {
                    logFile.createNewFile();
                }
                // Append mode means that reusing an existing custom file name adds to that file
                // instead of truncating it.
                mFos = new FileOutputStream(mFile, true);
            }
            // This is set only after a stream has opened, so after a failed init getPrinterName
            // keeps its earlier value, which is null on a fresh printer.
            mFileName = logFileName;

            return true;
        } catch (Exception e) {
            StringWriter stack = new StringWriter();
            e.printStackTrace(new PrintWriter(stack));
            Log.e("Lorvevel-Exception", stack.toString());
            return false;
        }
    }


    public final void logToFile(String log) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                outputStream.write(log.getBytes());
            } else {
                mFos.write(log.getBytes());
            }

        } catch (Exception e) {
            StringWriter stack = new StringWriter();
            e.printStackTrace(new PrintWriter(stack));
            Log.e("Lorvevel-Exception", stack.toString());
        }

    }


    public FilePrinter(Context context) {
        mCtx = context;
    }

    @Override
    public final void destroy() {

        // Both closes share one try, so if closing mFos throws, outputStream is not closed and the
        // exception is logged.
        try {
            if (mFos != null) {
                mFos.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }

        } catch (Exception e) {
            StringWriter stack = new StringWriter();
            e.printStackTrace(new PrintWriter(stack));
            Log.e("Lorvevel-Exception", stack.toString());
        }
    }

    @Override
    public final String getPrinterName() {
        return mFileName;
    }

    @Override
    public final void print(@NonNull LogInfo logger) {
        // Objects.equals lets a null target name match only while mFileName is also null, for
        // example before a successful init.
        if (!mIsDefaultLog && !Objects.equals(logger.getTargetPrinterName(), mFileName)) {
            return;
        }

        switch (logger.getLogType()) {
            case TEXT: {
                // A text line reads as timestamp, "--", tag, ":", text and newline. A fresh
                // formatter is built for each entry, so no SimpleDateFormat is shared between
                // threads.
                String log = new SimpleDateFormat("yyyyMMdd_HH:mm:ss.SSS", Locale.US).format(logger.getTimeStamp())
                        + "--"
                        + logger.getTag()
                        + ":"
                        + logger.getText()
                        + "\n";
                logToFile(log);
            }
            break;
            case BINARY: {
                // Binary entries are written as raw bytes, with no timestamp or newline added.
                logToFile(logger.getRaw());
            }
            break;
            case STRUCTED_LOG: {
                String timeString = "time = " + new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss.SSS", Locale.US).format(logger.getTimeStamp());
                String log = timeString
                        + ", level = "
                        + logger.getLogLevelText();
                // An empty tag is left out. Level D, no tag and text "x" gives "time = <stamp>,
                // level = D, x" followed by a newline.
                if (logger.getTag().length() > 0) // if tag is not empty, add it.
                {
                    log = log + ", tag = " + logger.getTag();
                }
                log = log + ", " + logger.getText() + "\n";
                logToFile(log);
            }
            break;
            default:
                break;
        }
    }

}
