/*
 * Loads a whole file into memory and reports through an IActionCallback. It delivers the bytes on
 * success, ERR_FILE_NO_DATA for an empty file, and ERR_READ_FILE for an IOException. Each outcome
 * reaches the callback once, and nothing is delivered when the callback is null.
 */
package com.jieli.jl_bt_ota.thread;

import com.jieli.jl_bt_ota.interfaces.IActionCallback;
import com.jieli.jl_bt_ota.model.OTAError;
import com.jieli.jl_bt_ota.util.CommonUtil;
import com.yl.lib.privacy_replace.PrivacyFile;
import com.yl.lib.privacy_replace.PrivacyFileInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 读取文件线程: reads a whole file and hands its bytes to the callback, on the thread that runs it.
 */
public class ReadFileThread extends Thread {
    private final String filePath;
    private final IActionCallback<byte[]> callback;

    public ReadFileThread(String filePath, IActionCallback<byte[]> callback) {
        super("ReadFileThread");
        this.filePath = filePath;
        this.callback = callback;
    }

    @Override
    public void run() {
        // try-with-resources closes the stream on every exit, including when a read throws.
        try (InputStream in = new PrivacyFileInputStream(new PrivacyFile(filePath))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            // Each read returns at most 4096 bytes until -1 marks the end; a 10000-byte file
            // typically arrives as 4096 + 4096 + 1808.
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            byte[] data = out.toByteArray();
            if (data.length == 0) {
                // callbackError logs the error and skips the callback when it is null.
                CommonUtil.callbackError(getName(), "run", callback, OTAError.buildError(OTAError.ERR_FILE_NO_DATA));
            } else if (callback != null) {
                callback.onSuccess(data);
            }
        } catch (IOException e) {
            // The exception's message is appended to the fixed text, so the log and the callback
            // show what failed.
            CommonUtil.callbackError(getName(), "run", callback, OTAError.buildError(OTAError.ERR_READ_FILE, "Failed to read file. " + e.getMessage()));
        }
    }
}
