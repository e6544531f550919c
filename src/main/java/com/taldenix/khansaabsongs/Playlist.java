package com.taldenix.khansaabsongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a cursor (the current index) and its shuffle and repeat modes. The screen
 * and AudioService share one instance, so both see the same cursor.
 */
public class Playlist {

    public enum PlaylistOrigin { AUTOMATIC }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * MANUAL is a user's next; COMPLETED follows the end of a track.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    String playlistId;
    String name;
    PlaylistOrigin origin;
    String sourceClassName;
    /**
     * Asset folder of the tracks of type "asset".
     */
    String folder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    Builder.BuilderState builderState;
    /**
     * State the builder had when it built this list: FINISHED, or CANCELLED for a cut-off build.
     */
    Builder.State expandedState;
    String[] files;
    String[] titles;
    String[] descriptions;
    String[] trackType;
    List<AudioItem> items = new ArrayList<>();
    /**
     * Play order in SHUFFLE mode, as indices into items.
     */
    List<Integer> shuffledItems;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private int currentIndex = -1;

    private Playlist() {
    }

    /**
     * Rebuilds the playlist that a loaded file holds.
     */
    Playlist(PlaylistFile file, Context context) throws IOException {
        try {
            JSONObject json = file.json;
            playlistId = json.optString("id", null);
            name = json.optString("name", null);
            origin = json.isNull("origin") ? null : PlaylistOrigin.valueOf(json.getString("origin"));
            sourceClassName = json.optString("source", null);
            folder = json.optString("folder", null);
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                AudioItem item = new AudioItem(entry.getString("url"), entry.optString("title"),
                        entry.optString("description"), entry.optString("type"));
                item.artist = entry.optString("artist");
                item.album = entry.optString("album");
                item.year = entry.optString("year");
                items.add(item);
            }
            currentIndex = isValidIndex(json.optInt("currentIndex", -1)) ? json.optInt("currentIndex") : -1;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable playlist file", e);
        }
    }

    /**
     * A list can be expanded (fetched and refreshed through the manager) while the device has a
     * connected network.
     */
    static boolean canExpand(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /**
     * The same list: same id, whatever its source, items or modes. The screen sets the source of
     * the list it builds itself; the manager's expanded list has none.
     */
    boolean matches(Playlist other) {
        return other != null && ObjectUtils.equal(playlistId, other.playlistId);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = index;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    boolean isCurrentTrack(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * The cache key of a row: its URL.
     */
    String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /**
     * A new random play order.
     */
    void shuffle() {
        shuffledItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffledItems.add(i);
        }
        Collections.shuffle(shuffledItems);
    }

    /**
     * The play order: indices into items, shuffled in SHUFFLE mode.
     */
    private List<Integer> order() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffledItems == null || shuffledItems.size() != items.size()) {
                shuffle();
            }
            return shuffledItems;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    /**
     * Moves the cursor to the next track in play order. After a completed track ONE_TRACK stays
     * on it; past the end only ALL_TRACKS wraps to the start. Returns false when the cursor did
     * not move to a track to play.
     */
    boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = order();
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves the cursor to the previous track in play order; before the start only ALL_TRACKS
     * wraps to the end. Returns false when the cursor did not move.
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = order();
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS || !isValidIndex(currentIndex)) {
                currentIndex = isValidIndex(currentIndex) ? currentIndex : order.get(0);
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Builds a playlist from the track arrays: files, titles, descriptions and types, one
     * AudioItem per entry. build() runs PENDING, RUNNING, then FINISHED; cancel() stops a running
     * build between entries.
     */
    public static class Builder {

        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Where the entries came from: none yet, or the resource arrays read at once.
         */
        public enum BuilderState { EMPTY, RESOURCES }

        volatile State state = State.PENDING;
        String playlistId;
        String name;
        PlaylistOrigin origin;
        String sourceClassName;
        String folder;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        BuilderState builderState = BuilderState.EMPTY;
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackType;
        private final List<AudioItem> added = new ArrayList<>();

        /**
         * The tracks of a screen sit in the asset folder named after its class.
         */
        Builder(Context context) {
            folder = context.getClass().getSimpleName();
        }

        /**
         * The asset folder is the first part of the id ("Audio252973/playlist_…").
         */
        Builder(String id, String name) {
            playlistId = id;
            this.name = name;
            folder = id != null && id.contains("/") ? id.substring(0, id.indexOf('/')) : null;
        }

        /**
         * The list's own entries: these arrays, replacing what the builder held.
         */
        Builder fromResources(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackType = types;
            return this;
        }

        /**
         * Appends entries after the list's own. The built list keeps only its own arrays, so
         * expanding it again does not repeat these.
         */
        Builder addEntries(String[] files, String[] titles, String[] descriptions, String[] types) {
            for (int i = 0; i < files.length; i++) {
                added.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), entry(types, i)));
            }
            return this;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        Playlist build() {
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.name = name;
            playlist.origin = origin;
            playlist.sourceClassName = sourceClassName;
            playlist.folder = folder;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.builderState = builderState;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackType = trackType;
            int count = files != null ? files.length : 0;
            for (int i = 0; i < count + added.size() && state == State.RUNNING; i++) {
                playlist.items.add(i < count ? new AudioItem(files[i], entry(titles, i), entry(descriptions, i), entry(trackType, i)) : added.get(i - count));
            }
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
            playlist.expandedState = state;
            return playlist;
        }

        private static String entry(String[] array, int index) {
            return array != null && index < array.length ? array[index] : "";
        }
    }

    /**
     * A playlist saved as JSON text in the app's files dir.
     */
    public static class PlaylistFile {

        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        volatile State state = State.PENDING;
        long lastModified;
        private Playlist playlist;
        private JSONObject json;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isBusy() {
            return state == State.PENDING || state == State.RUNNING;
        }

        void writeTo(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.playlistId);
                json.put("name", playlist.name);
                json.put("origin", playlist.origin != null ? playlist.origin.name() : JSONObject.NULL);
                json.put("source", playlist.sourceClassName);
                json.put("folder", playlist.folder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.type)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json.put("items", array);
                json.put("currentIndex", playlist.getCurrentIndex());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /**
         * Reads the named file of the app's files dir. FileNotFoundException when it is missing,
         * IOException when it can't be read; the state is FAILED then. A cancel that arrives
         * while reading is kept.
         */
        void load(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            File file = new File(context.getFilesDir(), fileName);
            try (InputStream in = new FileInputStream(file)) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int count; (count = in.read(buffer)) != -1 && state == State.RUNNING; ) {
                    text.write(buffer, 0, count);
                }
                json = new JSONObject(text.toString("UTF-8"));
                lastModified = file.lastModified();
                if (state == State.RUNNING) {
                    state = State.FINISHED;
                }
            } catch (FileNotFoundException e) {
                state = State.FAILED;
                throw e;
            } catch (IOException | JSONException e) {
                state = State.FAILED;
                throw new IOException("Unreadable playlist file " + fileName, e);
            }
        }
    }
}
