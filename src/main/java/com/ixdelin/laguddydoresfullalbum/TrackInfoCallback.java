/*
 * Takes the result of a track-info lookup, fills in the track-info fields of whichever screen
 * created it, and then swaps dialogs. Each constructor sets exactly one of audio and audio43, and
 * onTrackInfo dispatches on whether audio43 is non-null. Title and description always come from
 * the stored item, and only artist, album and year come from the result.
 */
package com.ixdelin.laguddydoresfullalbum;

final class TrackInfoCallback implements TrackInfoListener {
	final Audio578923 audio;
	final AudioItem item;
	final Audio578943 audio43;

	TrackInfoCallback(Audio578923 audio, AudioItem track) {
		this.audio = audio;
		this.item = track;
		this.audio43 = null;
	}

	TrackInfoCallback(Audio578943 audio, AudioItem item)
	{
		this.audio = null;
		this.audio43 = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(AudioResult info) {
		if (audio43 != null) {
			onInfoLoaded(audio43, info);
			return;
		}
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.trackInfoTitle = this.item.title;
		// A null result writes empty strings rather than leaving the previous track's artist,
		// album and year in place.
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

	private void onInfoLoaded(Audio578943 audio, AudioResult info)
	{
		audio.removeDialog(Audio578943.DIALOG_GET_TRACK_INFO);
		audio.trackInfoTask = null;
		audio.trackInfoTitle = item.title;
		// Same rule as the other screen: a null result blanks artist, album and year.
		if (info != null)
		{
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.trackInfoItem = null;
		audio.showDialog(Audio578943.DIALOG_TRACK_INFO);
	}
}
