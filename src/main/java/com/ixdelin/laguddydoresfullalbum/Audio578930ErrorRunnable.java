/*
 * Ends a track info lookup on Audio578930 in failure by removing the progress dialog and showing a
 * long toast; unlike the reload path, it leaves pendingTask and pendingItem as they are.
 */
package com.ixdelin.laguddydoresfullalbum;

import android.widget.Toast;

final class Audio578930ErrorRunnable implements Runnable {
    final Audio578930 activity;

    Audio578930ErrorRunnable(Audio578930 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio578930.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
