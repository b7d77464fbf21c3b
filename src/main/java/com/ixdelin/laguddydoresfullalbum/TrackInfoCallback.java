package com.ixdelin.laguddydoresfullalbum;

/**
 * Fills the track info fields for item and then swaps dialog 3 for dialog 2.
 */
final class TrackInfoCallback implements TrackInfoListener {
	final Audio578923 audio;
	final AudioItem item;

	TrackInfoCallback(Audio578923 audio, AudioItem track) {
		this.audio = audio;
		this.item = track;
	}

	@Override
	public final void onTrackInfo(AudioResult info) {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.trackInfoTitle = this.item.title;
		// A null result leaves artist, album and year empty, so values from a previously shown
		// track cannot remain.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}
