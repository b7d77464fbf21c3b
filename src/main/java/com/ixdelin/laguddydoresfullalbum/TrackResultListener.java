package com.ixdelin.laguddydoresfullalbum;

/**
 * This forwards each lookup result for the stored item to audio.showTrackInfo.
 */
final class TrackResultListener implements TrackLookup.ItemListener
{
	TrackResultListener(Audio578943 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	private final Audio578943 audio;
	private final AudioItem item;

	@Override
	public final void onTrackResult(TrackResult result)
	{
		audio.showTrackInfo(item, result);
	}

	/**
	 * Other error codes are dropped, leaving audio.lastError unchanged.
	 */
	@Override
	public final void onError(String message, int errorCode)
	{
		// Only error codes -3 and -1 keep the message
		if (errorCode == -3 || errorCode == -1)
			audio.lastError = message;
	}
}
