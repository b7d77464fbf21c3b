/*
 * Fills Audio578930's shared track info fields from a fetched AudioResult, falling back to the
 * item's own title and description, then replaces the progress dialog with the track info dialog.
 * It also clears pendingTask and pendingItem, so the finished lookup is no longer tracked by the
 * activity.
 */
package com.ixdelin.laguddydoresfullalbum;

/**
 * Sets every track info field before dialog 2 opens, so no value from an earlier item is left
 * behind.
 */
final class Audio578930TrackInfoListener implements TrackInfoListener {
    final Audio578930 activity;
    final AudioItem item;

    Audio578930TrackInfoListener(Audio578930 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(AudioResult trackInfo) {
        this.activity.removeDialog(Audio578930.DIALOG_GETTING_TRACK_INFO);
        this.activity.pendingTask = null;
        // A non-null result whose song title has length 0 still falls back to item.title;
        // getSongTitle is called twice, so it is read again for the value.
        this.activity.trackInfoTitle = ((trackInfo != null) && (trackInfo.getSongTitle().length() > 0)) ? trackInfo.getSongTitle() : this.item.title;
        // Null track info still opens the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // Shoutcast text is always cleared on this path, whatever the result holds.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.pendingItem = null;
        this.activity.showDialog(Audio578930.DIALOG_TRACK_INFO);
    }
}
