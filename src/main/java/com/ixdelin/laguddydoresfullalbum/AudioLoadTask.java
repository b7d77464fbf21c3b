package com.ixdelin.laguddydoresfullalbum;

/**
 * Marks the cache service and fills the screens' cache task slot. It declares nothing.
 */
public interface AudioLoadTask {
}
