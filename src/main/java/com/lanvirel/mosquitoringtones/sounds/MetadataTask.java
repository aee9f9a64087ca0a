package com.lanvirel.mosquitoringtones.sounds;

import android.os.AsyncTask;

/**
 * Base of the track info fetches. The screen keeps the running one so that it can cancel it.
 * A task calls its result from the worker thread, and not at all once it is cancelled.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Void> {
}
