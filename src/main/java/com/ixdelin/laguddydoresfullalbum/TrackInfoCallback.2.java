package com.ixdelin.laguddydoresfullalbum;

final class TrackInfoCallback implements InfoListener
{
	final Audio578943 audio;
	final AudioItem item;

	TrackInfoCallback(Audio578943 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(TrackInfo info)
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackTitle = item.title;
		// A null info still shows dialog 2, with artist, album and year blank.
		if (info != null)
		{
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackYear = info.year;
		}
		else
		{
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.refreshTrackInfoViews();
		// This is set only after the views are refreshed with the new fields.
		audio.showingTrackInfo = true;
		audio.resetTrackInfoDisplay();
		audio.showDialog(2);
	}
}
