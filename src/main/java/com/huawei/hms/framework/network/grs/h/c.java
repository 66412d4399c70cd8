/*
 * Reads a named application asset into a UTF-8 string for use as local config content. It returns
 * an empty string when the name is empty, when a file-system entry with that name is a directory,
 * or when opening or reading fails. The single static method copies the stream in 8 KB chunks into
 * an in-memory buffer, and its finally block closes both streams whatever the outcome.
 */
package com.huawei.hms.framework.network.grs.h;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.hms.framework.common.IoUtils;
import com.huawei.hms.framework.common.Logger;
import com.yl.lib.privacy_replace.PrivacyFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class c {
    private static final String TAG = "c";

    public static String a(String fileName, Context mainContext) {
        Logger.d(TAG, "Io getConfigContent, fileName: " + fileName);
        if (TextUtils.isEmpty(fileName)) {
            return "";
        }
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            if (new PrivacyFile(fileName).isDirectory()) {
                return "";
            }
            inputStream = mainContext.getAssets().open(fileName);
            byte[] buffer = new byte[8192];
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, read);
            }
            byteArrayOutputStream.flush();
            return byteArrayOutputStream.toString("UTF-8");
        } catch (IOException unused) {
            Logger.w(TAG, "local config file is not exist.filename is {%s}", fileName);
            return "";
        } finally {
            IoUtils.closeSecure(byteArrayOutputStream);
            IoUtils.closeSecure(inputStream);
        }
    }
}
