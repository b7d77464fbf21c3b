package com.ixdelin.laguddydoresfullalbum;

/**
 * Passes the resolved track for item back to audio. On failure, only status codes -3 and -1 keep
 * the stream URL; other codes are dropped.
 */
final class TrackResolveCallback implements ShoutcastInfoTask.AudioListener {
	final Audio578923 audio;
	final AudioItem item;

	TrackResolveCallback(Audio578923 audio, AudioItem track) {
		this.audio = audio;
		this.item = track;
	}

	@Override
	public final void onTrackInfo(AudioResult result) {
		audio.showTrackInfo(this.item, result);
	}

	@Override
	public final void onFailure(String url, int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			audio.lastBadHtml = url;
		}
	}
}
