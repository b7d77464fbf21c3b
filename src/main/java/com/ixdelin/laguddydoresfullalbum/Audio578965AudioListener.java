/*
 * Passes a ShoutcastInfoTask's track info, with the item it belongs to, to the owning Audio578965
 * and records the URL for two failure codes.
 */
package com.ixdelin.laguddydoresfullalbum;

final class Audio578965AudioListener implements ShoutcastInfoTask.AudioListener {
    final Audio578965 outer;
    final AudioItem item;

    Audio578965AudioListener(final Audio578965 activity, final AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final AudioResult result) {
        outer.onTrackInfoLoaded(item, result);
    }

    @Override
    public final void onFailure(final String url, final int code) {
        // Only codes -3 and -1 record the url; every other code is ignored.
        if(code == -3 || code == -1) {
            outer.lastBadHtml = url;
        }
    }
}
