/*
 * Splits a two-channel audio dump stream into two raw PCM files: one for the main mic, and one for
 * the reference or echo-reference channel chosen by the mic-number byte. createLogFile must run
 * first, because it fixes the folder, the base name and a timestamp that both file names share.
 * parseRxDataToQueue checks each packet and opens both files on the first one. It then queues the
 * payload, adding placeholder payloads when the sequence byte jumps ahead. logToFile writes the
 * two halves of a block to the two files, and stop closes them so that the next packet reopens
 * them.
 */
package com.lorvevel.liblogdump.ancdump;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.lorvevel.liblogdump.AbstractLogParser;
import com.lorvevel.libutils.Converter;
import com.yl.lib.privacy_replace.PrivacyFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class AncDumpParser extends AbstractLogParser {

    private String mFolderPath;

    private String mFilename;
    private OutputStream mOutputStream;

    /**
     * Set once per createLogFile, so files reopened after stop get the same names and, opened in
     * append mode, keep growing.
     */
    private String timeStamp ;

    private File mMainMicRawFile = null;
    private FileOutputStream mMainMicFos = null ;

    private File mOtherMicRawFile = null;
    private FileOutputStream mOtherMicFos = null ;

    /**
     * Sequence byte expected in the next packet, kept in 0..255 and wrapping from 255 to 0.
     */
    private int mSequence = 0 ;

    @Override
    public final void createLogFile(Context ctx, String fileNamePrefix, String fileNameSuffix) {
        mFilename = fileNameSuffix;
        // obtain a time stamp and date format
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        timeStamp = dateFormat.format(Calendar.getInstance().getTime());

        // The folder is Documents/Lorvevel/Dump/<fileNamePrefix>; the files themselves are created
        // only when the first packet arrives.
        mFolderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + File.separator
                + "Lorvevel" + File.separator
                + "Dump" + File.separator
                + fileNamePrefix;

        File f = new PrivacyFile(mFolderPath);
        if (!f.exists()) {
            f.mkdirs();
        }
    }

    @Override
    public void renameLogfile(String oldNamePrefix, String newNamePrefix) {

    }

    @Override
    public final String getNewLogFileName() {
        return null;
    }

    @Override
    public final void logToFile(byte[] data) {
        // Nothing is written until parseRxDataToQueue has opened both streams.
        if (mMainMicFos != null && mOtherMicFos != null){

            // The first half of a block goes to the main-mic file and the second half to the other
            // file; with an odd length such as 11 bytes, each file gets 5 and the last byte is not
            // written.
            int len = data.length / 2 ;

            final byte[] dataM = new byte [len];
            final byte[] dataO = new byte [len];
            System.arraycopy(data,0, dataM, 0,len);
            System.arraycopy(data,len, dataO, 0,len);

            try {
                mMainMicFos.write(dataM);
                mOtherMicFos.write(dataO);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.d("AncDumpParser", "FileNotFoundException: " + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("AncDumpParser", "IOException 2: " + e.getMessage());
            }
        }
    }

    @Override
    public void stop() {
        // Each stream is closed in its own try, so a failure on the first still lets the second
        // close.
        try {
            if (mMainMicFos != null) mMainMicFos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            if (mOtherMicFos != null) mOtherMicFos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Clearing both files and both streams makes the next parseRxDataToQueue create and open
        // them again.
        mMainMicFos = null;
        mOtherMicFos = null;
        mMainMicRawFile = null;
        mOtherMicRawFile = null;
    }

    @Override
    public final boolean parseRxDataToQueue(byte[] mData) {
        // [0~6] packet header + [7] sequence + [8] count + [9-12] len + [13] mic num (0x03: ref mic, 0x05: echo ref) + [14~] data
        if (mData == null || mData.length < 14) {
            return false;
        }
        int type = mData[7] & 0xFF;
        byte count = mData[8];
        byte[] len = new byte[]{mData[9], mData[10], mData[11], mData[12]};
        byte micNum = mData[13];

        // Length field from bytes 9-12, times the count byte, times 2 bytes per sample, computed
        // as long so the product cannot overflow int; e.g. 160 × 2 × 2 = 640 bytes.
        long dataLen = (long) Converter.bytesToInt32(len) * count * 2;
        // Rejects a negative size, which comes from a negative length or count byte, and any size
        // larger than the bytes after the 14-byte header.
        if (dataLen < 0 || dataLen > mData.length - 14) {
            return false;
        }

        if(mMainMicRawFile == null){
            mMainMicRawFile = new PrivacyFile(mFolderPath, mFilename + "_MainMic_" + timeStamp + ".pcm");
            try {
                if (!mMainMicRawFile.exists()) {
                    mMainMicRawFile.createNewFile();
                }
                // Append mode extends an existing file with the same name instead of truncating
                // it.
                mMainMicFos = new FileOutputStream(mMainMicRawFile, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(mOtherMicRawFile == null) {

            // 0x03 names the second file RefMic and 0x05 names it EchoRef; this choice is made
            // only while mOtherMicRawFile is null, that is, on the first packet after start or
            // stop.
            if (micNum == 0x03){
                mOtherMicRawFile = new PrivacyFile(mFolderPath, mFilename + "_RefMic_" + timeStamp + ".pcm");
            }
            if (micNum == 0x05){
                mOtherMicRawFile = new PrivacyFile(mFolderPath, mFilename + "_EchoRef_" + timeStamp + ".pcm");
            }

            try {
                if (!mOtherMicRawFile.exists()) {
                    mOtherMicRawFile.createNewFile();
                }
                mOtherMicFos = new FileOutputStream(mOtherMicRawFile, true);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        byte[] data = new byte[(int) dataLen];

        // A sequence byte other than the expected one means packets were lost in between.
        if (mSequence != type){
            // fill the missing packets with placeholder samples
            int diff = 0 ;
            // Gap count with wrap-around: expecting 254 and receiving 1 gives 256 - 254 + 1 = 3
            // missing packets, and the loop below moves mSequence through 255, 0 and 1.
            if(mSequence > type){
                diff = 256 - mSequence + type;
            }else{
                diff = type -  mSequence;
            }

            for(int i = 0 ; i < diff ; i++){
                // dataLen is always even, so the pairs never run past the end; each pair holds the
                // bytes 0xFF, 0x7F.
                for(int j = 0 ; j < data.length ; j+=2){
                    data[j] = -1  ;  // 0xff
                    data[j+1] = 127 ;  // 0x7f
                }

                mSequence += 1 ;
                if(mSequence > 255) mSequence = 0 ;

                addLogData(data);
                addTextureData(Converter.byte2HexStr(data));
            }

            // Counts the received packet itself, so mSequence ends one past its sequence byte, 2
            // in the example above.
            mSequence += 1 ;
            if(mSequence > 255) mSequence = 0 ;

            // A new array keeps the real payload apart from the placeholder array already passed
            // to addLogData.
            data = new byte[(int) dataLen];
            System.arraycopy(mData, 14, data, 0, data.length);
            addLogData(data);
            addTextureData(Converter.byte2HexStr(data));

        }else {
            System.arraycopy(mData, 14, data, 0, data.length);
            mSequence += 1 ;
            if(mSequence > 255) mSequence = 0 ;

            addLogData(data);
            addTextureData(Converter.byte2HexStr(data));
        }
        return true;
    }


}
