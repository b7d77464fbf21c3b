/*
 * Ends a track info lookup on Audio578940 in failure by removing the progress dialog and showing a
 * long toast; unlike the reload path, it leaves pendingTask and pendingItem as they are.
 */
package com.ixdelin.laguddydoresfullalbum;

import android.widget.Toast;

final class Audio578940ErrorRunnable implements Runnable {
    final Audio578940 activity;

    Audio578940ErrorRunnable(Audio578940 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(Audio578940.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
