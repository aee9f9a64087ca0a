package com.lanvirel.mosquitoringtones.sounds;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a sound from the assets, or a remote one from its server, into the shared folder for its
 * ringtone type, registers the copy in the media store and makes it the default sound of that type.
 * The outcome is broadcast as RINGTONE_SET or ERROR, with CATEGORY_DEFAULT.
 */
public class SetRingtoneService
extends
IntentService {

    /* Extras */
    static final String EXTRA_AUDIO_ITEM = "com.lanvirel.mosquitoringtones.sounds.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.lanvirel.mosquitoringtones.sounds.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.lanvirel.mosquitoringtones.sounds.SetRingtoneService.RINGTONE_TYPE";

    /* Broadcasts */
    static final String BROADCAST_RINGTONE_SET = "com.lanvirel.mosquitoringtones.sounds.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.lanvirel.mosquitoringtones.sounds.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
            String directory = getDirectory(type);
            if (item != null && item.uri != null && item.uri.length() > 0 && directory != null) {
                try {
                    File file = copyAsset(item, folder, directory);
                    Uri uri = register(file, item, type);
                    if (uri != null) {
                        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                        set = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (RuntimeException e) {
                    // The media store and the settings provider report refusals this way.
                    e.printStackTrace();
                }
            }
        }

        Intent result = new Intent();
        result.setAction(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }

    /**
     * The shared folder for each RingtoneManager type; null for any other value.
     */
    private String getDirectory(int type) {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = null;
                break;
        }
        return directory;
    }

    /**
     * The asset is opened as the screen opens it: the uri alone when the folder is empty, else
     * folder + "/" + uri; a remote item is read from its URL. The copy keeps the last segment of
     * the uri as its file name and replaces an earlier copy.
     */
    private File copyAsset(AudioItem item, String folder, String directory) throws IOException {
        String uri = item.uri;
        String fileSpec;
        if (folder == null || "".equals(folder)) {
            fileSpec = uri;
        }
        else {
            fileSpec = folder + "/" + uri;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        File file = new File(dir, uri.substring(uri.lastIndexOf('/') + 1));

        InputStream in = null;
        OutputStream out = null;
        try {
            in = item.isRemote() ? new URL(uri).openStream() : getAssets().open(fileSpec);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
        return file;
    }

    /**
     * Inserts the copy into the media store with its title, MIME type and the flag of its type.
     * Returns the new row's uri, or null when the media store refused it.
     */
    private Uri register(File file, AudioItem item, int type) {
        String path = file.getAbsolutePath();
        String title = item.title;
        if (title == null || title.length() == 0) {
            title = file.getName();
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        String mimeType = URLConnection.guessContentTypeFromName(file.getName());
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        return getContentResolver().insert(contentUri, values);
    }
}
