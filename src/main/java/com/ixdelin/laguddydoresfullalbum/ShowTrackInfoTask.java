/*
 * Runnable that removes audio's DIALOG_GET_TRACK_INFO dialog, clears trackInfoTask and
 * trackInfoItem, then opens DIALOG_TRACK_INFO filled from item.
 */
package com.ixdelin.laguddydoresfullalbum;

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
		audio.removeDialog(Audio578943.DIALOG_GET_TRACK_INFO);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackInfoTitle = item.title;
		// Only the title and description come from item; the artist, album, year and shoutcast
		// fields are blanked, and scrolling restarts at the top.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(Audio578943.DIALOG_TRACK_INFO);
	}
}
