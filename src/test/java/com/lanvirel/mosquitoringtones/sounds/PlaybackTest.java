/*
 * Drives the screen's player controls under Robolectric and checks that the bound AudioService and
 * the visible controls agree after each action. launchAndTap starts the activity through the
 * shared Host, caches the activity and its track titles in fields, optionally taps a row and
 * returns the service, so it has to run first in each test. click, menu and advance act on that
 * cached activity and call host.run() before any assertion reads it. advance moves the main
 * looper's clock, so track ends and the paused blinking can be reached in a few simulated seconds.
 */
package com.lanvirel.mosquitoringtones.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The player controls of the screen with the real AudioService bound; every sound lasts 3 s.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Shared-preferences file where the shuffle and repeat choices are read back under
     * "PLAYLIST_MODE" and "REPEAT_MODE".
     */
    private static final String PREFS = "com.lanvirel.mosquitoringtones.sounds.AudioActivity";
    private final Host host = new Host();
    /**
     * Set by launchAndTap and null before it; click, menu, text and shows all read the activity
     * field.
     */
    private Audio270034 a;
    private String[] titles;

    /**
     * A negative position launches without tapping a row, for tests that start from the idle
     * screen; the service is returned only after host.run() has handled the tap.
     */
    private AudioService launchAndTap(int position) {
        a = host.launch().get();
        titles = a.getResources().getStringArray(R.array.Audio270034_track_titles);
        if (position >= 0) {
            Host.row(a, position).performClick();
            host.run();
        }
        return host.audioService();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        host.run();
    }

    /**
     * Hands the toolbar's menu item straight to onOptionsItemSelected instead of opening the
     * overflow and clicking.
     */
    private void menu(int id) {
        Menu m = ((Toolbar)a.findViewById(R.id.toolbar)).getMenu();
        a.onOptionsItemSelected(m.findItem(id));
        host.run();
    }

    /**
     * idleFor advances the main looper's clock by ms and runs what falls due, such as the end of a
     * 3000 ms track after 3100 ms.
     */
    private void advance(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    private String text(int id) {
        return ((TextView)a.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * The seek bar's maximum is the track length in ms, and 3000 ms is shown as "0:03"; while
     * playing, pause is shown in place of play.
     */
    @Test
    public void tappedRowPlaysAndControlsFollow() {
        AudioService s = launchAndTap(1);
        assertTrue(s.isPlaying());
        assertEquals(titles[1], s.getCurrentItem().title);
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals(3000, ((SeekBar)a.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
    }

    /**
     * After pausing at 1000 ms the current-time label hides 500 ms later and shows again after
     * another 500, and resuming continues from at least 1000 ms. The stop menu item clears the
     * title, resets the time to "0:00" and records Stopped in the playlist as well as the service.
     */
    @Test
    public void pauseBlinksPlayResumesStopMenuStops() {
        AudioService s = launchAndTap(0);
        advance(1000);
        click(R.id.pause);
        assertTrue(s.isPaused());
        assertTrue(shows(R.id.play));
        advance(500);
        assertFalse(shows(R.id.time_current));
        advance(500);
        assertTrue(shows(R.id.time_current));
        click(R.id.play);
        assertTrue(s.isPlaying());
        assertTrue(s.getPosition() >= 1000);
        assertTrue(shows(R.id.pause));
        menu(R.id.stop);
        assertTrue(s.isStopped());
        assertEquals(AudioService.State.Stopped, s.getPlaylist().playerState);
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shows(R.id.play));
    }

    /**
     * From index 0, next gives 1; two previous steps go from 1 to 0 and then to index 3, and
     * playback continues throughout.
     */
    @Test
    public void nextAndPreviousMoveTheService() {
        AudioService s = launchAndTap(0);
        click(R.id.next);
        assertEquals(titles[1], s.getCurrentItem().title);
        assertEquals(titles[1], text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(titles[3], s.getCurrentItem().title);
        assertTrue(s.isPlaying());
    }

    /**
     * Calls the listener directly with fromUser true, as a drag would; 2000 ms moves the service,
     * the bar and the label ("0:02") together.
     */
    @Test
    public void draggingTheSeekBarSeeks() {
        AudioService s = launchAndTap(0);
        SeekBar bar = a.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.run();
        assertEquals(2000, s.getPosition());
        assertEquals(2000, bar.getProgress());
        assertEquals("0:02", text(R.id.time_current));
    }

    /**
     * With repeat off, starting at index 2: 3100 ms passes the end, so index 3 plays; another 3100
     * ms ends index 3, the service stops and the current index stays 3 instead of wrapping.
     */
    @Test
    public void repeatOffPlaysOnAndStopsAfterTheLast() {
        AudioService s = launchAndTap(2);
        advance(3100);
        assertEquals(titles[3], text(R.id.track_title));
        assertTrue(s.isPlaying());
        advance(3100);
        assertTrue(s.isStopped());
        assertEquals(3, s.getPlaylist().getCurrentIndex());
        assertTrue(shows(R.id.play));
    }

    /**
     * One press of the repeat indicator selects ONE_TRACK, so when the track ends the same title
     * starts again from near zero.
     */
    @Test
    public void repeatOneTrackPlaysItAgain() {
        AudioService s = launchAndTap(1);
        click(R.id.indicator_repeat);
        advance(3100);
        assertTrue(s.isPlaying());
        assertEquals(titles[1], s.getCurrentItem().title);
        assertTrue(s.getPosition() < 1000);
    }

    /**
     * With repeat all, two track ends from index 2 go to 3 and then back to 0.
     */
    @Test
    public void repeatAllWrapsAfterTheLast() {
        AudioService s = launchAndTap(2);
        menu(R.id.repeat_mode_all);
        advance(3100);
        advance(3100);
        assertTrue(s.isPlaying());
        assertEquals(titles[0], text(R.id.track_title));
    }

    /**
     * The order is read after the indicator press and before any tap; starting at its first entry
     * and letting one track end lands on its second entry with the list unchanged, so playing does
     * not reshuffle it.
     */
    @Test
    public void shuffleGivesTheServiceTheSameOrder() {
        AudioService s = launchAndTap(-1);
        click(R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", a.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.getShuffleMode());
        List<Integer> order = s.getPlaylist().shuffleOrder;
        Host.row(a, order.get(0)).performClick();
        host.run();
        advance(3100);
        assertEquals(order, s.getPlaylist().shuffleOrder);
        assertEquals(order.get(1), Integer.valueOf(s.getPlaylist().getCurrentIndex()));
        assertEquals(titles[order.get(1)], text(R.id.track_title));
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, s.getShuffleMode());
    }

    /**
     * Presses cycle OFF, ONE_TRACK, ALL, OFF with a toast each; onPrepareOptionsMenu is called by
     * hand so the menu's checked item reflects ALL.
     */
    @Test
    public void repeatIndicatorCyclesWithToastsAndMenuShowsIt() {
        AudioService s = launchAndTap(-1);
        click(R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        Menu m = ((Toolbar)a.findViewById(R.id.toolbar)).getMenu();
        a.onPrepareOptionsMenu(m);
        assertTrue(m.findItem(R.id.repeat_mode_all).isChecked());
        click(R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, s.getRepeatMode());
        assertEquals("OFF", a.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
    }

    @Test
    public void failedStartIsRetriedThenStopsWithTheError() {
        // Keeps the shadow of each MediaPlayer as it is created, so the newest one can be made to
        // fail.
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, -1));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AudioService s = launchAndTap(2);
        // Three times, while the service is still preparing, the newest player reports
        // MEDIA_ERROR_UNKNOWN; the first two errors each bring a new player and the third stops
        // the service, giving three players in all and the unable_to_play text naming the track.
        for (int i = 0; i < 3; i++) {
            assertEquals(AudioService.State.Preparing, s.getState());
            players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
        host.run();
        assertEquals(3, players.size());
        assertTrue(s.isStopped());
        assertEquals(a.getString(R.string.unable_to_play, titles[2]), text(R.id.track_title));
    }

    @Test
    public void refusedSourceStopsWithTheError() {
        // A null MediaInfo makes the source unusable, so the service is already stopped when
        // launchAndTap returns, with the same error text in the title.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        AudioService s = launchAndTap(1);
        assertTrue(s.isStopped());
        assertEquals(a.getString(R.string.unable_to_play, titles[1]), text(R.id.track_title));
    }
}
