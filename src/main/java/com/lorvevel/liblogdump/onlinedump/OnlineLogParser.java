/*
 * Receives online log packets, keeps each raw packet through addLogData, decodes text payloads of
 * two command ids into strings through addTextureData, and writes raw bytes to a per-device file.
 * createLogFile must run before logToFile, and stop flushes and closes the stream. On API 29 and
 * above the stream comes from MediaStore, below that from a FileOutputStream. Writing and closing
 * use the same version check as opening, so each call touches only the stream opened for the
 * running version. getNewLogFileName returns null and renameLogfile does nothing.
 */
package com.lorvevel.liblogdump.onlinedump;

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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class OnlineLogParser extends AbstractLogParser {
    private LoggerList<Byte> ret = null;
    /**
     * Number of leading payload bytes skipped before the text in parsingTextureLog.
     */
    private int LENGTH_TEXTURE_HEADER = 10;

    private File mRawFile = null;
    /**
     * Opened by createLogFile on API 29 and above; while null, writes are skipped.
     */
    private OutputStream mOutputStream;

    /**
     * Opened by createLogFile below API 29 in append mode; while null, writes are skipped.
     */
    private FileOutputStream mFos = null;

    @Override
    public final void logToFile(byte[] data) {
        // Data is dropped without error while no stream is open, and IO errors are only logged,
        // not rethrown.
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                if (mOutputStream != null) {

                    mOutputStream.write(data);
                }
            } else if (mFos != null) {
                mFos.write(data);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("OnlineLogParser", "FileNotFoundException: " + e.getMessage());
        } catch (IOException e2) {
            e2.printStackTrace();
            Log.d("OnlineLogParser", "IOException 2: " + e2.getMessage());
        }
    }

    @Override
    public final String getNewLogFileName() {
        return null;
    }

    @Override
    public void renameLogfile(String oldName, String newName) {

    }

    @Override
    public final boolean parseRxDataToQueue(byte[] valueReadBytes) {
        boolean isEnd = false;
        // The code reads the length from bytes 2 and 3 and the command id from bytes 4 and 5, with
        // the payload starting at index 6, so shorter packets are rejected and false is returned.
        if (valueReadBytes == null || valueReadBytes.length < 6) {
            Log.d("OnlineLogParser", "packet too short");
            return isEnd;
        }
        // The length field, read with byte 3 as the first argument to bytesToShort, includes the
        // two command-id bytes, so two are subtracted. For example, a field of 12 in a 16-byte
        // packet gives a 10-byte payload, which passes because 10 <= 16 - 6.
        int lengthInPkt = Converter.bytesToShort(valueReadBytes[3], valueReadBytes[2]) - 2; // 2 for cmd id
        if (lengthInPkt < 0 || lengthInPkt > valueReadBytes.length - 6) {
            Log.d("OnlineLogParser", "invalid packet length: " + lengthInPkt);
            return isEnd;
        }
        byte[] payload = new byte[lengthInPkt];

        System.arraycopy(valueReadBytes, 6, payload, 0, lengthInPkt);
        // The whole raw packet, header included, is kept, not just the payload.
        addLogData(valueReadBytes);

        // Only these two command ids are decoded as text; any other packet is stored raw only.
        if (valueReadBytes[4] == 0x10 && valueReadBytes[5] == 0xF)
        {
            parsingTextureLog(payload);
        }
        else if (valueReadBytes[4] == 0x40 && valueReadBytes[5] == 0xF)
        {
            parsingTextureLog(payload);
        }

        // Every packet that passed the length checks returns true, whether or not it was decoded.
        isEnd = true;

        return isEnd;
    }

    @Override
    public final void stop() {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                if (mOutputStream != null) {
                    mOutputStream.flush();
                    mOutputStream.close();
                }
            } else if (mFos != null) {
                mFos.flush();
                mFos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("OnlineLogParser", "FileNotFoundException: " + e.getMessage());
        } catch (IOException e2) {
            e2.printStackTrace();
            Log.d("OnlineLogParser", "IOException 2: " + e2.getMessage());
        }
    }

    /**
     * Synchronized so that concurrent calls decode and add one payload at a time. A payload
     * shorter than ten bytes is dropped with a log line; for a 25-byte payload, bytes 10 to 24 (15
     * bytes) go to hexToAsciiString.
     */
    public final synchronized void parsingTextureLog(byte[] payload) {
        int lengthApplicationPayload = payload.length - LENGTH_TEXTURE_HEADER;
        if (lengthApplicationPayload < 0) {
            Log.d("OnlineLogParser", "texture payload too short");
            return;
        }
        byte[] applicationPayload = new byte[lengthApplicationPayload];

        System.arraycopy(payload, LENGTH_TEXTURE_HEADER, applicationPayload, 0, lengthApplicationPayload);
        String logStr = Converter.hexToAsciiString(applicationPayload);
        addTextureData(logStr);
    }

    /**
     * Targets Documents/Lorvevel/Dump/<address>/<timeStamp>. Below API 29, the directory is created
     * and the file is opened for appending, so an existing file grows. An IOException is only
     * printed, leaving the stream null.
     */
    @Override
    public final void createLogFile(Context c, String address, String timeStamp) {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // On API 29 and above the file is inserted through MediaStore with a relative path
                // instead of creating directories, and its display name is the timestamp with no
                // extension.
                String relDir = Environment.DIRECTORY_DOCUMENTS + File.separator + "Lorvevel" + File.separator + "Dump" + File.separator + address + File.separator;
                ContentResolver resolver = c.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, timeStamp);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, relDir);
                Uri sdcardUri = MediaStore.Files.getContentUri("external");
                Uri fileUri = PrivacyProxyResolver.Proxy.insert(resolver, sdcardUri, values);
                this.mOutputStream = resolver.openOutputStream(fileUri);
                // Returning here leaves the direct file path below for versions under API 29 only.
                return;
            }
            String configDir = String.valueOf(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)) + File.separator + "Lorvevel" + File.separator + "Dump" + File.separator + address + File.separator;
            File configDirFile = new PrivacyFile(configDir);
            if (!configDirFile.exists()) {
                configDirFile.mkdirs();
            }
            this.mRawFile = new PrivacyFile(configDir, timeStamp);
            if (!this.mRawFile.exists()) {
                this.mRawFile.createNewFile();
            }
            this.mFos = new FileOutputStream(this.mRawFile, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
