package com.ixdelin.laguddydoresfullalbum;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a non-live track that is not an asset: an http(s) URL or a path on the
 * device. Null for a null, unreachable or unreadable uri.
 */
final class RemoteInfoTask extends TrackInfoTask<String> {

    RemoteInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected AudioResult doInBackground(String... uris) {
        String uri = uris[0];
        if (uri == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }
}
