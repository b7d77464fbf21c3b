package com.ixdelin.laguddydoresfullalbum;

/**
 * Sets every track info field before dialog 2 opens, so no value from an earlier item is left
 * behind.
 */
final class Audio578940$17 implements TrackInfoListener {
    final Audio578940 this$0;
    final AudioItem val$item;

    Audio578940$17(Audio578940 audio57894, AudioItem audioItem) {
        this.this$0 = audio57894;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(AudioResult ti) {
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.trackInfoTitle = ((ti != null) && (ti.getSongTitle().length() > 0)) ? ti.getSongTitle() : this.val$item.title;
        // Null track info still opens the dialog, with artist, album and year set to empty
        // strings.
        if (ti != null) {
            this.this$0.trackInfoArtist = ti.artist;
            this.this$0.trackInfoAlbum = ti.album;
            this.this$0.trackInfoYear = ti.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
    }
}
