/*
 * Closes the progress dialog, clears both pending lookup references, and opens the track-info
 * dialog using only the item's own title and description. Artist, album, year and stream fields
 * are left as empty strings, and the dialog's scroll position is reset to the top.
 */
package com.ixdelin.laguddydoresfullalbum;

final class Audio578965ReloadRunnable implements Runnable {
    final Audio578965 outer;
    final AudioItem item;

    Audio578965ReloadRunnable(final Audio578965 activity, final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio578965.DIALOG_GETTING_TRACK_INFO_ID);
        outer.trackInfoTask = null;
        outer.gettingTrackInfo = null;
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(Audio578965.DIALOG_TRACK_INFO_ID);
    }
}
