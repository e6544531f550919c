/*
 * Checks the song screen's first state and how it survives recreation, with the test host running
 * the real services. One test opens with no active network and compares the list rows, the saved
 * playlist status, the registered receivers and the colours against resources and the theme; the
 * other plays a row, changes the repeat mode and recreates the activity.
 */
package com.taldenix.khansaabsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class Audio252973Test {

    @Test
    public void opensWithoutNetworkAndListsTheSongsOfTheArrays() {
        AppHost host = new AppHost();
        // A null active network makes the screen build its list offline; the rows must still match
        // the track title array one for one, in order.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Audio252973 activity = Robolectric.buildActivity(Audio252973.class).setup().get();
        host.idle();
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertEquals("Songs", bar.getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio252973_track_titles);
        assertEquals(titles.length, list.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) list.getChildAt(i)).getText().toString());
        }
        assertEquals(PlaylistStatus.UNKNOWN, Audio252973_PlaylistManager.readStatus(activity));
        int screenReceivers = 0;
        for (ShadowApplication.Wrapper receiver : shadowOf(host.app).getRegisteredReceivers()) {
            // Not exported: another app's broadcast reaches none of them.
            assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
            // Counts only receivers whose class is nested in the screen class, and three are
            // expected; receivers of other classes are checked for the flag but not counted.
            screenReceivers += receiver.broadcastReceiver.getClass().getEnclosingClass() == Audio252973.class ? 1 : 0;
        }
        assertEquals(3, screenReceivers);
        int barColour = ThemeUtils.getThemeColor(activity, R.attr.colorPrimary);
        // The controls bar is expected to reuse the primary colour, and the total time text the
        // colour resolved from the toolbar theme attribute.
        assertEquals(barColour, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        assertEquals(ThemeUtils.getColorFromTheme(ThemeUtils.getThemeForAttr(activity, ThemeUtils.resolveThemeAttr(activity, R.attr.toolbar_theme))),
                ((TextView) activity.findViewById(R.id.time_total)).getCurrentTextColor());
    }

    @Test
    public void aRecreatedScreenKeepsTheTitleTheModesAndTheListPosition() {
        AppHost host = new AppHost();
        ActivityController<Audio252973> controller = Robolectric.buildActivity(Audio252973.class).setup();
        host.idle();
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).getChildAt(2).performClick();
        controller.get().findViewById(R.id.indicator_repeat).performClick();
        host.idle();
        controller.recreate();
        host.idle();
        Audio252973 activity = controller.get();
        assertEquals("Night Tone", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(((ImageButton) activity.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        // The saved index 2 matches the tapped row, and a visible pause button shows that playback
        // went on through the recreation.
        assertEquals(2, activity.getPreferences(0).getInt("currentTrack", -1));
        assertTrue(activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
    }
}
