/*
 * Checks the screen as first shown, along with a few presentation helpers. It covers the title,
 * one row per entry of the title and description arrays, the presence of the player controls and
 * ad area, the theme colours, current-row marking, the long-press menu, the refresh spinner,
 * ActivityTitles and ThemeChecker. launch drops its Host, so tests that need host.run() create and
 * keep their own.
 */
package com.lanvirel.mosquitoringtones.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    /**
     * The Host is dropped once the activity is up; where queued work has to run, a test keeps its
     * own Host instead.
     */
    private Audio270034 launch() {
        ActivityController<Audio270034> c = new Host().launch();
        return c.get();
    }

    private static String text(View v, int id) {
        return ((TextView)v.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTitleRowsControlsThemeColoursAndAdArea() {
        Audio270034 a = launch();
        assertEquals(a.getString(R.string.Audio270034_activity_title), a.getSupportActionBar().getTitle().toString());
        String[] titles = a.getResources().getStringArray(R.array.Audio270034_track_titles);
        String[] descriptions = a.getResources().getStringArray(R.array.Audio270034_track_descriptions);
        assertEquals(titles.length, ((RecyclerView)a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], text(Host.row(a, i), R.id.item_title));
            assertEquals(descriptions[i], text(Host.row(a, i), R.id.item_description));
        }
        int[] controls = {R.id.track_title, R.id.seekbar, R.id.time_current, R.id.time_total, R.id.prev,
                R.id.play, R.id.pause, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.contentAdLayout};
        for (int id : controls) {
            assertNotNull(a.findViewById(id));
        }
        // The toolbar theme is a dark overlay: white text; the indicators white at the theme's
        // disabledAlpha (0.26, 0x42).
        assertEquals(0xFFFFFFFF, ((TextView)a.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(new PorterDuffColorFilter(0x42FFFFFF, PorterDuff.Mode.SRC_IN),
                ((ImageView)a.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // The control strip's background is a plain colour equal to the theme's colorPrimary.
        assertEquals(ThemeAttributes.getColor(a, R.attr.colorPrimary),
                ((ColorDrawable)a.findViewById(R.id.music_controls).getBackground()).getColor());
    }

    /**
     * After a tap, the current row's title is bold on a colorControlHighlight background, while
     * other rows stay normal on a transparent one.
     */
    @Test
    public void tappedRowIsMarkedCurrent() {
        Host host = new Host();
        Audio270034 a = host.launch().get();
        Host.row(a, 1).performClick();
        host.run();
        View current = Host.row(a, 1);
        View other = Host.row(a, 0);
        assertEquals(Typeface.BOLD, ((TextView)current.findViewById(R.id.item_title)).getTypeface().getStyle());
        assertEquals(Typeface.NORMAL, ((TextView)other.findViewById(R.id.item_title)).getTypeface().getStyle());
        assertEquals(ThemeAttributes.getColor(a, R.attr.colorControlHighlight), ((ColorDrawable)current.getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable)other.getBackground()).getColor());
    }

    /**
     * A long press opens a dialog titled with the track's title; its five items come in group
     * order 6, 1, 2, 3, 4, and each carries the row position, 2, as its item id.
     */
    @Test
    public void longPressBuildsTheRowsContextMenu() {
        Audio270034 a = launch();
        assertTrue(Host.row(a, 2).performLongClick());
        AlertDialog menu = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals(a.getResources().getStringArray(R.array.Audio270034_track_titles)[2], shadowOf(menu).getTitle().toString());
        ListAdapter items = menu.getListView().getAdapter();
        int[] groups = {6, 1, 2, 3, 4};
        assertEquals(groups.length, items.getCount());
        for (int i = 0; i < groups.length; i++) {
            MenuItem item = (MenuItem)items.getItem(i);
            assertEquals(groups[i], item.getGroupId());
            assertEquals(2, item.getItemId());
        }
    }

    /**
     * Selecting refresh swaps in a ProgressBar as the action view; once host.run() lets the
     * expansion finish, the action view is removed.
     */
    @Test
    public void refreshShowsSpinnerUntilExpanded() {
        Host host = new Host();
        Audio270034 a = host.launch().get();
        Toolbar toolbar = (Toolbar)a.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        assertTrue(a.onOptionsItemSelected(refresh));
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        host.run();
        assertNull(refresh.getActionView());
    }

    /**
     * Only activityClassIndex yields a title; -1 and 1 both give the empty string.
     */
    @Test
    public void titleOfAnIndexOutsideTheListIsEmpty() {
        Audio270034 a = launch();
        assertEquals(a.getString(R.string.Audio270034_activity_title), ActivityTitles.getTitle(a, a.activityClassIndex));
        assertEquals("", ActivityTitles.getTitle(a, -1));
        assertEquals("", ActivityTitles.getTitle(a, 1));
    }

    /**
     * isTheme with "material" is true for the app theme and false for the platform Holo theme.
     */
    @Test
    public void materialOnlyForThemesWithAPrimaryColour() {
        ThemeChecker checker = new ThemeChecker();
        assertTrue(checker.isTheme(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme), "material"));
        assertFalse(checker.isTheme(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), android.R.style.Theme_Holo), "material"));
    }
}
