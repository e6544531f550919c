/*
 * Checks the track info dialog opened from context menu group 6 for an asset song and a live
 * stream. A local HttpServer on a free port serves /station/7.html, and the live song's URL points
 * at /station on that server. The tests then compare the shown text with the station's line. Each
 * dialog section is a "_text" view paired with a "_heading" view, found by resource name; text()
 * and assertOnly() check that both are shown only for the sections a song supplies.
 */
package com.taldenix.khansaabsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String[] SECTIONS = {"artist", "album", "year", "shoutcast", "description"};
    private HttpServer server;
    private AppHost host;
    private Audio252973 activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when building the live
        // song's URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/station/7.html", exchange -> {
            // The expected dialog text takes 12 listeners, 40 peak, 100 maximum, 9 unique and 128
            // kbps from this line. Everything after the sixth comma is the song title, so its own
            // comma is kept.
            byte[] body = "<html><body>12,1,40,100,9,128,Song, with commas</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        Audio252973_PlaylistManager.setCurrentPlaylist(null);
        host = new AppHost();
        host.savePlaylist("{\"url\":\"morning_tone.wav\",\"title\":\"Morning Tone\",\"description\":\"A short tone\",\"type\":\"asset\"}",
                "{\"url\":\"http://127.0.0.1:" + server.getAddress().getPort() + "/station\",\"title\":\"Live Radio\",\"type\":\"live\"}");
        activity = Robolectric.buildActivity(Audio252973.class).setup().get();
        host.idle();
    }

    @After
    public void tearDown() {
        // Stopped after every test so each test's server releases its port.
        server.stop(0);
    }

    private Dialog showInfo(int position) {
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(6, position, 0, ""));
        host.idle();
        return ShadowDialog.getLatestDialog();
    }

    private String text(Dialog dialog, String section) {
        TextView view = dialog.findViewById(activity.getResources().getIdentifier(section + "_text", "id", activity.getPackageName()));
        // A hidden view reads as null, so one check covers both the text and whether it is shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private void assertOnly(Dialog dialog, String... shown) {
        // For every section, the text and the heading must both be visible exactly when the
        // section is listed in shown.
        for (String section : SECTIONS) {
            int heading = activity.getResources().getIdentifier(section + "_heading", "id", activity.getPackageName());
            boolean visible = java.util.Arrays.asList(shown).contains(section);
            assertEquals(section, visible, text(dialog, section) != null);
            assertEquals(section, visible, dialog.findViewById(heading).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void anAssetSongShowsItsTitleAndDescription() {
        Dialog dialog = showInfo(0);
        assertTrue(dialog.isShowing());
        assertEquals("Morning Tone", text(dialog, "title"));
        assertEquals("A short tone", text(dialog, "description"));
        // The title is not among SECTIONS, so it is checked on its own above.
        assertOnly(dialog, "description");
    }

    @Test
    public void aLiveStreamShowsTheStationsStats() {
        Dialog dialog = showInfo(1);
        // The station's current song is appended to the title after a blank line.
        assertEquals("Live Radio\n\nSong, with commas", text(dialog, "title"));
        assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
                text(dialog, "shoutcast"));
        assertOnly(dialog, "shoutcast");
    }

    @Test
    public void anUnreachableStationShowsTheTitleAlone() {
        // With the server stopped, the fetch fails, and the dialog falls back to the title with
        // every section hidden.
        server.stop(0);
        Dialog dialog = showInfo(1);
        assertEquals("Live Radio", text(dialog, "title"));
        assertOnly(dialog);
    }

    @Test
    public void cancellingTheWaitCancelsTheTask() {
        List<Runnable> running = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the progress dialog can be cancelled
        // before the background fetch runs.
        ShadowPausedAsyncTask.overrideExecutor(running::add);
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(6, 1, 0, ""));
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());
        wait.cancel();
        host.idle();
        // Exactly one task was queued, and it runs here only after the wait was cancelled.
        assertEquals(1, running.size());
        running.get(0).run();
        host.idle();
        // After the cancelled task finishes, the activity must clear its showing flag and task
        // field. It must also open no new dialog, so the latest dialog is still the cancelled
        // wait.
        assertFalse(activity.showingTrackInfo);
        assertNull(activity.trackInfoTask);
        assertTrue(ShadowDialog.getLatestDialog() == wait);
    }
}
