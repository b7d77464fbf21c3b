/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * obtained.
 */
package com.ixdelin.laguddydoresfullalbum;

import android.widget.Toast;

final class Audio578965ErrorRunnable implements Runnable {
    final Audio578965 outer;

    Audio578965ErrorRunnable(final Audio578965 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(Audio578965.DIALOG_GETTING_TRACK_INFO_ID);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
