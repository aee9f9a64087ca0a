/*
 * Runs on the IntentService worker thread, one intent at a time. It opens the app-private file,
 * writes the record count, then each record's key, downloaded flag, status name, progress and
 * path, in the layout AudioCacheLoader reads. The map's lock is held for the whole write, so the
 * count and records cannot change in between.
 */
package com.lanvirel.mosquitoringtones.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * Writes the audio cache map of extra AUDIO_CACHE to the app file named by extra FILENAME, and
 * broadcasts SAVED, CANCELLED or ERROR with that name. The service stopped while writing counts as
 * cancelled.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Volatile because onDestroy sets it on the main thread while the worker thread reads it.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra("com.lanvirel.mosquitoringtones.sounds.extra.FILENAME");
        final AudioCacheMap map = intent.getParcelableExtra("com.lanvirel.mosquitoringtones.sounds.extra.AUDIO_CACHE");
        // A missing name or map ends with ERROR before any file is opened.
        if (fileName == null || fileName.length() == 0 || map == null) {
            broadcast("ERROR", fileName);
            return;
        }
        boolean written = false;
        DataOutputStream out = null;
        try {
            // MODE_PRIVATE replaces any earlier file, so a write that stops part way leaves only
            // the partial new content.
            out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
            // Same lock that AudioCacheMap's own methods use.
            synchronized (map) {
                // The count goes first; if a cancel breaks the loop, the file claims more records
                // than it holds, and AudioCacheLoader then hits end of file and reports ERROR.
                out.writeInt(map.items.size());
                for (Map.Entry<String, CacheItem> entry : map.items.entrySet()) {
                    if (cancelled) {
                        break;
                    }
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeBoolean(item.downloaded);
                    out.writeUTF(item.status.name());
                    out.writeInt(item.progress);
                    out.writeUTF(item.filePath);
                }
            }
            // Closing inside the try lets a failed flush on close count as an error; clearing the
            // reference stops the finally block from closing it again.
            out.close();
            out = null;
            // A cancel that arrives after the last record still yields CANCELLED.
            written = !cancelled;
        }
        catch (IOException e) {
            written = false;
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException e) {
                    // the write has failed already
                }
            }
        }
        if (written) {
            broadcast("SAVED", fileName);
        }
        else {
            // A stop request takes precedence over an I/O error when choosing what to report.
            broadcast(cancelled ? "CANCELLED" : "ERROR", fileName);
        }
    }

    private void broadcast(String result, String fileName) {
        final Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("com.lanvirel.mosquitoringtones.sounds.AudioCacheSaver.broadcast." + result);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.FILENAME", fileName);
        sendBroadcast(intentBroadcast);
    }

    @Override
    public void onDestroy() {
        // Set before the base class shuts the worker down, so a loop still running sees it and
        // stops.
        cancelled = true;
        super.onDestroy();
    }
}
