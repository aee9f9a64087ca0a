package com.lanvirel.mosquitoringtones.sounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.lanvirel.mosquitoringtones.sounds.Playlist.PlaylistBuilder;
import com.lanvirel.mosquitoringtones.sounds.Playlist.PlaylistBuilder.BuilderState;
import com.lanvirel.mosquitoringtones.sounds.Playlist.PlaylistFile;
import com.lanvirel.mosquitoringtones.sounds.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on the IntentService worker thread, while cancel requests are
 * acted on in onStartCommand on the main thread. The status is mirrored into SharedPreferences so
 * other components can read it with getStatus without binding to the service.
 */
public class Audio270034_PlaylistManager
extends
IntentService {

    /* Name of the shared preferences holding the status */
    static final String PREFS_NAME = "com.lanvirel.mosquitoringtones.sounds.Audio270034.PlaylistManager";
    /**
     * The value stored under this key is a LoadStatus name(), which getStatus parses back with
     * valueOf.
     */
    static final String KEY_STATUS = "STATUS";

    /* Actions */
    static final String ACTION_LOAD = "com.lanvirel.mosquitoringtones.sounds.Audio270034.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.lanvirel.mosquitoringtones.sounds.Audio270034.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.lanvirel.mosquitoringtones.sounds.Audio270034.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.lanvirel.mosquitoringtones.sounds.Audio270034.PlaylistManager.action.CANCEL";

    /* Broadcasts */
    static final String BROADCAST_PLAYLIST_LOADED = "com.lanvirel.mosquitoringtones.sounds.Audio270034.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.lanvirel.mosquitoringtones.sounds.Audio270034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.lanvirel.mosquitoringtones.sounds.Audio270034.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.lanvirel.mosquitoringtones.sounds.Audio270034.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.lanvirel.mosquitoringtones.sounds.Audio270034.PlaylistManager.broadcast.ERROR";

    /* Extras */
    static final String EXTRA_FILENAME = "com.lanvirel.mosquitoringtones.sounds.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.lanvirel.mosquitoringtones.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.lanvirel.mosquitoringtones.sounds.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.lanvirel.mosquitoringtones.sounds.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.lanvirel.mosquitoringtones.sounds.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.lanvirel.mosquitoringtones.sounds.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanvirel.mosquitoringtones.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanvirel.mosquitoringtones.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanvirel.mosquitoringtones.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /* Default maximum age of a loaded playlist: one day */
    static final long DEFAULT_MAX_STALE = 86400000L;

    /* Retain a reference to the currentPlaylist */
    private static Playlist currentPlaylist = null;


    /**
     * Keep track of the PlaylistFile and PlaylistBuilder
     * instances so that we can cancel them if necessary.
     */

    private volatile Playlist.PlaylistFile file;
    /**
     * These fields are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read and change them on the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Flag if this IntentService has been cancelled
     */

    private volatile boolean cancelled;

    /**
     * Keep track of the status of this PlaylistManager
     */

    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * An IntentService must always have a constructor that calls the
     * super constructor. The string supplied is used to name
     * the worker thread, which is important only for debugging.
     */
    public Audio270034_PlaylistManager() {
        super("Audio270034_PlaylistManager");
    }

    /**
     * Allow read-only external access to this PlaylistManager's
     * currentPlaylist property.
     */

    static Playlist getCurrentPlaylist() {
        // The playlist is static, so it outlives each service instance and is shared across the
        // process. It stays null until a load or expand succeeds or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    /**
     * Attempt to load the playlist read from the specified File.
     * If this was called from a worker Thread then the main Thread
     * message queue MUST be informed later on by some other means.
     * 
     * @param filename
     * @param maxAge maximum allowed age in milliseconds, or 0 for no limit
     * @return the loaded playlist, or null if it could not be loaded or is stale
     */

    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;
        file = new Playlist.PlaylistFile();

        if (file != null) {
            try {
                // The time is taken before reading, so the age is measured from the start of the
                // request. For example, with maxAge 86400000 and a file modified 90000000 ms
                // before this moment, the age exceeds the limit and the status becomes STALE.
                long timestamp = System.currentTimeMillis();
                file.load(this, filename);
                // A failed read is an error; a cancelled one returns null without changing the
                // status, and onHandleIntent inspects the file state itself to tell it apart.
                if (file.isActive()
                        || file.state == FileState.FAILED) {
                    if (file.state == FileState.FAILED) {
                        setStatus(LoadStatus.ERROR_LOADING);
                    }
                    return null;
                } else {
                    long age = timestamp - file.lastModified;
                    // A maxAge of 0 or less disables the age check. A negative age means the
                    // file's timestamp lies ahead of the clock, and that is treated as stale too.
                    if (maxAge > 0L && (age < 0 || age > maxAge)) {
                        setStatus(LoadStatus.STALE);
                    } else {
                        // On a STALE result the playlist stays null, so the caller broadcasts
                        // NOT_LOADED carrying that status.
                        playlist = new Playlist(file, this);
                        setStatus(LoadStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Static method to help obtain the LoadStatus stored via
     * SharedPreferences. Useful for e.g. fragments that attach
     * to this PlaylistManager since it's one way of determining
     * whether or not we are busy loading
     * 
     * @param context A context from which to access the saved settings
     * @return LoadStatus value
     */

    static LoadStatus getStatus(ContextWrapper context) {

        // Set the default (initial) LoadStatus value
        LoadStatus status = LoadStatus.UNKNOWN;

        // If the key is absent, the status is UNKNOWN. A stored string must be the name of a
        // LoadStatus constant, or valueOf throws IllegalArgumentException.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS)) {
            status = LoadStatus.valueOf(
                    settings.getString(
                            KEY_STATUS,
                            status.name()));
        }

        return status;
    }

    /**
     * Allow external code to replace this PlaylistManager's
     * currentPlaylist property.
     */

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Write the playlist to file
     * 
     * @param playlist
     * @param filename
     */

    private void savePlaylist(Playlist playlist, String filename) {

        // A null or empty filename, or a null playlist, falls through to ERROR_SAVING and an error
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);

            // Create a representation of the file
            file = new PlaylistFile(playlist);
            DataOutputStream out = null;

            try {
                if (file != null) {

                    // The WRITING state lets onDestroy and onStartCommand see that a write is in
                    // progress.
                    file.state = FileState.WRITING;
                    try {
                        out = new DataOutputStream(
                                new BufferedOutputStream(
                                        openFileOutput(
                                                filename,
                                                MODE_PRIVATE)));

                        // Save the PlaylistFile to disk
                        file.write(out);
                        file.state = FileState.WRITTEN;

                    } catch (IOException e) {
                        file.state = FileState.FAILED;
                        // The exception is rethrown so the outer catch reports ERROR_SAVING. The
                        // finally block still flushes and closes the stream, and an IOException
                        // from flush or close also lands in the outer catch.
                        throw e;
                    } finally {
                        if (out != null) {
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }

                    // Success
                    setStatus(LoadStatus.SAVED);

                    // Broadcast that the saved playlist is ready
                    Intent playlistSaved = new Intent();

                    playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                    // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must
                    // include that category to match.
                    playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);

                    // Send the filename with the broadcast
                    playlistSaved.putExtra(EXTRA_FILENAME, filename);
                    this.sendBroadcast(playlistSaved);

                    return;  // Success
                }
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Failure
        setStatus(LoadStatus.ERROR_SAVING);

        // Broadcast that there was an error and return
        broadcastError(filename, null);
    }

    /**
     * Set the status value and store it in local shared preferences
     * 
     * @param status The desired LoadStatus this PlaylistManager
     */

    private void setStatus(LoadStatus status) {

        this.status = status;

        // commit() writes synchronously, so the new status is already stored before any broadcast
        // that follows it. Receivers calling getStatus therefore see the matching value.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast that there was an error saving, loading, or expanding
     * 
     * @param filename
     * @param playlistId
     */

    private void broadcastError(String filename, String playlistId) {

        // Broadcast that there was an error and return
        Intent playlistError = new Intent();

        playlistError.setAction(BROADCAST_ERROR);
        playlistError.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is read from the field, so the error broadcast carries whichever status was
        // set just before it.
        playlistError.putExtra(EXTRA_STATUS, status.name());

        // Set the filename if we have one
        if (filename != null) {
            playlistError.putExtra(EXTRA_FILENAME, filename);
        }

        // Set the playlist's Id if we have one
        if (playlistId != null) {
            playlistError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        sendBroadcast(playlistError);
    }

    /**
     * Static method to help obtain the LoadStatus stored via
     * SharedPreferences. Useful for e.g. fragments that attach
     * to this PlaylistManager since it's one way of determining
     * whether or not we are busy expanding the playlist
     * 
     * @param context The context from which to access the saved settings
     * @return boolean
     */

    static boolean isExpanding(ContextWrapper context) {

        return getStatus(context) == LoadStatus.EXPANDING;
    }

    /**
     * Static method to help obtain the LoadStatus stored via
     * SharedPreferences. Useful for e.g. fragments that attach
     * to this PlaylistManager since it's one way of determining
     * whether or not we are busy loading
     * 
     * @param context A context from which to access the saved settings
     * @return boolean
     */

    static boolean isLoading(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        // EXPANDING counts as loading here, and isSaving counts it too, since an expansion may be
        // followed by a save.
        return (status == LoadStatus.LOADING || status == LoadStatus.EXPANDING);
    }

    /**
     * Static method to help obtain the LoadStatus stored via
     * SharedPreferences. Useful for e.g. fragments that attach
     * to this PlaylistManager since it's one way of determining
     * whether or not we are busy saving
     * 
     * @param context A context from which to access the saved settings
     * @return boolean
     */

    static boolean isSaving(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        return (status == LoadStatus.SAVING || status == LoadStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // Should never cancel a SAVING operation
        if (status != LoadStatus.SAVING) {
            if (file != null) {
                if (file.state == FileState.READING
                        || file.state == FileState.WRITING) {
                    file.state = FileState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.state == BuilderState.BUILDING
                    || expander.state == BuilderState.READY) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call stopSelf().
     * 
     * @param intent The value passed to Context.startService(Intent).
     *               This may be null if the service is being restarted after
     *               its process has gone away, and it had previously returned anything
     *               except START_STICKY_COMPATIBILITY.
     */

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && !"".equals(filename)) {

                    // State the default maximum allowable age
                    long maxStale = DEFAULT_MAX_STALE;

                    // Set the maximum allowable age (if there is one)
                    if (intent.hasExtra(EXTRA_MAX_AGE_MILLISECS)) {
                        // Any value supplied here replaces the one-day default, and 0 or a
                        // negative value turns the age check off.
                        maxStale = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxStale);
                    }

                    // Load the Playlist from file and get a reference to it
                    Playlist playlist = loadPlaylist(filename, maxStale);

                    // A raised cancelled flag, or a file or builder still active after loading,
                    // means a cancel arrived mid-load. That case is reported as CANCELLED_LOADING
                    // through the error broadcast instead of a load result.
                    if (!cancelled
                            && (file == null || !file.isActive())
                            && (expander == null || !expander.isActive())) {
                        if (playlist != null) {

                            // Success
                            if (playlist != null) {

                                // Broadcast that the loaded playlist is ready
                                Intent playlistLoaded = new Intent();

                                playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                                // We have to set the static variable before broadcasting that we are loaded
                                currentPlaylist = playlist;

                                // Send the filename with the broadcast
                                playlistLoaded.putExtra(EXTRA_FILENAME, filename);
                                this.sendBroadcast(playlistLoaded);
                            }
                            // Success
                        } else {

                            // Broadcast that the loaded playlist was unable to be loaded
                            Intent playlistNotLoaded = new Intent();

                            playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left behind, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            playlistNotLoaded.putExtra(EXTRA_STATUS, status.name());

                            // Send the filename with the broadcast
                            playlistNotLoaded.putExtra(EXTRA_FILENAME, filename);
                            this.sendBroadcast(playlistNotLoaded);
                        }
                    } else {
                        setStatus(LoadStatus.CANCELLED_LOADING);

                        broadcastError(filename, null);
                    }
                } else {
                    // A missing or empty filename is reported as a loading error without touching
                    // the disk.
                    setStatus(LoadStatus.ERROR_LOADING);

                    // Broadcast that an error occurred loading
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);

                // Set up a PlaylistBuilder to expand the current playlist
                Playlist current = currentPlaylist;
                String playlistId = null;
                Playlist expanded = null;

                if (current != null) {
                    // The id is kept separately so the error broadcasts below can name the
                    // playlist.
                    playlistId = current.id;

                    // Track definitions (filenames)
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Track titles
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    // Track descriptions
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    // Track types
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // Set the filename if the playlist is to be saved later
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // @formatter:off
                    boolean saveAfterExpanding =
                            !"".equals(filename)
                                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // @formatter:on

                    // Only continue if we have not been cancelled
                    if (!cancelled && current != null) {

                        // The PlaylistBuilder needs the resources to make a new Playlist
                        Resources res = getResources();

                        if (res != null) {

                            // Create a PlaylistBuilder to supplement the existing Playlist
                            expander = new PlaylistBuilder(current.id, current.source);
                            if (expander != null) {

                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descsResId);
                                String[] types = res.getStringArray(typesResId);

                                // Carry the existing playlist's properties over to the expander
                                expander.kind = current.kind;
                                expander.name = current.name;
                                expander.index = current.index;
                                expander.parent = current.parent;

                                // Now add the resources to the expander and build the new Playlist
                                expanded = expander
                                        .withTracks(files, titles, descs, types)
                                        .build();  // This returns the expanded Playlist
                            }
                        }
                    } else {

                        // Cancelled before expanding began
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);

                        expanded = null;
                    }

                    // A builder still active after build() returned is treated as cancelled
                    // mid-build.
                    if (expander != null && expander.isActive()) {

                        setStatus(LoadStatus.CANCELLED_EXPANDING);

                        // Broadcast that the playlist was cancelled while expanding
                        broadcastError(null, playlistId);
                    } else if (expanded == null) {

                        // FAILED
                        setStatus(LoadStatus.ERROR_EXPANDING);

                        // Broadcast that there was an error expanding a playlist
                        broadcastError(null, playlistId);

                    } else {

                        // Success
                        setStatus(LoadStatus.EXPANDED);

                        // Broadcast that the expanded playlist is ready
                        if (expanded != null) {

                            // Broadcast that the loaded playlist is ready
                            Intent playlistExpanded = new Intent();

                            playlistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                            // We have to set the currentPlaylist before broadcasting
                            currentPlaylist = expanded;

                            // Send the playlistId with the broadcast
                            playlistExpanded.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            this.sendBroadcast(playlistExpanded);
                        }

                        // Save if requested
                        if (saveAfterExpanding) {
                            // The save happens after the EXPANDED broadcast, so receivers see the
                            // expanded playlist before PLAYLIST_SAVED or an error.
                            savePlaylist(expanded, filename);
                        }
                    }

                } else {

                    // FAILED
                    setStatus(LoadStatus.ERROR_EXPANDING);

                    // Broadcast that there was an error expanding a playlist
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // The status is set to SAVING before the filename is checked. savePlaylist sets it
                // again, or ends in ERROR_SAVING.
                setStatus(LoadStatus.SAVING);

                // Write the currentPlaylist to file...
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Handles cancel requests as soon as they arrive,
     * before they reach the worker thread.
     * 
     * @param intent
     * @param flags
     * @param startId
     * @return the value from the superclass
     */

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as the intent arrives, so a cancel takes effect while
            // the worker is still busy with an earlier load, expand or save. The cancelled flag is
            // never reset on this instance; a fresh instance starts with it false.
            if (ACTION_CANCEL.equals(action)) {

                // Set the cancelled flag
                cancelled = true;

                if (file != null) {
                    // This marks the file cancelled even during a save, unlike onDestroy, which
                    // leaves a SAVING file alone.
                    file.state = FileState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }
                // Once the service is destroyed, the IntentService stops its worker looper, so
                // intents still queued behind this one are not handled.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
