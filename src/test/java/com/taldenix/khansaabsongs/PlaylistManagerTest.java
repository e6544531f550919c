/*
 * Drives Audio252973_PlaylistManager through the Audio252973 screen under Robolectric and checks
 * what it leaves behind: the broadcasts with their STATUS extra, the status stored in preferences,
 * the saved JSON file and the three rows in the recycler. Opening the screen makes it either load
 * the playlist file or expand the list and save it. setUp clears the static current playlist so no
 * test inherits one from another. open() closes any earlier screen and clears recorded broadcasts,
 * so sent() only sees what the newest screen and the service broadcast.
 */
package com.taldenix.khansaabsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.taldenix.khansaabsongs.Audio252973.PlaylistManager.";
    private AppHost host;
    private File file;
    private ActivityController<Audio252973> screen;

    @Before
    public void setUp() {
        Audio252973_PlaylistManager.setCurrentPlaylist(null);
        host = new AppHost();
        // Same file name the SAVE test passes as the FILENAME extra, so both tests look at one
        // file.
        file = new File(host.app.getFilesDir(), "Audio252973_playlist.json");
    }

    private void close() {
        if (screen != null) {
            // Runs the full teardown order and lets queued work finish, so the next open() does
            // not see broadcasts or writes left over from the old screen.
            screen.pause().stop().destroy();
            host.idle();
            screen = null;
        }
    }

    /** Opens the screen, closing the one opened before. */
    private ActivityController<Audio252973> open() {
        close();
        // Broadcasts from earlier screens are dropped here, so a later sent() reflects only this
        // start.
        shadowOf(host.app).clearBroadcastIntents();
        screen = Robolectric.buildActivity(Audio252973.class).setup();
        host.idle();
        return screen;
    }

    /** The extra STATUS of the last broadcast named action, or "" when it was not sent. */
    private String sent(String action) {
        // Later matches overwrite earlier ones, so the last broadcast wins. A broadcast sent
        // without STATUS gives "null", because String.valueOf turns the null extra into that word.
        // So "null" means sent with no status, and "" means not sent.
        String status = "";
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if ((PREFIX + "broadcast." + action).equals(intent.getAction())) {
                status = String.valueOf(intent.getStringExtra("com.taldenix.khansaabsongs.PlaylistManager.extra.STATUS"));
            }
        }
        return status;
    }

    private void assertListsTheSongs(Audio252973 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The expanded list has three rows, and the third row's text is "Night Tone".
        assertEquals(3, list.getChildCount());
        assertEquals("Night Tone", ((TextView) list.getChildAt(2)).getText().toString());
    }

    @Test
    public void firstStartExpandsAndSavesThenASecondStartLoadsTheFile() throws Exception {
        assertListsTheSongs(open().get());
        // With no file yet, loading reports NOT_FOUND; the list is then expanded and the stored
        // status ends as SAVED.
        assertEquals("NOT_FOUND", sent("PLAYLIST_NOT_LOADED"));
        assertEquals(PlaylistStatus.SAVED, Audio252973_PlaylistManager.readStatus(host.app));
        String json = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The saved JSON must hold an asset file name, a song title and the playlist id, which
        // shows the expanded list was written out.
        assertTrue(json, json.contains("morning_tone.wav") && json.contains("Evening Tone") && json.contains("playlist_733734_681005_252973"));

        assertListsTheSongs(open().get());
        // The second start finds the file, so PLAYLIST_LOADED is sent with no STATUS and
        // PLAYLIST_NOT_LOADED is not sent.
        assertEquals("null", sent("PLAYLIST_LOADED"));
        assertEquals("", sent("PLAYLIST_NOT_LOADED"));
    }

    @Test
    public void aStaleOrBrokenFileIsNotLoadedAndTheListIsExpandedAgain() throws Exception {
        open();
        close();
        // Backdates the saved file by 25 hours (90,000,000 ms), and the test expects the manager
        // to reject it as STALE.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L));
        assertListsTheSongs(open().get());
        assertEquals("STALE", sent("PLAYLIST_NOT_LOADED"));
        assertEquals("", sent("PLAYLIST_LOADED"));

        close();
        // Truncated JSON must fail with ERROR_LOADING; the SAVED status afterwards shows the list
        // was expanded and written again.
        Files.write(file.toPath(), "{\"id\": broken".getBytes(StandardCharsets.UTF_8));
        assertListsTheSongs(open().get());
        assertEquals("ERROR_LOADING", sent("PLAYLIST_NOT_LOADED"));
        assertEquals(PlaylistStatus.SAVED, Audio252973_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void saveWithoutAPlaylistIsAnError() {
        // setUp cleared the current playlist, so SAVE has nothing to write and must report
        // ERROR_SAVING both as a broadcast and as the stored status.
        host.app.startService(new Intent(PREFIX + "action.SAVE", null, host.app, Audio252973_PlaylistManager.class)
                .putExtra("com.taldenix.khansaabsongs.PlaylistManager.extra.FILENAME", "Audio252973_playlist.json"));
        host.idle();
        assertEquals("ERROR_SAVING", sent("ERROR"));
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio252973_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void refreshShowsTheSpinnerUntilTheListIsExpanded() {
        Audio252973 activity = open().get();
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        MenuItem refresh = bar.getMenu().findItem(R.id.refresh);
        // Drops the startup broadcasts so the PLAYLIST_EXPANDED checked below can only come from
        // the refresh.
        shadowOf(host.app).clearBroadcastIntents();
        assertTrue(bar.getMenu().performIdentifierAction(R.id.refresh, 0));
        // While the expand runs, the refresh item's action view is a ProgressBar; once idle it is
        // removed again.
        assertTrue(MenuItemCompat.getActionView(refresh) instanceof ProgressBar);
        host.idle();
        assertNull(MenuItemCompat.getActionView(refresh));
        assertEquals("null", sent("PLAYLIST_EXPANDED"));
        assertListsTheSongs(activity);
    }

    @Test
    public void cancelReachesARunningExpand() throws Exception {
        // Sets a current playlist so EXPAND has a list to fill.
        Audio252973_PlaylistManager.setCurrentPlaylist(new Playlist.Builder("Audio252973/list", "list").build());
        // Reads IntentService's private worker looper and pauses it. EXPAND and CANCEL are then
        // both delivered before the worker runs, and the test expects the cancel to end the expand
        // with CANCELLED_EXPANDING.
        Field looperField = android.app.IntentService.class.getDeclaredField("mServiceLooper");
        looperField.setAccessible(true);
        Looper worker = (Looper) looperField.get(host.service(Audio252973_PlaylistManager.class));
        shadowOf(worker).pause();
        host.app.startService(new Intent(PREFIX + "action.EXPAND", null, host.app, Audio252973_PlaylistManager.class)
                .putExtra("com.taldenix.khansaabsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio252973_track_files));
        host.app.startService(new Intent(PREFIX + "action.CANCEL", null, host.app, Audio252973_PlaylistManager.class));
        host.deliverStarted();
        shadowOf(worker).unPause();
        host.idle();
        assertEquals("CANCELLED_EXPANDING", sent("ERROR"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio252973_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void restartPicksUpWorkThatFinishedWhileStopped() {
        ActivityController<Audio252973> controller = open();
        // After a stop and restart with nothing changed, the screen is expected to report the
        // playlist as loaded again.
        controller.pause().stop();
        host.idle();
        shadowOf(host.app).clearBroadcastIntents();
        controller.restart();
        host.idle();
        assertEquals("null", sent("PLAYLIST_LOADED"));

        controller.stop();
        // Writes STATUS EXPANDED straight into the manager's preferences, as if an expand had
        // finished while the screen was stopped. The restart must act on it, broadcasting
        // PLAYLIST_EXPANDED and showing the songs.
        host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), 0).edit().putString("STATUS", "EXPANDED").commit();
        shadowOf(host.app).clearBroadcastIntents();
        controller.restart();
        host.idle();
        assertEquals("null", sent("PLAYLIST_EXPANDED"));
        assertListsTheSongs(controller.get());
    }
}
