package com.lanvirel.mosquitoringtones.sounds;

import android.content.Context;

/**
 * Titles of the activities listed in activity_000_classes, at the same index in
 * activity_000_titles.
 */
public class ActivityTitles {

    /**
     * "" when the index is outside the list.
     */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index < 0 || index >= titles.length) {
            return "";
        }
        return titles[index];
    }
}
