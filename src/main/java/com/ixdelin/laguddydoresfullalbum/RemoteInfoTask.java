/*
 * Reads a track's title, artist, album and year tags from its uri on a worker thread, and passes
 * null to the listener when the source cannot be opened or read.
 */
package com.ixdelin.laguddydoresfullalbum;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a non-live track that is not an asset, from its http(s) URL. Null for an
 * unreachable or unreadable uri.
 */
final class RemoteInfoTask extends TrackInfoTask<String> {

    RemoteInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected AudioResult doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The empty header map means the request carries no extra headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on both the success and the failure path, so the retriever is released even
            // when setDataSource throws.
            release(retriever);
        }
    }
}
