package com.lanvirel.mosquitoringtones.sounds;

/**
 * One record of the audio cache: where the file of a uri is kept and how far it got.
 */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    public boolean downloaded;
    public Status status = Status.NONE;
    public int progress;
    public String filePath = "";

    /**
     * A fresh record with nothing set, for a uri the cache does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
