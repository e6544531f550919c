package com.taldenix.khansaabsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. type comes from the playlist's track types array: "asset" is a file in
 * the playlist's asset folder, "file" a remote file that can be downloaded, "live" a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Stream {
        NONE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", "");

    final String url;
    final String title;
    final String description;
    final String type;
    final Stream stream;
    String artist = "";
    String album = "";
    String year = "";

    AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
        this.stream = "live".equals(type) ? Stream.LIVE : Stream.NONE;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return "asset".equals(type);
    }

    boolean isDownloadable() {
        return "file".equals(type);
    }

    /**
     * A live stream is shared with its address.
     */
    boolean showsUrl() {
        return stream.isLive();
    }

    /**
     * The URL without surrounding blanks and trailing slashes, so "http://a/s/" and " http://a/s"
     * name one track.
     */
    static String normalizeUrl(String url) {
        String result = url.trim();
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Two items are the same track when their normalized URLs match, whatever the case.
     */
    static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.url != null && b.url != null
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return ObjectUtils.equal(url, item.url) && ObjectUtils.equal(title, item.title)
                && ObjectUtils.equal(type, item.type);
    }

    @Override
    public int hashCode() {
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
