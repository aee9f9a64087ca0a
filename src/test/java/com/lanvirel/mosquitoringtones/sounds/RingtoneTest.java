/*
 * Checks setting a track as the default ringtone, notification or alarm sound from a row's
 * long-press menu, including the write-settings and storage prompts that come first, the refusals,
 * and both share actions. launch fixes the write-settings app op, the storage state and the
 * storage permission before starting the activity. item builds a row's context menu and picks an
 * entry by group: groups 1 to 3 map to index group - 1 of TYPES, DIRECTORIES and FLAGS, and group
 * 4 shares. Results are read from the copied file in public external storage, the recorded
 * media-store inserts, RingtoneManager's default URI and the last broadcast.
 */
package com.lanvirel.mosquitoringtones.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * TYPES, DIRECTORIES and FLAGS are parallel arrays: index 0 is the ringtone, 1 the
     * notification and 2 the alarm, matching menu groups 1, 2 and 3.
     */
    private static final int[] TYPES = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
    private static final String[] DIRECTORIES = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    private static final String[] FLAGS = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Set by launch; every helper below reads it.
     */
    private Audio270034 a;

    /**
     * Settings may be written or not; storage mounted; the storage permission granted or not. The
     * media store is left without a provider, so its inserts are recorded: Robolectric's fake one
     * refuses the DATA column.
     */
    private void launch(boolean canWrite, boolean granted) {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        // MODE_ERRORED leaves settings unwritable, so the write-settings prompt comes before
        // anything else.
        shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), canWrite ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (granted) {
            shadowOf(app).grantPermissions(PERMISSION);
        }
        a = host.launch().get();
    }

    /**
     * Reaches the adapter's own Playlist, so a test can replace a track in place before opening
     * that row's menu.
     */
    private Playlist playlist() {
        return ((PlaylistAdapter)((RecyclerView)a.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    /** The row's long-press menu item of that group, or null. */
    private MenuItem item(int position, int group) {
        // The row's context-menu listener fills this concrete menu; the first item of the group is
        // returned, or null when the row's menu leaves that group out.
        ContextMenuBuilder menu = new ContextMenuBuilder(a);
        Host.row(a, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    /**
     * Compares the latest dialog's message with the given string resource, presses the positive
     * button and lets the follow-up work run.
     */
    private AlertDialog clickOk(int message) {
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals(a.getString(message), ((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        return dialog;
    }

    /**
     * The last broadcast must carry CATEGORY_DEFAULT; with nothing recorded, get(-1) throws and
     * the test fails.
     */
    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertTrue(last.hasCategory(Intent.CATEGORY_DEFAULT));
        return last.getAction();
    }

    /**
     * For track 1, each group copies the asset byte for byte into the matching public directory,
     * using the track's uri as the file name. It inserts a media-store row for that path with the
     * title, audio/ogg and only the matching flag set, makes that row the default for the type,
     * and broadcasts BROADCAST_RINGTONE_SET.
     */
    @Test
    public void setsEachTypeAsTheDefaultFromTheLongPressMenu() throws Exception {
        launch(true, true);
        AudioItem track = playlist().getItem(1);
        byte[] sound;
        InputStream in = a.getAssets().open(track.uri);
        try {
            sound = in.readAllBytes();
        } finally {
            in.close();
        }
        for (int group = 1; group <= 3; group++) {
            assertTrue(a.onContextItemSelected(item(1, group)));
            host.run();
            File copy = new File(Environment.getExternalStoragePublicDirectory(DIRECTORIES[group - 1]), track.uri);
            assertArrayEquals(sound, Files.readAllBytes(copy.toPath()));
            List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
            ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
            ContentValues values = insert.getContentValues();
            assertEquals(copy.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(track.title, values.getAsString(MediaStore.MediaColumns.TITLE));
            assertEquals("audio/ogg", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            for (int f = 0; f < 3; f++) {
                // For group 2, for example, the expected flags are false, true, false.
                assertEquals(f == group - 1, values.getAsBoolean(FLAGS[f]));
            }
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(a, TYPES[group - 1]);
            // The default URI is the inserted URI plus one more path segment, so cutting off the
            // last segment has to give the insert URI back.
            assertEquals(insert.getUri(), Uri.parse(uri.toString().substring(0, uri.toString().lastIndexOf('/'))));
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, lastBroadcast());
        }
    }

    @Test
    public void setsARemoteFileFromItsServer() throws Exception {
        // Local server on a free port that answers every path with the path itself, so the copied
        // file's bytes show which URL was fetched.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.sendResponseHeaders(200, 0);
            x.getResponseBody().write(x.getRequestURI().getPath().getBytes());
            x.close();
        });
        server.start();
        try {
            launch(true, true);
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/buzz.mp3";
            // Track 0 becomes a remote file; group 2 sets it as the notification sound, saved
            // under the URL's last segment, "buzz.mp3".
            playlist().tracks.set(0, new AudioItem(url, "Buzz", "", AudioItem.Type.REMOTE_FILE));
            a.onContextItemSelected(item(0, 2));
            // Kept inside try so the download finishes before the server is stopped.
            host.run();
        } finally {
            server.stop(0);
        }
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "buzz.mp3");
        assertArrayEquals("/sounds/buzz.mp3".getBytes(), Files.readAllBytes(copy.toPath()));
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(app.getContentResolver()).getInsertStatements();
        assertEquals(copy.getAbsolutePath(), inserts.get(inserts.size() - 1).getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION).toString()
                .startsWith(inserts.get(inserts.size() - 1).getUri().toString()));
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, lastBroadcast());
    }

    /**
     * Without write-settings or storage permission, the first dialog's OK starts
     * ACTION_MANAGE_WRITE_SETTINGS for this package, for a result. Once the op is allowed and
     * RESULT_OK is delivered, the storage dialog appears, and its OK requests the permission.
     * Granting it completes the copy and the broadcast.
     */
    @Test
    public void writeSettingsScreenAndRationaleComeFirst() {
        launch(false, false);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(PERMISSION, true);
        assertTrue(a.onContextItemSelected(item(0, 2)));
        host.run();
        clickOk(R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

        shadowOf((AppOpsManager)app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(a).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        host.run();
        clickOk(R.string.file_save_permission_request);
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{PERMISSION}, request.requestedPermissions);

        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        host.run();
        String uri = playlist().getItem(0).uri;
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), uri).isFile());
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, lastBroadcast());
    }

    /**
     * Denying storage ends the request: no service is started and nothing is inserted.
     */
    @Test
    public void denialEndsTheRequest() {
        launch(true, false);
        assertTrue(a.onContextItemSelected(item(0, 3)));
        host.run();
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
    }

    /**
     * Removed storage is refused with a toast naming the sound type, and a live stream cannot
     * become an alarm sound. None of the refusals starts a service.
     */
    @Test
    public void refusalsToast() {
        launch(true, true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        a.onContextItemSelected(item(0, 2));
        assertEquals(a.getString(R.string.unable_to_set_no_external_storage, a.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager)a.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone radio the ringtone entry is left out, so a hand-built group 1 item is
        // passed to reach the toast about wifi.
        assertNull(item(0, 1));
        a.onContextItemSelected(new ContextMenuBuilder(a).add(1, 0, 0, ""));
        assertEquals(a.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

        playlist().tracks.set(0, new AudioItem("http://127.0.0.1:9/live", "Live", "", AudioItem.Type.LIVE_STREAM));
        a.onContextItemSelected(item(0, 3));
        assertEquals(a.getString(R.string.unable_to_set_live_stream, a.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /**
     * A FILE item whose asset does not exist ends in BROADCAST_ERROR and leaves the alarm default
     * as it was.
     */
    @Test
    public void missingAssetBroadcastsErrorAndKeepsTheDefault() {
        launch(true, true);
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM);
        playlist().tracks.set(0, new AudioItem("missing.ogg", "Missing", "", AudioItem.Type.FILE));
        a.onContextItemSelected(item(0, 3));
        host.run();
        assertEquals(SetRingtoneService.BROADCAST_ERROR, lastBroadcast());
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
    }

    /**
     * A row share sends "title (artist, year)" inside the listening_to text. The toolbar share
     * sends the activity title while nothing is selected, and the current track's bare title once
     * row 2 has been tapped.
     */
    @Test
    public void sharesTheRowAndTheMenuText() {
        launch(true, true);
        AudioItem track = playlist().getItem(2);
        track.artist = "A";
        track.year = "1999";
        assertTrue(a.onContextItemSelected(item(2, 4)));
        Intent row = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, row.getAction());
        assertEquals("text/plain", row.getType());
        assertEquals(a.getString(R.string.listening_to, track.title + " (A, 1999)"), row.getStringExtra(Intent.EXTRA_TEXT));

        MenuItem share = ((Toolbar)a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share);
        assertTrue(a.onOptionsItemSelected(share));
        Intent menu = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, menu.getAction());
        assertEquals("text/plain", menu.getType());
        assertEquals(a.getString(R.string.listening_to, a.getString(R.string.Audio270034_activity_title)), menu.getStringExtra(Intent.EXTRA_TEXT));

        Host.row(a, 2).performClick();
        host.run();
        assertTrue(a.onOptionsItemSelected(share));
        assertEquals(a.getString(R.string.listening_to, track.title),
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * With no track selected, goto_current_track answers with the no_current_track toast.
     */
    @Test
    public void gotoCurrentTrackToasts() {
        launch(true, true);
        MenuItem item = ((Toolbar)a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.goto_current_track);
        assertTrue(a.onOptionsItemSelected(item));
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }
}
