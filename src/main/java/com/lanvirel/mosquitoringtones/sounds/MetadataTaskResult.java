package com.lanvirel.mosquitoringtones.sounds;

/**
 * Result of a stream status fetch: the stream uri, and its info or null when the fetch failed.
 */
public interface MetadataTaskResult {
    void onResult(String uri, ShoutcastInfo info);
}
