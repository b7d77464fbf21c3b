package com.ixdelin.laguddydoresfullalbum;

/**
 * This shows dialog 2 with the item's title and description only. All looked-up fields are
 * blanked.
 */
final class ShowTrackInfoTask implements Runnable
{
	final Audio578943 audio;
	final AudioItem item;

	ShowTrackInfoTask(Audio578943 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.resetTrackInfoDisplay();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
