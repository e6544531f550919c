package com.taldenix.khansaabsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map that AudioCacheSaver wrote to the named file (extra.FILENAME) and
 * broadcasts LOADED with it in extra.AUDIO_CACHE, or ERROR when it can't be read. A file that
 * doesn't exist yet is an empty cache.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra("com.taldenix.khansaabsongs.extra.FILENAME");
        AudioCacheMap cache = null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
            cache = AudioCacheMap.readFrom(in);
        } catch (FileNotFoundException e) {
            cache = getFileStreamPath(fileName).exists() ? null : new AudioCacheMap();
        } catch (IOException | IllegalArgumentException e) {
            // An unreadable cache file: ERROR.
        }
        Intent broadcast = new Intent("com.taldenix.khansaabsongs.AudioCacheLoader.broadcast." + (cache != null ? "LOADED" : "ERROR"));
        broadcast.putExtra("com.taldenix.khansaabsongs.extra.AUDIO_CACHE", cache);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.taldenix.khansaabsongs.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
