/*
 * Launches the main screen under Robolectric and prints the toolbar title, each track row's title
 * and description, the player's track title and times, and whether play or pause is showing. It
 * then checks that the toolbar title and the row titles match the app's string resources. Rows are
 * read by driving the list's adapter directly instead of relying on laid-out children.
 */
package com.lanvirel.mosquitoringtones.sounds;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, the host, and prints what the screen shows (the README's
 * start command runs this class alone).
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void showsTheScreen() {
        Audio270034 a = new Host().launch().get();
        String title = a.getSupportActionBar().getTitle().toString();
        System.out.println("Toolbar: " + title);
        RecyclerView list = a.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Creating and binding a holder for each position reads every row, even ones the list
            // has not laid out. View type 0 is passed for all rows.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            View row = holder.itemView;
            String text = ((TextView) row.findViewById(R.id.item_title)).getText().toString();
            rows.add(text);
            System.out.println("Row " + (i + 1) + ": " + text + " - "
                    + ((TextView) row.findViewById(R.id.item_description)).getText());
        }
        System.out.println("Track: " + ((TextView) a.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) a.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) a.findViewById(R.id.time_total)).getText());
        // When the play view is visible the screen is showing play; in any other visibility state
        // it is reported as pause.
        System.out.println("Shows: " + (a.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause"));
        assertEquals(a.getString(R.string.Audio270034_activity_title), title);
        // Rows must equal the whole title array in order, so an extra, missing or reordered row
        // fails.
        assertEquals(Arrays.asList(a.getResources().getStringArray(R.array.Audio270034_track_titles)), rows);
    }
}
