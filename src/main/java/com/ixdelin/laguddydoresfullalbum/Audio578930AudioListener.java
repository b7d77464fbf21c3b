/*
 * Routes the result of a ShoutcastInfoTask lookup back to Audio578930: success goes on to
 * showTrackInfoDialog, and failure at most updates the activity's lastBadHtml field.
 */
package com.ixdelin.laguddydoresfullalbum;

/**
 * Carries the item that was resolved, so the result reaches showTrackInfoDialog paired with that
 * item.
 */
final class Audio578930AudioListener implements ShoutcastInfoTask.AudioListener {
    final Audio578930 activity;
    final AudioItem item;

    Audio578930AudioListener(Audio578930 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(AudioResult result) {
        this.activity.showTrackInfoDialog(this.item, result);
    }

    @Override
    public final void onFailure(String url, int error) {
        // Keep the received text for these two error codes
        if (error == -3 || error == -1) {
            // Other error codes leave lastBadHtml as it was.
            this.activity.lastBadHtml = url;
        }
    }
}
