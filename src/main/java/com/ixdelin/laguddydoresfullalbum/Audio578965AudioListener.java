package com.ixdelin.laguddydoresfullalbum;

/**
 * Forwards the lookup result for one item to the activity.
 */
final class Audio578965AudioListener implements ShoutcastInfoTask.AudioListener {
    final Audio578965 outer;
    final AudioItem item;

    Audio578965AudioListener(final Audio578965 a, final AudioItem i) {
        outer = a;
        item = i;
    }

    @Override
    public final void onResult(final AudioResult result) {
        outer.showAudioResult(item, result);
    }

    @Override
    public final void onProgress(final String loadingLabel, final int progress) {
        // Only progress values -3 and -1 update the label; every other value is ignored.
        if(progress == -3 || progress == -1) {
            outer.loadingLabel = loadingLabel;
        }
    }
}
