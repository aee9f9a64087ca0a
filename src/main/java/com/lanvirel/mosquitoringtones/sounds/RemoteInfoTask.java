package com.lanvirel.mosquitoringtones.sounds;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file from its uri. The result has the uri, and a null TrackInfo
 * when the file cannot be read.
 */
public class RemoteInfoTask extends MetadataTask<String> {
    private final TrackInfoTaskResult result;

    public RemoteInfoTask(TrackInfoTaskResult result) {
        this.result = result;
    }

    @Override
    protected Void doInBackground(String... params) {
        String uri = params[0];
        TrackInfo info = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with headers is the one that takes a network uri.
            retriever.setDataSource(uri, new HashMap<String, String>());
            info = new TrackInfo(retriever);
        }
        catch (RuntimeException e) {
            e.printStackTrace();
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!isCancelled()) {
            result.onResult(uri, info);
        }
        return null;
    }
}
