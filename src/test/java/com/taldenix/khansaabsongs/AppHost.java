package com.taldenix.khansaabsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPausedLooper;

/**
 * The host's part that a device does and Robolectric doesn't: each started-service intent goes to
 * the one real instance of its service (created on first use, destroyed when it stops itself),
 * bindService gets that instance's binder, MediaPlayer finds media info (a duration) for its data
 * sources, AsyncTasks run in order, and the loopers run until the app is idle.
 */
final class AppHost {
    /** Duration of every data source: the app's tones are 3 s long. */
    static final int DURATION = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    /** Intents the app only binds with; Robolectric lists binds among the started services. */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();

    AppHost() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        bindOnly.add(new Intent.FilterComparison(new Intent("com.taldenix.khansaabsongs.audio.action.START", null, app, AudioService.class)));
        bindOnly.add(new Intent.FilterComparison(new Intent(app, AudioCacheService.class)));
        service(AudioService.class);
        service(AudioCacheService.class);
    }

    /** The running instance of type, created on first use; binding reaches that instance. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> {
            Service service = Robolectric.buildService((Class<T>) t).create().get();
            String[] bindActions = t == AudioService.class ? new String[]{"com.taldenix.khansaabsongs.audio.action.START",
                    "com.taldenix.khansaabsongs.audio.action.PLAY"} : t == AudioCacheService.class ? new String[]{null} : new String[0];
            for (String action : bindActions) {
                Intent intent = new Intent(action, null, app, t);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
            }
            return service;
        });
    }

    /** Destroys the running instance of type, as the system does once it is stopped and unbound. */
    void destroy(Class<? extends Service> type) {
        services.remove(type).onDestroy();
    }

    /** Hands each started-service intent to its service, once. True when there was one. */
    boolean deliverStarted() {
        boolean delivered = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (bindOnly.contains(new Intent.FilterComparison(intent))) {
                continue;
            }
            delivered = true;
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(type).onStartCommand(intent, 0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return delivered;
    }

    /** Runs started services, the main looper and every worker looper until nothing is left. */
    void idle() {
        for (int round = 0; round < 100; round++) {
            boolean busy = deliverStarted();
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                ShadowPausedLooper worker = (ShadowPausedLooper) shadowOf(looper);
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive() && !worker.isIdle()) {
                    worker.idle();
                    busy = true;
                }
            }
            for (Map.Entry<Class<?>, Service> entry : new HashMap<>(services).entrySet()) {
                if (shadowOf(entry.getValue()).isStoppedBySelf()) {
                    destroy(entry.getKey().asSubclass(Service.class));
                    busy = true;
                }
            }
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null) {
                return;
            }
        }
    }

    /** Saves the screen's playlist file with these items (JSON objects), as the manager would. */
    void savePlaylist(String... items) throws java.io.IOException {
        java.nio.file.Files.write(new java.io.File(app.getFilesDir(), "Audio252973_playlist.json").toPath(),
                ("{\"id\":\"Audio252973/playlist_733734_681005_252973\",\"folder\":\"Audio252973\",\"shuffleMode\":\"SEQUENTIAL\","
                        + "\"repeatMode\":\"OFF\",\"items\":[" + String.join(",", items) + "]}").getBytes("UTF-8"));
    }

    /** Lets time pass on the main looper (playback, blinking), then idles. */
    void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        idle();
    }
}
