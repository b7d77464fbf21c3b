/*
 * Shows track info for item without fetched metadata: it removes dialog 3, clears metadataTask and
 * pendingItem, fills in only the title and description, blanks artist, album, year and shoutcast,
 * resets the scroll position and shows dialog 2.
 */
package com.ixdelin.laguddydoresfullalbum;

final class TrackFallbackRunnable implements Runnable {
	final Audio578923 audio;
	final AudioItem item;

	TrackFallbackRunnable(Audio578923 audio, AudioItem track) {
		this.audio = audio;
		this.item = track;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.pendingItem = null;
		audio.trackInfoTitle = this.item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
