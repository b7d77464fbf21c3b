/*
 * An immutable result with two shapes. The tag constructor leaves every stream figure at zero. The
 * stream constructor leaves artist, album and year null.
 */
package com.ixdelin.laguddydoresfullalbum;

/**
 * What a track-info lookup found: a file's tags (title, artist, album, year) or a live stream's
 * status from its 7.html page. empty() is the one "nothing found" instance, compared by reference.
 */
final class AudioResult {

    /**
     * All of its strings are null and all its numbers are zero; getSongTitle still returns "".
     */
    private static final AudioResult EMPTY = new AudioResult(null, null, null, null);

    /** Non-zero when a source is connected to the stream (STREAMSTATUS). */
    final int online;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    /** kbit/s */
    final int bitrate;
    final String artist;
    final String album;
    final String year;
    private final String songTitle;

    AudioResult(String title, String artist, String album, String year) {
        // A tag result reports no stream figures, so online reads as 0 (not connected).
        this.online = this.currentListeners = this.uniqueListeners = 0;
        this.peakListeners = this.maxListeners = this.bitrate = 0;
        this.songTitle = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The fields in the order of a 7.html status line. */
    AudioResult(int current, int online, int peak, int max, int unique, int bitrate, String songTitle) {
        this.currentListeners = current;
        this.online = online;
        this.peakListeners = peak;
        this.maxListeners = max;
        this.uniqueListeners = unique;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
        // A stream result has no tags, so callers must expect null here.
        this.artist = this.album = this.year = null;
    }

    static AudioResult empty() {
        return EMPTY;
    }

    /** The stream's song title or the file's title tag; never null. */
    String getSongTitle() {
        return songTitle != null ? songTitle : "";
    }
}
