package com.ixdelin.laguddydoresfullalbum;

final class Audio578965TrackInfoListener implements TrackInfoListener {
    final Audio578965 outer;
    final AudioItem item;

    Audio578965TrackInfoListener(Audio578965 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is closed and the lookup cancelled before the info fields are filled and dialog
        // 2 is shown.
        outer.removeDialog(3);
        outer.cancelInfoTask();
        outer.infoName = item.name;
        // A null trackInfo still shows the dialog, with artist, title and album set to empty
        // strings.
        if(trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoTitle = trackInfo.title;
            outer.infoAlbum = trackInfo.album;
        } else {
            outer.infoArtist = "";
            outer.infoTitle = "";
            outer.infoAlbum = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfo();
        outer.infoRequested = true;
        outer.updateControls();
        outer.showDialog(2);
    }
}
