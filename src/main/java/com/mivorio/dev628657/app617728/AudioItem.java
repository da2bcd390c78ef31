/*
 * Describes one playlist entry as a value object. The nested Builder gathers the fields, build
 * hands them to the private constructor, and nothing changes afterwards. The kind of entry follows
 * the scheme parsed by android.net.Uri: no scheme and no leading slash means an asset, and http or
 * https means remote. equals and hashCode cover every field, while same compares only normalized
 * uris. Parcelling writes the fields in a fixed order and reads them back in that same order.
 */
package com.mivorio.dev628657.app617728;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One entry of a Playlist: an asset, a file or an http uri with its texts and type. Immutable;
 * made by its Builder.
 */
public final class AudioItem implements Parcelable {

    /**
     * Kinds of entries; the strings of R.array.Audio151119_track_types are these names.
     */
    public enum Type {
        /**
         * Constants are parcelled by name and read back with valueOf, so sender and receiver need
         * the same names.
         */
        TRACK, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final Type type;

    /**
     * Fields left unset stay null in the item, and type defaults to TRACK.
     */
    static final class Builder {
        String uri, title, description, artist, album, year;
        Type type = Type.TRACK;

        AudioItem build() {
            return new AudioItem(this);
        }
    }

    private AudioItem(Builder builder) {
        uri = builder.uri;
        title = builder.title;
        description = builder.description;
        artist = builder.artist;
        album = builder.album;
        year = builder.year;
        type = builder.type;
    }

    /**
     * An item with an empty uri, standing in where there is no item.
     */
    static AudioItem empty() {
        Builder builder = new Builder();
        builder.uri = "";
        return builder.build();
    }

    /**
     * The uri trimmed and without a trailing '/'; "" for null.
     */
    static String normalizeUri(String uri) {
        String s = uri != null ? uri.trim() : "";
        // Trimming comes first, so "  x/ " gives "x". Only one trailing slash is removed, so "a//"
        // becomes "a/".
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * True when both are null or their normalized uris are equal, ignoring case.
     */
    static boolean same(AudioItem a, AudioItem b) {
        return a == b || (a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri)));
    }

    private String scheme() {
        // getScheme is null for a relative uri such as "song.mp3" or a path such as
        // "/sdcard/a.mp3".
        return uri != null ? Uri.parse(uri).getScheme() : null;
    }

    /**
     * A name relative to the playlist's audio folder in the assets.
     */
    boolean isAsset() {
        // A uri without a scheme that starts with a slash is an absolute file path, not an asset.
        return uri != null && scheme() == null && !uri.startsWith("/");
    }

    boolean isRemote() {
        String scheme = scheme();
        // The comparison ignores case, so "HTTPS" qualifies, and a null scheme gives false.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Only remote tracks can be downloaded to the cache; streams and playlists cannot.
     */
    boolean isDownloadable() {
        return isRemote() && type == Type.TRACK;
    }

    /**
     * Only a remote uri means something to whoever receives it.
     */
    boolean isShareable() {
        return isRemote();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // type is an enum, so == is enough for it.
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description) && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, which keeps the two consistent.
        return Arrays.hashCode(new Object[]{uri, title, description, artist, album, year, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // type is written last, by name.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            Builder builder = new Builder();
            // Reads must follow writeToParcel's order exactly, or fields land in the wrong places.
            builder.uri = in.readString();
            builder.title = in.readString();
            builder.description = in.readString();
            builder.artist = in.readString();
            builder.album = in.readString();
            builder.year = in.readString();
            builder.type = Type.valueOf(in.readString());
            return builder.build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
