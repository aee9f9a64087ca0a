package com.lanvirel.mosquitoringtones.sounds;

/**
 * Result of a file's metadata fetch: the uri (null for an asset), and the metadata or null when
 * it could not be read.
 */
public interface TrackInfoTaskResult {
    void onResult(String uri, TrackInfo trackInfo);
}
