package com.taldenix.khansaabsongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio252973Test {

    @Test
    public void opensWithoutNetworkAndListsTheSongsOfTheArrays() {
        AppHost host = new AppHost();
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
    }
}
