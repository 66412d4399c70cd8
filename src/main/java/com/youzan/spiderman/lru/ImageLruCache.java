/*
 * Tracks cached image files in a lazily created singleton LRU sized by Config. Removing an entry
 * deletes the same-named file in the image directory. The key-to-size map is restored from and
 * saved to CacheMapPref.
 */
package com.youzan.spiderman.lru;

import com.yl.lib.privacy_replace.PrivacyFile;
import com.youzan.spiderman.cache.FilePath;
import com.youzan.spiderman.utils.Logger;

import java.io.File;
import java.util.LinkedHashMap;

class ImageLruCache extends ZanLruCache<String, Long> {

    private static final String TAG = "ImageLruCache";

    private String cachePath;

    private static ImageLruCache imageLruCache = null;

    @Override
    public void entryRemoved(boolean evicted, String key, Long oldValue, Long newValue) {
        super.entryRemoved(evicted, key, oldValue, newValue);
        File image = new PrivacyFile(cachePath, key);
        if (image.exists()) {
            if (!image.delete()) {
                Logger.e(TAG, "delete return false, file:" + image);
            }
        }
    }

    @Override
    public long sizeOf(String key, Long value) {
        return value;
    }

    private ImageLruCache(int maxSize) {
        super(maxSize);
        cachePath = FilePath.getImagePath();
    }

    public static ImageLruCache instance() {
        if (imageLruCache == null) {
            imageLruCache = new ImageLruCache(Config.getMaxImgCacheSize());
        }
        return imageLruCache;
    }

    public void restoreCacheMap() {
        putCacheMap((LinkedHashMap) CacheMapPref.getImageCacheMap());
    }

    public void saveCacheMap() {
        CacheMapPref.setImageCacheMap(getCacheMap());
    }

    @Override
    public long sizeOf() {
        return 0;
    }
}
