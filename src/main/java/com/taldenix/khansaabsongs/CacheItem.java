package com.taldenix.khansaabsongs;

/**
 * The cache entry of one URL: its state, the file it is downloaded to, the playback progress kept
 * for it, and whether the file is there to play.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    CacheState state = CacheState.NONE;
    String filePath = "";
    int progress;
    boolean available;

    static CacheItem empty() {
        return new CacheItem();
    }
}
