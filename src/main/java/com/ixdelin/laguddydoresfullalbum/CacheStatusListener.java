/*
 * Declares the callback that receives a record key and its new state after each cache record
 * change.
 */
package com.ixdelin.laguddydoresfullalbum;

/**
 * Told of every change to a cache record (state, cached flag, progress or file name), with the
 * record's state after the change.
 */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.CacheItemState newStatus);
}
