/*
 * Rebuilds a cached HTML response from disk. The data's hash names both a header file and a
 * content file: the header is parsed from JSON for its headers, and the content bytes are read
 * whole and paired with the data's charset. A missing header, a read error or an unparsable header
 * all end in null rather than an exception.
 */
package com.youzan.spiderman.html;

import com.google.gson.JsonParseException;
import com.yl.lib.privacy_replace.PrivacyFile;
import com.yl.lib.privacy_replace.PrivacyFileInputStream;
import com.youzan.spiderman.cache.FilePath;
import com.youzan.spiderman.utils.FileUtil;
import com.youzan.spiderman.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FetchInterceptor {
    private static final String TAG = "FetchInterceptor";

    /**
     * Reads the cached header and content of the given html data.
     *
     * @return the cached response, or null if nothing usable is cached
     */
    public static HtmlResponse fetchLocal(HtmlData data, HtmlUrl htmlUrl) {
        // A missing header file counts as a cache miss before the content file is touched.
        File headerFile = new PrivacyFile(FilePath.getHtmlHeaderPath(), data.getHash());
        if (!headerFile.exists()) {
            return null;
        }
        HtmlHeader header = null;
        try {
            header = HtmlHeader.fromJson(FileUtil.getFileContent(headerFile));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JsonParseException e) {
            e.printStackTrace();
        }
        // Both an IO failure and a JSON failure leave header null, so either one ends the lookup
        // here.
        if (header == null) return null;
        InputStream is;
        File contentFile = new PrivacyFile(FilePath.getHtmlContentPath(), data.getHash());
        try {
            is = new PrivacyFileInputStream(contentFile);
            byte[] rawData = FetchHelper.readRemoteStream(is);
            // A null byte array from the reader is treated like a read error and falls through to
            // return null.
            if (rawData != null) {
                return new HtmlResponse(header.getHeaders(), rawData, data.getCharset());
            }
        } catch (IOException e) {
            Logger.e(TAG, e);
        }
        return null;
    }

}
