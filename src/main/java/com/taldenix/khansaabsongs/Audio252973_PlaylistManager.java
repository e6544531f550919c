/*
 * Runs playlist jobs on one background worker: loading from a private file, expanding with entries
 * from string-array resources, and saving to a private file. Each outcome is reported both as a
 * broadcast and as a status name kept in shared preferences. onHandleIntent dispatches by action.
 * The broadcast helpers replace the static current playlist after a load or expand, and expand and
 * save read it. A CANCEL intent is caught in onStartCommand on the main thread, which sets a flag
 * and cancels the file or builder job in flight so the worker reports a cancelled status instead
 * of a result.
 */
package com.taldenix.khansaabsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio252973_PlaylistManager extends IntentService {

    /**
     * Holds the last status written by setStatus; it is volatile because the worker writes it
     * while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set only by a CANCEL intent; the load and expand paths check it after their work returns.
     */
    private volatile boolean cancelled;

    /**
     * The file job of the current load or save, kept here so a cancel or onDestroy can mark it
     * cancelled.
     */
    private volatile Playlist.PlaylistFile playlistFile;

    /**
     * The builder of the current expand, kept here so a cancel can stop it mid-build.
     */
    private volatile Playlist.Builder playlistBuilder;

    public Audio252973_PlaylistManager() {
        super("Audio252973_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish so the written file is not cut short; a pending or
        // running load is marked cancelled when the service is torn down.
        if(status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.state == Playlist.PlaylistFile.State.PENDING ||
                 playlistFile.state == Playlist.PlaylistFile.State.RUNNING)) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        // Unlike the file job, a pending or running expand is cancelled whatever the status is.
        if(playlistBuilder != null && (playlistBuilder.state == Playlist.Builder.State.PENDING ||
                                      (playlistBuilder.state == Playlist.Builder.State.RUNNING))) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Shared across the process and read as the input of expand and save; within this class only
     * the success broadcasts replace it, besides setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Maps the name stored by setStatus back to the enum; with no stored entry, for example before
     * any job has run, the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(
                "com.taldenix.khansaabsongs.Audio252973.PlaylistManager",
                Context.MODE_PRIVATE);
        if(sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPrefs.getString(
                "STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService queues intents for a single worker, so a CANCEL seen only in
        // onHandleIntent would wait behind the running job; intercepting it here on the main
        // thread lets it reach that job.
        if(intent != null &&
           "com.taldenix.khansaabsongs.Audio252973.PlaylistManager.action.CANCEL".equals(
                   intent.getAction())) {
            cancelled = true;
            if(playlistFile != null) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if(playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if("com.taldenix.khansaabsongs.Audio252973.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored first so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(
                        "com.taldenix.khansaabsongs.PlaylistManager.extra.FILENAME");
                // Maximum age of playlist file to load in milliseconds:
                long maxAge = intent.getLongExtra(
                        "com.taldenix.khansaabsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24*60*60*1000);
                if(playlistFilename != null && !"".equals(playlistFilename)) {
                    // loadPlaylist stores FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and
                    // returns null unless the file was fresh; without the extra, the age limit is
                    // 24*60*60*1000 = 86,400,000 ms.
                    Playlist loadedPlaylist = loadPlaylist(playlistFilename, maxAge);
                    // The result is dropped if a cancel arrived, if the file job still reports
                    // busy, or if an earlier builder was cancelled; otherwise even a null result
                    // goes out, as PLAYLIST_NOT_LOADED with the status loadPlaylist stored.
                    if(!cancelled && (playlistFile == null || !playlistFile.isBusy()) &&
                                    (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                        broadcastPlaylistLoaded(loadedPlaylist, playlistFilename);
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                }
                else {
                    // A missing or empty filename is rejected without touching storage.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            }
            else if("com.taldenix.khansaabsongs.Audio252973.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                Playlist expandedPlaylist = null;
                // Expand always starts from the process-wide current playlist, so a LOAD or
                // earlier EXPAND must have set it; with none, the else branch reports
                // ERROR_EXPANDING with neither filename nor id.
                Playlist originalPlaylist = currentPlaylist;
                if(originalPlaylist != null) {
                    String originalPlaylistId = originalPlaylist.playlistId;
                    int filesArrayResId = intent.getIntExtra(
                            "com.taldenix.khansaabsongs.PlaylistManager.extra.FILES_RES_ID",0);
                    int titlesArrayResId = intent.getIntExtra(
                           "com.taldenix.khansaabsongs.PlaylistManager.extra.TITLES_RES_ID",0);
                    int descriptionsArrayResId = intent.getIntExtra(
                            "com.taldenix.khansaabsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",0);
                    int trackTypesArrayResId = intent.getIntExtra(
                             "com.taldenix.khansaabsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",0);
                    String savePlaylistFilename = intent.getStringExtra(
                                     "com.taldenix.khansaabsongs.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag to be true and a filename other than empty; a null
                    // filename passes this test, but savePlaylist then reports ERROR_SAVING.
                    boolean savePlaylistAfterExpanding = !"".equals(savePlaylistFilename) &&
                            intent.getBooleanExtra(
                            "com.taldenix.khansaabsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                    if(cancelled) {
                        // Reported below, with a cancel that arrives while building.
                    }
                    else {
                        Resources resources = getResources();
                        if(resources != null) {
                            // The builder is published in the field before building so a CANCEL on
                            // the main thread can reach it mid-build.
                            playlistBuilder = new Playlist.Builder(originalPlaylist.playlistId,
                                    originalPlaylist.name);
                            String[] files = resources.getStringArray(filesArrayResId);
                            String[] titles = resources.getStringArray(titlesArrayResId);
                            String[] descriptions = resources.getStringArray(
                                    descriptionsArrayResId);
                            String[] trackTypes = resources.getStringArray(
                                    trackTypesArrayResId);
                            // The builder is seeded with the original playlist's track type and
                            // entry arrays, and addEntries appends the four resource arrays after
                            // them.
                            playlistBuilder.trackType = originalPlaylist.trackType;
                            playlistBuilder.titles = originalPlaylist.titles;
                            playlistBuilder.files = originalPlaylist.files;
                            playlistBuilder.descriptions = originalPlaylist.descriptions;
                            expandedPlaylist = playlistBuilder
                                    .addEntries(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }

                    // Cancellation outranks both failure and success: a cancel seen before or
                    // during the build gives CANCELLED_EXPANDING and discards any built playlist.
                    if(cancelled || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else if(expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                    else {
                        // EXPANDED is stored before the broadcast, and the broadcast helper makes
                        // the expanded playlist current before sending.
                        setStatus(PlaylistStatus.EXPANDED);
                        broadcastPlaylistExpanded(expandedPlaylist);

                        if(savePlaylistAfterExpanding) {
                            // This runs in the same worker call, so the status moves on from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, savePlaylistFilename);
                        }
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if("com.taldenix.khansaabsongs.Audio252973.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String playlistFilename = intent.getStringExtra(
                        "com.taldenix.khansaabsongs.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current at this moment; with none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFilename);
            }
            else if("com.taldenix.khansaabsongs.Audio252973.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded and its age is within maxAge; every other
     * outcome returns null and leaves the reason in the stored status.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAge) {
        Playlist result = null;
        // Stored in the field before loading so a cancel can mark it cancelled while load runs.
        playlistFile = new Playlist.PlaylistFile();
        try {
            // The time is taken before loading so the time spent reading does not add to the
            // file's age.
            long currentTime = System.currentTimeMillis();
            playlistFile.load(this, playlistFilename);
            // No status is set on this branch, so it stays LOADING; the caller then reports
            // CANCELLED_LOADING if the job is still busy, or PLAYLIST_NOT_LOADED carrying LOADING
            // after a plain failure.
            if(playlistFile.isBusy() || playlistFile.state == Playlist.PlaylistFile.State.FAILED) {
                // Do nothing
            }
            else {
                long fileAge = currentTime - playlistFile.lastModified;
                // With the default 86,400,000 ms, a file modified two hours ago has fileAge
                // 7,200,000 and is FRESH, while one modified 30 hours ago has 108,000,000 and is
                // STALE. A modification time after currentTime gives a negative age, which is also
                // STALE. A maxAge of zero or less accepts any age.
                if(maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
                    result = new Playlist(playlistFile, this);
                    setStatus(PlaylistStatus.FRESH);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch(FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Every path that does not reach the early return ends in ERROR_SAVING and an error broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The file job is published in the field, where onDestroy sees status SAVING and
            // leaves it running.
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                playlistFile.state = Playlist.PlaylistFile.State.RUNNING;
                DataOutputStream playlistStream = null;
                try {
                    playlistStream = new DataOutputStream(new BufferedOutputStream(
                            openFileOutput(filename, MODE_PRIVATE)));
                    playlistFile.writeTo(playlistStream);
                    playlistFile.state = Playlist.PlaylistFile.State.FINISHED;
                }
                catch(IOException exception) {
                    // The job is marked FAILED before the exception is rethrown to the outer
                    // catch, which turns it into ERROR_SAVING.
                    playlistFile.state = Playlist.PlaylistFile.State.FAILED;
                    throw exception;
                }
                finally {
                    // Flushing comes before closing so buffered bytes reach the file, and the
                    // nested finally closes the stream even if flush throws; an IOException from
                    // either also lands in the outer catch.
                    if(playlistStream != null) {
                        try {
                            playlistStream.flush();
                        }
                        finally {
                            playlistStream.close();
                        }
                    }
                }
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error report below.
                return;
            }
            catch(IOException exception) {
                exception.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writes the status to the field and to shared preferences, using the same file and STATUS key
     * that readStatus uses; commit writes synchronously, so a readStatus call right after sees the
     * new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.taldenix.khansaabsongs.Audio252973.PlaylistManager",
                Context.MODE_PRIVATE);
        if(sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Only a non-null playlist becomes current; a null one yields PLAYLIST_NOT_LOADED with the
     * stored status name, such as NOT_FOUND or STALE, so receivers can tell why.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if(playlist != null) {
            Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(
                    "com.taldenix.khansaabsongs.Audio252973.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced before sendBroadcast, so receivers that call
            // getCurrentPlaylist get the new one.
            setCurrentPlaylist(playlist);
            playlistLoadedIntent
                    .putExtra("com.taldenix.khansaabsongs.PlaylistManager.extra.FILENAME",
                            filename);
            sendBroadcast(playlistLoadedIntent);
        }
        else {
            Intent playlistNotLoadedIntent = new Intent();
            playlistNotLoadedIntent.setAction(
                    "com.taldenix.khansaabsongs.Audio252973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            playlistNotLoadedIntent
                    .putExtra("com.taldenix.khansaabsongs.PlaylistManager.extra.STATUS",
                            status.name());
            playlistNotLoadedIntent
                    .putExtra("com.taldenix.khansaabsongs.PlaylistManager.extra.FILENAME",
                            filename);
            sendBroadcast(playlistNotLoadedIntent);
        }
    }

    /**
     * A null playlist sends nothing; onHandleIntent only calls this with a built playlist.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if(playlist != null) {
            Intent expandedPlaylistIntent = new Intent();
            expandedPlaylistIntent.setAction(
                "com.taldenix.khansaabsongs.Audio252973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            expandedPlaylistIntent
                    .putExtra("com.taldenix.khansaabsongs.PlaylistManager.extra.PLAYLIST_ID",
                    playlist.playlistId);
            sendBroadcast(expandedPlaylistIntent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(
                "com.taldenix.khansaabsongs.Audio252973.PlaylistManager.broadcast.PLAYLIST_SAVED");
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(
                "com.taldenix.khansaabsongs.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(playlistSavedIntent);
    }

    /**
     * STATUS is always included, taken from the field set just before the call; filename and id
     * are added only when non-null, so an expand with no current playlist sends the status alone.
     */
    private void broadcastError(String filename, String id) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(
                "com.taldenix.khansaabsongs.Audio252973.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.taldenix.khansaabsongs.PlaylistManager.extra.STATUS",
                status.name());
        if(filename != null) {
            errorIntent
                    .putExtra("com.taldenix.khansaabsongs.PlaylistManager.extra.FILENAME",
                    filename);
        }
        if(id != null) {
            errorIntent
                    .putExtra("com.taldenix.khansaabsongs.PlaylistManager.extra.PLAYLIST_ID",
                    id);
        }
        sendBroadcast(errorIntent);
    }
}
