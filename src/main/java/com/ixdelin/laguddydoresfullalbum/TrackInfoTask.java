/*
 * Base of the track-info lookups. A subclass does its work in doInBackground, and this class
 * passes the result to the listener on the main thread. readTags and release are shared by the
 * subclasses that read tags through a MediaMetadataRetriever.
 */
package com.ixdelin.laguddydoresfullalbum;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/** A track-info lookup off the main thread; its result goes to the listener on the main thread. */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, AudioResult> {

    final TrackInfoListener listener;

    TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /** A cancelled task never gets here, so a cancelled lookup reports nothing. */
    @Override
    protected final void onPostExecute(AudioResult r) {
        listener.onTrackInfo(r);
    }

    /** The title, artist, album and year tags, each null when absent. */
    static AudioResult readTags(MediaMetadataRetriever retriever) {
        return new AudioResult(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        // Newer SDKs declare an IOException here.
        try {
            retriever.release();
        } catch (Exception e) {
            // nothing left to free
        }
    }
}
