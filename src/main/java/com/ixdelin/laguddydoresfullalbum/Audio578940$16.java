package com.ixdelin.laguddydoresfullalbum;

/**
 * Carries the item that was resolved, so the result reaches showTrackInfo paired with that item.
 */
final class Audio578940$16 implements ShoutcastInfoTask.AudioListener {
    final Audio578940 this$0;
    final AudioItem val$item;

    Audio578940$16(Audio578940 audio57894, AudioItem audioItem) {
        this.this$0 = audio57894;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(AudioResult result) {
        this.this$0.showTrackInfo(this.val$item, result);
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
