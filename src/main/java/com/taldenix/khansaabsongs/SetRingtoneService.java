/*
 * Handles one request at a time on the IntentService worker thread. The RINGTONE_TYPE picks the
 * shared folder and the media store flags, then a media store row and an output stream are
 * created, and the track's bytes from open() are copied in. From API 29 the content resolver
 * supplies the stream; before that a file is written by path. The result starts as ERROR and
 * becomes RINGTONE_SET only after the copy and setActualDefaultRingtoneUri both finish. Either way
 * exactly one broadcast goes out.
 */
package com.taldenix.khansaabsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (AUDIO_ITEM: an asset of AUDIO_FOLDER, a cached or local file, or a remote file)
 * into the shared Ringtones, Notifications or Alarms folder, adds it to the media store and makes
 * it the default sound of RINGTONE_TYPE. Broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            // A null intent returns without sending any broadcast.
            return;
        }
        AudioItem item = intent.getParcelableExtra("com.taldenix.khansaabsongs.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.taldenix.khansaabsongs.SetRingtoneService.AUDIO_FOLDER");
        // A missing type counts as a ringtone.
        int type = intent.getIntExtra("com.taldenix.khansaabsongs.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            // Any type other than notification or alarm goes to the Ringtones folder.
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            String name = item.url.substring(item.url.lastIndexOf('/') + 1);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Guessed from the file extension; an unknown extension is stored as "audio/mpeg".
            String mimeType = URLConnection.guessContentTypeFromName(name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            // For the three known types exactly one of these flags is true.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            OutputStream out;
            if (Build.VERSION.SDK_INT >= 29) {
                // The media store places the file in the shared folder and hands out its stream.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A failed insert leaves out null, so the copy is skipped and the result stays
                // ERROR.
                out = uri != null ? getContentResolver().openOutputStream(uri) : null;
            } else {
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The public folder may not exist yet; if creating it fails, FileOutputStream
                // throws and the result is ERROR.
                target.getParentFile().mkdirs();
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
                out = new FileOutputStream(target);
            }
            if (out != null) {
                try (InputStream in = open(item, folder)) {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    // The output is closed whether or not the copy finished; a copy error still
                    // reaches the catch below.
                    out.close();
                }
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, including a missing AUDIO_ITEM extra, ends here with the result still
            // ERROR.
            e.printStackTrace();
        }
        // The action is the class prefix plus the result, for example
        // "com.taldenix.khansaabsongs.SetRingtoneService.ERROR".
        Intent broadcast = new Intent("com.taldenix.khansaabsongs.SetRingtoneService." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    /**
     * The track's bytes: the asset, the local or cached file, else the remote file over HTTP.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset is looked up under the folder when one is given: folder "music" and url
            // "a.mp3" open "music/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
        }
        // A "file:" URI is turned into its path; any other URL is tried as a path too, and a
        // remote URL simply isn't a file.
        File local = new File(item.url.startsWith("file:") ? Uri.parse(item.url).getPath() : item.url);
        if (local.isFile()) {
            return new FileInputStream(local);
        }
        // The path the cache map gives for the URL is used when a file exists there; otherwise the
        // track is streamed from the network.
        File cached = new File(new AudioCacheMap().createTempPath(item.url));
        return cached.isFile() ? new FileInputStream(cached) : new URL(item.url).openStream();
    }
}
