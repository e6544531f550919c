/*
 * The per-URL cache contract: setters record a download's status, file path, progress and
 * availability, getters read them back, and the path helpers derive where files go. In
 * AudioCacheMap, the fileName and fromUri parameters are both the URL key.
 */
package com.taldenix.khansaabsongs;

/**
 * The per-URL audio cache: entries, their states and the files they are downloaded to.
 */
public interface CacheBinding {

    /**
     * AudioCacheMap calls this after storing each new status, with the URL and the new state.
     */
    interface StatusListener {
        void onStatusChanged(String fileName, CacheItem.CacheState status);
    }

    CacheItem getItem(String fileName);

    String getCachePath();

    void setStatusListener(StatusListener listener);

    void setProgress(String fileName, int progressPercent);

    void updateItem(String fileName, int progressPercent, CacheItem.CacheState status);

    void setStatus(String fileName, CacheItem.CacheState status);

    void setFilePath(String fileName, String filePath);

    void setAvailable(String fileName, boolean available);

    boolean contains(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getPartialPath(String fromUri);

    String createTempPath(String fromUri);
}
