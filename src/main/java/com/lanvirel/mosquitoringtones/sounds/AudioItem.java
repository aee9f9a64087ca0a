/*
 * Holds one track's uri, texts and type, and is parcelled field by field in declaration order. The
 * uri decides how AudioService plays a track: http or https goes straight to the player, a
 * relative path is opened from the app assets, and any other scheme is neither. equals compares
 * every field and hashCode only the uri, which stays consistent because equal items share a uri.
 * isSameItem is looser and is what AudioService uses to decide whether a paused track can resume.
 */
package com.lanvirel.mosquitoringtones.sounds;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The type names are those of the track types resource array.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        FILE,
        REMOTE_FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Unknown or missing names read as FILE.
         */
        public static Type fromName(String name) {
            for (Type type : values()) {
                // The name is trimmed and compared ignoring case, so " remote_file " gives
                // REMOTE_FILE, and null compares as "".
                if (type.name().equalsIgnoreCase(name != null ? name.trim() : "")) {
                    return type;
                }
            }
            return FILE;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // The constructor never leaves type null, so isDownloadable can call isLiveStream on it.
        this.type = type != null ? type : Type.FILE;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.FILE);
    }

    public final boolean isRemote() {
        String s = uri != null ? uri.toLowerCase(Locale.US) : "";
        return s.startsWith("http://") || s.startsWith("https://");
    }

    /**
     * An asset is named by a path relative to the playlist's folder.
     */
    public final boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains("://");
    }

    public final boolean isDownloadable() {
        // A live stream is never downloadable, even over http.
        return isRemote() && !type.isLiveStream();
    }

    /**
     * Trims the uri and drops trailing slashes, so "http://a/b/" and " http://a/b" compare equal.
     */
    public static String normalizeUri(String uri) {
        String s = uri != null ? uri.trim() : "";
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * Two items are the same when their normalized uris match, ignoring case.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // A null item or null uri never matches, not even two nulls.
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Nulls compare through ObjectUtils.equal, while type is compared by identity, as enum
        // constants are unique.
        return ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Only the uri is hashed, so two equal items always hash alike.
        return uri != null ? uri.hashCode() : 0;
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
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads must follow the write order exactly; the null type becomes FILE until the
            // stored name replaces it below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // An unknown or missing name reads back as FILE, so a parcelled item keeps a non-null
            // type.
            item.type = Type.fromName(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
