/*
 * Drives the ringtone actions of the Audio252973 context menu on a saved two-song playlist and
 * checks the results in system settings, the media store, broadcasts and toasts. Song 0 is a
 * bundled asset and song 1 is a live stream. setUp mounts storage, grants write permission and
 * allows writing settings, so each test starts with every precondition met and then withdraws one.
 * select() passes a menu item whose group picks the sound kind and whose id picks the song: the
 * assertions tie group 3 to the alarm, group 2 to the notification sound and group 1 to the
 * ringtone.
 */
package com.taldenix.khansaabsongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.InputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private AppHost host;
    private Audio252973 activity;

    @Before
    public void setUp() throws Exception {
        Audio252973_PlaylistManager.setCurrentPlaylist(null);
        host = new AppHost();
        // Only the first song can be copied as a sound file; the live stream at the local address
        // is used to check refusals.
        host.savePlaylist("{\"url\":\"morning_tone.wav\",\"title\":\"Morning Tone\",\"type\":\"asset\"}",
                "{\"url\":\"http://127.0.0.1:9/live\",\"title\":\"Live Radio\",\"type\":\"live\"}");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setCanWriteSettings(true);
        activity = Robolectric.buildActivity(Audio252973.class).setup().get();
        host.idle();
    }

    private void setCanWriteSettings(boolean allowed) {
        // Switches the write-settings app-op for this app's uid and package between allowed and
        // errored.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private void select(int group, int position) {
        // Only the group and item id carry meaning here; order 0 and the empty title are not read
        // by the assertions.
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(group, position, 0, ""));
        host.idle();
    }

    @Test
    public void anAssetSongBecomesTheDefaultAlarm() throws Exception {
        select(3, 0);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM);
        // Byte-for-byte equality with the asset shows that the alarm URI points at a full copy of
        // the song.
        try (InputStream asset = activity.getAssets().open("Audio252973/morning_tone.wav");
             InputStream alarm = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(asset.readAllBytes(), alarm.readAllBytes());
        }
        try (Cursor row = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The copied file must be filed under "Alarms" and flagged as an alarm only, not as a
            // ringtone.
            assertEquals("Alarms", row.getString(row.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)));
            assertEquals(1, row.getInt(row.getColumnIndex(MediaStore.Audio.Media.IS_ALARM)));
            assertEquals(0, row.getInt(row.getColumnIndex(MediaStore.Audio.Media.IS_RINGTONE)));
        }
        boolean set = false;
        // Scans every recorded broadcast, since the RINGTONE_SET broadcast may come after other
        // broadcasts.
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            set |= "com.taldenix.khansaabsongs.SetRingtoneService.RINGTONE_SET".equals(intent.getAction());
        }
        assertTrue(set);
    }

    @Test
    public void writeSettingsComesFirstAndTheStepResumesAfterRequest50() {
        // Without the right to write settings, a dialog must come first; its positive button opens
        // MANAGE_WRITE_SETTINGS for this package, and nothing is set yet.
        setCanWriteSettings(false);
        select(2, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals(Uri.parse("package:com.taldenix.khansaabsongs"), settings.getData());
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.NOTIFICATION_SOUND));

        setCanWriteSettings(true);
        // Granting the right and returning RESULT_OK must resume the pending step, so the
        // notification sound is set without selecting the item again.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.idle();
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION);
        try (Cursor row = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("Notifications", row.getString(row.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)));
            assertEquals(1, row.getInt(row.getColumnIndex(MediaStore.Audio.Media.IS_NOTIFICATION)));
        }
    }

    @Test
    public void refusalsForALiveStreamNoTelephonyAndNoStorage() {
        // Position 1 is the live stream, which cannot become a notification sound.
        select(2, 1);
        assertEquals("A live stream cannot be set as the notification sound", ShadowToast.getTextOfLatestToast());

        // Phone type NONE stands for a device with no phone, so the ringtone item is refused.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals("A ringtone cannot be set on a device without a phone", ShadowToast.getTextOfLatestToast());

        // With storage removed, the alarm is refused before any work starts: no service is started
        // and the ringtone setting stays unset.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(3, 0);
        assertEquals("No external storage to set the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.RINGTONE));
    }
}
