/*
 * Answers the cache questions of the sync code with fixed values, except storage, which counts as
 * available once AudioCacheMap's directory field is non-null.
 */
package com.ixdelin.laguddydoresfullalbum;

/**
 * Cache settings. Static only and free of any Context, because the sync tasks read them on worker
 * threads. Nothing sets them, so the values are fixed.
 */
public final class CacheSettings {

    /**
     * Private constructor, because the class only holds static methods.
     */
    private CacheSettings() {
    }

    /** The cache lives in internal storage, which is always there once its directory is known. */
    public static boolean isStorageAvailable() {
        return AudioCacheMap.directory != null;
    }

    /** Cached files are trusted while they exist. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** Records left QUEUED by an interrupted download are queued again. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
