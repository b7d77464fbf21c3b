/*
 * A playlist track: display strings, optional tags, and a TrackType that decides how the uri is
 * played. The constructor turns null strings into "", so the comparison and parcel code never
 * checks for null. isSameAs and areSame compare uri, title and type only. The Parcelable pair
 * writes and reads the seven fields in one fixed order, so items can travel in intents and
 * bundles.
 */
package com.ixdelin.laguddydoresfullalbum;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The strings are never null ("" when unknown).
 */
public class AudioItem implements Parcelable {

    /**
     * The source kind of a track, written in the track-types arrays and the playlist file as
     * its lower-case name. PODCAST only marks a feed to expand and never stays on a built item.
     */
    public enum TrackType {
        /**
         * Parcels and codes store constant names, not ordinals, so renaming a constant breaks
         * stored values while reordering does not.
         */
        ASSET, REMOTE, LIVE, PODCAST;

        public boolean isLive() {
            return this == LIVE;
        }

        static TrackType fromCode(String code) {
            // Surrounding spaces and case are ignored, so " Live " gives LIVE; an unknown code
            // throws IllegalArgumentException, and a null code throws NullPointerException.
            return valueOf(code.trim().toUpperCase(Locale.US));
        }

        String code() {
            // For example, LIVE gives "live", which fromCode reads back to LIVE.
            return name().toLowerCase(Locale.US);
        }
    }

    /**
     * Its empty uri and title, together with the REMOTE type, are what isSameAs compares against.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    public String title;
    public String uri;
    public String description;
    /**
     * The tags start as "" because the constructor does not take them; callers set them
     * afterwards.
     */
    public String artist = "";
    public String album = "";
    public String year = "";
    /**
     * Not defaulted: it stays whatever the constructor got, and createFromParcel sets it only
     * after reading the strings.
     */
    public TrackType type;

    AudioItem(String title, String uri, String description, TrackType type) {
        this.title = title != null ? title : "";
        this.uri = uri != null ? uri : "";
        this.description = description != null ? description : "";
        this.type = type;
    }

    /**
     * The shared "no current track" value; no real item is the same as it.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * True when the uri is a network URL (a remote file or a live stream).
     */
    public boolean isRemote() {
        return type == TrackType.REMOTE || type == TrackType.LIVE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Whether the share text may carry the uri: a web address means something to the
     * recipient, an asset name does not.
     */
    public boolean sharesUri() {
        return isRemote();
    }

    public boolean isSameAs(AudioItem other) {
        // Description and tags are ignored. The same uri and title with ASSET on one item and
        // REMOTE on the other are not the same.
        return other != null && uri.equals(other.uri) && title.equals(other.title)
                && type == other.type;
    }

    /**
     * Null-safe: either argument may be null.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a single null never does.
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(uri);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // Stored by name and read back with valueOf, so a null type would throw here.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The reads must follow writeToParcel's order exactly; any mismatch shifts every later
            // field.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
