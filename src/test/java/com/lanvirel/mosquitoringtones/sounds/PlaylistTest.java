/*
 * Covers the playlist manager service's load, expand and save cycle as seen through its broadcasts
 * and LoadStatus, plus the Playlist builder, file and shuffle-stepping rules. managerBroadcasts
 * turns each recorded broadcast whose action starts with PM into a short name, adds "/status" when
 * a status extra is present, and clears the record, so each call returns only what was sent since
 * the previous one. close drains that record as well. handle and the cancel loop create the
 * manager service with Robolectric and call onHandleIntent on the test thread, so results can be
 * checked right after.
 */
package com.lanvirel.mosquitoringtones.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Action prefix of the manager's broadcasts; the names compared below follow it and
     * "broadcast.".
     */
    private static final String PM = "com.lanvirel.mosquitoringtones.sounds.Audio270034.PlaylistManager.";
    /**
     * The saved playlist, in the app's private files directory.
     */
    private static final String FILE = "Audio270034_playlist.json";
    private final Host host = new Host();

    private List<String> managerBroadcasts() {
        List<String> names = new ArrayList<>();
        for (Intent i : host.shadowApp.getBroadcastIntents()) {
            if (i.getAction().startsWith(PM)) {
                String status = i.getStringExtra(Audio270034_PlaylistManager.EXTRA_STATUS);
                // For example PM + "broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND becomes
                // "PLAYLIST_NOT_LOADED/NOT_FOUND"; without a status only the name remains.
                names.add(i.getAction().substring(PM.length() + "broadcast.".length()) + (status != null ? "/" + status : ""));
            }
        }
        host.shadowApp.clearBroadcastIntents();
        return names;
    }

    /**
     * Runs the activity through to destroyed and discards the broadcasts this caused, including
     * the save on stop, so the next launch is compared against an empty record.
     */
    private void close(ActivityController<Audio270034> c) {
        c.pause().stop().destroy();
        host.run();
        managerBroadcasts();
    }

    private int rows(Audio270034 a) {
        return ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private LoadStatus status() {
        return Audio270034_PlaylistManager.getStatus(host.app);
    }

    /**
     * With no saved file, the first start reports NOT_FOUND, expands the playlist to 4 rows and
     * saves it; a second start reads the file back and then saves again.
     */
    @Test
    public void firstStartExpandsAndSavesThenNextStartLoadsTheFile() throws Exception {
        ActivityController<Audio270034> c = host.launch();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED/NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
        assertEquals(4, rows(c.get()));
        assertEquals(LoadStatus.SAVED, status());
        assertTrue(host.app.getFileStreamPath(FILE).exists());
        close(c);

        Audio270034 b = host.launch().get();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerBroadcasts());
        assertEquals(4, rows(b));
    }

    /**
     * Moving the file's modified time 25 hours back is enough for it to be reported STALE, which
     * leads to a fresh expand and save.
     */
    @Test
    public void staleFileIsExpandedAgain() {
        close(host.launch());
        File f = host.app.getFileStreamPath(FILE);
        assertTrue(f.setLastModified(System.currentTimeMillis() - 25 * 3600000L));
        managerBroadcasts();
        host.launch();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED/STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts());
    }

    /**
     * Builds the action by replacing "LOAD" in ACTION_LOAD, so "LOAD" keeps it as it is and
     * "EXPAND" gives the expand action; the service is created, handles the intent synchronously
     * and is destroyed.
     */
    private void handle(String action, String file) {
        Intent i = new Intent(Audio270034_PlaylistManager.ACTION_LOAD.replace("LOAD", action));
        i.putExtra(Audio270034_PlaylistManager.EXTRA_FILENAME, file);
        ServiceController<Audio270034_PlaylistManager> c = Robolectric.buildService(Audio270034_PlaylistManager.class, i).create();
        c.get().onHandleIntent(i);
        c.destroy();
    }

    @Test
    public void loadRulesMissingUnreadableCancelled() throws Exception {
        handle("LOAD", "absent.json");
        assertEquals(LoadStatus.NOT_FOUND, status());
        // Unparseable content, so loading fails with ERROR_LOADING rather than NOT_FOUND.
        try (FileOutputStream out = host.app.openFileOutput("bad.json", 0)) {
            out.write("{not json".getBytes("UTF-8"));
        }
        handle("LOAD", "bad.json");
        assertEquals(LoadStatus.ERROR_LOADING, status());
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED/NOT_FOUND", "PLAYLIST_NOT_LOADED/ERROR_LOADING"), managerBroadcasts());

        // A CANCEL that reaches the manager before its LOAD or EXPAND is reported as cancelled.
        Audio270034_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder("id", null).build());
        for (String action : new String[]{"LOAD", "EXPAND"}) {
            Intent load = new Intent(Audio270034_PlaylistManager.ACTION_LOAD.replace("LOAD", action));
            load.putExtra(Audio270034_PlaylistManager.EXTRA_FILENAME, "absent.json");
            // Built without an intent; ACTION_CANCEL goes through onStartCommand, and only then is
            // the load or expand handled, giving CANCELLED_LOADING and then CANCELLED_EXPANDING.
            ServiceController<Audio270034_PlaylistManager> c = Robolectric.buildService(Audio270034_PlaylistManager.class).create();
            c.get().onStartCommand(new Intent(Audio270034_PlaylistManager.ACTION_CANCEL), 0, 1);
            c.get().onHandleIntent(load);
            c.destroy();
        }
        List<String> sent = managerBroadcasts();
        assertEquals("ERROR/CANCELLED_LOADING", sent.get(0));
        assertEquals("ERROR/CANCELLED_EXPANDING", sent.get(1));
    }

    /**
     * A builder cancelled before build returns null and still reports active, while an uncancelled
     * one builds one track and is then inactive. Loading a missing file throws
     * FileNotFoundException and leaves the file object inactive.
     */
    @Test
    public void cancelledReadAndBuildStayActive() throws Exception {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("id", null);
        b.cancel();
        assertNull(b.withTracks(new String[]{"a"}, new String[]{"A"}, new String[]{""}, new String[]{"FILE"}).build());
        assertTrue(b.isActive());
        Playlist.PlaylistBuilder done = new Playlist.PlaylistBuilder("id", null);
        assertEquals(1, done.withTracks(new String[]{"a"}, new String[]{"A"}, new String[]{""}, new String[]{"FILE"}).build().size());
        assertFalse(done.isActive());
        Playlist.PlaylistFile failed = new Playlist.PlaylistFile();
        try {
            failed.load(host.app, "absent.json");
        }
        catch (java.io.FileNotFoundException expected) {
            assertFalse(failed.isActive());
        }
    }

    /**
     * Stopping alone saves; restarting loads the file and saves it again.
     */
    @Test
    public void stopSavesAndRestartReloads() {
        ActivityController<Audio270034> c = host.launch();
        managerBroadcasts();
        c.pause().stop();
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), managerBroadcasts());
        c.restart().start().resume();
        host.run();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerBroadcasts());
    }

    /**
     * Selecting index 2 shows "Swarm"; the saved state holds that text and the expandable flag,
     * and after recreation the title, the 4 rows and currentTrack 2 in the activity's preferences
     * are all still there.
     */
    @Test
    public void recreationKeepsTheListAndTheSavedKeys() {
        ActivityController<Audio270034> c = host.launch();
        c.get().onItemSelected(2);
        host.run();
        String title = ((TextView) c.get().findViewById(R.id.track_title)).getText().toString();
        assertEquals("Swarm", title);
        Bundle state = new Bundle();
        c.saveInstanceState(state);
        assertEquals("Swarm", state.getString("StatusText"));
        assertTrue(state.getBoolean("PlaylistIsExpandable"));
        c.recreate();
        host.run();
        Audio270034 b = c.get();
        assertEquals("Swarm", ((TextView) b.findViewById(R.id.track_title)).getText().toString());
        assertEquals(4, rows(b));
        assertEquals(2, b.getPreferences(0).getInt("currentTrack", -1));
    }

    /**
     * With shuffle order [2, 0, 1]: automatic next from 2 gives 0, and previous returns to 2; from
     * 1, the last entry in the order, automatic next returns false, while manual next wraps to 2,
     * the first.
     */
    @Test
    public void shuffledStepsFollowTheShuffleOrderAndWrapWhenManual() {
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("id", null);
        b.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist p = b.withTracks(new String[]{"a", "b", "c"}, new String[0], new String[0], new String[0]).build();
        // Replaces whatever order the build produced, so the steps below are known.
        p.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        p.setCurrentIndex(2);
        assertTrue(p.next(Playlist.Trigger.AUTOMATIC));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        p.setCurrentIndex(1);
        assertFalse(p.next(Playlist.Trigger.AUTOMATIC));
        assertTrue(p.next(Playlist.Trigger.MANUAL));
        assertEquals(2, p.getCurrentIndex());
    }
}
