/*
 * Formats millisecond times with truncated seconds: 1999 ms gives "0:01", and 3725000 ms gives
 * "1:02:05".
 */
package com.ixdelin.laguddydoresfullalbum;

import java.util.Locale;

/** Player times, given in milliseconds. */
public final class TimeFormat {

    /** "m:ss", or "h:mm:ss" from one hour on; a negative time gives "0:00". */
    static String format(int millis) {
        if (millis < 0) {
            return "0:00";
        }
        // Integer division drops partial seconds, so the shown time only changes once a full
        // second has passed.
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
