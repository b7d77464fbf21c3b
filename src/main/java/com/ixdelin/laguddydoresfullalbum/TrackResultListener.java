package com.ixdelin.laguddydoresfullalbum;

/**
 * This forwards each lookup result for the stored item to audio.onTrackInfoReady.
 */
final class TrackResultListener implements ShoutcastInfoTask.AudioListener
{
	TrackResultListener(Audio578943 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	private final Audio578943 audio;
	private final AudioItem item;

	@Override
	public final void onTrackInfo(AudioResult result)
	{
		audio.onTrackInfoReady(item, result);
	}

	/**
	 * Other error codes are dropped, leaving audio.lastBadHtml unchanged.
	 */
	@Override
	public final void onFailure(String url, int errorCode)
	{
		// Only error codes -3 and -1 keep the message
		if (errorCode == -3 || errorCode == -1)
			audio.lastBadHtml = url;
	}
}
