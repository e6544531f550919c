/*
 * Drives the audio cache service against a local HTTP server that serves four tracks, through the
 * song screen's row context menu and direct service calls. Each test saves a playlist whose rows
 * point at the server, selects menu items by group and row, idles the host, then checks the
 * service's per-URL state, the files on disk and the broadcasts read back through sent(). The
 * server holds the slow track on latches so a download can be caught mid-transfer and cancelled.
 */
package com.taldenix.khansaabsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Row order of the saved playlist: row 0 one.wav, row 1 two.wav, row 2 page.wav (answered as
     * HTML), row 3 slow.wav (answered in two parts with a wait between).
     */
    private static final String[] TRACKS = {"one.wav", "two.wav", "page.wav", "slow.wav"};
    private final byte[] audio = new byte[20000];
    /**
     * Counted down by the server once slow.wav has sent its first 1000 bytes, so the test knows
     * the request has reached it.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * The server waits on this before the rest of slow.wav; tearDown also counts it down so no
     * handler stays blocked for its 10 second limit.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private AppHost host;
    private AudioCacheService cache;
    private ActivityController<Audio252973> screen;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads the chosen one back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean html = path.equals("/page.wav");
            exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "audio/wav");
            // Announces the full 20000 bytes but sends them as 1000 then 19000, so a client sees a
            // partial body until the second write.
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio, 0, 1000);
                out.flush();
                if (path.equals("/slow.wav")) {
                    slowStarted.countDown();
                    slowRelease.await(10, TimeUnit.SECONDS);
                }
                out.write(audio, 1000, audio.length - 1000);
            } catch (Exception e) {
                // The client went away.
            }
        });
        server.start();
        // Clears the manager's current playlist so the screen reads the file saved below rather
        // than a list left from an earlier test.
        Audio252973_PlaylistManager.setCurrentPlaylist(null);
        host = new AppHost();
        cache = host.service(AudioCacheService.class);
        String[] items = new String[TRACKS.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = "{\"url\":\"" + url(TRACKS[i]) + "\",\"title\":\"" + TRACKS[i] + "\",\"type\":\"file\"}";
        }
        host.savePlaylist(items);
    }

    @After
    public void tearDown() {
        slowRelease.countDown();
        server.stop(0);
        for (String track : TRACKS) {
            new File(cache.createTempPath(url(track))).delete();
        }
    }

    private String url(String track) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + track;
    }

    private void open() {
        screen = Robolectric.buildActivity(Audio252973.class).setup();
        host.idle();
    }

    /**
     * Feeds the screen a menu item whose group and item id are the given numbers, as if that row's
     * context menu entry had been chosen.
     */
    private void select(int group, int position) {
        screen.get().onContextItemSelected(new ContextMenuBuilder(screen.get()).add(group, position, 0, ""));
    }

    /** The actions of the cache service's broadcasts, in order. */
    private List<String> sent() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().startsWith("com.taldenix.khansaabsongs.AudioCache.broadcast.")) {
                // 48 is the length of the broadcast prefix, so an action ending in DOWNLOADED with
                // no file name extra reads as DOWNLOADED null.
                actions.add(intent.getAction().substring(48) + " " + intent.getStringExtra("com.taldenix.khansaabsongs.extra.FILENAME"));
            }
        }
        return actions;
    }

    @Test
    public void downloadsATrackIntoTheCacheAndKnowsItIsThere() {
        open();
        select(12, 0);
        host.idle();
        File file = new File(cache.getFilePath(url("one.wav")));
        // The file must lie under the cache directory and hold all 20000 bytes, which means both
        // server writes arrived.
        assertTrue(file.getPath().startsWith(cache.getCachePath()) && file.length() == audio.length);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getStatus(url("one.wav")));
        assertTrue(cache.getItem(url("one.wav")).available);
        assertTrue(sent().contains("DOWNLOADED null"));

        select(11, 0);
        host.idle();
        assertTrue(sent().contains("ALREADY_IN_CACHE null"));
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(url("one.wav")));

        // A first run's cache outlives its service: saved when the service ends, known next time.
        screen.pause().stop().destroy();
        // Destroying the service is expected to write the screen's cache file; the new instance
        // taken next then loads it when the screen opens again.
        host.destroy(AudioCacheService.class);
        host.idle();
        assertTrue(new File(host.app.getFilesDir(), "Audio252973_cache.dat").exists());
        cache = host.service(AudioCacheService.class);
        open();
        assertTrue(cache.isCached(url("one.wav")));
    }

    @Test
    public void anHtmlAnswerIsAnErrorAndLeavesNoFile() {
        open();
        select(12, 2);
        host.idle();
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(url("page.wav")));
        assertFalse(new File(cache.getFilePath(url("page.wav"))).exists());
        assertFalse(new File(cache.getPartialPath(url("page.wav"))).exists());
        assertTrue(sent().contains("ERROR null"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        open();
        select(12, 3);
        // Only hands the start intent to the service; the loopers are not idled here, because the
        // server holds slow.wav until released.
        host.deliverStarted();
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));
        // Polls for up to 500 rounds of 20 ms, about 10 seconds, idling the main looper each time
        // so work posted there can update the status.
        for (int i = 0; i < 500 && cache.getStatus(url("slow.wav")) != CacheItem.CacheState.DOWNLOADING; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        select(13, 3);
        host.deliverStarted();
        // Released only after the cancel has been delivered, so the cancel reaches a download that
        // is still in progress.
        slowRelease.countDown();
        host.idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getStatus(url("slow.wav")));
        assertFalse(new File(cache.getFilePath(url("slow.wav"))).exists());
        assertFalse(new File(cache.getPartialPath(url("slow.wav"))).exists());
    }

    @Test
    public void deletingTheCachedFileAndTheSyncMarkTheEntryUnavailable() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        select(12, 0);
        select(12, 1);
        host.idle();
        select(19, 0);
        host.idle();
        assertFalse(new File(cache.getFilePath(url("one.wav"))).exists());
        assertFalse(cache.getItem(url("one.wav")).available);
        assertTrue(sent().contains("DELETED null"));

        // Deletes two.wav's file outside the service; the stop and restart cycle that follows is
        // expected to notice and mark the entry unavailable.
        assertTrue(new File(cache.getFilePath(url("two.wav"))).delete());
        screen.pause().stop().restart().start().resume();
        host.idle();
        assertFalse(cache.getItem(url("two.wav")).available);

        // A deletion that ends after the service did.
        File left = new File(host.app.getFilesDir(), "left.wav");
        assertTrue(left.createNewFile());
        cache.setFilePath(url("one.wav"), left.getPath());
        cache.setAvailable(url("one.wav"), true);
        // The entry now points at left.wav, made here, so the outcome can be checked on disk after
        // the service is destroyed before the host idles.
        assertTrue(cache.deleteCachedFile(url("one.wav")));
        host.destroy(AudioCacheService.class);
        host.idle();
        assertFalse(left.exists());
        assertTrue(sent().contains("DELETED null"));
    }

    @Test
    public void aLoadAskedForWhileASaveRunsWaitsForTheSave() {
        cache.setStatus(url("one.wav"), CacheItem.CacheState.DOWNLOADED);
        cache.setAvailable(url("one.wav"), true);
        shadowOf(host.app).clearBroadcastIntents();
        // The load is asked for before the save has run; the broadcast order checked below expects
        // the load to wait for the save.
        cache.saveCache("list.dat");
        cache.loadCache("list.dat");
        assertEquals(1, shadowOf(host.app).getAllStartedServices().size());
        host.idle();
        assertEquals("[SAVED list.dat, LOADED list.dat]", sent().toString());
        assertTrue(cache.isCached(url("one.wav")));
    }

    @Test
    public void theScreenSavesTheCacheItHoldsAndThenLoadsItsOwn() {
        cache.setStatus(url("one.wav"), CacheItem.CacheState.DOWNLOADED);
        cache.setFilePath(url("one.wav"), "/cache/one.wav");
        cache.setAvailable(url("one.wav"), true);
        host.app.startService(new Intent("com.taldenix.khansaabsongs.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra("com.taldenix.khansaabsongs.extra.FILENAME", "Audio252973_cache.dat"));
        host.idle();
        host.destroy(AudioCacheService.class);
        cache = host.service(AudioCacheService.class);
        // The new instance gets another file name, so the expected broadcasts show the screen
        // first saving under other.dat and then loading its own file.
        cache.cacheFileName = "other.dat";
        shadowOf(host.app).clearBroadcastIntents();

        open();
        // Save then load, in that order; the entry's file path must come back from the file saved
        // above.
        assertEquals("[SAVED other.dat, LOADED Audio252973_cache.dat]", sent().toString());
        assertEquals("Audio252973_cache.dat", cache.cacheFileName);
        assertEquals("/cache/one.wav", cache.getFilePath(url("one.wav")));
        assertTrue(cache.isCached(url("one.wav")));
        assertTrue(new File(host.app.getFilesDir(), "other.dat").exists());
    }
}
