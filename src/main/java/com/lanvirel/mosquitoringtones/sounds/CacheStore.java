package com.lanvirel.mosquitoringtones.sounds;

import com.lanvirel.mosquitoringtones.sounds.CacheItem.Status;

/**
 * The audio cache's records, keyed by uri.
 */
public interface CacheStore {
    CacheItem getItem(String key);

    String getCacheDirectory();

    void setStatusListener(StatusListener statusListener);

    void setProgress(String key, int progress);

    void setProgressAndStatus(String key, int progress, Status status);

    void setStatus(String key, Status status);

    void setFilePath(String key, String filePath);

    void setDownloaded(String key, boolean isDownloaded);

    boolean containsItem(String key);

    boolean isDownloaded(String key);

    Status getStatus(String key);

    String getFilePath(String key);

    String getFileName(String key);

    /**
     * The path in the cache directory where the file of this uri is kept.
     */
    String createFilePath(String key);
}
