/*
 * Serves OTA firmware bytes by offset and length, from either an in-memory buffer or an open file.
 * init picks the source. An existing file path goes to readFile, which loads small files whole on
 * a single-thread executor or opens files above BluetoothOTAManager.FILE_CACHE_DATA_LIMIT for
 * random access. Otherwise the configure's byte array is used as the buffer. readOtaData answers
 * synchronously from the buffer when there is one, else queues a seek-and-read on the executor.
 * Reads only succeed after init reports success, and release tears all of this down.
 */
package com.jieli.jl_bt_ota.thread;

import com.jieli.jl_bt_ota.impl.BluetoothOTAManager;
import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.OTAError;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.util.CommonUtil;
import com.jieli.jl_bt_ota.util.FileUtil;
import com.jieli.jl_bt_ota.util.JL_Log;
import com.yl.lib.privacy_replace.PrivacyFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Ota数据缓存
 */
public class OtaDataCache {
    private final String tag = getClass().getSimpleName();

    /**
     * Single-thread executor created lazily by readFile, so file loading and random reads run in
     * submission order, off the caller's thread.
     */
    private ExecutorService executor;
    /**
     * Holds the whole firmware image when the file is small or the data was supplied in memory.
     * When non-empty, it is used before randomAccessFile.
     */
    private byte[] dataBuffer;
    private RandomAccessFile randomAccessFile;

    public void init(BluetoothOTAConfigure configure, IActionCallback<Boolean> callback) {
        if (null == configure) {
            CommonUtil.callbackError(tag, "init", callback, OTAError.buildError(4097, "BluetoothOTAConfigure is null."));
            return;
        }
        String filePath = configure.getFirmwareFilePath();
        JL_Log.d(tag, "init", "ota file path : " + filePath);
        // An existing file path wins over in-memory data; the byte array is only consulted when
        // the path does not exist.
        if (FileUtil.checkFileExist(filePath)) {
            readFile(filePath, callback);
        } else {
            byte[] data = configure.getFirmwareFileData();
            if (null != data && data.length > 0) {
                // Stored by reference, and success is reported synchronously, unlike the file
                // path, whose callback comes from the executor.
                dataBuffer = data;
                JL_Log.d(tag, "init", "ota data size : " +  data.length);
                if (null != callback) {
                    callback.onSuccess(true);
                }
            } else {
                CommonUtil.callbackError(tag, "init", callback, OTAError.buildError(20485));
            }
        }
    }

    /**
     * 读取OTA数据
     * @param offset    偏移量
     * @param len       长度
     * @param callback  回调
     */
    public void readOtaData(int offset, int len, IActionCallback<byte[]> callback) {
        if (offset >= 0 && len >= 0) {
            if (null != dataBuffer && dataBuffer.length > 0) {
                byte[] buf = new byte[len];
                // For example, with 100 buffered bytes, offset 90 and len 20 ask for 110 bytes and
                // fail with 16388; len 0 yields an empty array.
                if (offset + len > dataBuffer.length) {
                    CommonUtil.callbackError(tag, "readOtaData", callback, OTAError.buildError(16388,
                            CommonUtil.formatString("Can not read file data by Buffer. offset = %d, len = %d, file data length = %d.",
                                    offset, len, dataBuffer.length)));
                    return;
                }
                System.arraycopy(dataBuffer, offset, buf, 0, len);
                if (null != callback)
                    callback.onSuccess(buf);
                return;
            }
            // Large-file reads are asynchronous: the callback fires on the executor thread after
            // the seek and read.
            if (randomAccessFile != null && null != executor && !executor.isShutdown()) {
                executor.execute(() -> readFileData(len, offset, callback));
                return;
            }
        }
        // Reached for a negative offset or len, or when there is neither a buffer nor an open
        // file, such as before init finishes or after release.
        CommonUtil.callbackError(tag, "readOtaData", callback, OTAError.buildError(4097,
                CommonUtil.formatString("Can not read file data. offset = %d, len = %d.", offset, len)));
    }

    /**
     * Stops the executor before dropping the buffer and closing the file. A read already running
     * may then hit the closed file and report 20486. init must run again before reads succeed.
     */
    public void release() {
        if (null != executor && !executor.isShutdown()) {
            executor.shutdownNow();
            executor = null;
        }
        if (null != dataBuffer) {
            dataBuffer = null;
            System.gc();
        }
        if (null != randomAccessFile) {
            try {
                randomAccessFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                randomAccessFile = null;
            }
        }
    }

    private void readFile(String filePath, IActionCallback<Boolean> callback) {
        File file = new PrivacyFile(filePath);
        if (!file.exists() || !file.isFile()) {
            CommonUtil.callbackError(tag, "readFile", callback, OTAError.buildError(20484));
            return;
        }
        // Recreated here when a previous release shut the executor down.
        if (null == executor || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
        if (file.length() <= BluetoothOTAManager.FILE_CACHE_DATA_LIMIT) {
            executor.execute(new ReadFileThread(filePath, new IActionCallback<byte[]>() {
                @Override
                public void onSuccess(byte[] data) {
                    // A null or empty result still reports success, but later reads then find no
                    // buffer and, with no file open, fail with 4097.
                    dataBuffer = data;
                    JL_Log.i(tag, "readFile", "onSuccess, length = " + (data == null ? 0 : data.length));
                    if (null != callback) {
                        callback.onSuccess(true);
                    }
                }

                @Override
                public void onError(BaseError error) {
                    CommonUtil.callbackError(tag, "readFile", callback, error);
                }
            }));
        } else {
            // 大文件不整体缓存，改用随机读取
            executor.execute(() -> openFile(file, callback));
        }
    }

    private void openFile(File file, IActionCallback<Boolean> callback) {
        try {
            randomAccessFile = new RandomAccessFile(file, "r");
            if (null != callback) {
                callback.onSuccess(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            CommonUtil.callbackError(tag, "readFile", callback, OTAError.buildError(20484));
        }
    }

    /**
     * Copies the field to a local so that release nulling it cannot cause a null dereference
     * mid-read. A file closed underneath throws IOException instead, which is reported as 20486.
     */
    private void readFileData(int len, int offset, IActionCallback<byte[]> callback) {
        try {
            byte[] buf = new byte[len];
            RandomAccessFile raf = randomAccessFile;
            if (null == raf) throw new IOException("File is closed.");
            raf.seek(offset);
            // A single read may return fewer bytes, or -1 at end of file. With a 1000-byte file,
            // offset 990 and len 20 read 10 bytes and fail with 16388.
            int readLen = raf.read(buf);
            if (readLen != len) {
                CommonUtil.callbackError(tag, "readOtaData", callback, OTAError.buildError(16388,
                        CommonUtil.formatString("Can not read file data by RandomAccessFile. offset = %d, len = %d, read data size = %d, file data length = %d.",
                                offset, len, readLen, raf.length())));
                return;
            }
            if (null != callback) {
                callback.onSuccess(Arrays.copyOfRange(buf, 0, readLen));
            }
        } catch (IOException e) {
            CommonUtil.callbackError(tag, "readOtaData", callback, OTAError.buildError(20486, "Failed to read data. " + e.getMessage()));
        }
    }
}
