/*
 * Plays the screen's three tones through the real audio service, with every data source reporting
 * a 3000 ms duration. setUp opens the screen and takes the service instance the host created; the
 * helpers click views or tap list rows and then idle the host, so each step's service work and
 * broadcasts are done before the next assertion. Tests cover play and pause, offline lists, next
 * and previous, repeat and shuffle modes, seeking, sharing, the options menu and a playback error.
 */
package com.taldenix.khansaabsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AppHost host;
    private Audio252973 activity;
    private AudioService service;

    @Before
    public void setUp() {
        // Clears the manager's current playlist so no list from an earlier test reaches this
        // screen.
        Audio252973_PlaylistManager.setCurrentPlaylist(null);
        host = new AppHost();
        activity = Robolectric.buildActivity(Audio252973.class).setup().get();
        host.idle();
        // The same instance the screen talks to, since the host hands every bind and start of
        // AudioService to one object.
        service = host.service(AudioService.class);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void tapRow(int position) {
        ((RecyclerView) view(R.id.recycler)).getChildAt(position).performClick();
        host.idle();
    }

    private void click(int id) {
        view(id).performClick();
        host.idle();
    }

    /**
     * Playing means the service state, the title shown and the play/pause pair all agree, with
     * only pause visible.
     */
    private void assertPlaying(String title) {
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        assertEquals(title, text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
    }

    @Test
    public void tappingARowPlaysItAndPauseBlinksUntilPlayResumes() {
        tapRow(1);
        assertPlaying("Evening Tone");
        // 0:03 is the host's 3000 ms duration shown as minutes and seconds.
        assertEquals("0:03", text(R.id.time_total));
        assertTrue(view(R.id.seekbar).isEnabled());

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // While paused the current time blinks: hidden at 600 ms, shown again at 1100 ms and
        // hidden at 1600 ms.
        host.advance(600);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
        host.advance(500);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        host.advance(500);
        assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());

        // Resuming must stop the blinking, so the time is still visible a full second later.
        click(R.id.play);
        assertPlaying("Evening Tone");
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        host.advance(1000);
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
    }

    @Test
    public void aListBuiltWithoutANetworkIsTheListTheManagerBuildsWithOne() {
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so it can be restored once the offline screen is destroyed.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ActivityController<Audio252973> offline = Robolectric.buildActivity(Audio252973.class).setup();
        activity = offline.get();
        host.idle();
        tapRow(1);
        // Destroying the offline screen leaves the service playing; the new online screen must
        // show that track and, at its end, move to Night Tone, so both lists agree in order.
        offline.pause().stop().destroy();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity = Robolectric.buildActivity(Audio252973.class).setup().get();
        host.idle();
        assertPlaying("Evening Tone");
        assertTrue(view(R.id.seekbar).isEnabled());
        host.advance(AppHost.DURATION);
        assertPlaying("Night Tone");
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAtTheEndsOfTheList() {
        tapRow(2);
        // Next on the last row with repeat off is expected to stay on Night Tone.
        click(R.id.next);
        assertPlaying("Night Tone");
        // Two clicks go from off through repeat-one to repeat-all, where next wraps to the first
        // row and prev wraps back to the last.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.next);
        assertPlaying("Morning Tone");
        click(R.id.prev);
        assertPlaying("Night Tone");
        // A third click is expected to leave repeat-all, after which prev on the first row stays
        // on Morning Tone.
        click(R.id.indicator_repeat);
        tapRow(0);
        click(R.id.prev);
        assertPlaying("Morning Tone");
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        tapRow(2);
        click(R.id.indicator_repeat);
        // With repeat-one, reaching 100 ms past the 3000 ms end restarts Night Tone instead of
        // moving on.
        host.advance(AppHost.DURATION + 100);
        assertPlaying("Night Tone");
        click(R.id.indicator_repeat);
        // Repeat-all moves from the last row to the first.
        host.advance(AppHost.DURATION + 100);
        assertPlaying("Morning Tone");
        // A third click, then the end of the last track, must stop playback and show the play
        // button.
        click(R.id.indicator_repeat);
        tapRow(2);
        host.advance(AppHost.DURATION + 100);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    @Test
    public void nextStopAndPlayGoThroughTheServiceThatHoldsTheList() {
        // Starting with no current track, two nexts land on the second row, Evening Tone.
        click(R.id.next);
        click(R.id.next);
        assertPlaying("Evening Tone");
        click(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // Stop clears the title, yet play afterwards resumes the same track, because the service
        // still holds the list.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        click(R.id.play);
        assertPlaying("Evening Tone");
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayer() {
        tapRow(0);
        SeekBar seekBar = (SeekBar) view(R.id.seekbar);
        // The bar's maximum equals the 3000 ms duration, so progress is in milliseconds.
        assertEquals(AppHost.DURATION, seekBar.getMax());
        // fromUser true makes this a drag, which must seek the player; the position check allows
        // up to 100 ms of slack past the target.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.idle();
        assertTrue(service.getPosition() >= 2000 && service.getPosition() < 2100);
        assertEquals(2000, seekBar.getProgress());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuItemsStoreTheirModes() {
        tapRow(0);
        ImageButton shuffle = (ImageButton) view(R.id.indicator_shuffle);
        Object before = shuffle.getColorFilter();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // Shuffling builds a shuffled list holding all three rows.
        assertEquals(3, service.getPlaylist().shuffledItems.size());
        assertNotEquals(before, shuffle.getColorFilter());
        // The mode is stored under PLAYLIST_MODE in the activity's shared preferences file.
        assertEquals("SHUFFLE", activity.getSharedPreferences("com.taldenix.khansaabsongs.AudioActivity", 0).getString("PLAYLIST_MODE", ""));

        ImageButton repeat = (ImageButton) view(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

        Toolbar bar = (Toolbar) view(android.support.v7.appcompat.R.id.action_bar);
        // Menu items set both modes back directly; onPrepareOptionsMenu must then check the
        // matching items.
        assertTrue(bar.getMenu().performIdentifierAction(R.id.repeat_mode_off, 0));
        bar.getMenu().performIdentifierAction(R.id.shuffle_mode_off, 0);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        activity.onPrepareOptionsMenu(bar.getMenu());
        assertTrue(bar.getMenu().findItem(R.id.repeat_mode_off).isChecked());
        assertTrue(bar.getMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void shareSendsWhatIsPlayingAndARowsTrack() {
        tapRow(1);
        Toolbar bar = (Toolbar) view(android.support.v7.appcompat.R.id.action_bar);
        // Share sends the playing track's title as the send intent's text.
        assertTrue(bar.getMenu().performIdentifierAction(R.id.share, 0));
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Evening Tone", shared.getStringExtra(Intent.EXTRA_TEXT));

        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        ((RecyclerView) view(R.id.recycler)).getChildAt(2).createContextMenu(menu);
        MenuItem shareRow = null;
        for (int i = 0; i < menu.size(); i++) {
            // Keeps the last item of group 4 in the row's context menu; the asserted text shows it
            // shares that row's track rather than the playing one.
            shareRow = menu.getItem(i).getGroupId() == 4 ? menu.getItem(i) : shareRow;
        }
        assertTrue(activity.onContextItemSelected(shareRow));
        assertEquals("Listening to Night Tone", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuStopsAndATrackThatCantBePlayedShowsTheError() {
        tapRow(0);
        Toolbar bar = (Toolbar) view(android.support.v7.appcompat.R.id.action_bar);
        assertTrue(bar.getMenu().performIdentifierAction(R.id.stop, 0));
        host.idle();
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        // With nothing playing, go-to-current-track only shows a toast.
        assertTrue(bar.getMenu().performIdentifierAction(R.id.goto_current_track, 0));
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());

        // From here on each data source reports an error 5 ms into playback, with what 1 and extra
        // 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AppHost.DURATION, 0);
            info.scheduleErrorAtOffset(5, 1, 0);
            return info;
        });
        tapRow(1);
        // Advancing 10 ms passes the 5 ms error, after which the title shows the failure and the
        // service is stopped.
        host.advance(10);
        assertEquals("Unable to play Evening Tone", text(R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }
}
