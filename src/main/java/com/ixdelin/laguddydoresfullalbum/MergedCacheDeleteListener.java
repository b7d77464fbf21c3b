/*
 * Supplies a delete callback for a merged cache file. It keeps the service and path it was made
 * with but acts on neither result.
 */
package com.ixdelin.laguddydoresfullalbum;

import com.ixdelin.laguddydoresfullalbum.FileDeleteTask.FileDeleteListener;

/**
 * Delete callback for a merged cache file; its result needs no handling, as the file is already
 * flagged.
 */
final class MergedCacheDeleteListener implements FileDeleteListener {
    final AudioCacheService service;
    final String path;

    MergedCacheDeleteListener(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    /**
     * True and false are both ignored, so a failed delete is never retried from here.
     */
    @Override
    public final void onDeleteResult(boolean deleted) {
        // nothing to do once the merged cache file is deleted
    }
}
