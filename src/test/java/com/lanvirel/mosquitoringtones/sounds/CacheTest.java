/*
 * Robolectric tests drive the audio cache through the same intents the app sends and check its
 * files, statuses and broadcasts. A local HTTP server answers each path with that path's own
 * bytes, so a cached file's contents show which request filled it. Host holds the one cache
 * service and the one audio service, and its run method works the main looper and any started
 * services until both are idle. Most tests start a command with onStartCommand and then call
 * host.run before making their assertions.
 */
package com.lanvirel.mosquitoringtones.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.lanvirel.mosquitoringtones.sounds.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix shared by every action, extra and broadcast name built in these tests.
     */
    private static final String P = "com.lanvirel.mosquitoringtones.sounds.";
    /**
     * Bytes that differ from any echoed path, so a file rewritten with them shows whether a later
     * download replaced it.
     */
    private static final byte[] SOUND = "ID3 buzz".getBytes();
    /**
     * Counted down once the slow reply has flushed its first bytes, which means the download is in
     * progress.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    /**
     * Keeps the slow reply blocked until the test counts it down, for at most 5 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * One Accept header per request, so its size also counts the requests the server has received.
     */
    private final List<String> accepts = new ArrayList<>();
    private HttpServer server;
    private final Host host = new Host();
    private final AudioCacheService s = host.cacheService();

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, and url reads that port back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            accepts.add(x.getRequestHeaders().getFirst("Accept"));
            // Paths starting with /page are served as text/html whatever their extension, while
            // every other path is served as audio/mpeg.
            boolean html = x.getRequestURI().getPath().startsWith("/page");
            x.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
            // Length 0 sends the body chunked, so the slow reply can flush part of it and stall.
            x.sendResponseHeaders(200, 0);
            try (OutputStream out = x.getResponseBody()) {
                // Each path answers its own bytes.
                out.write(x.getRequestURI().getPath().getBytes());
                // A slow path echoes its own path, flushes, signals started, waits for release and
                // then writes SOUND.
                if (x.getRequestURI().getPath().startsWith("/slow")) {
                    out.flush();
                    started.countDown();
                    release.await(5, TimeUnit.SECONDS);
                    out.write(SOUND);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * A cache command for one uri, carried in the FROM_URI extra.
     */
    private static Intent cache(String action, String uri) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri);
    }

    /**
     * Later matches overwrite earlier ones, so this returns the most recent broadcast with that
     * action, or null if there is none.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent i : host.shadowApp.getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                found = i;
            }
        }
        return found;
    }

    @Test
    public void downloadLandsInCacheWithStatusesThenIsAlreadyInCache() throws Exception {
        List<Status> seen = new ArrayList<>();
        s.setStatusListener((key, status) -> seen.add(status));
        // The %20 reaches the server decoded, so the body is "/sounds/buzz 1.mp3", and the cached
        // name ends in "_buzz_1.mp3", with the space turned into an underscore after a prefix.
        String uri = url("/sounds/buzz%201.mp3");
        s.onStartCommand(cache("DOWNLOAD", uri), 0, 1);
        host.run();
        assertEquals(Arrays.asList(Status.QUEUED, Status.DOWNLOADING, Status.DOWNLOADED), seen);
        File file = new File(s.getFilePath(uri));
        assertEquals(s.getCacheDirectory(), file.getParent());
        assertTrue(file.getName().endsWith("_buzz_1.mp3"));
        assertArrayEquals("/sounds/buzz 1.mp3".getBytes(), Files.readAllBytes(file.toPath()));
        assertEquals(Arrays.asList("audio/*"), accepts);
        assertEquals(uri, lastBroadcast(P + "AudioCache.broadcast.DOWNLOADING").getStringExtra(P + "extra.FROM_URI"));
        assertEquals(file.getPath(), lastBroadcast(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        // A second download of a cached uri makes no request, leaves the status READY and
        // broadcasts ALREADY_IN_CACHE with the same path.
        s.onStartCommand(cache("DOWNLOAD", uri), 0, 2);
        host.run();
        assertEquals(1, accepts.size());
        assertEquals(Status.READY, s.getStatus(uri));
        assertEquals(file.getPath(), lastBroadcast(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
        // The file is rewritten with SOUND so that the OVERWRITE download can be seen to restore
        // the server's bytes; that download is the second request.
        Files.write(file.toPath(), SOUND);
        s.onStartCommand(cache("DOWNLOAD", uri).putExtra(P + "extra.OVERWRITE", true), 0, 3);
        host.run();
        assertArrayEquals("/sounds/buzz 1.mp3".getBytes(), Files.readAllBytes(file.toPath()));
        // Same file name under another path: a third request writes a separate file, and the first
        // file keeps its own contents.
        String other = url("/other/buzz%201.mp3");
        s.onStartCommand(cache("DOWNLOAD", other), 0, 4);
        host.run();
        assertEquals(3, accepts.size());
        assertArrayEquals("/other/buzz 1.mp3".getBytes(), Files.readAllBytes(new File(s.getFilePath(other)).toPath()));
        assertArrayEquals("/sounds/buzz 1.mp3".getBytes(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void refusedMimeTypeEndsInError() {
        // The .mp3 name does not help, because the text/html content type is refused: the status
        // is ERROR, no file is left behind, and the message names the type.
        String uri = url("/page.mp3");
        s.onStartCommand(cache("DOWNLOAD", uri), 0, 1);
        host.run();
        assertEquals(Status.ERROR, s.getStatus(uri));
        assertFalse(new File(s.getFilePath(uri)).exists());
        Intent error = lastBroadcast(P + "AudioCache.broadcast.ERROR");
        assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void cancelStopsTheDownloadAndDeletesThePart() throws Exception {
        String uri = url("/slow.mp3");
        s.onStartCommand(cache("DOWNLOAD", uri), 0, 1);
        // The download intent is not passed to host.run; FileDownloader is built here so the test
        // controls when its queue runs.
        Intent download = host.shadowApp.getNextStartedService();
        ServiceController<FileDownloader> d = Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        // Waiting on started makes sure the cancel arrives while the transfer is blocked
        // mid-stream.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // CANCEL goes to the same FileDownloader instance, so it is queued behind the running
        // download.
        d.withIntent(new Intent(P + "FileDownloader.action.CANCEL").putExtra(P + "extra.FROM_URI", uri)).startCommand(0, 2);
        release.countDown();
        // IntentService keeps its looper in a private field, and idling that looper through
        // reflection runs the queued CANCEL once the reply is released.
        java.lang.reflect.Field f = IntentService.class.getDeclaredField("mServiceLooper");
        f.setAccessible(true);
        shadowOf((Looper)f.get(d.get())).idle();
        host.run();
        assertEquals(Status.CANCELLED, s.getStatus(uri));
        assertFalse(new File(s.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = url("/buzz.mp3");
        s.onStartCommand(cache("DOWNLOAD", uri), 0, 1);
        host.run();
        File file = new File(s.getFilePath(uri));
        assertTrue(file.exists());
        s.onStartCommand(cache("DELETE", uri), 0, 2);
        host.run();
        assertFalse(file.exists());
        assertFalse(s.isDownloaded(uri));
        assertEquals(file.getPath(), lastBroadcast(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
    }

    @Test
    public void savedCacheLoadsInANewService() {
        // Seeds a record directly so that SAVE_CACHE has something to write.
        s.setFilePath("http://a/b.mp3", "/x/b.mp3");
        s.setStatus("http://a/b.mp3", Status.DOWNLOADED);
        s.setDownloaded("http://a/b.mp3", true);
        s.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.FILENAME", "t.dat"), 0, 1);
        host.run();
        assertEquals("t.dat", lastBroadcast(P + "AudioCache.broadcast.SAVED").getStringExtra(P + "extra.FILENAME"));
        // A fresh instance, not Host's, proves the state comes back from the file rather than from
        // memory.
        AudioCacheService s2 = Robolectric.buildService(AudioCacheService.class).create().get();
        s2.onStartCommand(new Intent(P + "AudioCache.action.LOAD_CACHE").putExtra(P + "extra.FILENAME", "t.dat"), 0, 1);
        host.run();
        assertEquals("t.dat", s2.loadedFileName);
        assertTrue(s2.isDownloaded("http://a/b.mp3"));
        assertEquals(Status.DOWNLOADED, s2.getStatus("http://a/b.mp3"));
        assertEquals("/x/b.mp3", s2.getFilePath("http://a/b.mp3"));
    }

    private static Playlist playlist(Audio270034 a) {
        return ((PlaylistAdapter)((RecyclerView)a.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    @Test
    public void screenBindsCacheAndSyncMarksGoneFilesNotDownloaded() throws Exception {
        // Storage must be mounted for the screen's sync to check the cached files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<Audio270034> c = host.launch();
        // Launching the screen makes the shared cache service load the screen's own cache file.
        assertEquals("Audio270034_cache.dat", s.loadedFileName);
        Playlist p = playlist(c.get());
        String gone = p.getUri(0);
        String kept = p.getUri(1);
        File file = new File(s.getCacheDirectory(), "kept.mp3");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SOUND);
        for (String uri : new String[] {gone, kept}) {
            // uri == kept compares references, which works because both strings come from this
            // array; gone gets a path with no file behind it.
            s.setFilePath(uri, uri == kept ? file.getPath() : file.getPath() + ".gone");
            s.setStatus(uri, Status.DOWNLOADED);
            s.setDownloaded(uri, true);
        }
        // Stopping and restarting the screen runs its sync again, which clears the downloaded flag
        // of any record whose file is missing.
        c.stop().restart();
        host.run();
        assertFalse(s.isDownloaded(gone));
        assertTrue(s.isDownloaded(kept));
    }

    @Test
    public void contextItemsActThroughTheServices() {
        Audio270034 a = host.launch().get();
        AudioItem item = playlist(a).getItem(0);
        // The first row becomes a remote file served by the local server, so the context items
        // download for real.
        item.uri = url("/buzz.mp3");
        item.type = AudioItem.Type.REMOTE_FILE;
        AudioService player = host.audioService();
        // Each select picks a context item by group id, with the row position as item id, then
        // runs the host; the assertions that follow show its effect.
        select(a, 12, 0);
        File file = new File(s.getFilePath(item.uri));
        assertTrue(file.exists());
        assertFalse(lastBroadcast(P + "AudioCache.broadcast.DOWNLOADED").getBooleanExtra(P + "extra.AUTOPLAY", true));
        assertTrue(player.isStopped());
        select(a, 19, 0);
        assertFalse(file.exists());
        select(a, 11, 0);
        assertTrue(file.exists());
        assertTrue(lastBroadcast(P + "AudioCache.broadcast.DOWNLOADED").getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertTrue(player.isPlaying());
        assertEquals(item.uri, player.getCurrentItem().uri);
        assertEquals(item.title, ((TextView)a.findViewById(R.id.track_title)).getText().toString());
        select(a, 17, 0);
        select(a, 11, 0);
        assertTrue(lastBroadcast(P + "AudioCache.broadcast.ALREADY_IN_CACHE").getBooleanExtra(P + "extra.AUTOPLAY", false));
        assertTrue(player.isPlaying());
        // Forcing DOWNLOADING makes the item send CANCEL, and it is chosen without host.run so the
        // started intent can still be read here.
        s.setStatus(item.uri, Status.DOWNLOADING);
        a.onContextItemSelected(new ContextMenuBuilder(a).add(13, 0, 0, ""));
        Intent cancel = host.shadowApp.getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        assertEquals(item.uri, cancel.getStringExtra(P + "extra.FROM_URI"));
        select(a, 14, 1);
        assertTrue(player.isPlaying());
        select(a, 16, 1);
        assertTrue(player.isPaused());
        select(a, 15, 1);
        // Advances the main looper by 1000 ms of fake time, so a playing track's position moves by
        // at least that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(player.getPosition() >= 1000);
        select(a, 18, 1);
        assertTrue(player.getPosition() < 100);
        select(a, 17, 1);
        assertTrue(player.isStopped());
    }

    /**
     * Fails unless the activity reports the item as handled, then runs everything it started.
     */
    private void select(Audio270034 a, int group, int track) {
        assertTrue(a.onContextItemSelected(new ContextMenuBuilder(a).add(group, track, 0, "")));
        host.run();
    }
}
