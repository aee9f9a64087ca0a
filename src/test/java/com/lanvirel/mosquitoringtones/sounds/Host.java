package com.lanvirel.mosquitoringtones.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part under Robolectric: one real instance of each bound service, every started
 * service intent handed to a real instance (an IntentService is created, handles the intent on its
 * worker thread and is destroyed, as when its queue runs empty), a duration for each media data
 * source, and the main looper run until nothing is left.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowApplication shadowApp = shadowOf(app);
    private final ServiceController<AudioService> audio;
    private final ServiceController<AudioCacheService> cache;
    private int duration = 3000;
    private int startId;

    Host() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        bindable(audio, "com.lanvirel.mosquitoringtones.sounds.audio.action.START");
        bindable(audio, audio.get().getPlayAction());
        bindable(cache, "com.lanvirel.mosquitoringtones.sounds.AudioCache.action.START");
    }

    private void bindable(ServiceController<? extends Service> c, String action) {
        Service s = c.get();
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(action, null, app, s.getClass()),
                new ComponentName(app, s.getClass()), s.onBind(null));
    }

    AudioService audioService() {
        return audio.get();
    }

    AudioCacheService cacheService() {
        return cache.get();
    }

    void setDuration(int ms) {
        duration = ms;
    }

    ActivityController<Audio270034> launch() {
        ActivityController<Audio270034> c = Robolectric.buildActivity(Audio270034.class).setup();
        run();
        return c;
    }

    /**
     * Runs the main looper and the started services until neither has anything left.
     */
    void run() {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowApp.getNextStartedService();
            if (intent == null) {
                return;
            }
            start(intent);
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (cls == AudioService.class) {
                audio.get().onStartCommand(intent, 0, ++startId);
            }
            else if (cls == AudioCacheService.class) {
                cache.get().onStartCommand(intent, 0, ++startId);
            }
            else {
                ServiceController<? extends Service> c = Robolectric.buildService(cls, intent).create().startCommand(0, ++startId);
                if (c.get() instanceof IntentService) {
                    Field f = IntentService.class.getDeclaredField("mServiceLooper");
                    f.setAccessible(true);
                    shadowOf((Looper) f.get(c.get())).idle();
                }
                c.destroy();
            }
        }
        catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The list row at that position, after a layout tall enough to hold every row. */
    static View row(Audio270034 a, int position) {
        RecyclerView recycler = (RecyclerView)a.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }
}
