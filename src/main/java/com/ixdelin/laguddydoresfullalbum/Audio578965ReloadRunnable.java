package com.ixdelin.laguddydoresfullalbum;

final class Audio578965ReloadRunnable implements Runnable {
    final Audio578965 outer;
    final AudioItem item;

    Audio578965ReloadRunnable(final Audio578965 a, final AudioItem i) {
        outer = a;
        item = i;
    }

    @Override
    public final void run() {
        // Same steps as a track-info result with no data: the fields are cleared and dialog 2
        // shows only the item's name and description.
        outer.removeDialog(3);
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
        outer.showDialog(2);
    }
}
