/*
 * Hands out increasing ints for notification ids and PendingIntent request codes from one
 * process-wide counter.
 */
package com.ixdelin.laguddydoresfullalbum;

import java.util.concurrent.atomic.AtomicInteger;

public final class NotificationIds {

    /**
     * Seeded with the time in seconds, so codes stay distinct across process restarts: the
     * screens pass flags 0, and a reused request code would hand back an old PendingIntent.
     */
    private static final AtomicInteger nextId =
            new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private NotificationIds() {
    }

    /**
     * A fresh notification id or PendingIntent request code.
     */
    public static int nextId() {
        // getAndIncrement is atomic, so callers on different threads never get the same value
        // within one process.
        return nextId.getAndIncrement();
    }
}
