/*
 * Reads the player type from the default shared preferences, falling back to STREAM when nothing
 * is stored.
 */
package com.lanvirel.mosquitoringtones.sounds;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player settings kept in the default shared preferences.
 */
public final class PodcastPreferences {
    private static final String PLAYER_TYPE_KEY = "player_type";

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name());
        // The stored string must match an enum constant name exactly; any other value makes
        // valueOf throw IllegalArgumentException.
        return PlayerType.valueOf(name);
    }
}
