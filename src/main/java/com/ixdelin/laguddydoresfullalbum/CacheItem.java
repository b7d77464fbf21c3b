/*
 * Describes one immutable cache record (a file name, a cached flag, a state and a progress) and
 * keeps one shared record for keys nobody tracks.
 */
package com.ixdelin.laguddydoresfullalbum;

/**
 * One cache record. It never changes: AudioCacheMap stores a new record on every change, so a
 * record handed to another thread stays as it was read.
 */
public final class CacheItem {

    /** Download state plus playback mark. The names are broadcast and stored, so they are fixed. */
    public enum CacheItemState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Every empty() call returns this same object: empty file name, not cached, state NONE,
     * progress 0.
     */
    private static final CacheItem EMPTY = new CacheItem("", false, CacheItemState.NONE, 0);

    public final String fileName;
    public final boolean cached;
    public final CacheItemState state;
    public final int progress;

    /**
     * Package-private, so records are built only inside this package.
     */
    CacheItem(String fileName, boolean cached, CacheItemState state, int progress) {
        this.fileName = fileName;
        this.cached = cached;
        this.state = state;
        this.progress = progress;
    }

    /** The record of an untracked key. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
