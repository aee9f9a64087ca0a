package com.lanvirel.mosquitoringtones.sounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset from its file descriptor, which it closes when done. The result
 * has a null uri, and a null TrackInfo when the file cannot be read.
 */
public class FileInfoTask extends MetadataTask<AssetFileDescriptor> {
    private final TrackInfoTaskResult result;

    public FileInfoTask(TrackInfoTaskResult result) {
        this.result = result;
    }

    @Override
    protected Void doInBackground(AssetFileDescriptor... params) {
        AssetFileDescriptor afd = params[0];
        TrackInfo info = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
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
            try {
                afd.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!isCancelled()) {
            result.onResult(null, info);
        }
        return null;
    }
}
