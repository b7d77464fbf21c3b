/*
 * Runnable that removes audio's DIALOG_GET_TRACK_INFO dialog and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.ixdelin.laguddydoresfullalbum;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Audio578943 audio;

	TrackInfoErrorTask(Audio578943 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(Audio578943.DIALOG_GET_TRACK_INFO);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
