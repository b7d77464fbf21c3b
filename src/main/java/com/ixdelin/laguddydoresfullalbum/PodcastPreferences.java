/*
 * Gives the player type for any context; every call returns STREAM, whatever the context holds.
 */
package com.ixdelin.laguddydoresfullalbum;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The one player type.
     */
    public static PlayerType getPlayerType(Context ctx) {
        return PlayerType.STREAM;
    }
}
