/*
 * Shows one playlist of audio tracks in a list with a control bar and drives two bound services: a
 * playback service and a cache service. onStart binds both services and registers three broadcast
 * receivers, and onStop undoes each of these steps, so the two methods must stay paired. The
 * playlist is built either straight from string-array resources or through a playlist manager
 * service that loads or expands it and answers by broadcast. The playlist it sends back replaces
 * the playlist field, and it is pushed into the playback service only when the service has no list
 * or its list matches this one. Shuffle and repeat modes live in shared preferences and are read
 * back whenever icons, menus or new playlists need them. Context menu entries can set a track as a
 * ringtone, notification or alarm sound through a chain of write-settings and storage-permission
 * steps, which keep the user's choice in two pending fields.
 */
package com.taldenix.khansaabsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own button click listener, track click listener and track context-menu listener, so
 * refreshTrackList passes this activity three times when it creates the PlaylistAdapter.
 */
public class Audio252973 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.taldenix.khansaabsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.taldenix.khansaabsongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Registered in onStart for the playback service's broadcasts and unregistered in onStop.
     * Nothing here runs unless isPlayingPlaylist is true, so broadcasts about a list that some
     * other screen handed to the service leave this screen's title, buttons and seek bar alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio252973.this.isPlayingPlaylist()) {
                if ("com.taldenix.khansaabsongs.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.taldenix.khansaabsongs.extra.STATE");
                    // PlaybackState.valueOf throws when the state extra is missing or names no
                    // constant, so a STATE_CHANGED broadcast must always carry a valid state name.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // A new track is being prepared: the title comes from the service, the
                        // pause button replaces the play button, and the seek bar and current time
                        // restart at zero before any position arrives.
                        case Preparing:
                            if (Audio252973.this.audioService != null) {
                                Audio252973.this.setTrackTitle(Audio252973.this.audioService.getTitle());
                            }
                            Audio252973.this.updatePlayButtons(true);
                            Audio252973.this.stopBlinking();
                            if (Audio252973.this.seekBar != null) {
                                Audio252973.this.seekBar.setProgress(0);
                            }
                            Audio252973.this.setCurrentTimeText("0:00");
                            break;
                        // The seek bar is reset and the play button returns. The title is blanked
                        // only when it isn't already the no-track placeholder, so that placeholder
                        // survives a stop.
                        case Stopped:
                            Audio252973.this.resetSeekBar();
                            Audio252973.this.updatePlayButtons(false);
                            Audio252973.this.stopBlinking();
                            // statusText mirrors the title last passed to setTrackTitle, so this
                            // compares against the text on screen without reading the view.
                            if (Audio252973.this.statusText != null && !Audio252973.this.statusText.equals(Audio252973.this.getString(R.string.no_track))) {
                                Audio252973.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            Audio252973.this.updateSeekBar();
                            Audio252973.this.updatePlayButtons(true);
                            Audio252973.this.stopBlinking();
                            break;
                        // Paused is the only state that starts the blinking current-time label.
                        // Every other handled state calls stopBlinking, which also makes the label
                        // visible again.
                        case Paused:
                            Audio252973.this.updatePlayButtons(false);
                            Audio252973.this.startBlinking();
                            break;
                        default:
                            break;
                    }
                    // After any state change the whole list is redrawn, so rows can show the new
                    // state of the current track. Rows are not updated one at a time.
                    RecyclerView.Adapter adapter = Audio252973.this.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.taldenix.khansaabsongs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio252973.this.seekBar != null) {
                        int value = intent.getIntExtra("com.taldenix.khansaabsongs.extra.SEEK_POSITION", 0);
                        Audio252973.this.seekBar.setProgress(value);
                        Audio252973.this.setCurrentTimeText(TimeFormatter.format(value));
                    }
                } else if ("com.taldenix.khansaabsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.taldenix.khansaabsongs.extra.NOW_PLAYING_TEXT");
                    if (text != null && text.length() != 0) {
                        if (Audio252973.this.audioService != null && Audio252973.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio252973.this.statusText != null && !Audio252973.this.statusText.equals(Audio252973.this.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = Audio252973.this.getString(R.string.no_track);
                    }
                    Audio252973.this.setTrackTitle(text);
                } else if ("com.taldenix.khansaabsongs.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.taldenix.khansaabsongs.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio252973.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Runs off the main thread after each cache-service connection to bring the cache service's
     * record of every playlist track in line with storage and with what the playback service is
     * doing. The activity field must be set before execute, because every read goes through it.
     * The Boolean result tells onPostExecute whether any record changed, so the list is redrawn
     * only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio252973 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a connected cache service the task does nothing and reports
            // false.
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                String externalStorageState = Environment.getExternalStorageState();
                // Read-only mounts count as present, because the check below only needs to see
                // whether a cached file still exists, not to write one.
                boolean storageMounted = Environment.MEDIA_MOUNTED.equals(externalStorageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);
                boolean isEnabled = AutoCacheSettings.isEnabled();
                if (this.activity.audioService != null) {
                    // The service's current item counts only when the service plays this playlist.
                    // Otherwise AudioItem.empty() is compared, and isCurrent is also gated by
                    // matches further down.
                    boolean matches = this.activity.playlist.matches(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (matches) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before every row, so the cancel issued in onStop ends
                    // the loop after at most the row in progress.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            boolean isCurrent;
                            // URLs go through AudioItem.normalizeUrl and are compared ignoring
                            // case, so two spellings of one track URL that differ only there still
                            // count as the current track.
                            if (currentItem != null && item.url != null && currentItem.url != null) {
                                isCurrent = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                            } else {
                                isCurrent = false;
                            }
                            if (this.activity.cacheService.contains(url)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                // Records are only ever downgraded here: an available record
                                // becomes unavailable when storage is not mounted or its file is
                                // gone. Nothing in this task marks a record available.
                                if (cacheItem.available && !(storageMounted && this.activity.isCacheFilePresent(url))) {
                                    this.activity.cacheService.setAvailable(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-caching enabled, a queued track is handed to download
                                // only if it is downloadable and not a live stream. This call does
                                // not set changed, so it alone causes no redraw.
                                if (isEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.stream.isLive()) {
                                        this.activity.cacheService.download(item.url, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!matches || !isCurrent)) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's marker is copied from the live service:
                            // STREAMING or PLAYING while playing, PAUSED while paused. A stopped
                            // service leaves the marker as it is, and setStatus is called whether
                            // or not the cache already holds the URL.
                            if (matches && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        this.activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service bound, only the availability check runs, and
                    // playback markers are not touched.
                    int size = this.activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = this.activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.url;
                            if (this.activity.cacheService.contains(url) && this.activity.cacheService.getItem(url).available && !(storageMounted && this.activity.isCacheFilePresent(url))) {
                                this.activity.cacheService.setAvailable(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the main thread. A sync cancelled by onStop or one that changed nothing
            // leaves the list as drawn.
            if (!isCancelled() && changed && this.activity.trackList != null) {
                RecyclerView.Adapter adapter = this.activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private static boolean sAutoPlayEnabled = true;
    private static AndromoActivity.ParentNavigator parentNavigator = new AndromoActivity.ParentNavigator();
    private int toolbarSwatchColor;
    /**
     * The text last given to setTrackTitle, kept even when the title view is missing. It is saved
     * in instance state and compared with the no-track string to decide whether to blank the
     * title.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the moment onStart asks to bind until onStop unbinds, and cleared as well on
     * disconnect. So it means "bind requested or connected", not only "connected".
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A fresh task is created on every cache connection. onStop cancels the one held here and
     * drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * ringtoneType here is the menu group (1 ringtone, 2 notification, 3 alarm), not a
     * RingtoneManager type. It doubles as the permission request code, so
     * onRequestPermissionsResult can tell the choice apart. The row and type go into the pending
     * fields first, because the permission reply arrives later in a separate callback.
     */
    private void requestStoragePermission(int ringtoneType, int itemIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, the dialog comes first, and only its positive
            // button goes on to the actual permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button keeps the pending values for the permission
                        // reply.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio252973.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed: ask straight away, keeping the pending values for
            // onRequestPermissionsResult, which clears them.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }
        // Permission is already held, so the menu group is mapped to a RingtoneManager type here.
        // Group 3 must become TYPE_ALARM because getSetTypeLabel accepts only RingtoneManager
        // values.
        switch (ringtoneType) {
            case 1:
                startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The choice is consumed either way, so an unknown group value is simply dropped.
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Inflated each time dialog 2 is created. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * These track-info strings and this scroll offset describe what dialog 2 shows. They are saved
     * and restored with the instance state, so a recreated dialog shows the same text at the same
     * scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose details are being fetched while dialog 3 is up. It is saved as a parcelable,
     * cleared when the result arrives or the fetch is cancelled, and a restored non-null value
     * makes onCreate ask for a fresh playlist load.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewInfoUrl and carried across recreation under its bundle key.
     */
    volatile String lastInfoUrl;
    /**
     * True when the playlist comes through the playlist manager rather than straight from
     * resources. It decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next playback-service connection or refreshTrackList starts track 0 and then
     * clears the flag. onCreate sets it to false.
     */
    private boolean pendingPlaybackRefresh;
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner once the item is found.
     */
    private boolean progressPending;
    /**
     * Decides whether the options menu keeps its refresh item. It is set when the playlist can be
     * expanded.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding cacheBinding;

    /**
     * Position of this class in the activity_000_classes array, or -1 when not found. The share
     * paths use it to title the shared text when no track text exists.
     */
    int activityIndex = -1;
    /**
     * Tint for the main controls and time labels. It is replaced by applyThemeColors and used by
     * the shuffle and repeat icons for their active state.
     */
    private int primaryTint = -536870913;
    private int secondaryTint = -536870913;
    /**
     * The visibility the next blink will apply to the current-time label. It flips after every
     * tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity. Track-info results are posted through it so
     * that dialog calls run there and not on a fetch thread.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;

    /**
     * Builds a share line: the title, then artist, album and year in parentheses joined by ", ",
     * then the URL when the item asks for it, all passed into the listening_to string. For
     * example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". Without a title,
     * only the URL is used and the metadata is skipped.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem == null || audioItem.title == null || audioItem.title.length() <= 0) {
            if (!(audioItem == null || audioItem.url == null || audioItem.url.length() <= 0)) {
                text = audioItem.url;
            }
        } else {
            text = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            // The parentheses are added only when at least one of the three parts exists, so a
            // bare title gets no empty "()".
            if (hasArtist || hasAlbum || hasYear) {
                text = text + " (";
                if (hasArtist) {
                    text = text + artist;
                    if (hasAlbum) {
                        text = text + ", " + album;
                    }
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasAlbum) {
                    text = text + album;
                    if (hasYear) {
                        text = text + ", " + year;
                    }
                } else if (hasYear) {
                    text = text + year;
                }
                text = text + ")";
            }
            // The URL is appended even when there is metadata, separated by one space from
            // whatever text came before.
            if (audioItem.showsUrl()) {
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + audioItem.url;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * The menu group and row of a ringtone request that is waiting on a dialog, the settings
     * screen or a permission reply. -1 in both means nothing is pending, and onActivityResult
     * resumes only when neither is -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * serviceBound turns true only in onServiceConnected, while serviceBindRequested turns true as
     * soon as a bind is asked for. onStart checks both so the service is never bound twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    /**
     * These views are looked up lazily and cached. onStop drops trackTitleView and seekBar so they
     * are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused, so quick taps on shuffle or repeat replace the message on screen
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Null or empty messages are ignored, and the Toast is created on first use with an empty text
     * that is replaced at once.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }
    }

    /**
     * A color of -1 means "take it from the toolbar theme". If that theme attribute doesn't
     * resolve, primaryTint keeps its previous value. secondaryTint is the theme's blend of
     * primaryTint, or primaryTint itself when there is no theme. Primary tints play, pause, prev,
     * next, the title and the two time labels. Secondary tints the shuffle and repeat indicators
     * until updateShuffleIcon and updateRepeatIcon retint them for the current mode.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int resolveThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resolveThemeAttr != 0) {
                this.primaryTint = ThemeUtils.getColorFromTheme(ThemeUtils.getThemeForAttr(this, resolveThemeAttr));
            }
        } else {
            this.primaryTint = color;
        }
        // Starting secondaryTint equal to primaryTint keeps the indicators tinted even when the
        // theme attribute is missing.
        this.secondaryTint = this.primaryTint;
        int resolveThemeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resolveThemeAttr != 0) {
            this.secondaryTint = ThemeUtils.getBlendedColor(ThemeUtils.getThemeForAttr(this, resolveThemeAttr), this.primaryTint);
        }
        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryTint);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryTint);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryTint);
        }
    }

    /**
     * A missing TelephonyManager is treated as having telephony. Only PHONE_TYPE_NONE counts
     * as no phone. The result hides the ringtone menu entry and blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * itemIndex is a playlist row and ringtoneType must be TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM. The error messages call getSetTypeLabel, which throws for any other type. This
     * needs writable ("mounted") storage, which is stricter than the read-only mount accepted when
     * syncing the cache. Live streams are refused, and a ringtone is refused on devices without
     * telephony.
     */
    private void startSetRingtone(int itemIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem selectedItem;
                if (this.playlist.isValidIndex(itemIndex)) {
                    selectedItem = this.playlist.getItem(itemIndex);
                } else {
                    selectedItem = null;
                }
                if (selectedItem != null) {
                    if (selectedItem.stream.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist's folder and the
                        // RingtoneManager type. Its outcome comes back as a RINGTONE_SET or ERROR
                        // broadcast, which onStart registered SetRingtoneReceiver for.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.taldenix.khansaabsongs.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.taldenix.khansaabsongs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.taldenix.khansaabsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This accepts only RingtoneManager type values, so menu group 3 has to be mapped to
     * TYPE_ALARM before it reaches here.
     */
    private String getSetTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * The view is cached on first lookup. If the layout has no such view, the text is dropped and
     * nothing is cached.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * statusText is set before the view lookup, so the title survives in instance state even when
     * no view shows it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Asks the playlist manager to rebuild this screen's playlist from the four resource arrays
     * and save it to the JSON file afterwards. A playlist carrying only the id, origin, stored
     * modes and this class name is handed over through setCurrentPlaylist before the service
     * starts. The spinner started here stops when PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.taldenix.khansaabsongs.Audio252973.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio252973_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.playlistId = "Audio252973/playlist_733734_681005_252973";
        playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        playlistBuilder.shuffleMode = loadShuffleMode();
        playlistBuilder.repeatMode = loadRepeatMode();
        playlistBuilder.sourceClassName = getClass().getName();
        Audio252973_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.taldenix.khansaabsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio252973_track_files);
        intent.putExtra("com.taldenix.khansaabsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio252973_track_titles);
        intent.putExtra("com.taldenix.khansaabsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio252973_track_descriptions);
        intent.putExtra("com.taldenix.khansaabsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio252973_track_types);
        intent.putExtra("com.taldenix.khansaabsongs.PlaylistManager.extra.FILENAME", "Audio252973_playlist.json");
        intent.putExtra("com.taldenix.khansaabsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The stored preference wins. Because the default passed to getString is OFF's name, a missing
     * key yields OFF rather than the playlist's or the service's mode. valueOf throws if the
     * stored string names no constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.taldenix.khansaabsongs.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode != null) {
            return mode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getSharedPreferences("com.taldenix.khansaabsongs.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode != null) {
            return mode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Like requestStoragePermission, this stores the pending row and type first. The positive
     * button opens the system's write-settings screen for this package with request code 50, and
     * onActivityResult picks the chain up from there. The negative button or cancelling drops the
     * choice.
     */
    private void requestWriteSettings(int ringtoneType, int itemIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.taldenix.khansaabsongs"));
                        Audio252973.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * On connect, the seek bar is refreshed and blinking resumes if the service is paused. If the
     * service already plays a non-empty list that matches this one, the service's own instance
     * replaces the field, so both share one object and its current index. If the service has no
     * list or an empty one, this playlist is handed over. A non-matching non-empty list is left
     * alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceReference yields the
            // AudioService, and this cast fails for any other binder.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // setAutoStart(false) and startIndex 0 are set whenever a list is shared or
                    // handed over, so connecting alone doesn't start playback.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) trackList.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so this screen's list becomes its list
                    // without starting it.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // A playback start that was waiting for the service runs once it is connected, and
                // the flag is cleared so it runs only once.
                if (pendingPlaybackRefresh) {
                    playTrackAt(0);
                    pendingPlaybackRefresh = false;
                }
            }
            updateModeIcons();
        }

        // Only the flag changes. audioService keeps its reference until onDestroy clears it.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, if the cache service already holds a cache file under another name, it saves
     * that file and pendingLoadFileName is set to this screen's file. If the file is already this
     * one, the pending name is cleared. If no file is loaded, this screen's file is loaded
     * directly. A new CacheSyncTask then reconciles the records with storage and playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            AudioCacheService connectedService = cacheService;
            // A null or empty cacheFileName means nothing is loaded yet, which leads to the direct
            // loadCache below.
            if (connectedService.cacheFileName != null && connectedService.cacheFileName.length() != 0) {
                if (!"Audio252973_cache.dat".equals(connectedService.cacheFileName)) {
                    connectedService.pendingLoadFileName = "Audio252973_cache.dat";
                    connectedService.saveCache(connectedService.cacheFileName);
                } else {
                    connectedService.pendingLoadFileName = "";
                }
            } else {
                connectedService.loadCache("Audio252973_cache.dat");
            }
            // A new task is created for each connection, and the field keeps only the newest one
            // for onStop to cancel.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio252973.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED both adopt the manager's current
     * playlist with the stored modes, sync the service's copy, and redraw. LOADED also saves the
     * list and restores blinking. NOT_LOADED falls back to expandPlaylist. An ERROR carrying
     * ERROR_EXPANDING stops the spinner. The PLAYLIST_SAVED action is in the filter but matches no
     * branch here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean assignToService = true;
            String action = intent.getAction();
            if ("com.taldenix.khansaabsongs.Audio252973.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||, so the assignment is skipped when there is no service,
                // or when the service has a list that doesn't match. The test runs before the
                // field is replaced, so it compares against the old playlist. A service with no
                // list gets the new one.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    assignToService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedList = Audio252973_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    // The loaded list's own modes are overwritten with the stored preferences, so
                    // a saved file cannot change what the user last picked.
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    // A freshly loaded list is written back through the manager. The expanded
                    // branch below skips this because expandPlaylist already asked the manager to
                    // save after expanding.
                    savePlaylist();
                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.taldenix.khansaabsongs.Audio252973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so the list is rebuilt from resources and the
                // refresh spinner starts.
                expandPlaylist();
            } else if ("com.taldenix.khansaabsongs.Audio252973.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same assignment rule as for a loaded list. The spinner stops even when the
                // manager returned no playlist.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    assignToService = false;
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist loadedList = Audio252973_PlaylistManager.getCurrentPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateModeIcons();
                    if (assignToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.taldenix.khansaabsongs.Audio252973.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.taldenix.khansaabsongs.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // PlaylistStatus.valueOf throws on an unknown name. Only ERROR_EXPANDING has
                    // an effect, because that is the error that would otherwise leave the spinner
                    // running.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Each run flips the current time between VISIBLE and INVISIBLE. INVISIBLE keeps the
     * layout from shifting as it blinks.
     */
    private DelayedRunner blinkController = new DelayedRunner(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, through seekBar.postDelayed, and stops
     * rescheduling as soon as the service is not playing. updateSeekBar posts it again. A position
     * of -1 shows "0:00", and the seek bar is given -1, which the progress bar clamps to its
     * minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * True only with a connected cache service and a non-empty URL whose path, as the cache
     * service reports it, exists as a file.
     */
    private boolean isCacheFilePresent(String url) {
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getFilePath(url)).exists();
    }

    // Brings the service's playlist in line with a freshly loaded one, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new list. When the service holds a list, this keeps
        // its current track and playback state in the new list. Then the service gets the new list
        // in every case.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist current = this.playlist;
                boolean same;
                // "same" means the field playlist is the service's list, by identity or field by
                // field. In that case the current-track search below is skipped, and only the
                // playback state is carried over.
                if (current == servicePlaylist) {
                    same = true;
                } else if (current != null) {
                    same = ObjectUtils.equal(servicePlaylist.playlistId, current.playlistId)
                            && ObjectUtils.equal(servicePlaylist.sourceClassName, current.sourceClassName)
                            && ObjectUtils.equal(servicePlaylist.origin, current.origin)
                            && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.builderState, current.builderState)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.expandedState, current.expandedState)
                            && ObjectUtils.equal(servicePlaylist.items, current.items)
                            && ObjectUtils.equal(servicePlaylist.shuffledItems, current.shuffledItems);
                } else {
                    same = false;
                }
                // A service list that differs and doesn't match the new list belongs to some other
                // screen, so the method returns before touching the service.
                if (!same) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The current row is found in three steps. First, the service list's current
                    // index is kept if its item is the service's current item. Second, the new
                    // list is searched for an equal item. Third, it is searched for an equal URL,
                    // ignoring case. With none of these, the index is -1. For example, a track at
                    // index 4 in the service list that is now at index 6 in the new list gives 6
                    // through the equality search.
                    int index = servicePlaylist.getCurrentIndex();
                    found: {
                        if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                            AudioItem currentItem = this.audioService.getCurrentItem();
                            if (currentItem != null) {
                                matched: {
                                    // break matched leaves index at the matching row, so the URL
                                    // search after it is skipped. break found ends the whole
                                    // search with index at the URL match.
                                    if (newPlaylist.items != null && currentItem != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (currentItem.equals(newPlaylist.items.get(index))) {
                                                break matched;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                                if (index == -1) {
                                    String url = currentItem.url;
                                    if (newPlaylist.items != null && url != null) {
                                        int size = newPlaylist.items.size();
                                        for (index = 0; index < size; index++) {
                                            if (url.equalsIgnoreCase(newPlaylist.items.get(index).url)) {
                                                break found;
                                            }
                                        }
                                    }
                                    index = -1;
                                }
                            } else {
                                index = -1;
                            }
                        }
                    }
                    // An index of -1, or one beyond the new list's size, leaves the new list's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the service's state lets list rows and later sync passes see the same
                // playback state in the new list.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // startIndex is reset after every handover, as it is everywhere else a list is given
            // to the service.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Removes any pending blink tick and forces the label visible, so stopping never leaves the
     * time hidden mid-blink. Without a current-time view, nothing is cancelled.
     */
    private void stopBlinking() {
        if (this.blinkController != null && this.currentTimeView != null) {
            DelayedRunner runner = this.blinkController;
            runner.handler.removeCallbacks(runner.task);
            runner.scheduled = false;
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The scheduled flag keeps repeated Paused broadcasts from posting the blink task more than
     * once.
     */
    private void startBlinking() {
        if (this.blinkController != null) {
            DelayedRunner runner = this.blinkController;
            if (!runner.scheduled) {
                runner.handler.postDelayed(runner.task, runner.delayMillis);
                runner.scheduled = true;
            }
        }
    }

    /**
     * The seek bar is looked up when none is cached. The time label resets even if there is no
     * seek bar.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Icons follow the stored preferences, not the playlist's fields.
     */
    private void updateModeIcons() {
        updateShuffleIcon(loadShuffleMode());
        updateRepeatIcon(loadRepeatMode());
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Resets the flag that onRetainCustomNonConfigurationInstance sets, and stores the list
        // position so a later refreshTrackList can scroll back to it.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list travels through the static setCurrentPlaylist, while the intent carries only the
     * file name. onStop calls this only when the manager is not already saving or expanding.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.taldenix.khansaabsongs.Audio252973.PlaylistManager.action.SAVE", null, this, Audio252973_PlaylistManager.class);
        intent.putExtra("com.taldenix.khansaabsongs.PlaylistManager.extra.FILENAME", "Audio252973_playlist.json");
        Audio252973_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored, so a click on a row whose position is not known does
     * nothing.
     */
    @Override
    public final void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * onCreateTrackContextMenu adds each entry with the playlist row as its item id and the action
     * as its group, so the id gives the row and the group gives the action. An id of -1 and
     * unknown groups go to super. Every handled group returns true, even when its preconditions
     * fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent;
        switch (menuItem.getGroupId()) {
            // Groups 1 to 3 first make sure the app may write system settings. Only then do they
            // go on to the storage permission and the ringtone call.
            case 1:
                if (this.ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (this.notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (this.alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            // Shares the row's text built by getNowPlayingText. When that text is empty, the text
            // falls back to listening_to with this screen's title.
            case 4:
                if (this.shareMenuEnabled) {
                    intent = null;
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            String nowPlaying = getNowPlayingText(item);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the row in pendingTrackInfoItem and shows the progress dialog.
            // onPrepareDialog for dialog 3 starts the actual fetch.
            case 6:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        this.pendingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;
            // Group 11 downloads with autoplay and group 12 without. Without a connected cache
            // service, the same request goes to AudioCacheService as a DOWNLOAD intent, whose
            // AUTOPLAY extra matches the last argument of the direct download call.
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.stream.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item.url, false, true);
                        } else {
                            intent = new Intent("com.taldenix.khansaabsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.taldenix.khansaabsongs.extra.FROM_URI", item.url);
                            intent.putExtra("com.taldenix.khansaabsongs.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.stream.isLive()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item.url, false, false);
                        } else {
                            intent = new Intent("com.taldenix.khansaabsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.taldenix.khansaabsongs.extra.FROM_URI", item.url);
                            intent.putExtra("com.taldenix.khansaabsongs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling is sent to FileDownloader only while the cache reports DOWNLOADING for
            // the URL. It needs a connected cache service, with no intent fallback.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        AudioCacheService service = this.cacheService;
                        String url = item.url;
                        if (service.cache != null && url != null && url.length() > 0) {
                            CacheItem.CacheState state = service.cache.getStatus(url);
                            if (state == CacheItem.CacheState.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.taldenix.khansaabsongs.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.taldenix.khansaabsongs.extra.FROM_URI", url);
                                service.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            // Groups 14 and 15 both start the row through playTrackAt.
            case 14:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop are sent only when the row is the current track of the list the
            // service plays. A menu opened on any other row leaves playback alone.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(position)) {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            // Restarts the row. If it is the current track, the service seeks to 0 as well. In
            // both cases the stored progress, keyed by getItemKey rather than the URL, is reset
            // when a cache service is connected. The list is redrawn only when something changed.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean updated;
                    if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getItemKey(position), 0);
                        }
                        updated = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getItemKey(position), 0);
                        updated = true;
                    } else {
                        updated = false;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly, or through a DELETE intent when no cache service
            // is connected. The sync task later notices the missing file and marks the record
            // unavailable.
            case 19:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(position);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(item.url);
                        } else {
                            intent = new Intent("com.taldenix.khansaabsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.taldenix.khansaabsongs.extra.FROM_URI", item.url);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so the chain goes straight to
     * the storage permission.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio252973_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Play hands this playlist to the service and starts at the playlist's current index, or 0
     * without a playlist. Prev and next go through the service only while it plays this list.
     * Otherwise they move the local current index and redraw without playing anything. Shuffle
     * toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Without a connected service the press is ignored. There is no bind or retry
                    // from here.
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startIndex = 0;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.taldenix.khansaabsongs.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.taldenix.khansaabsongs.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                // isPlayingPlaylist already checked audioService, so the service is known to be
                // bound on this path.
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter nextAdapter = this.trackList.getAdapter();
                        if (nextAdapter != null) {
                            nextAdapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.indicator_shuffle:
                    if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    switch (loadRepeatMode()) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Request codes 1 to 3 come from requestStoragePermission, and 3 again maps to TYPE_ALARM.
     * grantResults can be empty if the request was interrupted, hence the length check. The
     * pending choice is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRingtoneType = -1;
        this.pendingItemIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the control bar, wires its buttons, finds this screen's activity index and restores
     * saved state. It then picks the playlist source. If the manager is idle, an expandable list
     * is loaded through it, and otherwise the list is built from resources and shown at once.
     * While the manager is busy, only the refresh flags and spinner are set up, and the manager's
     * broadcast delivers the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio252973_activity_title);
        // The control bar lives in a ViewStub, so its buttons only exist after inflate and must be
        // looked up after it.
        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated root keep the id its layout declares. That id is what
            // onToolbarSwatchReady looks up.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton stopButton = findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The layout manager is kept in a field because saveListPosition and refreshTrackList read
        // and set the scroll position through it.
        this.trackList = findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.trackLayoutManager = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.trackLayoutManager);
        // A class matches when the app's package name, a dot and the array entry together equal
        // this class's full name. No match leaves -1.
        if (this.activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = getClass().getName();
            String classPrefix = getPackageName() + ".";
            int activityIndex = -1;
            int len = activityClasses.length;
            int i = 0;
            while (i < len) {
                if (thisClassName.equals(classPrefix + activityClasses[i])) {
                    activityIndex = i;
                    break;
                }
                i++;
            }
            this.activityIndex = activityIndex;
        }
        boolean requestRefresh = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastInfoUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A track-info fetch that was pending, or a dialog that was showing, forces the
            // playlist load below to use a maximum age of zero.
            requestRefresh = this.pendingTrackInfoItem != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        this.pendingPlaybackRefresh = false;
        // Starting another load or expansion while the manager is still working could cross with
        // its broadcast, so this branch runs only when the manager is idle.
        if (!Audio252973_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.canExpand(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A day is passed as the load's maximum age. It becomes 0 when restoring with track
                // info showing or pending.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || requestRefresh) {
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays. No
                // manager round trip is needed, and the list appears immediately.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.playlistId = "Audio252973/playlist_733734_681005_252973";
                playlistBuilder.builderState = Playlist.Builder.BuilderState.RESOURCES;
                Resources res = getResources();
                playlistBuilder.fromResources(res.getStringArray(R.array.Audio252973_track_files), res.getStringArray(R.array.Audio252973_track_titles), res.getStringArray(R.array.Audio252973_track_descriptions), res.getStringArray(R.array.Audio252973_track_types));
                playlistBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                playlistBuilder.shuffleMode = loadShuffleMode();
                playlistBuilder.repeatMode = loadRepeatMode();
                playlistBuilder.sourceClassName = getClass().getName();
                this.playlist = playlistBuilder.build();
                refreshTrackList();
            }
        } else {
            // On a fresh start while the manager is busy, the refresh flags are recomputed. After
            // recreation, the restored values stand. An expansion in progress asks for the
            // spinner, which waits in progressPending until the menu exists.
            if (savedInstanceState == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.canExpand(this);
            }
            if (Audio252973_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, findViewById(R.id.contentAdLayout));
        // The rotation at creation is kept in displayRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // The theme tint is applied now, and onToolbarSwatchReady may apply a swatch-based tint
        // over it later.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows the gathered track details, and dialog 3 is the indeterminate wait while they
     * are fetched. Both are recreated through showDialog after a configuration change.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Both ways of closing the dialog clear showingTrackInfo, so it isn't shown again
            // after recreation.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title);
                return dialogBuilder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            // Cancelling the wait cancels the running fetch and removes the dialog, so the next
            // showDialog(3) builds it again and onPrepareDialog starts a new fetch. With no task
            // running, cancelling leaves pendingTrackInfoItem set.
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Receives the fetch result for the given item. The task and pending item are cleared at once,
     * so a recreation after this point doesn't fetch again. The dialog work is posted to
     * mainHandler because the callback may not run on the main thread.
     */
    private void onTrackInfoReady(final AudioItem audioItem, final StreamMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String lineSeparator = System.getProperty("line.separator");
                    // Null metadata, or the shared empty instance, gives the item's title alone
                    // and no stream status section.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (metadata.getStreamTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // The status block is five lines: online or offline, current and unique
                        // listeners, peak, maximum and bitrate, all separated by the platform line
                        // separator.
                        trackInfoShoutcast = (metadata.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    // Artist, album and year are always emptied here, so dialog 2 hides those
                    // three sections for any fetched track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewInfoUrl(audioItem.url);
                }
            });
        }
    }

    /**
     * A null URL counts as not new. Any URL different from lastInfoUrl counts as new, and only
     * then does a live stream get a metadata fetch.
     */
    private boolean isNewInfoUrl(String url) {
        if (url == null || url.equals(this.lastInfoUrl)) {
            return false;
        }
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Everything dialog 2 and the pending fetch need is written out so onCreate can rebuild them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastInfoUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise nothing is
        // written for it, and restoring falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * A swatch of -1 keeps the control bar's background. The text color goes on to
     * applyThemeColors, where -1 again means "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarSwatchColor = swatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarSwatchColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Nothing is added for an invalid row. The track-info entry needs a non-null item, and the
     * ringtone entry also needs telephony. Each entry's item id is the row, which
     * onContextItemSelected reads back.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * One listener serves both buttons, and it tells them apart by the which argument. Dismissing
     * by back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesNoClickListener);
        builder.setNegativeButton(android.R.string.cancel, yesNoClickListener);
        builder.setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The running fetch is cancelled so its callback can't touch a finished activity. Unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The share item is pinned to the bar with its icon, or removed. The refresh item is kept only
     * when needRefreshAction is set, and a spinner requested before the item existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                startRefreshSpinner();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Dialog 3 triggers the fetch here, so it starts each time the dialog is shown. Live streams
     * use MetadataFetchTask when the URL is new, and otherwise finish at once with empty metadata.
     * Assets use AssetInfoTask on a file descriptor, and other tracks use FileInfoTask on the URL.
     * Dialog 2 is filled from the stored fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id != 2) {
            if (id == 3) {
                // A final local copy is captured because the callbacks run later, after
                // pendingTrackInfoItem may have been cleared.
                final AudioItem pendingItem = this.pendingTrackInfoItem;
                if (pendingItem != null) {
                    if (pendingItem.stream.isLive()) {
                        if (isNewInfoUrl(pendingItem.url)) {
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackInfoCallback() {
                                @Override
                                public final void onTrackInfoReady(AudioItem audioItem, StreamMetadata streamMetadata) {
                                    Audio252973.this.onTrackInfoReady(pendingItem, streamMetadata);
                                }
                            });
                            this.trackInfoTask = metadataTask;
                            metadataTask.execute(pendingItem.url);
                        } else {
                            onTrackInfoReady(pendingItem, StreamMetadata.empty());
                        }
                    } else {
                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public final void onTrackInfoReady(AudioItem audioItem, StreamMetadata streamMetadata) {
                                Audio252973.this.onTrackInfoReady(pendingItem, streamMetadata);
                            }
                        };
                        if (pendingItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            this.trackInfoTask = assetTask;
                            try {
                                String assetPath = pendingItem.url;
                                String folder = this.playlist.folder;
                                // An empty or null folder uses the asset URL alone. Otherwise the
                                // folder is prefixed, so folder "music" and URL "a.mp3" give
                                // "music/a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + assetPath : assetPath;
                                assetTask.execute(getAssets().openFd(path));
                            } catch (IOException io) {
                                // If the asset can't be opened, the wait dialog still gives way to
                                // dialog 2 with the title and description, and the fetch state is
                                // cleared just as a finished fetch would clear it.
                                io.printStackTrace();
                                this.trackInfoTask = null;
                                this.pendingTrackInfoItem = null;
                                if (this.mainHandler != null) {
                                    this.mainHandler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            trackInfoTitle = pendingItem.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = pendingItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(2);
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileTask = new FileInfoTask(callback);
                            this.trackInfoTask = fileTask;
                            fileTask.execute(pendingItem.url);
                        }
                    }
                } else if (this.mainHandler != null) {
                    // With no pending item, the wait dialog is removed and an error toast is
                    // shown, so the dialog never hangs.
                    this.mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                            Toast.makeText(Audio252973.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            return;
        }
        // Each section is shown only when its text is non-empty. A missing title shows the
        // no-title string instead of an empty line.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleView = this.trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                    titleView.setText(getString(R.string.track_has_no_title));
                } else {
                    titleView.setText(this.trackInfoTitle);
                }
            }
            View heading = this.trackInfoView.findViewById(R.id.artist_heading);
            View line = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
            // Each section's heading, divider and text become GONE when the value is null or
            // empty.
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.album_heading);
            line = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.year_heading);
            line = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            line = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            } else {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            heading = this.trackInfoView.findViewById(R.id.description_heading);
            line = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
                descriptionText.setText(this.trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                // The scroll offset is restored only on this path, after the description is shown,
                // and it is posted so it runs after the dialog lays out.
                final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        }
    }

    /**
     * Share text comes from the service when it is prepared: its title, unless that is the
     * no-track string, plus the URL when the current item shows it. Otherwise the text comes from
     * the playlist's current item. With neither, the screen title is used. The shuffle items leave
     * handled false, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";
                // An unprepared service falls back to the local list, and that needs a current
                // index other than -1.
                if (this.audioService == null || !this.audioService.isPrepared()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        nowPlaying = getNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String title = this.audioService.getTitle();
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.url;
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ActivityTitles.getTitle(this, this.activityIndex));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(share);
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so refreshTrackList can scroll back to it once
                // the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * False when the service is unbound or plays a list that doesn't match this one, as
     * Playlist.matches decides. Most UI updates are gated on this.
     */
    private boolean isPlayingPlaylist() {
        if (this.audioService == null || this.playlist == null || !this.playlist.matches(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettings. If writing is now allowed and a choice is
     * still pending, the chain goes on to the storage permission. If it is still denied, the
     * choice is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingItemIndex != -1) {
                    requestStoragePermission(this.pendingRingtoneType, this.pendingItemIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both submenus check the item that matches the stored mode. An unknown repeat mode checks
     * "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int itemId;
        MenuItem sub = menu.findItem(R.id.shuffle_mode);
        if (sub != null) {
            SubMenu subMenu = sub.getSubMenu();
            if (subMenu != null) {
                if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        sub = menu.findItem(R.id.repeat_mode);
        if (sub != null) {
            SubMenu subMenu = sub.getSubMenu();
            if (subMenu != null) {
                int repeatItemId;
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = subMenu.findItem(repeatItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Undoes onStart in reverse spirit: saves an expandable list unless the manager is already
     * saving or expanding, cancels the sync task, unbinds both services, unregisters all three
     * receivers, drops cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio252973_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Cancelling lets doInBackground stop at its next isCancelled check and keeps
        // onPostExecute from redrawing.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A bind still pending is released too.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheConnection);
            this.cacheServiceBound = false;
        }
        // Each receiver is unregistered only if registered, and then set to null, so onStart's
        // null checks register it again after a restart.
        if (this.audioServiceReceiver != null) {
            unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping these views makes updateSeekBar and setTrackTitle look them up again, and a
        // null trackTitleView lets updateSeekBar refresh the title from the service.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * Binds the playback service with a START action and the cache service, both with
     * BIND_AUTO_CREATE. It registers receivers for playback, ringtone and playlist broadcasts,
     * then refreshes the seek bar, which stays disabled until the playback service connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested is set before binding, so a second onStart before the connection
        // arrives doesn't bind again.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent serviceIntent = new Intent("com.taldenix.khansaabsongs.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.taldenix.khansaabsongs.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // Set at once, so that onStop releases a bind that is still pending.
            this.cacheServiceBound = true;
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each filter includes CATEGORY_DEFAULT, so broadcasts that carry other categories don't
        // match.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taldenix.khansaabsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.taldenix.khansaabsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.taldenix.khansaabsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.taldenix.khansaabsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.taldenix.khansaabsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            registerAppReceiver(this.audioServiceReceiver, filter);
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taldenix.khansaabsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.taldenix.khansaabsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            registerAppReceiver(this.ringtoneReceiver, filter);
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.taldenix.khansaabsongs.Audio252973.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.taldenix.khansaabsongs.Audio252973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.taldenix.khansaabsongs.Audio252973.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.taldenix.khansaabsongs.Audio252973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.taldenix.khansaabsongs.Audio252973.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            registerAppReceiver(this.playlistReceiver, filter);
        }
        updateSeekBar();
    }

    /**
     * From API 33 the receivers are registered as not exported, as the cache service registers
     * its own, so only broadcasts from this app reach them. Older versions lack that flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, under listIndex, plus the playback
     * state and current track when a playlist exists. getPreferences is per-activity storage,
     * separate from the shared file that holds the modes.
     */
    private void saveListPosition() {
        if (this.trackLayoutManager != null) {
            int index;
            int listIndex = this.trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                index = 0;
            } else {
                index = listIndex;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Sets the mode on both the local list and the service's list. When shuffling, the local list
     * is reshuffled, and the service's list copies that order when sizes match or the service list
     * is empty, so both show the same order. For example, 10 shuffled local items and 10 service
     * items share one order, while 12 service items get their own shuffle. The mode is then
     * persisted where loadShuffleMode reads it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean merged;
                if (this.playlist != null) {
                    Playlist source = this.playlist;
                    // The shuffled order is copied into a new ArrayList, so later reshuffles of
                    // either list don't reorder the other.
                    if (source != null && source.shuffledItems != null && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || source.shuffledItems.size() == servicePlaylist.items.size())) {
                        servicePlaylist.shuffledItems = new ArrayList<>(source.shuffledItems);
                        merged = true;
                    } else {
                        merged = false;
                    }
                } else {
                    merged = false;
                }
                if (!merged) {
                    servicePlaylist.shuffle();
                }
            }
        }
        // The icon and preference follow the requested mode even without a playlist or service.
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getSharedPreferences("com.taldenix.khansaabsongs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the primary tint. Every other mode restores the
     * shuffle drawable with the dimmer secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The mode goes to the service and the playlist when present, and is always persisted under
     * REPEAT_MODE, which loadRepeatMode reads.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getSharedPreferences("com.taldenix.khansaabsongs.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. ALL_TRACKS and OFF share the plain repeat drawable
     * and differ only in tint, primary versus secondary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
     * receiver expand the list instead.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.taldenix.khansaabsongs.Audio252973.PlaylistManager.action.LOAD", null, this, Audio252973_PlaylistManager.class);
        intent.putExtra("com.taldenix.khansaabsongs.PlaylistManager.extra.FILENAME", "Audio252973_playlist.json");
        intent.putExtra("com.taldenix.khansaabsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Marks the row as current, then hands the whole playlist to the service and asks it to play
     * that index. The item is looked up through the adapter's playlist, so without an adapter or
     * service nothing plays.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(index);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.taldenix.khansaabsongs.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar set the title from the
            // service.
            this.trackTitleView = null;
            // If the service is not connected yet, the play intent is reused to bind, and
            // onServiceConnected refreshes the seek bar.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Creates the adapter on first use with this activity as all three listeners, or swaps the
     * playlist into the existing adapter. It then scrolls to the row saved by saveListPosition. A
     * pending playback start runs only when the service is idle, or paused on another list, so a
     * paused track of this list is not restarted.
     */
    private void refreshTrackList() {
        if (this.trackList != null) {
            if (this.trackList.getAdapter() == null) {
                this.trackList.setAdapter(new PlaylistAdapter(this, this, this, this.playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // A missing listIndex defaults to 0, the top of the list.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.trackLayoutManager != null) {
                    this.trackLayoutManager.scrollToPosition(listIndex);
                }
            }
            if (this.pendingPlaybackRefresh && this.playlist != null && this.audioService != null) {
                boolean playlistIsPlaying = this.playlist.matches(this.audioService.getPlaylist());
                if (this.audioService.isIdle() || (this.audioService.isPaused() && !playlistIsPlaying)) {
                    playTrackAt(0);
                }
                this.pendingPlaybackRefresh = false;
            }
        }
    }

    /**
     * A ProgressBar replaces the refresh item's action view. Without the item, the request is
     * remembered in progressPending for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
            this.progressPending = false;
            return;
        }
        this.progressPending = true;
    }

    /**
     * Clears the pending request even when there is no menu item yet, so a spinner does not appear
     * later.
     */
    private void stopRefreshSpinner() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.progressPending = false;
    }

    /**
     * For expandable lists, the manager's last status picks the step after a restart. EXPANDED
     * expands again, and SAVED loads with a one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio252973_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Looks up the seek bar on every call and disables it unless the service plays this list. For
     * a prepared track, it sets the max to the duration, shows position and total time, and starts
     * the progress poll while playing. It attaches a listener that seeks only on user moves and
     * syncs the play and pause buttons.
     */
    private void updateSeekBar() {
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // The enabled state is the only change when this list isn't playing, so progress and
            // times keep their last values.
            if (this.audioService == null || !isPlayingPlaylist()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is taken from the service only when the title view was dropped, as
                // onStop and playTrackAt do, so a broadcast title isn't overwritten on every
                // refresh.
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getTitle());
                }
                int position = this.audioService.getPosition();
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                // Each playing refresh posts the poll again after a second, and the poll keeps
                // itself going until playback stops.
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener replaces the old one on every call. Drags seek only while this list
            // plays, but the time label follows the thumb either way.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            });
            updatePlayButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Pause shows only while playing this screen's list. In every other case, including playback
     * of another list, the play button shows.
     */
    private void updatePlayButtons(boolean playing) {
        boolean playingPlaylist = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (playingPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (playingPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
}
