/*
 * Runs one sound-playlist screen: it obtains its playlist, binds to the player service and the
 * cache service, and mirrors their state in a list, a seek bar and play, pause, shuffle and repeat
 * controls. onCreate either builds the playlist from resource arrays or asks the playlist manager
 * service to load or expand it, and those results come back as broadcasts. onStart binds both
 * services and registers four receivers, and onStop undoes all of it. When the player connects,
 * this screen's playlist and the service's are reconciled, and the two may end up sharing one
 * Playlist object. Context menu items carry the action in their group id and the row index in
 * their item id. Setting a sound passes through the write-settings screen and then the storage
 * permission, with the sound type and row held in requestCode and pendingActionCode between steps.
 */
package com.lanvirel.mosquitoringtones.sounds;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The playlist adapter reports row taps through onItemSelected and asks for row menus through
 * onCreateContextMenu, passing the row position. The play, pause, prev, next, shuffle and repeat
 * buttons all send their clicks to onClick.
 */
public class Audio270034 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemSelectionListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Receives the player service's broadcasts and turns them into seek bar, title, button and
     * list updates. Nothing is done unless the service is playing this screen's playlist, so
     * playback started from another screen never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The guard comes before the action is examined, so while another playlist is playing,
            // position, title and error broadcasts are ignored as well as state changes.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.lanvirel.mosquitoringtones.sounds.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.lanvirel.mosquitoringtones.sounds.extra.STATE");
                // The state arrives as the enum constant's name and is turned back with valueOf.
                // Each case sets the seek bar, the time text, the play and pause buttons and the
                // blinking of the current time so they match that state.
                switch (AudioService.State.valueOf(stateString)) {
                    // A new track is starting, so its title is read from the service and the
                    // position returns to zero. updatePlayPauseButtons(true) shows the pause
                    // button straight away, before playback actually begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A paused player shows the play button and makes the current time blink until
                    // a later state calls stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // onStop sets seekBar to null, so the view is looked up again here before it
                    // is reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null) {
                            // statusText holds the last text given to setTrackTitle. When that
                            // text is the "no track" string it stays on screen; any other title is
                            // blanked once playback stops.
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows, so the rows can show the new player state.
                // recyclerView is set in onCreate, before the receiver is registered in onStart.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.lanvirel.mosquitoringtones.sounds.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra uses the same units as the seek bar, whose maximum
                // updateSeekBar sets to the service's duration. A broadcast with no position extra
                // counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lanvirel.mosquitoringtones.sounds.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.lanvirel.mosquitoringtones.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A null or empty text becomes the "no track" string. A real text is still blanked
                // while the service is stopped, unless the screen already shows "no track", which
                // matches the Stopped case above.
                String s = intent.getStringExtra("com.lanvirel.mosquitoringtones.sounds.extra.NOW_PLAYING_TEXT");
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.State.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                s = "";
                            }
                        }
                    }
                }
                setTrackTitle(s);
            }
            else if ("com.lanvirel.mosquitoringtones.sounds.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.lanvirel.mosquitoringtones.sounds.broadcast.ERROR".equals(action)) {
                // An error message replaces the track title. A broadcast without a message leaves
                // the title as it is.
                String s = intent.getStringExtra("com.lanvirel.mosquitoringtones.sounds.extra.ERROR_MESSAGE");
                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        // A download asked for with AUTOPLAY (group 11) plays its row of this playlist once it is
        // in the cache.
        @Override
        public void onReceive(Context context, Intent intent) {
            // The row is matched by comparing its uri with FROM_URI through ObjectUtils.equal.
            // Only the first matching row is played, so a later row with the same uri is skipped.
            if (intent.getBooleanExtra("com.lanvirel.mosquitoringtones.sounds.extra.AUTOPLAY", false) && playlist != null) {
                String uri = intent.getStringExtra("com.lanvirel.mosquitoringtones.sounds.extra.FROM_URI");
                for (int i = 0; i < playlist.size(); i++) {
                    if (ObjectUtils.equal(playlist.getUri(i), uri)) {
                        playTrack(i);
                        break;
                    }
                }
            }
        }
    }

    // Activity receiver
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs when the player service binding is made. It keeps the service reference, shows the
        // current position, and then reconciles playlists. A service with no playlist, or an empty
        // one, is given this screen's playlist. A service already holding the same playlist has
        // that instance adopted by this screen and by the adapter. Finally the shuffle and repeat
        // icons are redrawn from the saved preferences.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the object we can use to
            // interact with the service.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            // playTrack and onStart read serviceBound, so once it is set they stop binding again.
            serviceBound = true;
            // Runs before the playlist checks, so a track that was already playing when the screen
            // opened shows its position, duration and title at once.
            updateSeekBar();
            if (audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist p = audioService.getPlaylist();
                    // The playlist is handed over with autostart off and the retry count at zero,
                    // so connecting to the service does not start playback by itself.
                    if (p == null || p.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                    }
                    else {
                        // When both describe the same playlist, the screen switches to the
                        // service's instance and points the adapter at it. After that, the
                        // activity, the adapter and the service share one object, so track changes
                        // made by the service appear in the list.
                        if (playlist.isSame(p)) {
                            playlist = p;
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(p);
                            }
                        }
                    }
                    // needsPlaylistRefresh asks for the first track to start as soon as the
                    // service is available. It is cleared at once so a second connection does not
                    // restart playback.
                    if (needsPlaylistRefresh) {
                        playTrack(0);
                        needsPlaylistRefresh = false;
                    }
                }
            }
            // getShuffleMode and getRepeatMode read the saved preferences, so the icons show the
            // user's last choice and not the mode of whichever playlist won above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound is cleared. audioService keeps its last value until onDestroy sets it
        // to null.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            serviceBound = false;
        }
    };

    /**
     * Class for interacting with the main interface of the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Opens this screen's cache file in the cache service. If the service holds another cache,
        // this one is recorded as pending and the other is saved, after which the service loads
        // the pending one. If the service already holds this cache, pending is cleared. With no
        // cache open, this one is loaded directly. Then the records are synced with storage.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service also runs in the same process, so its binder gives access to the
            // service object itself.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            AudioCacheService s = audioCacheService;
            // CACHE_FILE is a non-empty constant, so this branch is taken on every connection.
            if (CACHE_FILE.length() > 0) {
                String id = CACHE_FILE;
                if (s.loadedFileName != null && s.loadedFileName.length() != 0) {
                    if (!id.equals(s.loadedFileName)) {
                        s.pendingLoadName = id;
                        s.saveCache(s.loadedFileName);
                    }
                    else {
                        s.pendingLoadName = "";
                    }
                }
                else {
                    s.loadCache(id);
                }
            }
            // A new sync task is made for each connection. owner must be set before execute
            // because doInBackground reads the playlist and both services through it. onStop
            // cancels the task.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio270034.this;
            cacheSyncTask.execute();
        }

        // pendingCacheTask is dropped along with the bound flag, but audioCacheService keeps its
        // last value.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    // Activity receiver
    private AudioServiceReceiver audioServiceReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanvirel.mosquitoringtones.sounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.lanvirel.mosquitoringtones.sounds.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Activity receiver
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Receives results from the playlist manager service. The playlist it produced is read from
     * the manager's static current-playlist slot, and not from the broadcast itself.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handles a saved playlist file that has just been read.
            if ("com.lanvirel.mosquitoringtones.sounds.Audio270034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // if the playlist is the same as the one being played, set it to
                // the one just read
                boolean isSame = false;
                // Computed before the playlist field is replaced, so the comparison is made
                // against the old playlist. A service with no playlist counts as the same. Because
                // isSame stays false while audioService is null, the service calls guarded by
                // isSame below cannot meet a null service.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)) {
                        isSame = true;
                    }
                }
                // The modes are read from preferences before the swap and then written onto the
                // loaded playlist, so the user's current shuffle and repeat choice overrides
                // whatever the file stored.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                // expandPlaylist and savePlaylist write this same static slot with
                // setCurrentPlaylist, so the value read here is whatever the manager or this
                // screen last put there.
                Playlist p = Audio270034_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    // syncServicePlaylist keeps the service on its current track when the new
                    // playlist contains it. refreshAdapter then shows the new rows and scrolls
                    // back to the saved list position.
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A playlist that has just been loaded is written back to disk at once through
                    // the manager's SAVE action.
                    savePlaylist();
                    // The service is given the playlist a second time with its retry count reset,
                    // but only when it was already on this playlist or had none.
                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            }
            else if ("com.lanvirel.mosquitoringtones.sounds.Audio270034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file exists, so the playlist is rebuilt from the resource
                // arrays. expandPlaylist also starts the refresh spinner, which the EXPANDED or
                // ERROR broadcast later stops.
                expandPlaylist();
            }
            else if ("com.lanvirel.mosquitoringtones.sounds.Audio270034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // if the playlist is the same as the one being played, set it to
                // the one just read
                boolean isSame = false;
                // Handles a playlist that has been rebuilt from resources. The steps match
                // PLAYLIST_LOADED, except that nothing is saved here, because the expand request
                // already asks the manager to save afterwards.
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSame(playlist)) {
                        isSame = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist p = Audio270034_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSame) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops even when no playlist could be read from the manager slot.
                stopRefreshSpinner();
            }
            else if ("com.lanvirel.mosquitoringtones.sounds.Audio270034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.lanvirel.mosquitoringtones.sounds.Audio270034.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is an enum constant name. Only ERROR_EXPANDING is acted on, by
                // stopping the spinner that expandPlaylist started. Other failures are left
                // without a visible response.
                String statusString = intent.getStringExtra("com.lanvirel.mosquitoringtones.sounds.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    LoadStatus status = LoadStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Activity receiver
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Checks this playlist's cache records on a background thread. Records marked downloaded lose
     * that mark when their file is missing. When the player service is bound, playing, streaming,
     * paused and queued statuses are also brought in line with what the player is doing. The
     * Boolean result tells onPostExecute whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Set by the cache connection before execute. The task reads the playlist and both
         * services from it off the main thread.
         */
        Audio270034 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true when any record changed. Despite the name, onPostExecute uses it only
            // to redraw the list.
            boolean willSaveCache = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                // get the external storage state
                boolean isStorageAvailable;
                // Read-only media still counts as available, because the checks below only ask
                // whether a file exists.
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state) ||
                        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    isStorageAvailable = true;
                }
                else {
                    isStorageAvailable = false;
                }

                // Network availability is only used to decide whether a queued download should be
                // started again.
                boolean isNetworkAvailable = NetworkUtil.isAvailable();

                // With the player bound, the full reconciliation runs. Without it, only the
                // downloaded-file check in the else branch is done.
                if (owner.audioService != null) {
                    // audio manager service is running
                    boolean isSameAsPlaying = owner.playlist.isSame(owner.audioService.getPlaylist());
                    AudioItem playingItem;
                    if (isSameAsPlaying) {
                        playingItem = owner.audioService.getCurrentItem();
                    }
                    else {
                        playingItem = AudioItem.empty();
                    }
                    int limit = owner.playlist.size();
                    // Both loops also test isCancelled, so the pass stops early once onStop
                    // cancels the task.
                    for (int i = 0; i < limit && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            boolean changed = false;
                            String uri = item.uri;
                            boolean currentItem = false;
                            if (playingItem != null) {
                                if (item.uri != null && playingItem.uri != null) {
                                    // Uris are compared after normalizeUri and without regard to
                                    // case, so two spellings of the same uri that differ only in
                                    // letter case still count as the current item.
                                    currentItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
                                            AudioItem.normalizeUri(playingItem.uri));
                                }
                            }
                            // Only items that already have a cache record are checked here. Items
                            // with no record can still have their status set by the playing-item
                            // block further down.
                            if (owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                // make sure the cache exists if the item is listed as downloaded
                                if (cacheItem.downloaded) {
                                    // A downloaded record stays downloaded only when storage is
                                    // available and its file exists. If storage is unmounted,
                                    // every downloaded record in the playlist is reset by this
                                    // check.
                                    boolean cacheExists = false;
                                    if (isStorageAvailable) {
                                        if (owner.audioCacheService != null) {
                                            if (uri != null && uri.length() > 0) {
                                                File file = new File(owner.audioCacheService.getFilePath(uri));
                                                if (file.exists()) {
                                                    cacheExists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!cacheExists) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                // make sure the status matches what the audio service is reporting
                                CacheItem.Status status = cacheItem.status;
                                // A queued item is handed to startDownload again only when the
                                // network is up and the item is downloadable and not a live
                                // stream. The arguments match the plain download action in context
                                // group 12.
                                if (isNetworkAvailable && status == CacheItem.Status.QUEUED) {
                                    // restart download if we are queued but there is an internet
                                    // connection
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            owner.audioCacheService.startDownload(item.uri, false, false);
                                        }
                                    }
                                }
                                else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    // A record left as playing or streaming is marked stopped
                                    // unless it is the item the service is on now.
                                    if (!isSameAsPlaying || !currentItem) {
                                        // mark this as Stopped if we are no longer playing
                                        owner.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The service's current item gets its status from the player:
                            // streaming or playing while it plays, paused while paused. A stopped
                            // player changes nothing here.
                            if (isSameAsPlaying && currentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    }
                                    else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                }
                                else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                            if (changed) {
                                willSaveCache = true;
                            }
                        }
                    }
                }
                else {
                    // audio manager service is NOT running
                    int limit = owner.playlist.size();
                    // Without the player, only the check that each downloaded record's file exists
                    // is made.
                    for (int i = 0; i < limit && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            boolean changed = false;
                            String uri = item.uri;
                            if (owner.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = owner.audioCacheService.getItem(uri);

                                // make sure the cache exists if the item is listed as downloaded
                                if (cacheItem.downloaded) {
                                    boolean cacheExists = false;
                                    if (isStorageAvailable) {
                                        if (owner.audioCacheService != null) {
                                            if (uri != null && uri.length() > 0) {
                                                File file = new File(owner.audioCacheService.getFilePath(uri));
                                                if (file.exists()) {
                                                    cacheExists = true;
                                                }
                                            }
                                        }
                                    }
                                    if (!cacheExists) {
                                        owner.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                            if (changed) {
                                willSaveCache = true;
                            }
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                // don't have a cache to check against
            }

            // The boolean is boxed into the Object result that onPostExecute casts back.
            return willSaveCache;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task does nothing here. Otherwise every row is redrawn, but only when at
         * least one record changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean willSaveCache = (Boolean)result;
            if (!isCancelled()) {
                if (willSaveCache) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    // Activity preferences
    private static final String PREFS_NAME = "com.lanvirel.mosquitoringtones.sounds.AudioActivity";

    // Intent request codes
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * The playlist file name is passed to the playlist manager for load, expand and save requests.
     */
    private static final String PLAYLIST_FILE = "Audio270034_playlist.json";
    /**
     * This name is what the cache connection asks the cache service to load, or to queue as
     * pending.
     */
    private static final String CACHE_FILE = "Audio270034_cache.dat";
    // index of this activity in activity_000_classes, or -1 if not listed
    int activityClassIndex = -1;
    /**
     * Holds the pending sound type, 1, 2 or 3 for ringtone, notification or alarm, across the
     * permission dialogs and the settings screen. It is -1 when nothing is pending.
     */
    private int requestCode = -1;
    /**
     * Holds the row index the pending sound action applies to. It is reset to -1 together with
     * requestCode.
     */
    private int pendingActionCode = -1;

    private static boolean enabledByDefault = true;

    /**
     * Shared by all instances. isParentReachable uses it to check for the material theme.
     */
    private static ThemeChecker themeChecker = new ThemeChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the playlist comes from the playlist manager and not straight from resources.
     * onStop then saves it, and onRestart reloads or re-expands it. The value is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * onCreate clears this flag. When it is set, refreshAdapter and the player connection start
     * track 0 and then clear it.
     */
    private boolean needsPlaylistRefresh;

    // Dialog constants
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Managed dialog ids, passed to showDialog and removeDialog and handled in onCreateDialog and
     * onPrepareDialog.
     */
    private static final int GETTING_INFO_DIALOG = 3;

    /**
     * True while the track info dialog is open. Its OK and cancel listeners clear it, and it is
     * saved with the instance state.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The item whose details are being fetched. It is set before GETTING_INFO_DIALOG is shown and
     * cleared when the fetch finishes or is cancelled. While non-null it is saved as a parcelable,
     * and onCreate treats it as an open info dialog.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    MetadataTask pendingTask;
    /**
     * The live-stream uri whose last info fetch failed. It is written inside the metadata
     * callback, outside the uiHandler post, and read on the main thread, hence volatile.
     */
    volatile String lastBadUri;
    private boolean retainingInstance;
    /**
     * The last text passed to setTrackTitle. It is saved and restored so the title survives
     * recreation, and the receivers compare it with the "no track" string.
     */
    private String statusText;
    /**
     * The refresh action item. It is null until the options menu is created, and also when the
     * refresh entry is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the spinner was asked for before the menu existed. onCreateOptionsMenu starts
     * the spinner once the refresh item is available.
     */
    private boolean startProgressWhenReady;
    /**
     * The refresh entry is kept in the options menu only while this is true. It is set when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;

    /**
     * Positions below zero, such as the RecyclerView value for "no position", are ignored.
     */
    @Override
    public final void onItemSelected(final int position) {
        if (position >= 0) {
            playTrack(position);
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Turns a RingtoneManager type into its label for messages. Any other type throws, and the
     * callers here pass only the three types handled.
     */
    private String getSoundTypeName(int type) {
        String typeString;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeString = getString(com.lanvirel.mosquitoringtones.sounds.R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeString = getString(com.lanvirel.mosquitoringtones.sounds.R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeString = getString(com.lanvirel.mosquitoringtones.sounds.R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeString;
    }

    /**
     * type and action are stored before anything else, because the dialog listener, the permission
     * callback and the immediate path all read them from the fields. If the permission is already
     * held, setAsSound runs at once. Otherwise the system request is made with type as its request
     * code, after a confirm dialog when an explanation is due. onRequestPermissionsResult then
     * maps code 1, 2 or 3 back to the sound type.
     */
    private void requestWriteStoragePermission(int type, int action) {
        requestCode = type;
        pendingActionCode = action;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the stored requestCode, which holds type, so the result
                                // comes back under the same code 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio270034.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        requestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // cancelled
                                requestCode = -1;
                                pendingActionCode = -1;
                                break;
                            default:
                                requestCode = -1;
                                pendingActionCode = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // cancelled
                        requestCode = -1;
                        pendingActionCode = -1;
                    }
                };
                showConfirmDialog(getString(com.lanvirel.mosquitoringtones.sounds.R.string.file_save_permission_request),
                        listener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Permission has already been granted
            switch (type) {
                // These codes are the same numbers as the context menu groups for ringtone,
                // notification and alarm.
                case 1:
                    setAsSound(action, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(action, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(action, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The action has been done right away, so nothing is left pending for a later
            // permission result.
            requestCode = -1;
            pendingActionCode = -1;
        }
    }

    /**
     * Both buttons share one listener, which switches on the button pressed. Dismissing the dialog
     * with back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Needs fully mounted storage; read-only media is refused here, unlike in CacheSyncTask. Live
     * streams are rejected, and a ringtone needs a telephony device, while notification and alarm
     * sounds do not. The real work is handed to SetRingtoneService with the item, the playlist
     * folder and the sound type.
     */
    private void setAsSound(int trackSelectionIndex, int soundType) {
        // check to make sure the media is mounted
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item = null;
            if (playlist != null) {
                // An index outside the playlist leaves item null, which shows the "could not get
                // selected item" message below.
                if (playlist.isValidIndex(trackSelectionIndex)) {
                    item = playlist.getItem(trackSelectionIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(com.lanvirel.mosquitoringtones.sounds.R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, message,
                                Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        // Reached when the device has telephony or the type is notification or
                        // alarm. A ringtone on a device without a phone is refused by the next
                        // branch.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.lanvirel.mosquitoringtones.sounds.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.lanvirel.mosquitoringtones.sounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.lanvirel.mosquitoringtones.sounds.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                    else {
                        Toast.makeText(this,
                                com.lanvirel.mosquitoringtones.sounds.R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, com.lanvirel.mosquitoringtones.sounds.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, com.lanvirel.mosquitoringtones.sounds.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            String message = getString(com.lanvirel.mosquitoringtones.sounds.R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the two managed dialogs. The track info dialog wraps an inflated view kept in
     * trackInfoView so onPrepareDialog can fill it. The progress dialog cancels the pending fetch
     * when it is cancelled. Other ids are passed to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(com.lanvirel.mosquitoringtones.sounds.R.layout.audio_track_info, null);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The OK button and cancel both clear the flag, so a closed dialog is not
                        // recorded as open when the instance state is saved.
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(com.lanvirel.mosquitoringtones.sounds.R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            case GETTING_INFO_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(com.lanvirel.mosquitoringtones.sounds.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // removeDialog discards the managed dialog, so the next showDialog builds
                        // a fresh progress dialog and runs onPrepareDialog again, which starts a
                        // new fetch.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            Audio270034.this.removeDialog(GETTING_INFO_DIALOG);
                        }
                    }
                };
                progressDialog.setOnCancelListener(progressCancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on each showDialog. For the track info dialog it copies the trackInfo fields into the
     * view and shows each optional section, with its heading, divider line and text, only when its
     * text is non-empty. For the progress dialog it starts the metadata fetch, so showing that
     * dialog is what launches the task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView title = trackInfoView.findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.title_text);
                    if (title != null) {
                        // An empty or missing title shows the "track has no title" text, and the
                        // title row itself is never hidden.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title.setText(trackInfoTitle);
                        }
                        else {
                            title.setText(getString(com.lanvirel.mosquitoringtones.sounds.R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.artist_line);
                    TextView artist = trackInfoView.findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artist != null)
                            artist.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.album_line);
                    TextView album = trackInfoView.findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (album != null)
                            album.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.year_line);
                    TextView year = trackInfoView.findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (year != null)
                            year.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.shoutcast_line);
                    TextView shoutcast = trackInfoView.findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcast != null)
                            shoutcast.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.description_line);
                    TextView description = trackInfoView.findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text. trackInfoScrollY is restored from saved state, and it is 0 for
                            // a freshly fetched track.
                            final ScrollView scroll = trackInfoView.findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (description != null)
                            description.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == GETTING_INFO_DIALOG) {
            // pendingItem is set by context menu group 6, or restored by onCreate, before this
            // dialog is shown.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use the stream-info task, unless the same uri failed last time. In
                // that case the dialog opens with empty stream info instead of trying again.
                if (item.type.isLiveStream()) {
                    if (isNewUri(item.uri)) {
                        pendingItem = item;
                        MetadataTaskResult callback = new MetadataTaskResult() {
                            @Override
                            public void onResult(String uri, ShoutcastInfo info) {
                                // showTrackInfo clears the pending fields and posts the dialog
                                // swap to the UI thread. A failure records the uri and posts the
                                // dismissal and a toast.
                                if (info != null) {
                                    lastBadUri = null;
                                    showTrackInfo(item, info);
                                }
                                else {
                                    pendingTask = null;
                                    pendingItem = null;
                                    // Remember the failing uri so isNewUri suppresses the next
                                    // attempt for it.
                                    lastBadUri = uri;
                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(GETTING_INFO_DIALOG);
                                                Toast.makeText(Audio270034.this, com.lanvirel.mosquitoringtones.sounds.R.string.unable_to_load_metadata,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                }
                            }
                        };
                        // Kept in pendingTask so the progress dialog's cancel and onDestroy can
                        // stop it.
                        final ShoutcastInfoTask task = new ShoutcastInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        // fillTrackInfo compares by identity with the empty info value and then
                        // shows only the item title, with no stream statistics.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else {
                    // Ordinary tracks read tags from either a bundled asset or a remote uri. Both
                    // paths report through the same callback.
                    pendingItem = item;
                    TrackInfoTaskResult callback = new TrackInfoTaskResult() {
                        @Override
                        public void onResult(String uri, final TrackInfo trackInfo) {
                            // All view and field work is posted to uiHandler. A successful result
                            // replaces the progress dialog with the info dialog, opened at the top
                            // of its scroll view.
                            if (trackInfo != null) {
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_INFO_DIALOG);
                                            pendingTask = null;
                                            pendingItem = null;
                                            // When the file has no title tag, the playlist's own
                                            // title for the item is used.
                                            if (trackInfo.title != null && trackInfo.title.length() > 0) {
                                                trackInfoTitle = trackInfo.title;
                                            }
                                            else {
                                                trackInfoTitle = item.title;
                                            }
                                            trackInfoArtist = trackInfo.artist;
                                            trackInfoAlbum = trackInfo.album;
                                            trackInfoYear = trackInfo.year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(TRACK_INFO_DIALOG);
                                        }
                                    });
                                }
                            }
                            else {
                                // A null result clears the pending fetch and reports the failure
                                // with a toast.
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(GETTING_INFO_DIALOG);
                                            Toast.makeText(Audio270034.this, com.lanvirel.mosquitoringtones.sounds.R.string.unable_to_load_metadata,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                    };

                    // Assets are opened by relative path, with the playlist folder prefixed when
                    // it is non-empty. For example, folder "sounds" and uri "a.mp3" give
                    // "sounds/a.mp3". A playlist still loading gives no folder, so the uri is
                    // used alone.
                    if (item.isAsset()) {
                        // The task reads tags from the asset's file descriptor. pendingTask is set
                        // before openFd so the failure path below can clear it.
                        FileInfoTask task = new FileInfoTask(callback);
                        pendingTask = task;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String fileSpec;
                            if (folder == null || "".equals(folder)) {
                                fileSpec = uri;
                            }
                            else {
                                fileSpec = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileSpec);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            // A missing asset ends the fetch the same way as a null result from
                            // the task.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(GETTING_INFO_DIALOG);
                                        Toast.makeText(Audio270034.this, com.lanvirel.mosquitoringtones.sounds.R.string.unable_to_load_metadata,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Remote tracks are fetched by uri.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                // With no pending item, for example after recreation without one, the progress
                // dialog is closed and the failure toast is shown.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_INFO_DIALOG);
                            Toast.makeText(Audio270034.this, com.lanvirel.mosquitoringtones.sounds.R.string.unable_to_load_metadata,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * A null uri is never new. Otherwise only the uri that failed last is excluded. With
     * lastBadUri "x", uri "x" gives false and "y" gives true.
     */
    private boolean isNewUri(String uri) {
        boolean isNew = false;
        if (uri != null) {
            if (lastBadUri == null || !uri.equals(lastBadUri)) {
                isNew = true;
            }
        }
        return isNew;
    }

    /**
     * The stored type and row survive the trip to the system settings screen. OK opens the
     * write-settings page for this package, and onActivityResult picks up again from there. Cancel
     * or dismiss clears both codes.
     */
    private void requestWriteSettingsPermission(int type, int action) {
        requestCode = type;
        pendingActionCode = action;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's package, so the settings page opens on
                        // this app's own toggle.
                        intent.setData(Uri.parse("package:com.lanvirel.mosquitoringtones.sounds"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // cancelled
                        requestCode = -1;
                        pendingActionCode = -1;
                        break;
                    default:
                        requestCode = -1;
                        pendingActionCode = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancelled
                requestCode = -1;
                pendingActionCode = -1;
            }
        };
        showConfirmDialog(getString(com.lanvirel.mosquitoringtones.sounds.R.string.write_settings_permission_request),
                listener, cancelListener);
    }

    /**
     * Before API 23 no runtime grant exists for writing settings, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * After the write-settings screen closes, a granted permission moves on to the storage
     * permission step with the stored type and row. A refused one drops the pending action. Other
     * request codes only reach the base class.
     */
    @Override
    protected void onActivityResult(int activityRequestCode, int resultCode, Intent data) {
        if (activityRequestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (requestCode != -1 && pendingActionCode != -1) {
                    requestWriteStoragePermission(requestCode, pendingActionCode);
                }
            }
            else {
                requestCode = -1;
                pendingActionCode = -1;
            }
        }
        super.onActivityResult(activityRequestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called by the adapter with the row position. Each entry carries the action in its group id
     * and the row in its item id, which onContextItemSelected reads back. Track info appears only
     * for a row with an item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, Menu.NONE, com.lanvirel.mosquitoringtones.sounds.R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(com.lanvirel.mosquitoringtones.sounds.R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, Menu.NONE, com.lanvirel.mosquitoringtones.sounds.R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, Menu.NONE, com.lanvirel.mosquitoringtones.sounds.R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, Menu.NONE, com.lanvirel.mosquitoringtones.sounds.R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, Menu.NONE, com.lanvirel.mosquitoringtones.sounds.R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Assumes telephony when no TelephonyManager is available. It reports false only for a phone
     * type of NONE.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                // no telephony
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * The item id is the row index and the group id picks the action: 1 to 3 set a sound, 4
     * shares, 6 shows info, 11 and 12 download, 13 cancels a download, 14 and 15 play, 16 pauses,
     * 17 stops, 18 rewinds and 19 deletes. An item id of -1, and any other group, goes to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = false;
        int trackNumber = menuItem.getItemId();
        if (trackNumber != -1) {
            result = true;
            switch (menuItem.getGroupId()) {
                // For each sound type the write-settings permission is checked first, because
                // requestWriteSettingsPermission returns to requestWriteStoragePermission through
                // onActivityResult.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(1, trackNumber);
                        }
                        else {
                            requestWriteSettingsPermission(1, trackNumber);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(2, trackNumber);
                        }
                        else {
                            requestWriteSettingsPermission(2, trackNumber);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestWriteStoragePermission(3, trackNumber);
                        }
                        else {
                            requestWriteSettingsPermission(3, trackNumber);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        String subject = null;
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackNumber);
                            if (item != null) {
                                // The share text is the track description. If that comes back
                                // empty, the text falls back to "listening to" with this screen's
                                // title.
                                String s = describeTrack(item);
                                if (s.length() == 0) {
                                    s = getString(com.lanvirel.mosquitoringtones.sounds.R.string.listening_to, ActivityTitles.getTitle(this, activityClassIndex));
                                }
                                subject = s;
                            }
                            else {
                                Toast.makeText(this, com.lanvirel.mosquitoringtones.sounds.R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, com.lanvirel.mosquitoringtones.sounds.R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        Intent intent = null;
                        // Without a subject, as when the playlist or item is missing, nothing is
                        // sent. A send intent is started directly, with no chooser.
                        if (subject != null) {
                            // we have something to send
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // pendingItem must be set before showDialog, because onPrepareDialog reads it to
                // start the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackNumber);
                        if (item != null) {
                            item.type.isLiveStream();
                            pendingItem = item;
                            showDialog(GETTING_INFO_DIALOG);
                        }
                    }
                    break;
                // With the cache service bound, the download starts directly. Otherwise the
                // DOWNLOAD intent carries AUTOPLAY true, which AudioCacheServiceReceiver checks so
                // the row plays once it is cached. Live streams and items that cannot be
                // downloaded are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackNumber);
                        if (item != null) {
                            if (item.isDownloadable()) {
                                if (!item.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(item.uri, false, true);
                                    }
                                    else {
                                        final Context appContext = getApplicationContext();
                                        Intent intent = new Intent("com.lanvirel.mosquitoringtones.sounds.AudioCache.action.DOWNLOAD",
                                                null,
                                                appContext, AudioCacheService.class);
                                        intent.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.AUTOPLAY", true);
                                        startService(intent);
                                    }
                                    analyticsEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    break;
                // Same as group 11 but with no autoplay, so the track is only cached.
                case 12:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(trackNumber);
                        if (item != null) {
                            if (item.isDownloadable()) {
                                if (!item.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(item.uri, false, false);
                                    }
                                    else {
                                        final Context appContext = getApplicationContext();
                                        Intent intent = new Intent("com.lanvirel.mosquitoringtones.sounds.AudioCache.action.DOWNLOAD",
                                                null,
                                                appContext, AudioCacheService.class);
                                        intent.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.FROM_URI", item.uri);
                                        intent.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // A cancel is sent to FileDownloader only when the cache service is bound and the
                // record's status is downloading. Queued items are left alone.
                case 13:
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem item = playlist.getItem(trackNumber);
                            if (item != null) {
                                AudioCacheService service = audioCacheService;
                                String uri = item.uri;
                                // service.cache is checked too, because getStatus is called on it
                                // directly.
                                if (service.cache != null && uri != null && uri.length() > 0) {
                                    CacheItem.Status status = service.cache.getStatus(uri);
                                    if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {
                                        Intent intent = new Intent("com.lanvirel.mosquitoringtones.sounds.FileDownloader.action.CANCEL",
                                                null, service.getApplicationContext(), FileDownloader.class);
                                        intent.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.FROM_URI", uri);
                                        service.startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 do the same thing: play the row.
                case 14:
                    playTrack(trackNumber);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(trackNumber);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only when the service is playing this playlist and this row is its
                // current track. Pause on any other row does nothing.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(trackNumber)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Stop follows the same rule as pause: it acts only on the service's current track
                // in this playlist.
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(trackNumber)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // On the current track, the player seeks to the start and the cached progress goes
                // to 0. On any other row only the cached progress is reset, which needs the cache
                // service. The list is redrawn in both cases.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean handled = false;
                        if (playlist.isSame(audioService.getPlaylist()) && playlist.isCurrent(trackNumber)) {
                            audioService.retryCount = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackNumber), 0);
                            }
                            handled = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackNumber), 0);
                                handled = true;
                            }
                        }
                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached sound directly when the cache service is bound, or through a
                // DELETE intent that starts the service otherwise.
                case 19:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(trackNumber);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteSound(item.uri);
                            }
                            else {
                                final Context appContext = getApplicationContext();
                                Intent intent = new Intent("com.lanvirel.mosquitoringtones.sounds.AudioCache.action.DELETE",
                                        null,
                                        appContext, AudioCacheService.class);
                                intent.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.FROM_URI", item.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(menuItem);
                    break;
            }
        }
        else {
            result = super.onContextItemSelected(menuItem);
        }
        return result;
    }

    /**
     * The share action is pinned to the toolbar with a share icon, or removed. The refresh entry
     * is kept only when needRefreshAction is set, and a spinner requested earlier is started now
     * that the item exists. The final result comes from the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.lanvirel.mosquitoringtones.sounds.R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem mi = menu.findItem(com.lanvirel.mosquitoringtones.sounds.R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(com.lanvirel.mosquitoringtones.sounds.R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.lanvirel.mosquitoringtones.sounds.R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(com.lanvirel.mosquitoringtones.sounds.R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, result);
        return result;
    }

    /**
     * Before the menu is shown, the submenu entry matching the saved shuffle and repeat modes is
     * checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;

        // SHUFFLE MENU
        MenuItem item = menu.findItem(com.lanvirel.mosquitoringtones.sounds.R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int itemId = -1;
                // Any mode other than SEQUENTIAL checks the "shuffle on" entry.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = com.lanvirel.mosquitoringtones.sounds.R.id.shuffle_mode_off;
                }
                else {
                    itemId = com.lanvirel.mosquitoringtones.sounds.R.id.shuffle_mode_on;
                }
                MenuItem subItem = sub.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        // REPEAT MENU
        item = menu.findItem(com.lanvirel.mosquitoringtones.sounds.R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int itemId = -1;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = com.lanvirel.mosquitoringtones.sounds.R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = com.lanvirel.mosquitoringtones.sounds.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = com.lanvirel.mosquitoringtones.sounds.R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = com.lanvirel.mosquitoringtones.sounds.R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = sub.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Items handled here return true, except the shuffle entries, which leave the result false so
     * the base class also sees them. Repeat entries are handled only when a playlist exists, and
     * otherwise also fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case com.lanvirel.mosquitoringtones.sounds.R.id.refresh: {
                // The scroll position is saved first, because refreshAdapter scrolls back to it
                // once the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }
            // This entry only ever shows the "no current track" message.
            case com.lanvirel.mosquitoringtones.sounds.R.id.goto_current_track: {
                Toast.makeText(this, com.lanvirel.mosquitoringtones.sounds.R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            }
            case com.lanvirel.mosquitoringtones.sounds.R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case com.lanvirel.mosquitoringtones.sounds.R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case com.lanvirel.mosquitoringtones.sounds.R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
            case com.lanvirel.mosquitoringtones.sounds.R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case com.lanvirel.mosquitoringtones.sounds.R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            // The stop request goes to the player service as an intent, and is silently skipped
            // while the service is not bound.
            case com.lanvirel.mosquitoringtones.sounds.R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            }
            // While the service has a track, the text is "listening to" with its now-playing
            // title, followed by a space and the uri for remote items. Otherwise the playlist's
            // current item is described. If still empty, the screen title is used. For example, a
            // now-playing title "Buzz" on a remote item gives the formatted title, a space, then
            // the uri.
            case com.lanvirel.mosquitoringtones.sounds.R.id.share: {
                String subject = "";
                // The "no track" placeholder is not shared as a title, so a service showing it
                // leaves the subject empty unless the item is remote.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if (title.length() > 0 &&
                                !title.equals(getString(com.lanvirel.mosquitoringtones.sounds.R.string.no_track))) {
                            subject = getString(com.lanvirel.mosquitoringtones.sounds.R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (subject.length() > 0) {
                                subject += " ";
                            }
                            subject += currentItem.uri;
                        }
                    }
                }
                else if (playlist != null) {
                    // A playlist with no current track, index -1, leaves the subject empty for the
                    // fallback below.
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        subject = describeTrack(currentItem);
                    }
                }
                if (subject.length() == 0) {
                    subject = getString(com.lanvirel.mosquitoringtones.sounds.R.string.listening_to, ActivityTitles.getTitle(this, activityClassIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);

                startActivity(intent);

                result = true;
                break;
            }
            default:
                break;
        }
        // Anything not handled here goes to the base class.
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * The saved name is read under REPEAT_MODE, with OFF as the default. The playlist, then the
     * service, then OFF are used only when the preferences object itself is unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            String repeatModeName = settings.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same as getRepeatMode but under the PLAYLIST_MODE key, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            String shuffleModeName = settings.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * This screen's playlist. It is null until built or loaded, and after the player connects it
     * may be the same object the service holds.
     */
    private Playlist playlist;

    private int toolbarColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast statusToast = null;

    /**
     * Starting values only. applyThemeColor replaces both when a toolbar theme or an explicit
     * color is available.
     */
    private int themeColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStore pendingCacheTask;

    private AudioService audioService;
    /**
     * serviceBound is set only by the connection callback. serviceStarted is set as soon as a bind
     * is requested, so onStart does not bind twice while the first connection is pending. onStop
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * These flags decide which context menu entries appear and whether the matching action runs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Decides whether the share action appears in the options menu.
     */
    private boolean shareMenuVisible = true;

    /**
     * The next visibility blinkTask will apply to the current time. It flips on each run.
     */
    private boolean blinkOn = false;

    private AudioCacheService audioCacheService;
    private boolean cacheBound = false;
    /**
     * Created when the activity is constructed, so it posts to the main thread. Metadata callbacks
     * use it to reach the views.
     */
    private final Handler uiHandler = new Handler();
    /**
     * The running cache sync task. It is replaced on each cache connection and cancelled in
     * onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    /**
     * Shown by the track info dialog. They are filled by fillTrackInfo or the tag callback and
     * saved with the instance state under the keys above.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The info dialog's vertical scroll, captured when the instance state is saved and restored
     * when the dialog is prepared.
     */
    int trackInfoScrollY;

    /**
     * Recorded from the default display in onCreate. It stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Each run sets the current time's visibility from blinkOn and then flips blinkOn.
     * startBlinking posts it and stopBlinking removes it and forces the time back to visible.
     */
    private DelayedRunner blinkTask = new DelayedRunner(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reads the service position into the seek bar and time text, then schedules itself one second
     * later only while the service is playing, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // When the service reports -1 for no position, the time text shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.lanvirel.mosquitoringtones.sounds.R.string.Audio270034_activity_title);
    }

    /**
     * Returns "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.lanvirel.mosquitoringtones.sounds.R.array.activity_000_classes);
    }

    /**
     * The parent screen can be reached only under the material theme.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no toolbar color was found, so the music control bar keeps its color. The title
     * text color then becomes the theme color for the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarTheme, int titleTextColor) {
        if (toolbarTheme != -1) {
            toolbarColor = toolbarTheme;
            LinearLayout musicControls = findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(titleTextColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The order matters: the control bar stub is inflated before the buttons are looked up, and
     * the list is set up before any playlist can reach refreshAdapter. Saved state is restored
     * before deciding how to obtain the playlist, so a restored info dialog changes the load age.
     * Volume stream, content ad, display rotation and theme colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio270034_activity_title);

        // The stub is swapped for the music controls layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout declares itself, instead of giving it a
            // new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are kept in fields for updatePlayPauseButtons, while prev,
        // next, shuffle and repeat only need their click listener.
        if (playButton == null) {
            playButton = findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton ib = findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ImageButton button = findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The layout must contain the recycler, because it is used without a null check here and
        // in the receivers.
        recyclerView = findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this activity's place in the activity class list by joining the package name, a
        // dot and each entry. With package "p" and entry "Audio270034", the entry matches when the
        // class name is "p.Audio270034". If nothing matches, the index stays -1.
        if (activityClassIndex == -1) {
            String name = this.getClass().getName();
            String qualifiedPrefix = getPackageName() + ".";
            int index = -1;
            String[] array = getResources().getStringArray(com.lanvirel.mosquitoringtones.sounds.R.array.activity_000_classes);
            int n = array.length;
            for (int i = 0; i < n; i++) {
                String qualifiedName = qualifiedPrefix + array[i];
                if (name.equals(qualifiedName)) {
                    index = i;
                    break;
                }
            }
            activityClassIndex = index;
        }

        boolean wasShowingTrackInfo = false;

        // A saved pendingItem means a metadata fetch was running. It counts as showing track info,
        // which changes the maximum playlist age requested below.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                wasShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is applied at once, before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // No automatic playback of track 0 is requested on creation.
        needsPlaylistRefresh = false;
        // If the manager is not already loading, this screen starts a load or builds the playlist
        // itself. Otherwise the running load's broadcast will deliver it, and the spinner is shown
        // if an expansion is underway.
        if (!Audio270034_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to a day old is loaded. A recreation that was showing
                // track info passes 0 instead.
                long maxAge = !wasShowingTrackInfo ? Audio270034_PlaylistManager.DEFAULT_MAX_STALE : 0L;
                loadPlaylist(maxAge);
            }
            else {
                // A playlist that is not expandable is built directly from the four resource
                // arrays of files, titles, descriptions and types, using the saved shuffle and
                // repeat modes.
                Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
                b.id = "Audio270034/playlist_753223_667721_270034";
                b.state = Playlist.PlaylistBuilder.BuilderState.FROM_RESOURCES;
                Resources resources = getResources();
                b.setTracks(resources.getStringArray(com.lanvirel.mosquitoringtones.sounds.R.array.Audio270034_track_files),
                        resources.getStringArray(com.lanvirel.mosquitoringtones.sounds.R.array.Audio270034_track_titles),
                        resources.getStringArray(com.lanvirel.mosquitoringtones.sounds.R.array.Audio270034_track_descriptions),
                        resources.getStringArray(com.lanvirel.mosquitoringtones.sounds.R.array.Audio270034_track_types));
                b.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
                b.shuffleMode = getShuffleMode();
                b.repeatMode = getRepeatMode();
                b.className = getClass().getName();
                playlist = b.build();
                refreshAdapter();
            }
        }
        else {
            // Only a fresh start computes these flags. A recreation keeps the values restored
            // above.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }
            if (Audio270034_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys then adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdController.loadContentAd(this,
                findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Passing -1 makes applyThemeColor derive the colors from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Set up the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(com.lanvirel.mosquitoringtones.sounds.R.layout.audio_main);
    }

    /**
     * Builds the info dialog text for a live stream. With real stream info, the title becomes the
     * item title, two line breaks and the stream's own title. The statistics text lists the online
     * state, current and unique listeners, peak, maximum and bitrate, one per line. With null or
     * empty info, only the item title shows. Artist, album and year are always blank, and the
     * description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        // The empty value is compared by identity, so only that shared empty instance counts as
        // having no stream info.
        if (info != null && info != ShoutcastInfo.empty()) {
            String eol = System.getProperty("line.separator");
            if (info.getTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + info.getTitle();
            }
            else {
                trackInfoTitle = item.title;
            }
            StringBuilder sb = new StringBuilder();
            // A status of 0 reads as offline and any other value as online.
            sb.append((info.status != 0) ?
                    getString(R.string.metadata_status_online) :
                    getString(R.string.metadata_status_offline)).append(eol);
            sb.append(getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners)).append(eol);
            sb.append(getString(R.string.metadata_peak_listeners,
                    info.peakListeners)).append(eol);
            sb.append(getString(R.string.metadata_max_listeners,
                    info.maxListeners)).append(eol);
            sb.append(getString(R.string.metadata_bitrate,
                    info.bitrate));
            trackInfoShoutcast = sb.toString();
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The pending fields are cleared right away, on the thread of the caller. The dialog swap,
     * filling and showing are posted to the UI thread, with the scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_INFO_DIALOG);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                }
            });
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens unless the service is bound and a playlist is given. A service that has
        // no playlist yet receives newPlaylist without any reselection.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkInitialized();
                Playlist current = playlist;
                boolean same;
                // "Same" means the field playlist is the service's object, or equal to it in every
                // listed field. In that case the new playlist is handed over without moving its
                // current track.
                if (current == servicePlaylist) {
                    same = true;
                }
                else if (current instanceof Playlist) {
                    same = ObjectUtils.equal(servicePlaylist.id, current.id)
                            && ObjectUtils.equal(servicePlaylist.name, current.name)
                            && ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName)
                            && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.advanceMode, current.advanceMode)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.currentIndex, current.currentIndex)
                            && ObjectUtils.equal(servicePlaylist.tracks, current.tracks)
                            && ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder);
                }
                else {
                    same = false;
                }
                if (!same) {
                    // A service playing a different playlist keeps it. The method returns without
                    // handing newPlaylist over.
                    if (!servicePlaylist.isSame(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if its item is the one actually playing.
                    // Otherwise newPlaylist is searched for that item, first by equals and then by
                    // uri without regard to case. For example, if the service plays "A.mp3" and
                    // newPlaylist holds "b.mp3" and "a.mp3", index 1 is chosen.
                    int trackSelectionIndex = servicePlaylist.getCurrentIndex();
                    if (trackSelectionIndex == -1
                            || !AudioItem.isSameItem(servicePlaylist.getItem(trackSelectionIndex), audioService.getCurrentItem())) {
                        AudioItem currentServiceItem = audioService.getCurrentItem();
                        trackSelectionIndex = -1;
                        if (currentServiceItem != null) {
                            if (newPlaylist.tracks != null) {
                                int n = newPlaylist.tracks.size();
                                for (int i = 0; i < n; i++) {
                                    if (currentServiceItem.equals(newPlaylist.tracks.get(i))) {
                                        trackSelectionIndex = i;
                                        break;
                                    }
                                }
                            }
                            if (trackSelectionIndex == -1) {
                                String currentServiceItemUri = currentServiceItem.uri;
                                if (newPlaylist.tracks != null && currentServiceItemUri != null) {
                                    int n = newPlaylist.tracks.size();
                                    for (int i = 0; i < n; i++) {
                                        if (currentServiceItemUri.equalsIgnoreCase(newPlaylist.tracks.get(i).uri)) {
                                            trackSelectionIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // If no match is found, the index stays -1 and newPlaylist keeps its own
                    // current index.
                    if (newPlaylist.isValidIndex(trackSelectionIndex)) {
                        newPlaylist.setCurrentIndex(trackSelectionIndex);
                    }
                }
                // The player state is copied so that savePlaybackState can record it from this
                // playlist.
                newPlaylist.playerState = audioService.getState();
            }
            // This runs whether or not the service had a playlist, and the retry count starts
            // again from zero.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Does nothing until the current time view has been looked up. It removes any pending blink
     * and leaves the time visible, so it is never stuck hidden.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            DelayedRunner runner = blinkTask;
            runner.handler.removeCallbacks(runner.task);
            runner.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag stops a second post while one is already pending.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            DelayedRunner runner = blinkTask;
            if (!runner.running) {
                runner.handler.postDelayed(runner.task, runner.delayMillis);
                runner.running = true;
            }
        }
    }

    /**
     * The list position and player state are saved on every pause, so they survive the process
     * being killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Uses the activity's own preferences, which are separate from PREFS_NAME. It stores the first
     * fully visible row, or 0 when none is, plus the playlist's player state name and current
     * index. The index is -1 when no track is selected.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        int currentTrackNumber = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrackNumber);
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter the first time, with this activity as both the selection and context
     * menu listener. After that the adapter is only pointed at the current playlist. The list then
     * scrolls to the saved row. If a refresh is pending and the service is bound, track 0 starts.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            int position;
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                position = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                     layoutManager.scrollToPosition(position);
                }
            }
            if (needsPlaylistRefresh) {
                if (playlist != null && audioService != null) {
                    boolean serviceHasPlaylist = playlist.isSame(audioService.getPlaylist());
                    // Since && binds before ||, track 0 plays when the service is stopped, or when
                    // it is paused on another playlist. A pause on this playlist is left alone.
                    if (audioService.isStopped() || audioService.isPaused() && !serviceHasPlaylist) {
                        playTrack(0);
                    }
                    needsPlaylistRefresh = false;
                }
            }
        }
    }

    /**
     * OFF shows the repeat icon in the accent color. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS shows the repeat icon, both in the theme color. Any other value is treated as
     * OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeAttributes.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service and the playlist, the icon is redrawn, and the mode is saved
     * under REPEAT_MODE. The menu passes a null message, so only the icon button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the shuffle icon and use the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton imageButton = findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE keeps whatever drawable the button has and only tints it with the theme
                // color.
                case SHUFFLE:
                    imageButton.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Turning shuffle on reshuffles this playlist. The service's playlist then copies that order
     * when the sizes match, or when it has no tracks, and otherwise shuffles on its own. The mode
     * is saved under PLAYLIST_MODE. Turning shuffle off only changes the mode fields and leaves
     * both orders as they are.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sharedValues = false;
                // For example, an order of 5 entries is copied onto a service playlist of 5
                // tracks, while a service playlist of 6 tracks shuffles itself. The copy is a new
                // list, so later changes to one order do not affect the other.
                if (playlist != null && playlist.shuffleOrder != null) {
                    if (p.tracks == null || p.tracks.size() == 0
                            || playlist.shuffleOrder.size() == p.tracks.size()) {
                        p.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        sharedValues = true;
                    }
                }
                if (!sharedValues) {
                    p.shuffle();
                }
            }
        }
        updateShuffleIndicator(playlistMode);

        final SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playlistMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The index is set on the screen's playlist first, and the item is read through the adapter's
     * playlist. Playback is requested only when the service is bound and the row exists, by
     * sending the play action with TRACK_INDEX.
     */
    private void playTrack(int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.getItem(trackNumber) : null;
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.TRACK_INDEX", trackNumber);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar set the title from
                // the service's now-playing text.
                trackTitleView = null;
                // If the connection is not up yet, the same intent is used to bind. Otherwise the
                // seek bar is refreshed for the new track.
                if (!serviceBound) {
                    serviceStarted = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Asks the manager to read PLAYLIST_FILE if it is younger than maxAgeMillis. The answer comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.lanvirel.mosquitoringtones.sounds.Audio270034.PlaylistManager.action.LOAD",
                null,
                this, Audio270034_PlaylistManager.class);
        intent.putExtra("com.lanvirel.mosquitoringtones.sounds.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.lanvirel.mosquitoringtones.sounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * An empty playlist with this screen's id, modes and class name is placed in the manager's
     * slot before EXPAND is sent. The manager gets the resource ids of the four track arrays and
     * is told to save the result. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast.
     */
    private void expandPlaylist() {
        final Context appContext = getApplicationContext();
        Intent intent = new Intent("com.lanvirel.mosquitoringtones.sounds.Audio270034.PlaylistManager.action.EXPAND",
                null,
                appContext, Audio270034_PlaylistManager.class);
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        b.id = "Audio270034/playlist_753223_667721_270034";
        b.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        b.shuffleMode = getShuffleMode();
        b.repeatMode = getRepeatMode();
        b.className = this.getClass().getName();
        Audio270034_PlaylistManager.setCurrentPlaylist(b.build());
        intent.putExtra("com.lanvirel.mosquitoringtones.sounds.PlaylistManager.extra.FILES_RES_ID",
                com.lanvirel.mosquitoringtones.sounds.R.array.Audio270034_track_files);
        intent.putExtra("com.lanvirel.mosquitoringtones.sounds.PlaylistManager.extra.TITLES_RES_ID",
                com.lanvirel.mosquitoringtones.sounds.R.array.Audio270034_track_titles);
        intent.putExtra("com.lanvirel.mosquitoringtones.sounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.lanvirel.mosquitoringtones.sounds.R.array.Audio270034_track_descriptions);
        intent.putExtra("com.lanvirel.mosquitoringtones.sounds.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.lanvirel.mosquitoringtones.sounds.R.array.Audio270034_track_types);
        intent.putExtra("com.lanvirel.mosquitoringtones.sounds.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.lanvirel.mosquitoringtones.sounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * The time views are looked up on first use and then cached.
     */
    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so the title is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * If the menu is not built yet, the request is recorded and onCreateOptionsMenu starts the
     * spinner later.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call, because onStop sets the field to null. It is
     * enabled only while the service plays this playlist. With a track loaded, the maximum,
     * position and times come from the service, and the one-second updater is started while
     * playing. A listener forwards user drags to the service, and the play and pause buttons are
     * set last.
     */
    private void updateSeekBar() {
        seekBar = findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    seekBar.setEnabled(true);
                    if (audioService.hasTrack()) {
                        seekBar.setMax(audioService.getDuration());
                        String title = null;
                        // The title is taken from the service only when the title view is not
                        // cached, which playTrack and onStop force by setting it to null.
                        if (trackTitleView == null) {
                            title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormat.format(position));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                        int duration = audioService.getDuration();
                        if (duration != -1) {
                            setTotalTimeText(TimeFormat.format(duration));
                        }
                        else {
                            setTotalTimeText("0:00");
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    }
                    else {
                        seekBar.setProgress(0);
                    }
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Only user drags seek. Calls to setProgress from the updater and the
                            // receivers report fromUser as false and are ignored.
                            if (fromUser) {
                                if (audioService != null) {
                                    if (isPlayingCurrentPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    updatePlayPauseButtons(audioService.isPlaying());
                }
                else {
                    seekBar.setEnabled(false);
                }
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * True only when the service is bound, this screen has a playlist and the service's playlist
     * is the same one by isSame.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Binds to the player and cache services and registers the four receivers, which onStop
     * undoes. Broadcasts sent while stopped are missed, so the seek bar is resynced at the end.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the Audio Player Service if it is not bound
        if (!serviceBound) {
            // The START intent carries player type 0. serviceStarted is set before binding so a
            // second onStart waits for this connection.
            if (!serviceStarted) {
                serviceStarted = true;
                Intent intent = new Intent("com.lanvirel.mosquitoringtones.sounds.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.PLAYER_TYPE", 0);
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            // cacheBound takes the result of bindService, so a failed bind is tried again on the
            // next start.
            cacheBound = bindService(new Intent("com.lanvirel.mosquitoringtones.sounds.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null. onStop unregisters
        // them and sets the fields back to null.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.lanvirel.mosquitoringtones.sounds.broadcast.STATE_CHANGED");
            filter.addAction("com.lanvirel.mosquitoringtones.sounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanvirel.mosquitoringtones.sounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanvirel.mosquitoringtones.sounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanvirel.mosquitoringtones.sounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.lanvirel.mosquitoringtones.sounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanvirel.mosquitoringtones.sounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.lanvirel.mosquitoringtones.sounds.Audio270034.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanvirel.mosquitoringtones.sounds.Audio270034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanvirel.mosquitoringtones.sounds.Audio270034.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanvirel.mosquitoringtones.sounds.Audio270034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanvirel.mosquitoringtones.sounds.Audio270034.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.lanvirel.mosquitoringtones.sounds.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.lanvirel.mosquitoringtones.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Broadcasts sent while the screen was stopped were missed, so the seek bar is brought up
        // to date here.
        updateSeekBar();
    }

    /**
     * Save UI state changes to the savedInstanceState.
     * This bundle will be passed to onCreate if the process is
     * killed and restarted.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The item is saved only while a fetch is pending, and onCreate then treats the info
        // dialog as open.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll position is captured only while the info dialog is open. Otherwise the
        // restored value falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Undoes onStart: it saves an expandable playlist unless the manager is already saving,
     * cancels the sync task, unbinds both services and unregisters the four receivers. It also
     * drops the cached title view and seek bar so they are looked up again after the next start,
     * and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio270034_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // Stop the cache sync task
        if (cacheSyncTask != null) {
            // Cancelling with interruption stops the loops in doInBackground at their next
            // isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the Audio Player Service
        if (serviceBound) {
            // serviceStarted is cleared together with serviceBound, so the next onStart binds
            // again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Cancels any running metadata fetch and drops the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    /**
     * An expanded but unsaved playlist is expanded again. A saved one is reloaded if younger than
     * a day (DEFAULT_MAX_STALE).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdController.restart();
        }
        if (playlistExpandable) {
            // Any other load status leaves the playlist in memory as it is.
            LoadStatus loadStatus = Audio270034_PlaylistManager.getStatus(this);
            if (loadStatus == LoadStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (loadStatus == LoadStatus.SAVED) {
                loadPlaylist(Audio270034_PlaylistManager.DEFAULT_MAX_STALE);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The pause button shows only when playing and the service is on this playlist. Otherwise the
     * play button shows, so one of the two is visible at a time.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean shouldPlay = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.play);
        }
        if (playButton != null) {
            if (shouldPlay) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.pause);
        }
        if (pauseButton != null) {
            if (shouldPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Play hands this playlist to the service and plays its current index, or 0 when there is no
     * playlist. Pause and stop send their actions to the service. Next and previous go through the
     * service while it plays this playlist, and otherwise only move the local selection and
     * redraw. Shuffle toggles, and repeat steps from OFF to ONE_TRACK to ALL_TRACKS and back to
     * OFF.
     */
    @Override
    public void onClick(View view) {
        int viewId;

        if (view == null) return;
        viewId = view.getId();
        if (viewId == com.lanvirel.mosquitoringtones.sounds.R.id.play) {
            // start playing the track immediately
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The current index is sent as it is, so a playlist with no selected track passes
                // its -1 to the service.
                intent.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.lanvirel.mosquitoringtones.sounds.extra.PLAYER_TYPE", 0);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        else if (viewId == com.lanvirel.mosquitoringtones.sounds.R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        else if (viewId == com.lanvirel.mosquitoringtones.sounds.R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        else if (viewId == com.lanvirel.mosquitoringtones.sounds.R.id.next) {
            // Without the service on this playlist, next only moves the local selection with a
            // MANUAL trigger, and nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, com.lanvirel.mosquitoringtones.sounds.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        else if (viewId == com.lanvirel.mosquitoringtones.sounds.R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, com.lanvirel.mosquitoringtones.sounds.R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            return;
        }
        else if (viewId == com.lanvirel.mosquitoringtones.sounds.R.id.indicator_shuffle) {
            // The mode is read from preferences, so the toggle always starts from the last saved
            // choice.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(com.lanvirel.mosquitoringtones.sounds.R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(com.lanvirel.mosquitoringtones.sounds.R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == com.lanvirel.mosquitoringtones.sounds.R.id.indicator_repeat) {
            // Each tap moves to the next mode and shows a toast naming it.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(com.lanvirel.mosquitoringtones.sounds.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(com.lanvirel.mosquitoringtones.sounds.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(com.lanvirel.mosquitoringtones.sounds.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
            return;
        }
    }

    /**
     * Builds "listening to" text from an item. With a title it is the title, then artist, album
     * and year in parentheses joined by commas with missing parts left out, then the uri for
     * remote items. Without a title it is the uri, or empty. For example, title "Buzz", artist "A"
     * and album "B" give "Buzz (A, B)"; album "B" alone gives "Buzz (B)". A null item formats an
     * empty detail.
     */
    private String describeTrack(AudioItem item) {
        String details = "";
        if (item != null) {
            details = item.title;
            if (details != null && details.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of artist, album or year is
                // present.
                if (hasArtist || hasAlbum || hasYear) {
                    details += " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                }
                if (item.isRemote()) {
                    if (details.length() > 0) {
                        details += " ";
                    }
                    details += item.uri;
                }
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    details = item.uri;
                }
                else {
                    details = "";
                }
            }
        }
        // The detail is always passed through the "listening to" format string, even when it is
        // empty.
        String message = getString(com.lanvirel.mosquitoringtones.sounds.R.string.listening_to, details);
        return message;
    }

    /**
     * -1 derives the theme color from the toolbar theme's active color. Any other value is used as
     * it is. The accent color is then the toolbar theme's inactive color for that theme color.
     * Play, pause, prev, next and both time texts take the theme color, and the shuffle and repeat
     * icons take the accent color.
     */
    private void applyThemeColor(int themeColorParam) {
        // If no toolbar theme is set, themeColor keeps its previous value.
        if (themeColorParam == -1) {
            // derive the color from the toolbar theme
            int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeAttributes.getActiveColor(ThemeAttributes.resolveTheme(this, toolbarTheme));
            }
        }
        else {
            themeColor = themeColorParam;
        }
        accentColor = themeColor;
        int toolbarTheme = ThemeAttributes.getResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeAttributes.getInactiveColor(ThemeAttributes.resolveTheme(this, toolbarTheme), themeColor);
        }
        ImageView b = findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.play);
        if (b != null) {
            b.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        b = findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.pause);
        if (b != null) {
            b.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.track_title);
        if (t != null) {
            t.setTextColor(themeColor);
        }
        t = findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.time_current);
        if (t != null) {
            t.setTextColor(themeColor);
        }
        b = findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.prev);
        if (b != null) {
            b.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        b = findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.next);
        if (b != null) {
            b.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        b = findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.indicator_shuffle);
        if (b != null) {
            b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        b = findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.indicator_repeat);
        if (b != null) {
            b.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        t = findViewById(com.lanvirel.mosquitoringtones.sounds.R.id.time_total);
        if (t != null) {
            t.setTextColor(themeColor);
        }
    }

    /**
     * Receive the result from a previous call to
     * {@link android.support.v4.app.ActivityCompat#requestPermissions(android.app.Activity, String[], int)}}.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults) {
        // Codes 1 to 3 are the sound types that requestWriteStoragePermission used as request
        // codes. A grant applies that sound to the row in pendingActionCode, and an empty result
        // array, meaning the request was cancelled, does nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingActionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingActionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingActionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Let the super class handle permission requests that it initiated
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Both pending codes are cleared after every result, including results passed to the base
        // class.
        this.requestCode = -1;
        pendingActionCode = -1;
    }

    /**
     * The playlist is placed in the manager's static slot before SAVE is sent, because the intent
     * carries only the file name. The save runs in the manager service, and its PLAYLIST_SAVED
     * broadcast triggers no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lanvirel.mosquitoringtones.sounds.Audio270034.PlaylistManager.action.SAVE",
                null,
                this,
                Audio270034_PlaylistManager.class);
        intent.putExtra("com.lanvirel.mosquitoringtones.sounds.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio270034_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
}
