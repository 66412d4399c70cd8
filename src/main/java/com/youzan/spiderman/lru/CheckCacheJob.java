/*
 * Reconciles the on-disk script, image and HTML content directories with their in-memory LRU
 * indexes. For each directory, every file name the matching cache does not contain is collected
 * with its file length and pushed through LruCacheWrapper in one batch; names the cache already
 * holds are left alone. onRun does the three passes in the order script, image, HTML. A throwable
 * from any pass is only logged, and the remaining passes are then skipped.
 */
package com.youzan.spiderman.lru;

import com.yl.lib.privacy_replace.PrivacyFile;
import com.youzan.spiderman.cache.FilePath;
import com.youzan.spiderman.job.Job;
import com.youzan.spiderman.utils.Logger;

import java.io.File;
import java.util.LinkedHashMap;

class CheckCacheJob extends Job {

    private static final String TAG = "CheckCacheJob";

    public CheckCacheJob() {
    }

    private void diffHtmlData() {
        ZanLruCache<String, Long> lruCache = HtmlDataLruCache.instance();
        LinkedHashMap<String, Long> toFix = new LinkedHashMap<>();
        // Only the content directory is scanned and header files are not listed, so the content
        // file's length is the size recorded for a key.
        File filePath = new PrivacyFile(FilePath.getHtmlContentPath());
        if (filePath.exists() && filePath.isDirectory()) {
            // list() can return null on an I/O error even after the directory checks, hence the
            // null guard.
            String nameList[] = filePath.list();
            if (nameList != null) {
                for (String name : nameList) {
                    if (!lruCache.contain(name)) {
                        // LinkedHashMap keeps the batch in directory listing order when it is
                        // handed to the wrapper.
                        toFix.put(name, new PrivacyFile(filePath, name).length());
                    }
                }
            }
        }
        if (!toFix.isEmpty()) {
            LruCacheWrapper.getInstance().pushHtmlDataCache(toFix);
        }
    }

    private void diffImage() {
        ZanLruCache<String, Long> lruCache = ImageLruCache.instance();
        LinkedHashMap<String, Long> toFix = new LinkedHashMap<>();
        File filePath = new PrivacyFile(FilePath.getImagePath());
        if (filePath.exists() && filePath.isDirectory()) {
            String nameList[] = filePath.list();
            if (nameList != null) {
                for (String name : nameList) {
                    if (!lruCache.contain(name)) {
                        toFix.put(name, new PrivacyFile(filePath, name).length());
                    }
                }
            }
        }
        if (!toFix.isEmpty()) {
            LruCacheWrapper.getInstance().pushImageCache(toFix);
        }
    }

    private void diffScript() {
        ZanLruCache<String, Long> lruCache = ScriptLruCache.instance();
        LinkedHashMap<String, Long> toFix = new LinkedHashMap<>();
        File filePath = new PrivacyFile(FilePath.getScriptPath());
        if (filePath.exists() && filePath.isDirectory()) {
            String nameList[] = filePath.list();
            if (nameList != null) {
                for (String name : nameList) {
                    if (!lruCache.contain(name)) {
                        toFix.put(name, new PrivacyFile(filePath, name).length());
                    }
                }
            }
        }
        if (!toFix.isEmpty()) {
            LruCacheWrapper.getInstance().pushScriptCache(toFix);
        }
    }

    @Override
    public void onRun() throws Throwable {
        diffScript();
        diffImage();
        diffHtmlData();
    }

    @Override
    public void onThrowable(Throwable throwable) {
        Logger.e(TAG, throwable);
    }
}
