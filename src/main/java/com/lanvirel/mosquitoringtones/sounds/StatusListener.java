package com.lanvirel.mosquitoringtones.sounds;

/**
 * Told when the status of a cache record changes.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
