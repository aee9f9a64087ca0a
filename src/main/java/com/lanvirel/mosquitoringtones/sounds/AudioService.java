/*
 * Commands arrive as action intents in onStartCommand, and bound clients call the getters, seekTo
 * and setPlaylist through ServiceBinder. play releases any old player, broadcasts TRACK_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED and STATE_CHANGED with Preparing, then builds a MediaPlayer and calls
 * prepareAsync. onPrepared starts playback, onCompletion asks the playlist for the next track, and
 * onError and data-source failures go to fail, which retries or stops. Each state change is copied
 * into playlist.playerState, so the playlist mirrors the service. stop releases the player and
 * calls stopSelf.
 */
package com.lanvirel.mosquitoringtones.sounds;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of one playlist through a MediaPlayer. Clients bind to read its state and
 * start it with the action intents; every change is broadcast with CATEGORY_DEFAULT. At the end of
 * a track the playlist's repeat and shuffle rules pick the next one.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "com.lanvirel.mosquitoringtones.sounds.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.lanvirel.mosquitoringtones.sounds.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.lanvirel.mosquitoringtones.sounds.audio.action.STOP";
    private static final String ACTION_NEXT = "com.lanvirel.mosquitoringtones.sounds.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.lanvirel.mosquitoringtones.sounds.audio.action.PREVIOUS";
    private static final String BROADCAST = "com.lanvirel.mosquitoringtones.sounds.broadcast.";
    private static final String EXTRA = "com.lanvirel.mosquitoringtones.sounds.extra.";
    // A track whose player fails before it plays is tried this many more times.
    private static final int MAX_RETRIES = 2;

    /**
     * Retries spent on the current start; clients reset it with each command they send.
     */
    public int retryCount = 0;
    private boolean autoStart = false;
    /**
     * Taken from the last command that carried the extra and sent back in every STATE_CHANGED
     * broadcast.
     */
    private int playerType = 0;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * False until onPrepared; position and duration queries return -1 until then instead of asking
     * an unprepared player.
     */
    private boolean prepared = false;
    private State state = State.Stopped;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }
        // A command without the extra keeps the previous value.
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            if (playlist != null) {
                // An index the playlist rejects falls back to the first track, so -1 on a
                // five-track list plays track 0.
                int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", 0);
                if (!playlist.isValidIndex(index)) {
                    index = 0;
                }
                // Resume applies only when paused on the same index with the same uri as the held
                // item; otherwise the track is reloaded from the start. With no playlist, PLAY
                // does nothing.
                if (state == State.Paused && index == playlist.getCurrentIndex()
                        && AudioItem.isSameItem(currentItem, playlist.getItem(index))) {
                    player.start();
                    setState(State.Playing);
                }
                else {
                    play(index);
                }
            }
        }
        else if (ACTION_PAUSE.equals(action)) {
            // A pause while preparing or stopped is ignored.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        }
        else if (ACTION_STOP.equals(action)) {
            stop();
        }
        else if (ACTION_NEXT.equals(action)) {
            // The playlist decides on a manual step; playback changes only when it reports a new
            // current track.
            if (playlist != null && playlist.next(Playlist.Trigger.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Unlike setState, no STATE_CHANGED broadcast is sent here.
        state = State.Stopped;
        if (playlist != null) {
            playlist.playerState = state;
        }
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * A playlist other than the one held takes the service's state; with auto-start on and
     * nothing playing, its current track starts.
     */
    public void setPlaylist(Playlist playlist) {
        // A null playlist is never new, and a playlist the held one calls the same is not new, so
        // handing it over again does not restart playback.
        boolean isNew = playlist != null && (this.playlist == null || !this.playlist.isSame(playlist));
        this.playlist = playlist;
        if (playlist != null) {
            // Sent even when it is not new, so whichever playlist is held carries the current
            // state.
            playlist.playerState = state;
            if (isNew && autoStart && state == State.Stopped && playlist.isValidIndex(playlist.getCurrentIndex())) {
                play(playlist.getCurrentIndex());
            }
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    /**
     * The item last handed to the player, kept after it stops; null before the first.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        if (currentItem == null || currentItem.title == null) {
            return "";
        }
        return currentItem.title;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.type != null && currentItem.type.isLiveStream();
    }

    /**
     * True while a track is loaded: preparing, playing or paused.
     */
    public boolean hasTrack() {
        return player != null;
    }

    public int getPosition() {
        // Example: while Preparing this returns -1, because onPrepared has not set the flag.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    /**
     * Seeks a prepared track and broadcasts the new position; does nothing otherwise.
     */
    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player other than the current one are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        mp.start();
        setState(State.Playing);
    }

    /**
     * The automatic step: the playlist's rules either give the track to play next or end here.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        // With no playlist, or when the playlist's rules give no next track, the service stops.
        if (playlist != null && playlist.next(Playlist.Trigger.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * Loads track index of the playlist into a new player and prepares it; onPrepared starts it.
     */
    private void play(int index) {
        // A bad index or missing playlist returns before anything changes, with no broadcast.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        // The old player is released before the new index is stored, so no callback from it can
        // reach the new track.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        sendBroadcast(newBroadcast("TRACK_CHANGED"));
        Intent text = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(text);
        setState(State.Preparing);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A remote uri is passed to the player as is; any other uri is opened from the app's
            // assets.
            if (currentItem.isRemote()) {
                player.setDataSource(currentItem.uri);
            }
            else {
                String folder = playlist.folder;
                String fileSpec;
                if (folder == null || "".equals(folder)) {
                    fileSpec = currentItem.uri;
                }
                else {
                    // Example: folder "tones" with uri "buzz.mp3" opens the asset
                    // "tones/buzz.mp3".
                    fileSpec = folder + "/" + currentItem.uri;
                }
                AssetFileDescriptor afd = getAssets().openFd(fileSpec);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                finally {
                    // The player no longer needs this descriptor once setDataSource has returned.
                    afd.close();
                }
            }
        }
        catch (IOException | IllegalArgumentException e) {
            // Returning here keeps prepareAsync from being called on a player that has no source.
            fail();
            return;
        }
        player.prepareAsync();
    }

    /**
     * A track that fails before it plays is tried again up to MAX_RETRIES times; after that, or
     * when a playing track fails, the service stops and broadcasts the error.
     */
    private void fail() {
        // The state is still Preparing because play set it before any failure. With retryCount at
        // 0, a track that keeps failing is loaded three times: two retries, then the stop. This
        // method never resets the count.
        if (state == State.Preparing && retryCount < MAX_RETRIES) {
            retryCount++;
            play(playlist.getCurrentIndex());
            return;
        }
        AudioItem item = currentItem;
        stop();
        // The message uses the title, or the uri when the title is empty, after the STATE_CHANGED
        // broadcast for Stopped.
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play,
                item.title != null && item.title.length() > 0 ? item.title : item.uri));
        sendBroadcast(intent);
    }

    private void stop() {
        releasePlayer();
        setState(State.Stopped);
        // Ends the started service; clients still bound keep it alive.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so getPosition and getDuration return -1 after
        // any release.
        prepared = false;
    }

    private void setState(State state) {
        this.state = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", state.name());
        // Each state broadcast carries the player type from the last command that set it.
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        // For example, "STATE_CHANGED" becomes the action
        // "com.lanvirel.mosquitoringtones.sounds.broadcast.STATE_CHANGED".
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
