/*
 * Takes a lookup result for one item, closes the progress dialog, and fills the activity's fields
 * before opening the track-info dialog. Title and description come from the item; artist, album
 * and year come from the result.
 */
package com.ixdelin.laguddydoresfullalbum;

final class Audio578965TrackInfoListener implements TrackInfoListener {
    final Audio578965 outer;
    final AudioItem item;

    Audio578965TrackInfoListener(Audio578965 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final AudioResult trackInfo) {
        outer.removeDialog(Audio578965.DIALOG_GETTING_TRACK_INFO_ID);
        outer.trackInfoTask = null;
        // The title always comes from the item, never from the result.
        outer.trackTitle = item.title;
        // A null trackInfo still shows the dialog, with artist, album and year set to empty
        // strings.
        if(trackInfo != null) {
            outer.trackArtist = trackInfo.artist;
            outer.trackAlbum = trackInfo.album;
            outer.trackYear = trackInfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // The stream field is set to an empty string on every path, whatever the result holds.
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.gettingTrackInfo = null;
        outer.showDialog(Audio578965.DIALOG_TRACK_INFO_ID);
    }
}
