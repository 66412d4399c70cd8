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
    private static final String a = "c";

    /**
     * Reads an asset as UTF-8 text and never returns null. An empty name, a directory or any read
     * failure all give an empty string.
     */
    public static String a(String str, Context mainContext) {
        Logger.d(a, "Io getConfigContent, fileName: " + str);
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        InputStream inputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            // This directory check looks at the file system path, but the read below goes through
            // the asset manager.
            if (new PrivacyFile(str).isDirectory()) {
                return "";
            }
            inputStream = mainContext.getAssets().open(str);
            byte[] bArr = new byte[8192];
            while (true) {
                int read = inputStream.read(bArr);
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(bArr, 0, read);
            }
            byteArrayOutputStream.flush();
            return byteArrayOutputStream.toString("UTF-8");
        } catch (IOException unused) {
            Logger.w(a, "local config file is not exist.filename is {%s}", str);
            return "";
        } finally {
            // Runs on every path, including the early returns. inputStream may still be null here.
            IoUtils.closeSecure(byteArrayOutputStream);
            IoUtils.closeSecure(inputStream);
        }
    }
}
