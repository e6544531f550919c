/*
 * Plays the tracks of one Playlist through a single MediaPlayer that is rebuilt for each track.
 * Commands arrive as start intents in onStartCommand or as direct calls from bound clients; until
 * setPlaylist gives a list, PLAY, PREV and NEXT do nothing. playTrack releases the old player,
 * moves the list's current index, sets the data source and prepares asynchronously, and onPrepared
 * then starts playback. Every change of playbackState goes through setState, which copies it onto
 * the playlist and broadcasts STATE_CHANGED. On completion playlist.advance(COMPLETED) picks the
 * next track or playback stops; any error stops and broadcasts ERROR.
 */
package com.taldenix.khansaabsongs;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Bound and started player of the list set with setPlaylist. PLAY (extra.TRACK_INDEX), PAUSE,
 * STOP, PREV and NEXT act on that list; state, track, now-playing text, position and errors are
 * broadcast. At the end of a track the list's repeat and shuffle modes choose what follows.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * The track PLAY falls back to when neither its index nor the list's current one is valid.
     */
    int startIndex;
    /**
     * Read only in setPlaylist, so it must be set before the list to start playback at once.
     */
    private boolean autoStart;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next releasePlayer; it guards every call that needs a
     * prepared player: position, duration, seeking and resuming.
     */
    private boolean prepared;
    private PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Not cleared by stop, so a stopped service still reports its last track and the Stopped
     * broadcast carries it.
     */
    private AudioItem currentItem;
    private String title = "";

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        // Frees the player's native resources when the service goes away.
        releasePlayer();
        super.onDestroy();
    }

    String getPlayAction() {
        return "com.taldenix.khansaabsongs.audio.action.PLAY";
    }

    String getPauseAction() {
        return "com.taldenix.khansaabsongs.audio.action.PAUSE";
    }

    String getStopAction() {
        return "com.taldenix.khansaabsongs.audio.action.STOP";
    }

    String getPrevAction() {
        return "com.taldenix.khansaabsongs.audio.action.PREV";
    }

    String getNextAction() {
        return "com.taldenix.khansaabsongs.audio.action.NEXT";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so nothing happens.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent.getIntExtra("com.taldenix.khansaabsongs.extra.TRACK_INDEX", -1));
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action) && playlist != null) {
            // The new index goes to playTrack, which falls back to startIndex when it is not
            // valid.
            playlist.previous();
            playTrack(playlist.getCurrentIndex());
        } else if (getNextAction().equals(action) && playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex());
        }
        // The system does not recreate the service after killing it unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With auto-start on, the new list plays from startIndex at once.
     */
    void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
        if (autoStart && playlist != null) {
            playTrack(startIndex);
        }
    }

    void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isIdle() {
        return playbackState == PlaybackState.Stopped;
    }

    boolean isPrepared() {
        return prepared;
    }

    /**
     * A remote file or a live stream is played from its URL.
     */
    boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The now-playing text: the track's title, or its URL when it has none.
     */
    String getTitle() {
        return title;
    }

    int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    /**
     * Resumes a paused track when index names it (or names none); else plays index, the list's
     * current track when index is -1, or startIndex when neither is valid.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // -1 is also the value used when the intent has no TRACK_INDEX extra.
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        // Items are compared by reference. Example: paused at index 2 and prepared, PLAY with 2 or
        // with -1 (current index 2) resumes, while PLAY with 3 starts track 3 from scratch.
        if (playbackState == PlaybackState.Paused && prepared && playlist.getItem(index) == currentItem) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (playbackState != PlaybackState.Playing || playlist.getItem(index) != currentItem) {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        if (!playlist.isValidIndex(index)) {
            index = startIndex;
        }
        AudioItem item = playlist.getItem(index);
        // With no item even at the fallback index, the current player is left untouched.
        if (item == null) {
            return;
        }
        // Only one player exists at a time; the old one is released before the new one is built.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        // A null or empty title falls back to the URL.
        title = item.title != null && item.title.length() > 0 ? item.title : item.url;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // An asset is looked up as "<folder>/<url>", or as the URL alone when the list has
                // no folder; the descriptor can be closed as soon as setDataSource returns, since
                // MediaPlayer documents that it keeps its own reference.
                try (AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url)) {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            } else {
                player.setDataSource(item.url);
            }
            // State and track broadcasts go out before prepareAsync so listeners learn the new
            // track before onPrepared; if setDataSource throws, fail() runs and none of them are
            // sent.
            setState(PlaybackState.Preparing);
            sendBroadcast(newBroadcast("TRACK_CHANGED"));
            broadcastNowPlaying(title);
            // Preparation runs asynchronously, so a remote URL does not block the main thread;
            // onPrepared or onError follows.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void pause() {
        // Only a Playing track pauses; PAUSE while Preparing is ignored.
        if (playbackState == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // advance applies the list's repeat and shuffle modes; when it reports no next track,
        // playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        Intent intent = newBroadcast("POSITION_CHANGED");
        // After a seek the position is read from the player, which is still prepared here.
        intent.putExtra("com.taldenix.khansaabsongs.extra.SEEK_POSITION", getPosition());
        sendBroadcast(intent);
    }

    private void fail() {
        stop();
        Intent intent = newBroadcast("ERROR");
        // The message is formatted with the title set by the last playTrack.
        intent.putExtra("com.taldenix.khansaabsongs.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, title));
        sendBroadcast(intent);
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // Copied onto the list so code holding only the playlist can see the playback state.
            playlist.playbackState = state;
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra("com.taldenix.khansaabsongs.extra.STATE", state.name());
        intent.putExtra("com.taldenix.khansaabsongs.extra.PLAYER_TYPE", 0);
        intent.putExtra("com.taldenix.khansaabsongs.extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    private void broadcastNowPlaying(String text) {
        Intent intent = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.taldenix.khansaabsongs.extra.NOW_PLAYING_TEXT", text);
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent("com.taldenix.khansaabsongs.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
