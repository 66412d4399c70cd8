/*
 * Saves a raw minidump stream to a file under Documents/Lorvevel/Dump/<folder> and can later
 * rename it from a title and time stored inside the file. On API levels above 29 the file is a
 * MediaStore entry written through a content-resolver stream; on older levels it is a plain file
 * opened in append mode. logToFile, stop and renameLogfile repeat the same version test to pick
 * the matching handle. parseRxDataToQueue strips a 14-byte header from each packet and queues the
 * rest, and renameLogfile reads back the head of the written file to build the new name.
 */
package com.lorvevel.liblogdump.minidump;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.lorvevel.liblogdump.AbstractLogParser;
import com.lorvevel.libutils.Converter;
import com.yl.lib.privacy_proxy.PrivacyProxyResolver;
import com.yl.lib.privacy_replace.PrivacyFile;
import com.yl.lib.privacy_replace.PrivacyFileInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class LogDumpParser extends AbstractLogParser {

    private File mRawFile = null;
    private FileOutputStream mFos = null ;
    /**
     * Name produced by the last renameLogfile call; null until then.
     */
    private String mNewFileName;
    private OutputStream mOutputStream;
    /**
     * MediaStore entry created by createLogFile, kept so renameLogfile can read it back and change
     * its display name.
     */
    private Uri mCurrentUri = null;

    private Context mCtx = null;

    public LogDumpParser() {
    }

    /**
     * The title comes from bytes 63-110 and the time from bytes 111-158 of the file head, so a
     * 256-byte buffer covers both.
     */
    private String getNewFilename(byte[] buffer, String filename) {
        byte[] titleBytes = new byte[48];
        byte[] timeBytes = new byte[48];
        int titleOffset = 63;
        int timeOffset = titleOffset + 48;
        System.arraycopy(buffer, titleOffset, titleBytes, 0, 48);
        System.arraycopy(buffer, timeOffset, timeBytes, 0, 48);

        // Decoded with the platform default charset; the trim calls below also strip zero padding,
        // since trim drops every leading and trailing character up to a space.
        String rawTitle = new String(titleBytes);
        String rawTime = new String(timeBytes);

        // Remove the '/', ':' and ' ' chars in time string
        rawTime = rawTime.replace("/", "");
        rawTime = rawTime.replace(":", "");
        rawTime = rawTime.replace(" ", "");

        String[] names = filename.split("_");
        String[] extentions = filename.split("\\."); // don't use split("."), you need escape the "."
        // Keeps the text of filename before its first underscore and the text between its first
        // and second dots, so filename must contain a dot: "minidump_x.bin" with title "Core0" and
        // time "12:34:56" becomes "minidump_Core0_123456.bin".
        String outputFilename = names[0] + "_" + rawTitle.trim() + "_" + rawTime.trim() + "." + extentions[1];

        return outputFilename;
    }


    @Override
    public final void createLogFile(Context context, String folderName, String filename) {
        mCtx = context;
        try {

            // Above API 29 the file is created through MediaStore, with RELATIVE_PATH measured
            // from the shared storage root, instead of through a direct file path.
            if(Build.VERSION.SDK_INT>29){
                String mFolderPath = Environment.DIRECTORY_DOCUMENTS + File.separator
                        + "Lorvevel" + File.separator
                        + "Dump" + File.separator
                        + folderName + File.separator ;

                ContentResolver resolver = mCtx.getContentResolver();
                ContentValues createMediaValue = new ContentValues();
                createMediaValue.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                createMediaValue.put(MediaStore.MediaColumns.RELATIVE_PATH, mFolderPath);
                // The returned Uri is both the write target and, through mCurrentUri, the entry
                // that renameLogfile later reads and updates.
                Uri mUri = PrivacyProxyResolver.Proxy.insert(resolver, MediaStore.Files.getContentUri("external"), createMediaValue);
                mCurrentUri = mUri;
                mOutputStream = resolver.openOutputStream(mUri) ;
            }else {

                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + File.separator
                        + "Lorvevel" + File.separator
                        + "Dump" + File.separator
                        + folderName + File.separator ;
                File f = new PrivacyFile(path);
                if (!f.exists()) {
                    f.mkdirs();
                }
                mRawFile = new PrivacyFile(path, filename);
                if (!mRawFile.exists()) {
                    mRawFile.createNewFile();
                }
                // Append mode keeps earlier data when a file with this name already exists.
                mFos = new FileOutputStream(mRawFile, true);

            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public final String getNewLogFileName() {
        return mNewFileName;
    }

    @Override
    public final void logToFile(byte[] data) {

        try {

            // Uses the same version test as createLogFile, so it writes to whichever handle that
            // call opened; data that arrives before createLogFile is dropped.
            if(Build.VERSION.SDK_INT>29){
                if(mOutputStream!=null) mOutputStream.write(data);
            }else {
                if(mFos != null) mFos.write(data);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("LogDumpParser", "FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("LogDumpParser", "IOException 2: " + e.getMessage());
        }
    }

    @Override
    public final void stop() {

        try {

            if(Build.VERSION.SDK_INT>29){
                if(mOutputStream!=null) {
                    try {
                        // Closing in finally releases the stream even when flush throws.
                        mOutputStream.flush();
                    } finally {
                        mOutputStream.close();
                    }
                }
            }else {
                if(mFos != null) {
                    try {
                        mFos.flush();
                    } finally {
                        mFos.close();
                    }
                }
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("LogDumpParser", "FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("LogDumpParser", "IOException 2: " + e.getMessage());
        }
    }

    @Override
    public final boolean parseRxDataToQueue(byte[] mData) {
        // mData must hold at least the 14-byte header; everything after it is the payload, so a
        // 14-byte packet queues an empty array.
        int len = mData.length - 14 ;
        byte[] data = new byte[len];
        System.arraycopy(mData, 14, data, 0, len);
        addLogData(data);
        addTextureData(Converter.byte2HexStr(data));
        return true;
    }

    @Override
    public final void renameLogfile(String oldNamePrefix, String newNamePrefix) {
        if(Build.VERSION.SDK_INT>29){

            if(mCurrentUri != null) {
                try {
                    InputStream istream = mCtx.getContentResolver().openInputStream(mCurrentUri);
                    byte[] buffer = new byte[256];
                    try {
                        // A single read may return fewer than 256 bytes; positions not filled stay
                        // zero and become blank text in getNewFilename.
                        istream.read(buffer);
                    } finally {
                        istream.close();
                    }

                    // oldNamePrefix serves as the filename template, so it needs the
                    // prefix-underscore and dot-extension form that getNewFilename splits on.
                    mNewFileName = getNewFilename(buffer, oldNamePrefix);

                    //rename file
                    ContentValues mContentValues = new ContentValues();
                    mContentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, mNewFileName);
                    // Only DISPLAY_NAME is put in the update, so the entry keeps its relative
                    // path.
                    mCtx.getContentResolver().update(mCurrentUri, mContentValues, null, null);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }else {

            if(mRawFile != null) {

                try {

                    // On older versions the file moves into the folder for newNamePrefix, while
                    // the name itself is still built from oldNamePrefix.
                    String folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + File.separator
                            + "Lorvevel" + File.separator
                            + "Dump" + File.separator
                            + newNamePrefix + File.separator;

                    byte[] buffer = new byte[256];
                    BufferedInputStream bis = new BufferedInputStream(new PrivacyFileInputStream(mRawFile));
                    try {
                        bis.read(buffer, 0, 256);
                    } finally {
                        bis.close();
                    }

                    mNewFileName = getNewFilename(buffer, oldNamePrefix);

                    PrivacyFile privacyFile = new PrivacyFile(folderPath, mNewFileName);
                    mRawFile.renameTo(privacyFile);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();

                }

            }

        }
    }

}
