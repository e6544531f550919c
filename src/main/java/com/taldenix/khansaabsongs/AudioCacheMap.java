/*
 * Keeps the cache entries by URL in insertion order and implements CacheBinding over them. Setters
 * create a missing entry through entry(), while getters read through getItem, which hands back a
 * blank CacheItem for an unknown URL without storing it. writeTo and readFrom define one binary
 * form, used both for the saved cache file and, wrapped in a byte array, for the parcel. The
 * status listener is not written, so a map rebuilt from a parcel or a file starts without one.
 */
package com.taldenix.khansaabsongs;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by URL. Parcelable, as it travels to AudioCacheSaver and back from
 * AudioCacheLoader. Every status change reaches the listener. EMPTY never takes entries.
 */
public class AudioCacheMap implements CacheBinding, Parcelable {

    /**
     * entry() returns null for this instance, so every setter on it does nothing and every getter
     * returns a blank item; a copy made from it through a parcel is a new map and does take
     * entries.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is kept, so writeTo writes the entries in the order their URLs were first
     * set and readFrom rebuilds that same order.
     */
    final Map<String, CacheItem> entries = new LinkedHashMap<>();
    private StatusListener statusListener;

    /**
     * The entry of url, made when missing; null in EMPTY.
     */
    private CacheItem entry(String url) {
        // This is an identity check, so only the shared instance is refused.
        if (this == EMPTY || url == null) {
            return null;
        }
        CacheItem item = entries.get(url);
        if (item == null) {
            item = new CacheItem();
            entries.put(url, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fileName) {
        // The blank item is not stored, so reading an unknown URL never makes contains() true, and
        // changes made to the returned item are lost.
        CacheItem item = entries.get(fileName);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The "audio" folder of the app's cache dir, which Android gives as java.io.tmpdir.
     */
    @Override
    public String getCachePath() {
        // The folder is not created here; FileDownloader makes the parent folder of the .part file
        // before it writes.
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public void setProgress(String fileName, int progressPercent) {
        CacheItem item = entry(fileName);
        if (item != null) {
            item.progress = progressPercent;
        }
    }

    @Override
    public void updateItem(String fileName, int progressPercent, CacheItem.CacheState status) {
        // Progress is stored before the status, so a listener called from setStatus already sees
        // the new progress through getItem.
        setProgress(fileName, progressPercent);
        setStatus(fileName, status);
    }

    @Override
    public void setStatus(String fileName, CacheItem.CacheState status) {
        CacheItem item = entry(fileName);
        if (item != null) {
            item.state = status;
            // The listener is called only after the state is stored, and never for EMPTY or a null
            // URL.
            if (statusListener != null) {
                statusListener.onStatusChanged(fileName, status);
            }
        }
    }

    @Override
    public void setFilePath(String fileName, String filePath) {
        CacheItem item = entry(fileName);
        if (item != null) {
            item.filePath = filePath;
        }
    }

    @Override
    public void setAvailable(String fileName, boolean available) {
        CacheItem item = entry(fileName);
        if (item != null) {
            item.available = available;
        }
    }

    @Override
    public boolean contains(String fromUri) {
        // True only for URLs a setter has touched or that readFrom loaded, not for URLs that were
        // only read through getItem.
        return entries.containsKey(fromUri);
    }

    /**
     * Cached: downloaded and still marked available.
     */
    @Override
    public boolean isCached(String fromUri) {
        // An unknown URL yields a blank item, so this is false.
        return getItem(fromUri).available;
    }

    @Override
    public CacheItem.CacheState getStatus(String fromUri) {
        return getItem(fromUri).state;
    }

    @Override
    public String getFilePath(String fromUri) {
        // An unknown URL gives the blank item's empty path, so getPartialPath then returns just
        // ".part".
        return getItem(fromUri).filePath;
    }

    /**
     * Where FileDownloader writes the file until the download ends.
     */
    @Override
    public String getPartialPath(String fromUri) {
        return getFilePath(fromUri) + ".part";
    }

    /**
     * A file in the cache folder named from the URL: its hash and its last path segment.
     */
    @Override
    public String createTempPath(String fromUri) {
        String name = fromUri.substring(fromUri.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getCachePath(), Integer.toHexString(fromUri.hashCode()) + "_" + name).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the entries in the form readFrom reads: the saved cache file and the parcel both hold
     * it.
     */
    void writeTo(DataOutput out) throws IOException {
        // The count comes first so readFrom knows how many records follow; each record must keep
        // this field order, which readFrom reads back in.
        out.writeInt(entries.size());
        for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            out.writeUTF(entry.getKey());
            // The state is saved by name, so reordering CacheState keeps old files readable, but
            // renaming or removing a constant makes valueOf in readFrom throw, which
            // AudioCacheLoader reports as ERROR.
            out.writeUTF(entry.getValue().state.name());
            out.writeUTF(entry.getValue().filePath);
            out.writeInt(entry.getValue().progress);
            out.writeBoolean(entry.getValue().available);
        }
    }

    /**
     * IllegalArgumentException for a state that is not a CacheState name.
     */
    static AudioCacheMap readFrom(DataInput in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less gives an empty map; input that ends early throws EOFException,
        // an IOException.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = new CacheItem();
            map.entries.put(in.readUTF(), item);
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.filePath = in.readUTF();
            item.progress = in.readInt();
            item.available = in.readBoolean();
        }
        return map;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            writeTo(new DataOutputStream(bytes));
        } catch (IOException e) {
            // writeToParcel cannot throw a checked exception, and writing to an in-memory byte
            // array is not expected to fail, so the error is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        out.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return readFrom(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
