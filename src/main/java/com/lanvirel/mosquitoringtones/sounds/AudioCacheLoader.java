package com.lanvirel.mosquitoringtones.sounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an audio cache map from the app file named by extra FILENAME, as AudioCacheSaver wrote it,
 * and broadcasts LOADED with the map in extra AUDIO_CACHE, or CANCELLED or ERROR, with that name.
 * A file never saved loads as an empty map. The service stopped while reading counts as cancelled.
 */
public class AudioCacheLoader extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String fileName = intent.getStringExtra("com.lanvirel.mosquitoringtones.sounds.extra.FILENAME");
        if (fileName == null || fileName.length() == 0) {
            broadcast("ERROR", fileName, null);
            return;
        }
        final AudioCacheMap map = new AudioCacheMap();
        boolean failed = false;
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
            int count = in.readInt();
            for (int i = 0; i < count && !cancelled; i++) {
                CacheItem item = new CacheItem();
                String key = in.readUTF();
                item.downloaded = in.readBoolean();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.filePath = in.readUTF();
                map.items.put(key, item);
            }
        }
        catch (FileNotFoundException e) {
            // nothing saved yet: the cache is empty
        }
        catch (IOException | IllegalArgumentException e) {
            failed = true;
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException e) {
                    // everything needed has been read
                }
            }
        }
        if (cancelled) {
            broadcast("CANCELLED", fileName, null);
        }
        else if (failed) {
            broadcast("ERROR", fileName, null);
        }
        else {
            broadcast("LOADED", fileName, map);
        }
    }

    private void broadcast(String result, String fileName, AudioCacheMap map) {
        final Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("com.lanvirel.mosquitoringtones.sounds.AudioCacheLoader.broadcast." + result);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.FILENAME", fileName);
        if (map != null) {
            intentBroadcast.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.AUDIO_CACHE", map);
        }
        sendBroadcast(intentBroadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
