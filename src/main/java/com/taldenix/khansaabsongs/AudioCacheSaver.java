/*
 * Opens the files-dir file with MODE_PRIVATE, which replaces any earlier content, and writes the
 * map in AudioCacheMap.writeTo's format so AudioCacheLoader can rebuild it with readFrom.
 */
package com.taldenix.khansaabsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map it is given (extra.AUDIO_CACHE) to the named file (extra.FILENAME) of the
 * app's files dir, and broadcasts SAVED, or ERROR when it can't.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.taldenix.khansaabsongs.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.taldenix.khansaabsongs.extra.AUDIO_CACHE");
        String result = "ERROR";
        // A missing map or a missing or empty file name ends in ERROR without touching any file.
        if (cache != null && fileName != null && fileName.length() > 0) {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, MODE_PRIVATE)))) {
                cache.writeTo(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.taldenix.khansaabsongs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is echoed so a receiver can tell which save finished, for ERROR as well as
        // SAVED.
        broadcast.putExtra("com.taldenix.khansaabsongs.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
