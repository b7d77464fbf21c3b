package com.ixdelin.laguddydoresfullalbum;

/**
 * Carries the item that was resolved, so the result reaches showTrackInfoDialog paired with that
 * item.
 */
final class Audio578930$16 implements ShoutcastInfoTask.AudioListener {
    final Audio578930 this$0;
    final AudioItem val$item;

    Audio578930$16(Audio578930 audio57890, AudioItem audioItem) {
        this.this$0 = audio57890;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(AudioResult result) {
        this.this$0.showTrackInfoDialog(this.val$item, result);
    }

    @Override
    public final void onFailure(String url, int error) {
        // Keep the received text for these two error codes
        if (error == -3 || error == -1) {
            // Other error codes leave lastBadHtml as it was.
            this.this$0.lastBadHtml = url;
        }
    }
}
