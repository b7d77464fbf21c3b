package com.ixdelin.laguddydoresfullalbum;

import android.widget.Toast;

final class Audio578930$19 implements Runnable {
    final Audio578930 this$0;

    Audio578930$19(Audio578930 audio57890) {
        this.this$0 = audio57890;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
