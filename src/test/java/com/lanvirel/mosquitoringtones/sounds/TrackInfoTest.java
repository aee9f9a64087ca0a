/*
 * Checks the track info dialog for bundled assets, remote files and live streams. Tags come from
 * Robolectric's MediaMetadataRetriever shadow. A JDK HttpServer on a loopback port serves the
 * stream status page at /7.html and counts its hits. Some tests write a saved playlist of server
 * URLs before launching so the screen lists those tracks. Each test long-presses a row, clicks the
 * first context item, lets queued work run, and then reads the visible text views of the latest
 * dialog.
 */
package com.lanvirel.mosquitoringtones.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    /**
     * Set only by launchWithServer; asset-only tests leave it null, so teardown checks for null
     * first.
     */
    private HttpServer server;
    /**
     * Counts requests to the status page, so a test can prove a failed stream is not fetched
     * again.
     */
    private final AtomicInteger statusFetches = new AtomicInteger();
    private final Host host = new Host();
    private Audio270034 screen;

    @After
    public void stopServer() {
        if (server != null) {
            // A zero delay closes the listener without waiting for open exchanges to finish.
            server.stop(0);
        }
    }

    /**
     * Long-press the row and pick "Track info" from its context menu, then let the fetch finish.
     */
    private void trackInfo(int position) {
        // The long press must open the context menu as the latest dialog, and item 0 is checked to
        // be the track info entry before it is clicked.
        assertTrue(Host.row(screen, position).performLongClick());
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getAdapter().getItem(0).toString());
        shadowOf(menu).performItemClick(0);
        host.run();
    }

    private View infoView() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // Fails if the fetch is still in progress or the info dialog has been dismissed, because
        // either way the latest dialog is not a showing, non-progress dialog.
        assertTrue(latest.isShowing() && !(latest instanceof ProgressDialog));
        return latest.findViewById(R.id.scrollview);
    }

    private String shown(int id) {
        TextView view = (TextView) infoView().findViewById(id);
        // Hidden views give null, so tests use assertNull to prove a section was hidden rather
        // than merely empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private boolean progressWasShown() {
        // Scans every dialog shown during the test, because by now the info dialog has replaced
        // the progress dialog as the latest one.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof ProgressDialog) {
                return true;
            }
        }
        return false;
    }

    /**
     * A saved playlist of a remote file and a live stream on a local server whose status page
     * answers with the given code and body.
     */
    private String[] launchWithServer(final int code, final String page) throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the base URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            statusFetches.incrementAndGet();
            byte[] body = page.getBytes("UTF-8");
            // An empty page gives length 0, which HttpServer treats as chunked transfer; closing
            // the stream ends it with no bytes. The body is sent even with an error status.
            exchange.sendResponseHeaders(code, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Index 0 is the remote file and index 1 the live stream, matching the row positions the
        // tests press.
        String[] uris = {base + "/tone.mp3", base + "/stream"};
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder("Audio270034/playlist_753223_667721_270034", null);
        b.setTracks(uris, new String[]{"Remote tone", "Night radio"}, new String[]{"A remote file", "A live stream"},
                new String[]{"REMOTE_FILE", "LIVE_STREAM"});
        Context app = host.app;
        // Writing this file before launch makes the screen list these two tracks instead of the
        // bundled ones, as the row assertions expect.
        DataOutputStream out = new DataOutputStream(app.openFileOutput("Audio270034_playlist.json", Context.MODE_PRIVATE));
        new Playlist.PlaylistFile(b.build()).write(out);
        out.close();
        screen = host.launch().get();
        return uris;
    }

    @Test
    public void assetShowsItsTagsAndHidesEmptySections() throws Exception {
        screen = host.launch().get();
        // Keys each asset descriptor by its offset, so the source built below matches the one the
        // app builds when it opens the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        String file = screen.getResources().getStringArray(R.array.Audio270034_track_files)[1];
        AssetFileDescriptor afd = screen.getAssets().openFd(file);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Hum");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Lab");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");

        trackInfo(1);

        assertTrue(progressWasShown());
        assertEquals("Hum", shown(R.id.title_text));
        assertEquals("Lab", shown(R.id.artist_text));
        // No album tag was seeded, so both the album text and its heading are hidden.
        assertNull(shown(R.id.album_text));
        assertEquals(View.GONE, infoView().findViewById(R.id.album_heading).getVisibility());
        assertEquals("2021", shown(R.id.year_text));
        // An asset has no status page, so the stream section stays hidden.
        assertNull(shown(R.id.shoutcast_text));
        assertEquals(screen.getResources().getStringArray(R.array.Audio270034_track_descriptions)[1],
                shown(R.id.description_text));
    }

    @Test
    public void restoredWhileThePlaylistLoadsStillFetchesAnAssetsInfo() {
        ActivityController<Audio270034> c = host.launch();
        screen = c.get();
        List<Runnable> held = new ArrayList<>();
        // Holds the fetch task so it cannot run before the activity is destroyed and recreated.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        assertTrue(Host.row(screen, 1).performLongClick());
        shadowOf(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        Bundle state = new Bundle();
        c.saveInstanceState(state);
        c.pause().stop().destroy();
        // The platform keeps the showing progress dialog in the state; the shadow does not.
        Bundle dialogs = new Bundle();
        // Records one managed dialog with id 3 and an empty state, so the recreated activity goes
        // through dialog restoration.
        dialogs.putIntArray("android:savedDialogIds", new int[]{3});
        dialogs.putBundle("android:dialog_3", new Bundle());
        state.putBundle("android:savedDialogs", dialogs);
        screen = Robolectric.buildActivity(Audio270034.class).setup(state).get();
        // The held fetch runs only after recreation, so its result must still reach the new
        // activity. With no tags seeded, the title falls back to the track title.
        held.forEach(Runnable::run);
        host.run();
        assertEquals(screen.getResources().getStringArray(R.array.Audio270034_track_titles)[1], shown(R.id.title_text));
    }

    @Test
    public void remoteFileWithoutTitleTagShowsTheItemTitle() throws Exception {
        String[] uris = launchWithServer(200, "");
        // Only an album tag is seeded, keyed by the remote URI.
        ShadowMediaMetadataRetriever.addMetadata(uris[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");

        trackInfo(0);

        assertEquals("Remote tone", shown(R.id.title_text));
        assertEquals("Tones", shown(R.id.album_text));
        assertNull(shown(R.id.artist_text));
        assertEquals("A remote file", shown(R.id.description_text));
    }

    @Test
    public void streamShowsStatusListenersBitrateAndSong() throws Exception {
        // Worked example: the first field, 12, and the fifth, 9, fill the current listeners line,
        // while 40, 100 and 128 fill the peak, max and bitrate lines. The second field is 1 and
        // the status reads online. Everything after the sixth comma, commas included, is the song,
        // with &amp; decoded.
        launchWithServer(200, "<html><body>12,1,40,100,9,128,Song, part two &amp; more</body></html>");

        trackInfo(1);

        // Lines are joined with the platform line separator, so the expected strings use it too.
        String eol = System.getProperty("line.separator");
        // The title is the item title, a blank line, and then the song.
        assertEquals("Night radio" + eol + eol + "Song, part two & more", shown(R.id.title_text));
        assertEquals(screen.getString(R.string.metadata_status_online) + eol
                + screen.getString(R.string.metadata_current_listeners, 12, 9) + eol
                + screen.getString(R.string.metadata_peak_listeners, 40) + eol
                + screen.getString(R.string.metadata_max_listeners, 100) + eol
                + screen.getString(R.string.metadata_bitrate, 128), shown(R.id.shoutcast_text));
        assertNull(shown(R.id.year_text));
    }

    @Test
    public void failedStreamToastsAndIsNotFetchedAgain() throws Exception {
        // The body is valid but the status is 500, so the fetch fails.
        launchWithServer(500, "<html><body>12,1,40,100,9,128,Song</body></html>");

        trackInfo(1);

        assertEquals(screen.getString(R.string.unable_to_load_metadata), ShadowToast.getTextOfLatestToast());
        assertEquals(1, statusFetches.get());

        trackInfo(1);

        // Picking the stream again makes no new request. The dialog falls back to the item title
        // and hides the stream section.
        assertEquals(1, statusFetches.get());
        assertEquals("Night radio", shown(R.id.title_text));
        assertNull(shown(R.id.shoutcast_text));
    }
}
