package com.lanvirel.mosquitoringtones.sounds;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads extra FROM_URI over HTTP to the file at extra TO_PATH, one request at a time on the
 * worker thread. It broadcasts DOWNLOADING when it starts, then DOWNLOADED (with TO_PATH and
 * AUTOPLAY), CANCELLED or ERROR (with ERROR_MESSAGE), all with FROM_URI. A file already at TO_PATH
 * is kept, without fetching, unless OVERWRITE is set. A response whose Content-Type is in
 * UNACCEPTABLE_MIME_TYPES is refused. The CANCEL action with FROM_URI is acted on in
 * onStartCommand on the main thread: the running download of that uri stops and its partial file
 * is deleted.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.lanvirel.mosquitoringtones.sounds.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.lanvirel.mosquitoringtones.sounds.extra.FROM_URI";

    /**
     * The uri being downloaded on the worker thread, and whether a cancel for it has arrived.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null && fromUri.equals(currentUri)) {
                cancelled = true;
            }
        }
        // The cancel is queued too (and ignored there), so the service stops once the queue is done.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra("com.lanvirel.mosquitoringtones.sounds.extra.TO_PATH");
        final String accept = intent.getStringExtra("com.lanvirel.mosquitoringtones.sounds.extra.ACCEPT_HEADER");
        final boolean autoplay = intent.getBooleanExtra("com.lanvirel.mosquitoringtones.sounds.extra.AUTOPLAY", false);
        final boolean overwrite = intent.getBooleanExtra("com.lanvirel.mosquitoringtones.sounds.extra.OVERWRITE", false);
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                "com.lanvirel.mosquitoringtones.sounds.extra.UNACCEPTABLE_MIME_TYPES");
        if (fromUri == null || fromUri.length() == 0 || toPath == null || toPath.length() == 0) {
            broadcastError(fromUri, getString(R.string.download_failed, fromUri, toPath));
            return;
        }
        final File file = new File(toPath);
        if (file.exists() && !overwrite) {
            broadcastDownloaded(fromUri, toPath, autoplay);
            return;
        }
        currentUri = fromUri;
        cancelled = false;
        broadcastDownloading(fromUri, toPath);
        HttpURLConnection connection = null;
        OutputStream out = null;
        boolean written = false;
        String errorMessage = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String contentType = connection.getContentType();
            String mimeType = contentType != null
                    ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            if (code != HttpURLConnection.HTTP_OK) {
                errorMessage = getString(R.string.download_failed, fromUri,
                        "HTTP " + code + " " + connection.getResponseMessage());
            }
            else if (unacceptable != null && mimeType.length() > 0 && containsIgnoreCase(unacceptable, mimeType)) {
                errorMessage = getString(R.string.download_unacceptable_type, fromUri, mimeType);
            }
            else {
                File directory = file.getParentFile();
                if (directory != null) {
                    directory.mkdirs();
                }
                InputStream in = new BufferedInputStream(connection.getInputStream());
                try {
                    out = new FileOutputStream(file);
                    written = true;
                    byte[] buffer = new byte[8192];
                    int count;
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                    out.close();
                    out = null;
                }
                finally {
                    in.close();
                }
            }
        }
        catch (IOException | RuntimeException e) {
            errorMessage = getString(R.string.download_failed, fromUri, String.valueOf(e.getMessage()));
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException e) {
                    // the partial file is deleted below
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            currentUri = null;
        }
        // Only a file this download began writing is deleted; one that was kept stays.
        if (cancelled) {
            if (written) {
                file.delete();
            }
            sendBroadcast(newBroadcast("CANCELLED", fromUri));
        }
        else if (errorMessage != null) {
            if (written) {
                file.delete();
            }
            broadcastError(fromUri, errorMessage);
        }
        else {
            broadcastDownloaded(fromUri, toPath, autoplay);
        }
    }

    private static boolean containsIgnoreCase(ArrayList<String> mimeTypes, String mimeType) {
        for (String s : mimeTypes) {
            if (s != null && s.trim().equalsIgnoreCase(mimeType)) {
                return true;
            }
        }
        return false;
    }

    private Intent newBroadcast(String result, String fromUri) {
        final Intent intentBroadcast = new Intent();
        intentBroadcast.setAction("com.lanvirel.mosquitoringtones.sounds.FileDownloader.broadcast." + result);
        intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        intentBroadcast.putExtra(EXTRA_FROM_URI, fromUri);
        return intentBroadcast;
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        final Intent intentBroadcast = newBroadcast("DOWNLOADING", fromUri);
        intentBroadcast.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.TO_PATH", toPath);
        sendBroadcast(intentBroadcast);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        final Intent intentBroadcast = newBroadcast("DOWNLOADED", fromUri);
        intentBroadcast.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.TO_PATH", toPath);
        intentBroadcast.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.AUTOPLAY", autoplay);
        sendBroadcast(intentBroadcast);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        final Intent intentBroadcast = newBroadcast("ERROR", fromUri);
        intentBroadcast.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intentBroadcast);
    }
}
