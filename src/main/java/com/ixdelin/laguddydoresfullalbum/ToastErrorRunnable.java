/*
 * Removes dialog 3 from audio and shows the unable_to_get_track_info string as a long toast,
 * wrapped in a Runnable for later execution.
 */
package com.ixdelin.laguddydoresfullalbum;

import android.widget.Toast;

final class ToastErrorRunnable implements Runnable {
	final Audio578923 audio;

	ToastErrorRunnable(Audio578923 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
