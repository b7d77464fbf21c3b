/*
 * Names the loading, expanding and saving stages of a playlist manager, with success, error and
 * cancel outcomes.
 */
package com.ixdelin.laguddydoresfullalbum;

/**
 * The state of a playlist manager, stored by name in its preferences and sent in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
