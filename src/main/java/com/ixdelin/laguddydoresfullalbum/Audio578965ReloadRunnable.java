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
        outer.cancelInfoTask();
        outer.updateControls();
        outer.infoName = item.name;
        outer.infoArtist = "";
        outer.infoTitle = "";
        outer.infoAlbum = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfo();
        outer.infoRequested = true;
        outer.showDialog(2);
    }
}
