package com.lanvirel.mosquitoringtones.sounds;

/**
 * How the audio service plays a track; the app streams every track straight from its source.
 */
public enum PlayerType {
    STREAM
}
