/*
 * Tells whether a path names an existing regular file; null or empty paths and directories give
 * false.
 */
package com.jieli.jl_bt_ota.util;

import android.text.TextUtils;

import com.yl.lib.privacy_replace.PrivacyFile;

/**
 * 文件工具
 */
public class FileUtil {

    public static boolean checkFileExist(String filePath) {
        if (TextUtils.isEmpty(filePath)) return false;
        PrivacyFile file = new PrivacyFile(filePath);
        return file.exists() && file.isFile();
    }
}
