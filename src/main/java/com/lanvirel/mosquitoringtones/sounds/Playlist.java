package com.lanvirel.mosquitoringtones.sounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * An ordered list of tracks with the current track and the shuffle, repeat and advance modes.
 * While shuffling, next and previous follow shuffleOrder, a permutation of the track indexes.
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum AdvanceMode {
        AUTOMATIC,
        MANUAL
    }

    public enum Trigger {
        MANUAL,
        AUTOMATIC
    }

    private static Random random;

    public String id;
    public String name;
    public String ownerClassName;
    public String folder = "";
    public String source;
    public String kind;
    public String parent;
    public int index;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public int currentIndex = -1;
    public ArrayList<AudioItem> tracks = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.State playerState = AudioService.State.Stopped;

    Playlist() {
    }

    /**
     * Makes the playlist that a PlaylistFile has read.
     */
    public Playlist(PlaylistFile file, Context context) {
        JSONObject json = file.json;
        id = json.optString("id", null);
        name = json.optString("name", null);
        ownerClassName = json.optString("ownerClassName", null);
        folder = json.optString("folder", "");
        source = json.optString("source", null);
        kind = json.optString("kind", null);
        parent = json.optString("parent", null);
        index = json.optInt("index", 0);
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        advanceMode = AdvanceMode.valueOf(json.optString("advanceMode", advanceMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        currentIndex = json.optInt("currentIndex", -1);
        JSONArray items = json.optJSONArray("tracks");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject t = items.optJSONObject(i);
            AudioItem item = new AudioItem(t.optString("uri"), t.optString("title"),
                    t.optString("description"), AudioItem.Type.fromName(t.optString("type")));
            item.artist = t.optString("artist", null);
            item.album = t.optString("album", null);
            item.year = t.optString("year", null);
            tracks.add(item);
        }
        JSONArray order = json.optJSONArray("shuffleOrder");
        for (int i = 0; order != null && i < order.length(); i++) {
            shuffleOrder.add(order.optInt(i));
        }
        if (shuffleOrder.size() != tracks.size()) {
            resetOrder();
        }
    }

    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    /**
     * Makes the shared random source used by shuffle.
     */
    public static synchronized void checkInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    public final int size() {
        return tracks != null ? tracks.size() : 0;
    }

    public final boolean isValidIndex(int i) {
        return i >= 0 && i < size();
    }

    public final AudioItem getItem(int i) {
        return isValidIndex(i) ? tracks.get(i) : null;
    }

    public final int getCurrentIndex() {
        return currentIndex;
    }

    public final void setCurrentIndex(int i) {
        currentIndex = i;
    }

    public final AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public final boolean isCurrent(int i) {
        return isValidIndex(i) && i == currentIndex;
    }

    public final String getUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    /**
     * The same playlist, by its id.
     */
    public final boolean isSame(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * A new random order of all the tracks.
     */
    public final void shuffle() {
        checkInitialized();
        resetOrder();
        Collections.shuffle(shuffleOrder, random);
    }

    private void resetOrder() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
    }

    /**
     * Position of the current track in the playing order, or -1.
     */
    private int orderPosition() {
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size()) {
            return shuffleOrder.indexOf(currentIndex);
        }
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    private int trackAt(int position) {
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size()) {
            return shuffleOrder.get(position);
        }
        return position;
    }

    /**
     * Moves to the next track in the playing order. An AUTOMATIC step stays on the track under
     * ONE_TRACK, ends after the last under OFF and wraps under ALL_TRACKS; a MANUAL step always
     * moves on and wraps. Returns false, without moving, when the step ends the playlist.
     */
    public final boolean next(Trigger trigger) {
        int n = size();
        if (n == 0) {
            return false;
        }
        if (trigger == Trigger.AUTOMATIC) {
            if (advanceMode == AdvanceMode.MANUAL) {
                return false;
            }
            if (repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
                return true;
            }
        }
        int position = orderPosition() + 1;
        if (position >= n) {
            if (trigger == Trigger.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track in the playing order, wrapping from the first to the last.
     */
    public final boolean previous() {
        int n = size();
        if (n == 0) {
            return false;
        }
        int position = orderPosition() - 1;
        if (position < 0) {
            position = n - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Makes a playlist from the resource arrays, or carries an existing playlist's id and source
     * over to an expanded one.
     */
    public static class PlaylistBuilder {

        public enum BuilderState {
            READY,
            FROM_RESOURCES,
            BUILDING,
            BUILT,
            CANCELLED
        }

        public volatile BuilderState state = BuilderState.READY;
        public String id;
        public String source;
        public String className;
        public AdvanceMode advanceMode = AdvanceMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String kind;
        public String name;
        public int index;
        public String parent;
        private final ArrayList<AudioItem> tracks = new ArrayList<>();

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String source) {
            this.id = id;
            this.source = source;
        }

        /**
         * One track per entry of files; the other arrays may be shorter.
         */
        public final void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            tracks.clear();
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i],
                        i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.Type.fromName(i < types.length ? types[i] : null)));
            }
        }

        public final PlaylistBuilder withTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            setTracks(files, titles, descriptions, types);
            return this;
        }

        /**
         * Returns null when cancelled; a cancelled builder stays active.
         */
        public final Playlist build() {
            if (state == BuilderState.CANCELLED) {
                return null;
            }
            state = BuilderState.BUILDING;
            Playlist p = new Playlist();
            p.id = id;
            p.source = source;
            p.name = name;
            p.kind = kind;
            p.index = index;
            p.parent = parent;
            p.ownerClassName = className;
            p.advanceMode = advanceMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.tracks = new ArrayList<>(tracks);
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            else {
                p.resetOrder();
            }
            if (state == BuilderState.CANCELLED) {
                return null;
            }
            state = BuilderState.BUILT;
            return p;
        }

        public final void cancel() {
            state = BuilderState.CANCELLED;
        }

        public final boolean isActive() {
            return state == BuilderState.BUILDING || state == BuilderState.CANCELLED;
        }
    }

    /**
     * A playlist as JSON in a file of the app's storage.
     */
    public static class PlaylistFile {

        public enum FileState {
            NONE,
            READING,
            READ,
            WRITING,
            WRITTEN,
            FAILED,
            CANCELLED
        }

        public volatile FileState state = FileState.NONE;
        public long lastModified;
        JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            try {
                json = new JSONObject();
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("ownerClassName", playlist.ownerClassName);
                json.put("folder", playlist.folder);
                json.put("source", playlist.source);
                json.put("kind", playlist.kind);
                json.put("parent", playlist.parent);
                json.put("index", playlist.index);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("advanceMode", playlist.advanceMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("artist", item.artist);
                    t.put("album", item.album);
                    t.put("year", item.year);
                    t.put("type", item.type.name());
                    items.put(t);
                }
                json.put("tracks", items);
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
            }
            catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * Reads the named file of the app's storage. A cancel while reading leaves the state
         * CANCELLED, which stays active.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read or isn't a playlist
         */
        public final void load(Context context, String name) throws IOException {
            state = FileState.READING;
            try {
                lastModified = context.getFileStreamPath(name).lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(name);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (state == FileState.CANCELLED) {
                            return;
                        }
                        bytes.write(buffer, 0, n);
                    }
                }
                finally {
                    in.close();
                }
                json = new JSONObject(bytes.toString("UTF-8"));
            }
            catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
            catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
            if (state == FileState.READING) {
                state = FileState.READ;
            }
        }

        public final void write(DataOutputStream out) throws IOException {
            out.write(json.toString().getBytes("UTF-8"));
        }

        /**
         * A read or write in progress, or a cancelled one, is active.
         */
        public final boolean isActive() {
            return state == FileState.READING || state == FileState.WRITING || state == FileState.CANCELLED;
        }
    }
}
