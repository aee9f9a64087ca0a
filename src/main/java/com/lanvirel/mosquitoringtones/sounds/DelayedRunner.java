package com.lanvirel.mosquitoringtones.sounds;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread every delayMillis while running is true. The owner posts
 * task once and sets running; clearing running (and removing task) ends the repetition.
 */
public final class DelayedRunner {
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable task;
    boolean running = false;
    long delayMillis = 500L;

    DelayedRunner(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                runnable.run();
                if (running) {
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }
}
