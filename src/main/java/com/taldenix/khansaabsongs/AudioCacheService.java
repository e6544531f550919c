/*
 * Keeps a map of cached audio items in a background service and coordinates three helper services
 * through intents: one downloads files, one saves the map to a file and one loads it back.
 * Requests arrive as onStartCommand actions or as calls through the binder. Work is handed off
 * with startService, and results come back as broadcasts to the three inner receivers registered
 * in onCreate. Those receivers update item status and rebroadcast under AudioCache actions. The
 * saving and loading name fields drop duplicate requests and stale results, and a load asked for
 * during a save waits in pendingLoadFileName until that save ends.
 */
package com.taldenix.khansaabsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheBinding by forwarding each call to the current map in cache. The map can be
 * replaced by a load or set to null by onDestroy, so every forwarding method checks it first.
 */
public class AudioCacheService extends Service implements CacheBinding {
    /**
     * The three receivers are non-null only while registered: onCreate creates them and onDestroy
     * unregisters them and sets them back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * True from the moment saveCache starts the saver until the saver receiver gets SAVED,
     * CANCELLED or ERROR for the same file name. loadCache reads it to decide whether to wait.
     */
    private boolean saving;
    private boolean loading;
    /**
     * Name of the save in flight, or empty when none runs. A repeated saveCache with this name is
     * ignored, and saver results carrying any other name are dropped.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * File the current map was loaded from, set by the loader receiver. onDestroy saves back to
     * it, and while it is empty that save returns at once.
     */
    String cacheFileName = "";
    // File name of a load that waits until the running save has finished
    String pendingLoadFileName = "";
    /**
     * Starts as a fresh map. onCreate replaces it if it is null or the shared EMPTY map, a
     * finished load replaces it with the loaded one, and onDestroy sets it to null.
     */
    CacheBinding cache = new AudioCacheMap();
    /**
     * Optional listener that gets each map status change right after the STATUS_CHANGE broadcast
     * for it is sent.
     */
    private StatusListener statusListener;
    private final Handler handler = new Handler();


    @Override
    public final CacheItem getItem(String fileName) {
        // With no map, a caller gets CacheItem.empty() instead of null. The other getters use the
        // same pattern with an empty string, false or NONE.
        return cache != null ? cache.getItem(fileName) : CacheItem.empty();
    }

    @Override
    public final String getCachePath() {
        return cache != null ? cache.getCachePath() : "";
    }

    @Override
    public final void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public final void setProgress(String fileName, int progressPercent) {
        if (cache != null) {
            cache.setProgress(fileName, progressPercent);
        }
    }

    @Override
    public final void updateItem(String fileName, int progressPercent, CacheItem.CacheState status) {
        if (cache != null) {
            cache.updateItem(fileName, progressPercent, status);
        }
    }

    @Override
    public final void setStatus(String fileName, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fileName, status);
        }
    }

    @Override
    public final void setFilePath(String fileName, String filePath) {
        if (cache != null) {
            cache.setFilePath(fileName, filePath);
        }
    }

    @Override
    public final void setAvailable(String fileName, boolean available) {
        if (cache != null) {
            cache.setAvailable(fileName, available);
        }
    }

    /**
     * Returns true when a download was started or the file was found in the cache, and false for a
     * missing map, an empty URI or auto-caching turned off. The cache check comes before the
     * settings check, so a file already on disk is still reported while auto-caching is disabled.
     */
    public final boolean download(final String fromUri, boolean overwriteIfExists, boolean playWhenDownloaded) {
        if (cache == null) {
            return false;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // A file that is already cached and present is reported instead of downloaded again
        if (!overwriteIfExists && cache.isCached(fromUri)) {
            final String filePath = cache.getFilePath(fromUri);
            // An entry marked cached whose file is gone from disk falls through and is downloaded
            // again.
            if (new File(filePath).exists()) {
                // Setting READY makes the map listener send a STATUS_CHANGE broadcast before the
                // ALREADY_IN_CACHE one below.
                cache.setStatus(fromUri, CacheItem.CacheState.READY);

                final Intent intent = new Intent();
                intent.setAction("com.taldenix.khansaabsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.taldenix.khansaabsongs.extra.FROM_URI", fromUri);
                intent.putExtra("com.taldenix.khansaabsongs.extra.TO_PATH", filePath);
                intent.putExtra("com.taldenix.khansaabsongs.extra.AUTOPLAY", playWhenDownloaded);
                sendBroadcast(intent);

                return true;
            }
        }

        if (!AutoCacheSettings.isEnabled()) {
            return false;
        }

        // The item stays QUEUED until the downloader sends DOWNLOADING. The downloader receiver
        // ignores any URI the map does not contain.
        cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

        // Creates the cache directory so the downloader can write into it. The result is ignored,
        // and a directory that already exists is fine.
        new File(cache.getCachePath()).mkdirs();
        String filePath = cache.createTempPath(fromUri);

        // The temporary path is stored in the map first, so the TO_PATH extra below reads it back
        // from the entry.
        cache.setFilePath(fromUri, filePath);

        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.taldenix.khansaabsongs.extra.FROM_URI", fromUri);
        intent.putExtra("com.taldenix.khansaabsongs.extra.TO_PATH", cache.getFilePath(fromUri));
        intent.putExtra("com.taldenix.khansaabsongs.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.taldenix.khansaabsongs.extra.AUTOPLAY", playWhenDownloaded);
        // The downloader always receives OVERWRITE false. overwriteIfExists only decides whether
        // the cache check above is skipped.
        intent.putExtra("com.taldenix.khansaabsongs.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.taldenix.khansaabsongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

        startService(intent);

        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Replaces a null map or the shared EMPTY map with a fresh one, so changes made through
        // this service never land in the shared instance.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Routes every map status change to two places: a STATUS_CHANGE broadcast and then the
        // optional statusListener.
        cache.setStatusListener(new StatusListener() {
            @Override
            public void onStatusChanged(String fileName, CacheItem.CacheState status) {
                broadcastStatusChange(fileName, status);
                if (statusListener != null) {
                    statusListener.onStatusChanged(fileName, status);
                }
            }
        });

        // The null checks keep a receiver from being registered twice. The saving and loading
        // state is reset in the same block as registration.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.taldenix.khansaabsongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.taldenix.khansaabsongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.taldenix.khansaabsongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.taldenix.khansaabsongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            registerAppReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.taldenix.khansaabsongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.taldenix.khansaabsongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.taldenix.khansaabsongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            registerAppReceiver(saverReceiver, filter);
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.taldenix.khansaabsongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.taldenix.khansaabsongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.taldenix.khansaabsongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            registerAppReceiver(loaderReceiver, filter);
            loading = false;
            loadingFileName = "";
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33, receivers are registered with RECEIVER_NOT_EXPORTED, so only broadcasts
        // from this app reach them. Older versions use the two-argument form, which has no such
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so results from a save, load or download still running
        // are no longer handled by this instance.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Resetting savingFileName here lets the saveCache call below go ahead even if a save
            // with the same name was still running.
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        // Must run before cache is set to null, because saveCache returns early when there is no
        // map. If nothing was loaded, cacheFileName is empty and nothing is saved.
        saveCache(cacheFileName);

        if (cache != null) {
            cache.setStatusListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Dispatches on the action string. Every path returns START_NOT_STICKY, so the system does
        // not recreate the service after killing it.
        final String action = intent.getAction();

        // START only brings the service up, and onCreate has already run by the time it arrives.
        if (action.equals("com.taldenix.khansaabsongs.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }

        if (action.equals("com.taldenix.khansaabsongs.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.taldenix.khansaabsongs.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // A missing or empty FILENAME extra falls back to the default cache file name.
                // LOAD_CACHE below uses the same default, so a save and load without names use the
                // same file.
                fileName = "com.taldenix.khansaabsongs_cache.dat";
            }
            saveCache(fileName);
            return START_NOT_STICKY;
        }

        if (action.equals("com.taldenix.khansaabsongs.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.taldenix.khansaabsongs.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.taldenix.khansaabsongs_cache.dat";
            }
            loadCache(fileName);
            return START_NOT_STICKY;
        }

        // SET_ITEM is accepted and does nothing.
        if (action.equals("com.taldenix.khansaabsongs.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.taldenix.khansaabsongs.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("com.taldenix.khansaabsongs.extra.FROM_URI");
            boolean overwriteIfExists = intent.getBooleanExtra("com.taldenix.khansaabsongs.extra.OVERWRITE", false);
            boolean playWhenDownloaded = intent.getBooleanExtra("com.taldenix.khansaabsongs.extra.AUTOPLAY", false);
            // The boolean result of download is dropped, and the outcome reaches clients only
            // through broadcasts.
            download(fromUri, overwriteIfExists, playWhenDownloaded);
            return START_NOT_STICKY;
        }
        if (action.equals("com.taldenix.khansaabsongs.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("com.taldenix.khansaabsongs.extra.FROM_URI");
            deleteCachedFile(fromUri);
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind for later binds instead of onBind.
        // onRebind is not overridden.
        return true;
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE. It is used when the downloader
     * sends no message and for saver and loader failures.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.taldenix.khansaabsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldenix.khansaabsongs.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(final String fileName, final CacheItem.CacheState status) {
        final Intent intent = new Intent();
        intent.setAction("com.taldenix.khansaabsongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent by its enum name, so receivers must map the string back with
        // CacheState.valueOf.
        intent.putExtra("com.taldenix.khansaabsongs.extra.STATUS", status.name());
        intent.putExtra("com.taldenix.khansaabsongs.extra.FILE", fileName);
        sendBroadcast(intent);
    }

    /**
     * Saver and loader cancellations share this action, so a receiver can tell them apart only by
     * the FILENAME extra.
     */
    final void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.taldenix.khansaabsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldenix.khansaabsongs.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String fromUri) {
        return cache != null && cache.contains(fromUri);
    }

    @Override
    public final boolean isCached(String fromUri) {
        return cache != null && cache.isCached(fromUri);
    }

    @Override
    public final CacheItem.CacheState getStatus(String fromUri) {
        return cache != null ? cache.getStatus(fromUri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath(String fromUri) {
        return cache != null ? cache.getFilePath(fromUri) : "";
    }

    @Override
    public final String getPartialPath(String fromUri) {
        return cache != null ? cache.getPartialPath(fromUri) : "";
    }

    @Override
    public final String createTempPath(String fromUri) {
        return cache != null ? cache.createTempPath(fromUri) : "";
    }

    /**
     * Sends the whole map to AudioCacheSaver as a parcelable extra. The cast requires cache to be
     * an AudioCacheMap. Example: calling saveCache("a.dat") twice returns early the second time
     * until a SAVED, CANCELLED or ERROR for a.dat clears savingFileName. A call with "b.dat" while
     * a.dat is still saving starts at once and takes over savingFileName, and from then on the
     * a.dat result is dropped.
     */
    final void saveCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cache == null) {
            return;
        }
        if (fileName.equals(savingFileName)) {
            return;
        }

        final Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.taldenix.khansaabsongs.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.taldenix.khansaabsongs.extra.FILENAME", fileName);
        saving = true;
        savingFileName = fileName;
        startService(intent);
    }

    /**
     * Asks AudioCacheLoader to read the file. The loaded map arrives later in the LOADED
     * broadcast. Only a running save defers a load, and a second request with the name already
     * loading is ignored.
     */
    final void loadCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cache == null) {
            return;
        }
        if (fileName.equals(loadingFileName)) {
            return;
        }
        // While a save runs the load waits, so it never reads a half-written file. The saver
        // receiver starts it once the save has ended.
        if (saving) {
            // Only one load can wait: a later request during the same save overwrites this name.
            pendingLoadFileName = fileName;
            return;
        }

        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.taldenix.khansaabsongs.extra.FILENAME", fileName);
        loading = true;
        loadingFileName = fileName;
        startService(intent);

        // Clears the waiting name once this file has started loading, whether it came straight
        // from a caller or from the saver receiver. Example: a.dat is saving and
        // loadCache("b.dat") stores b.dat here. SAVED for a.dat then clears saving and calls
        // loadCache("b.dat"), which starts the loader and empties this field.
        if (fileName.equals(pendingLoadFileName)) {
            pendingLoadFileName = "";
        }
    }

    /**
     * Returns true whenever the URI has a cached entry, even if the path is empty or the file is
     * already gone. In that case the entry is marked unavailable at once and no broadcast is sent.
     * A true result does not mean the file is deleted yet: DeleteFileTask runs later and reports
     * through a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cache == null) {
            return false;
        }
        if (fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        if (!AutoCacheSettings.isEnabled()) {
            return false;
        }

        if (cache.isCached(fromUri)) {
            final String filePath = cache.getFilePath(fromUri);
            if (filePath != null && filePath.length() > 0) {
                if (new File(filePath).exists()) {
                    // This callback runs after the call has returned, so it goes through the
                    // service's null-checked setters instead of the cache field.
                    new DeleteFileTask(new DeleteFileTask.DeleteListener() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                // The entry stays in the map but is marked unavailable with status
                                // READY. The branch for a file already missing from disk sets the
                                // same state. The service's own setters skip a cache that
                                // onDestroy has dropped while the file was being deleted.
                                setAvailable(fromUri, false);
                                setStatus(fromUri, CacheItem.CacheState.READY);
                                final Intent intent = new Intent();
                                intent.setAction("com.taldenix.khansaabsongs.AudioCache.broadcast.DELETED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.taldenix.khansaabsongs.extra.FROM_URI", fromUri);
                                intent.putExtra("com.taldenix.khansaabsongs.extra.TO_PATH", filePath);
                                sendBroadcast(intent);
                            } else {
                                // The error text comes from the unable_to_delete_file string
                                // resource, with the file path filled in.
                                final String message = getString(R.string.unable_to_delete_file, filePath);
                                final Intent intent = new Intent();
                                intent.setAction("com.taldenix.khansaabsongs.AudioCache.broadcast.ERROR");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.taldenix.khansaabsongs.extra.ERROR_MESSAGE", message);
                                intent.putExtra("com.taldenix.khansaabsongs.extra.FILE", fromUri);
                                sendBroadcast(intent);
                            }
                        }
                    }).execute(filePath);
                } else {
                    cache.setAvailable(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Turns downloader broadcasts into map statuses: DOWNLOADING, DOWNLOADED plus availability,
     * CANCELLED or ERROR. The first two are also rebroadcast under AudioCache actions. An empty
     * URI, or one not in the map, is dropped. The map is used without a null check because
     * onDestroy unregisters this receiver before clearing cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String fromUri;
            String toPath;

            final String action = intent.getAction();
            if ("com.taldenix.khansaabsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.taldenix.khansaabsongs.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!cache.contains(fromUri)) {
                    return;
                }

                toPath = intent.getStringExtra("com.taldenix.khansaabsongs.extra.TO_PATH");
                // Only the DOWNLOADING and DOWNLOADED actions rebroadcast their TO_PATH, which is
                // the path the downloader reports, not the one stored in the map.
                cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);

                final Intent intentDownloading = new Intent();
                intentDownloading.setAction("com.taldenix.khansaabsongs.AudioCache.broadcast.DOWNLOADING");
                intentDownloading.addCategory(Intent.CATEGORY_DEFAULT);
                intentDownloading.putExtra("com.taldenix.khansaabsongs.extra.FROM_URI", fromUri);
                intentDownloading.putExtra("com.taldenix.khansaabsongs.extra.TO_PATH", toPath);
                sendBroadcast(intentDownloading);
            }
            if ("com.taldenix.khansaabsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.taldenix.khansaabsongs.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!cache.contains(fromUri)) {
                    return;
                }

                toPath = intent.getStringExtra("com.taldenix.khansaabsongs.extra.TO_PATH");
                cache.setAvailable(fromUri, true);
                cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                // The AUTOPLAY flag that download passed to the downloader comes back here and is
                // forwarded unchanged to clients.
                boolean playWhenDownloaded = intent.getBooleanExtra("com.taldenix.khansaabsongs.extra.AUTOPLAY", false);

                final Intent intentDownloaded = new Intent();
                intentDownloaded.setAction("com.taldenix.khansaabsongs.AudioCache.broadcast.DOWNLOADED");
                intentDownloaded.addCategory(Intent.CATEGORY_DEFAULT);
                intentDownloaded.putExtra("com.taldenix.khansaabsongs.extra.FROM_URI", fromUri);
                intentDownloaded.putExtra("com.taldenix.khansaabsongs.extra.TO_PATH", toPath);
                intentDownloaded.putExtra("com.taldenix.khansaabsongs.extra.AUTOPLAY", playWhenDownloaded);
                sendBroadcast(intentDownloaded);
            } else if ("com.taldenix.khansaabsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.taldenix.khansaabsongs.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!cache.contains(fromUri)) {
                    return;
                }

                cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
            } else if ("com.taldenix.khansaabsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.taldenix.khansaabsongs.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }
                if (!cache.contains(fromUri)) {
                    return;
                }

                // ERROR status is set before the broadcast is chosen, so the STATUS_CHANGE
                // broadcast always comes before the ERROR one.
                cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                String errorMessage = intent.getStringExtra("com.taldenix.khansaabsongs.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    final Intent intentError = new Intent();
                    intentError.setAction("com.taldenix.khansaabsongs.AudioCache.broadcast.ERROR");
                    intentError.addCategory(Intent.CATEGORY_DEFAULT);
                    // As for a failed deletion: the message, and the URI in the FILE extra. When
                    // there is no message, broadcastError sends an empty FILE instead.
                    intentError.putExtra("com.taldenix.khansaabsongs.extra.ERROR_MESSAGE", errorMessage);
                    intentError.putExtra("com.taldenix.khansaabsongs.extra.FILE", fromUri);
                    sendBroadcast(intentError);
                } else {
                    broadcastError();
                }
            }
        }
    }

    /**
     * Handles the three saver outcomes alike: drop results whose name is not savingFileName, send
     * SAVED, CANCELLED or a generic error, clear the saving state, and then start any load that
     * was waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.taldenix.khansaabsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.taldenix.khansaabsongs.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }

                final Intent intentSaved = new Intent();
                intentSaved.setAction("com.taldenix.khansaabsongs.AudioCache.broadcast.SAVED");
                intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
                intentSaved.putExtra("com.taldenix.khansaabsongs.extra.FILENAME", fileName);
                sendBroadcast(intentSaved);
                // The saving state must be cleared before loadCache runs. Otherwise loadCache
                // would still see saving as true and store the name as pending again instead of
                // starting it.
                saving = false;
                savingFileName = "";

                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    loadCache(pendingLoadFileName);
                    // loadCache already clears the pending name when it starts the load. This also
                    // clears it when loadCache returns early, for example because that file is
                    // already loading or the map is gone.
                    pendingLoadFileName = "";
                }
            } else if ("com.taldenix.khansaabsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.taldenix.khansaabsongs.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }

                broadcastCancelled(fileName);
                saving = false;
                savingFileName = "";

                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            } else if ("com.taldenix.khansaabsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.taldenix.khansaabsongs.extra.FILENAME");
                if (fileName == null || !fileName.equals(savingFileName)) {
                    return;
                }

                broadcastError();
                saving = false;
                savingFileName = "";

                if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                    loadCache(pendingLoadFileName);
                    pendingLoadFileName = "";
                }
            }
        }
    }

    /**
     * On LOADED, replaces the whole map with the one parsed by the loader and records its file
     * name for the save in onDestroy. Cancelled and failed loads only broadcast and clear the
     * loading state. As with the saver, results whose name is not loadingFileName are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.taldenix.khansaabsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.taldenix.khansaabsongs.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }

                cacheFileName = fileName;
                // The loaded map replaces the current one outright, so any items added since the
                // load began are not kept.
                cache = (AudioCacheMap) intent.getParcelableExtra("com.taldenix.khansaabsongs.extra.AUDIO_CACHE");

                // A load still waiting for the same file is already done by this one, so it is
                // dropped.
                if (fileName.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }

                // The loaded map arrives with no listener of its own. Without this, its status
                // changes would send no STATUS_CHANGE broadcast and never reach statusListener.
                cache.setStatusListener(new StatusListener() {
                    @Override
                    public void onStatusChanged(String fileName, CacheItem.CacheState status) {
                        broadcastStatusChange(fileName, status);
                        if (statusListener != null) {
                            statusListener.onStatusChanged(fileName, status);
                        }
                    }
                });

                final Intent intentLoaded = new Intent();
                intentLoaded.setAction("com.taldenix.khansaabsongs.AudioCache.broadcast.LOADED");
                intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                intentLoaded.putExtra("com.taldenix.khansaabsongs.extra.FILENAME", fileName);
                sendBroadcast(intentLoaded);
                loading = false;
                loadingFileName = "";
            } else if ("com.taldenix.khansaabsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.taldenix.khansaabsongs.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }
                // Load cancellation uses the same CANCELLED action as a save, told apart only by
                // the FILENAME extra.
                broadcastCancelled(fileName);
                loading = false;
                loadingFileName = "";
            } else if ("com.taldenix.khansaabsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.taldenix.khansaabsongs.extra.FILENAME");
                if (fileName == null || !fileName.equals(loadingFileName)) {
                    return;
                }
                // Load failure sends the generic error with an empty FILE extra, the same
                // broadcast a failed save sends.
                broadcastError();
                loading = false;
                loadingFileName = "";
            }
        }
    }
}
