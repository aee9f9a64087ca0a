/*
 * Records are looked up by the exact uri string and kept in insertion order. The getters never
 * create records: for an unknown uri they return defaults (a fresh empty record, NONE, "", false).
 * setStatus, setFilePath and setProgressAndStatus create records through putItem, while
 * setProgress and setDownloaded change only records that exist. The parcel form stores, for each
 * record, the key, downloaded flag, status name, progress and path, the same order AudioCacheSaver
 * writes to its file and AudioCacheLoader reads back.
 */
package com.lanvirel.mosquitoringtones.sounds;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanvirel.mosquitoringtones.sounds.CacheItem.Status;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache held in memory, keyed by uri. A record appears when its status or file path is
 * first set. The cache service and CacheSyncTask reach it from different threads, so every access
 * holds the map's lock; the status listener is told outside it.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * Shared empty map; a service that finds it replaces it with a fresh one.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Package-private so AudioCacheLoader fills it directly and AudioCacheSaver iterates it while
     * holding this map's lock. The LinkedHashMap keeps insertion order, so files and parcels list
     * records in the order they were first created.
     */
    final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Fixed when the map is built; the Parcel creator builds a new map, so a copy gets its path
     * from its own constructor rather than from the parcel.
     */
    private final String cacheDirectory;
    private StatusListener statusListener;

    public AudioCacheMap() {
        // Only the path string is built here; no directory is created.
        cacheDirectory = new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.lanvirel.mosquitoringtones.sounds/cache").getPath();
    }

    @Override
    public final synchronized CacheItem getItem(String key) {
        // An unknown uri gets a new empty record that is not stored, so changes made to it are
        // lost. A known uri returns the stored record object itself.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        return cacheDirectory;
    }

    @Override
    public final synchronized void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    public final synchronized void setProgress(String key, int progress) {
        // Unlike setProgressAndStatus, an unknown uri is ignored rather than created.
        CacheItem item = items.get(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    @Override
    public final void setProgressAndStatus(String key, int progress, Status status) {
        // The progress is stored in one lock section and the status in another, inside setStatus,
        // so the listener can be called after the lock is released.
        synchronized (this) {
            putItem(key).progress = progress;
        }
        setStatus(key, status);
    }

    @Override
    public final void setStatus(String key, Status status) {
        StatusListener listener = null;
        synchronized (this) {
            CacheItem item = putItem(key);
            // The listener fires only on a real change: DOWNLOADING set twice in a row gives one
            // call.
            if (item.status != status) {
                item.status = status;
                // The listener is read under the lock, so the call below goes to the one that was
                // registered when the status changed.
                listener = statusListener;
            }
        }
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    @Override
    public final synchronized void setFilePath(String key, String filePath) {
        // A null path is stored as "", which keeps getFilePath non-null and keeps the writeUTF in
        // AudioCacheSaver from receiving null.
        putItem(key).filePath = filePath != null ? filePath : "";
    }

    @Override
    public final synchronized void setDownloaded(String key, boolean isDownloaded) {
        // As with setProgress, a uri with no record is left absent.
        CacheItem item = items.get(key);
        if (item != null) {
            item.downloaded = isDownloaded;
        }
    }

    @Override
    public final synchronized boolean containsItem(String key) {
        return items.containsKey(key);
    }

    @Override
    public final synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    @Override
    public final synchronized Status getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : Status.NONE;
    }

    @Override
    public final synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    /**
     * The uri's last path segment with every character other than letters, digits, '.', '-' and
     * '_' replaced by '_'; a uri without a usable segment is named after its hash.
     */
    @Override
    public final String getFileName(String key) {
        String segment = key != null ? Uri.parse(key).getLastPathSegment() : null;
        String name = segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        if (name.length() == 0 || name.equals(".") || name.equals("..")) {
            // toHexString prints a negative hash as unsigned, for example -1 becomes "ffffffff",
            // so the name never holds a minus sign.
            name = "audio_" + Integer.toHexString(key != null ? key.hashCode() : 0);
        }
        return name;
    }

    /**
     * Example: a key whose hash is 0x1a2b and whose name is "buzz.mp3" maps to
     * "<cacheDirectory>/1a2b_buzz.mp3".
     */
    @Override
    public final String createFilePath(String key) {
        // The uri's hash keeps two uris with one file name in two files.
        return new File(cacheDirectory, Integer.toHexString(key != null ? key.hashCode() : 0) + "_" + getFileName(key)).getPath();
    }

    /**
     * Every caller already holds this map's lock; the method takes none of its own.
     */
    private CacheItem putItem(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // Holding the lock keeps the count and the entries written after it in agreement.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
            dest.writeString(item.filePath);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            // The new map has no status listener, since none is written to the parcel.
            AudioCacheMap map = new AudioCacheMap();
            int count = source.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem();
                String key = source.readString();
                item.downloaded = source.readInt() != 0;
                // valueOf throws IllegalArgumentException for a name that is not a Status
                // constant.
                item.status = Status.valueOf(source.readString());
                item.progress = source.readInt();
                item.filePath = source.readString();
                map.items.put(key, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
