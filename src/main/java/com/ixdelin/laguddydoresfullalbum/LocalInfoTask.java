/*
 * Reads track tags from an asset file descriptor on a background thread, using the readTags and
 * release methods of TrackInfoTask.
 */
package com.ixdelin.laguddydoresfullalbum;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an opened asset; null when the platform cannot read it. */
final class LocalInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    LocalInfoTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    protected AudioResult doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is used, and it is closed here in every case, so the caller
        // gives it up when executing the task.
        AssetFileDescriptor fd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length restrict the retriever to this asset's bytes within the
            // shared file.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
