package com.ixdelin.laguddydoresfullalbum;

/** Receives what a TrackInfoTask found, on the main thread. */
interface TrackInfoListener {

    /**
     * A tag task passes null when the file could not be read; a stream task passes
     * AudioResult.empty() after a failure.
     */
    void onTrackInfo(AudioResult result);
}
