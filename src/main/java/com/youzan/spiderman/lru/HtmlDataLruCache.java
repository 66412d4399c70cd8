/*
 * Tracks cached HTML entries by hash in a lazily created singleton LRU whose limit comes from
 * Config. When an entry leaves the cache, its content file and its header file, both named by the
 * key, are deleted from their directories. restoreCacheMap and saveCacheMap load and store the
 * key-to-size map through CacheMapPref.
 */
package com.youzan.spiderman.lru;

import com.yl.lib.privacy_replace.PrivacyFile;
import com.youzan.spiderman.cache.FilePath;
import com.youzan.spiderman.utils.Logger;

import java.io.File;
import java.util.LinkedHashMap;

class HtmlDataLruCache extends ZanLruCache<String, Long> {

    private static final String TAG = "HtmlDataLruCache";

    private String htmlHeaderCachePath;

    private String htmlContentCachePath;

    private static HtmlDataLruCache htmlLruCache = null;

    @Override
    public void entryRemoved(boolean evicted, String key, Long oldValue, Long newValue) {
        // The base bookkeeping runs first. Each file is deleted only if it exists, and a failed
        // delete is logged rather than thrown, so the header file is still tried after a failed
        // content delete.
        super.entryRemoved(evicted, key, oldValue, newValue);
        File htmlContent = new PrivacyFile(htmlContentCachePath, key);
        File htmlHeader = new PrivacyFile(htmlHeaderCachePath, key);
        if (htmlContent.exists()) {
            if (!htmlContent.delete()) {
                Logger.e(TAG, "delete return false, file: " + htmlContent);
            }
        }
        if (htmlHeader.exists()) {
            if (!htmlHeader.delete()) {
                Logger.e(TAG, "delete return false, file: " + htmlHeader);
            }
        }
    }

    private HtmlDataLruCache(long maxSize) {
        super(maxSize);
        htmlHeaderCachePath = FilePath.getHtmlHeaderPath();
        htmlContentCachePath = FilePath.getHtmlContentPath();
    }

    public static HtmlDataLruCache instance() {
        if (htmlLruCache == null) {
            htmlLruCache = new HtmlDataLruCache(Config.getYzHtmlDataCacheSize());
        }
        return htmlLruCache;
    }

    public void restoreCacheMap() {
        putCacheMap((LinkedHashMap) CacheMapPref.getHtmlDataCacheMap());
    }

    public void saveCacheMap() {
        CacheMapPref.setHtmlDataCacheMap(getCacheMap());
    }

    @Override
    public long sizeOf() {
        return 0;
    }

}
