/*
 * Opens Audio578940's track info dialog for an item with no fetched metadata: it removes the
 * progress dialog, drops the pending lookup, and fills the shared trackInfo fields from the item
 * alone.
 */
package com.ixdelin.laguddydoresfullalbum;

final class Audio578940ReloadRunnable implements Runnable {
    final Audio578940 activity;
    final AudioItem item;

    Audio578940ReloadRunnable(Audio578940 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio578940.DIALOG_GETTING_TRACK_INFO);
        this.activity.pendingTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast text are blanked so nothing from a previously shown
        // item survives.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(Audio578940.DIALOG_TRACK_INFO);
    }
}
