/*
 * Repeats a tick on the main looper every 500 ms by having one Runnable run the tick and post
 * itself again, until stop() removes it.
 */
package com.ixdelin.laguddydoresfullalbum;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every 500 ms, for the blinking time of a paused track. */
public final class BlinkTimer {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, 500);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Ticks now and then every 500 ms. A second start while running changes nothing. */
    void start() {
        if (!running) {
            running = true;
            loop.run();
        }
    }

    void stop() {
        running = false;
        // Removing the queued loop ends the chain, and with running false the next start() ticks
        // at once again.
        handler.removeCallbacks(loop);
    }
}
